/*
 * Base for serializable commands sent over the app's local broadcast bus under a single intent
 * action, carrying the object itself as the "action" extra.
 */
package de.tordanix.dzb_app;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public abstract class Action implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String EXECUTE = "action.execute";

    public boolean execute()
    {
        Intent executeIntent = new Intent(EXECUTE);
        executeIntent.putExtra("action", this);
        // Returns whether any registered receiver matched the intent.
        return LocalBroadcastManager.getInstance(ApplicationInstance.getContext()).sendBroadcast(executeIntent);
    }

    /**
     * Returns null when the extra is absent; an extra that is not an Action throws
     * ClassCastException.
     */
    public static Action fromIntent(Intent intent) {
        Serializable serializable = intent.getSerializableExtra("action");
        return (Action) serializable;
    }
}
