/*
 * Holds a save or share action in its arguments and shows a warning with proceed and cancel
 * buttons. Proceed sets the warning flag on that action instance and executes it; cancel only
 * closes the dialog.
 */
package de.tordanix.dzb_app.ui.dialog.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.SaveOrShareDownloadedFileAction;

/**
 * Warns before a downloaded braille or ebook file is saved or shared. Proceeding marks the
 * warning of the action as dismissed and executes the action again, which then offers saving
 * or sharing the file.
 */
public class ShowSaveOrShareWarningDialog extends DialogFragment {

    /**
     * Argument key under which the pending action is stored.
     */
    private static final String KEY_ACTION = "saveOrShareDownloadedFileAction";

    /**
     * The action is stored with putSerializable, so it must be Serializable to travel in the
     * arguments.
     */
    public static ShowSaveOrShareWarningDialog newInstance(SaveOrShareDownloadedFileAction action) {
        ShowSaveOrShareWarningDialog dialog = new ShowSaveOrShareWarningDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ACTION, action);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once per dialog creation. The positive button's listener captures this instance, so
        // the flag and the execute call both act on it.
        final SaveOrShareDownloadedFileAction action =
                (SaveOrShareDownloadedFileAction) getArguments().getSerializable(KEY_ACTION);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.showSaveOrShareBookDialogWarningTitle))
                .setMessage(getResources().getString(R.string.showSaveOrShareBookDialogWarningMessage))
                // Proceed to the save or share choice
                .setPositiveButton(getResources().getString(R.string.dialogProceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before execute, so that second run goes on to the save
                        // or share choice instead of showing this warning again.
                        action.setSaveOrShareBookDialogWarningDismissed();
                        action.execute();
                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
