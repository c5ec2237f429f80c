package de.tordanix.dzb_app.ui.dialog.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.Catalog;

/**
 * This dialog describes the purpose of this app and gives some important hints to the user.
 * If it is shown on the first start, it cannot be cancelled, so the user has to confirm it.
 */
public class UserManualDialog extends DialogFragment {

    /** Fragment result indicating that this dialog was closed (by clicking on the button) */
    public final static String REQUEST_DIALOG_CLOSED = "dialogClosed";

    /** Argument key for the app's first start state */
    private static final String KEY_FIRST_START = "firstStart";

    /**
     * firstStart selects the heading and makes the dialog impossible to cancel, so the user has to
     * press OK.
     */
    public static UserManualDialog newInstance(boolean firstStart) {
        UserManualDialog dialog = new UserManualDialog();

        // Transmit the first start state as an argument
        Bundle args = new Bundle();
        args.putBoolean(KEY_FIRST_START, firstStart);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the first start state from arguments and (de)activate cancelling accordingly
        boolean firstStart = getArguments().getBoolean(KEY_FIRST_START, false);
        // setCancelable(false) blocks both back-press and outside-touch dismissal. Only the OK
        // button closes the dialog then.
        if (firstStart) setCancelable(false);

        // Inflate the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_user_manual, null);

        // Set title
        TextView labelHeading = root.findViewById(R.id.labelHeading);
        String title = firstStart
                ? getResources().getString(R.string.userManualDialogTitleFirstStart)
                : getResources().getString(R.string.userManualDialogTitle);
        if (firstStart) {
            // Only the first-start title takes a format argument, which is filled with the app
            // name. The other title is used unformatted.
            labelHeading.setText(String.format(title, getResources().getString(R.string.app_name)));
        } else {
            labelHeading.setText(title);
        }

        // Show or hide string indicating that the library contains multiple catalogs
        TextView labelHelpCatalog2 = root.findViewById(R.id.labelHelpCatalog2);
        // The extra catalog hint is shown only when more than one catalog exists.
        boolean hasMultipleCatalogs = Catalog.getCatalogList().size() > 1;
        labelHelpCatalog2.setVisibility(hasMultipleCatalogs ? View.VISIBLE : View.GONE);

        // Show the contact information in the appropriate string
        TextView labelHelpSettings1 = root.findViewById(R.id.labelHelpSettings1);
        // The settings help string expects two format arguments: first the email address, then the
        // phone number.
        String content = String.format(getResources().getString(R.string.labelHelpSettings1), "info@library.example", "+49 0000 000000");
        labelHelpSettings1.setText(content);

        // Create and return the dialog
        return new AlertDialog.Builder(getActivity())
                .setView(root)
                // OK button
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send a signal to the fragment manager
                        Bundle result = new Bundle();
                        // An empty bundle is enough here. The result key alone signals that the
                        // dialog was confirmed, which first-start callers can wait for.
                        getParentFragmentManager().setFragmentResult(REQUEST_DIALOG_CLOSED, result);
                        dismiss();
                    }
                })
                .create();
    }
}
