/*
 * Wraps the server-status query in a list action: create looks up the localized title and builds
 * the query through DzbQuery, then the private constructor passes both to ServerAction with an
 * empty third argument.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class ServerStatusAction extends ServerAction implements Serializable {

    private static final long serialVersionUID = 1L;

    // Static Creator
    public static ServerStatusAction create() {
        return new ServerStatusAction(
                ApplicationInstance.getResourceString(R.string.actionServerStatus),
                DzbQuery.serverStatus());
    }

    // Private Constructor
    private ServerStatusAction(String title, String query) {
        super(title, query, "");

        // No data to save
    }

    /**
     * Both message getters return empty strings rather than null.
     */
    @Override
    public String getSuccessMessage() {
        return "";
    }

    @Override
    public String getErrorMessage() {
        return "";
    }
}
