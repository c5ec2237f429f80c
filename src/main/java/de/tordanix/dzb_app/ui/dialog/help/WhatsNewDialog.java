/*
 * Shows a changelog dialog whose layout is picked from a build-time constant, with one button that
 * only closes it.
 */
package de.tordanix.dzb_app.ui.dialog.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;

public class WhatsNewDialog extends DialogFragment {

    /**
     * Takes no arguments, so a recreated dialog needs no saved state to rebuild the same content.
     */
    public static WhatsNewDialog newInstance() {
        return new WhatsNewDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the correct content
        int resourceId;
        // The constant decides the content: 1 or 2 selects the matching changelog layout, while
        // any other value takes the default branch.
        switch (BuildConfig.WHATS_NEW_DIALOG_VERSION) {
            case 1: {
                resourceId = R.layout.dialog_whats_new_version1;
                break;
            }
            case 2: {
                resourceId = R.layout.dialog_whats_new_version2;
                break;
            }
            // Unmatched values fall back to the user manual layout, so the dialog still shows
            // content instead of leaving resourceId unset.
            default: {
                resourceId = R.layout.dialog_user_manual;
                break;
            }
        }

        // Inflate the changelog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(resourceId, null);

        // Create and return the dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.whatsNewDialogTitle))
                .setView(root)
                // OK button
                .setPositiveButton(getResources().getString(R.string.dialogProceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses without setting a fragment result, so no listener is told when
                        // this dialog closes.
                        dismiss();
                    }
                })
                .create();
    }
}
