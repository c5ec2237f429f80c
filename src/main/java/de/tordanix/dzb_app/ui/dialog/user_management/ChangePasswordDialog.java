package de.tordanix.dzb_app.ui.dialog.user_management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.MessageToastAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ChangePasswordAction;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * This dialog is used for the password change process.
 */
public class ChangePasswordDialog extends DialogFragment implements FragmentResultListener {

    /**
     * We keep a reference to the settings manager.
     */
    private SettingsManager settingsManagerInstance;

    // Store the informations that the user has to enter.
    private String currentPassword;
    /**
     * Kept in fields, not read from the views, so the text survives recreation through
     * onSaveInstanceState.
     */
    private String newPassword;
    private String newPasswordAgain;

    // Keep track of a successful password change.
    private boolean passwordChangeWasSuccessful;


    /**
     * New instance.
     *
     * @return A new instance of this object.
     */
    public static ChangePasswordDialog newInstance() {

        // No arguments are passed; all state comes from the saved instance bundle or starts empty.
        return new ChangePasswordDialog();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The listener is registered on the activity's fragment manager, so this is called when
        // any dialog there posts "dialogClosed", including the success message this dialog opens.
        super.onCreate(savedInstanceState);

        // Keep a reference to the settings manager.
        settingsManagerInstance = SettingsManager.getInstance();

        // Add the listener, to get informed if a Fragment is closed.
        // This is needed to close this dialog after a successful change.
        getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
    }


    /**
     * Closing happens only after the user dismisses the success message; a failure message leaves
     * the flag false, so this dialog stays open for another try.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

        // Is the called from a closed fragment?
        if (requestKey.equals("dialogClosed")) {
            // Was the password change successful?
            if (passwordChangeWasSuccessful) {

                // Load the new content.
                ReloadAction.completeUi().execute();

                // Now close ourself.
                dismiss();
            }
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Close this dialog only via button.
        setCancelable(false);

        // Load the layout and store it for future use.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        // Normally we should be able to extract values from the savedInstanceState. But let's be
        // carefull.
        if (savedInstanceState != null) {

            // Restores what was typed before recreation, so text the user entered is not lost on
            // rotation.
            currentPassword = savedInstanceState.getString("currentPassword");
            newPassword = savedInstanceState.getString("newPassword");
            newPasswordAgain = savedInstanceState.getString("newPasswordAgain");

            // Without this flag, a success that arrived before recreation would never close the
            // dialog when its message is dismissed.
            passwordChangeWasSuccessful = savedInstanceState.getBoolean("passwordChangeWasSuccessful", false);
        }
        else {

            // We have no instance, so initialise all that has to be initialised.
            currentPassword = "";
            // Empty strings rather than null, so the equals check in tryToChangePassword cannot
            // hit null on a fresh start.
            newPassword = "";
            newPasswordAgain = "";

            passwordChangeWasSuccessful = false;
        }

        // Connect the edit fields with our data.
        EditText editCurrentPassword = view.findViewById(R.id.editCurrentPassword);
        // Set the restored text before adding the listener, so this initial setText does not go
        // through the listener.
        editCurrentPassword.setText(currentPassword);
        editCurrentPassword.addTextChangedListener(new TextChangedListener<EditText>(editCurrentPassword) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                currentPassword = target.getText().toString();
            }
        });
        EditText editNewPassword = view.findViewById(R.id.editNewPassword);
        editNewPassword.setText(newPassword);
        editNewPassword.addTextChangedListener(new TextChangedListener<EditText>(editNewPassword) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                newPassword = target.getText().toString();
            }
        });
        EditText editNewPasswordAgain = view.findViewById(R.id.editNewPasswordAgain);
        editNewPasswordAgain.setText(newPasswordAgain);
        editNewPasswordAgain.addTextChangedListener(new TextChangedListener<EditText>(editNewPasswordAgain) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                newPasswordAgain = target.getText().toString();
            }
        });
        // If the done button was pressed in the last edit field, try to change the password.
        editNewPasswordAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true on every editor action keeps the keyboard from doing its default
            // handling, including for actions other than done.
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                // Try change the password if the done button was pressed.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_DONE, event)) {

                    // Try to change the password.
                    tryToChangePassword();
                }

                // Mark the action as handled.
                return true;
            }
        });

        // Create the dialog and return it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.changePasswordDialogTitle))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                    // An empty listener is still needed so the builder creates the button; the
                    // real handler is attached in onStart.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to do.
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to do.
                    }
                })
                .create();
    }


    /**
     * Buttons exist only after the dialog is shown; replacing their click listeners here stops
     * AlertDialog from dismissing on every click, so failed input leaves the dialog open.
     */
    @Override
    public void onStart() {

        // Do the normal stuff.
        super.onStart();

        // The following stuff is needed to prevent the dialog from being closed when a button
        // is clicked. This is only possible after the dialog is shown.
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog can be null, for example when the fragment shows no dialog; the receiver is
        // still registered either way.
        if (dialog != null) {

            // Ok button
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Try to change the password.
                    tryToChangePassword();
                }
            });

            // Cancel button.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hide the keyboard if any is visible.
                    UiHelper.hideKeyboard(ChangePasswordDialog.this);

                    // Close this dialog.
                    dismiss();
                }
            });
        }

        // Connect the BroadCastReceiver to the system.
        IntentFilter filter = new IntentFilter();
        filter.addAction("serverActionFinished");
        // Registered in onStart and removed in onStop, so results that arrive while the dialog is
        // stopped are missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }


    /**
     * Other server actions use the same broadcast; only ChangePasswordAction results are handled
     * here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // instanceof is false for null, so a missing "serverAction" extra is ignored with no
            // exception.
            if (intent.getAction().equals("serverActionFinished")) {

                // Get the used action. It can be null, but in this case we do not like the Null Pointer Exception.
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");
                // This reflects the outcome the server action.
                int returnCode = intent.getIntExtra("returnCode", 0);

                /*
                 * Dispatch the return value.
                 */
                if (serverAction instanceof ChangePasswordAction) {
                    // Only HTTP 200 counts as success; a missing return code reads as 0 and takes
                    // the error branch.
                    if (returnCode == HttpURLConnection.HTTP_OK) {

                        // Remember this and inform the dialog.
                        passwordChangeWasSuccessful = true;
                        // The dialog closes only later, when this message posts "dialogClosed" and
                        // onFragmentResult sees the flag set.
                        MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                    } else {
                        // Shows the action's own error text, a blank line, then the text for the
                        // status code.
                        MessageDialogAction.create(String.format("%1$s\n\n%2$s", serverAction.getErrorMessage(), ServerUtilities.getErrorMessageForReturnCode(returnCode))).execute();
                    }
                }
            }
        }
    };


    @Override
    public void onStop() {

        // Do the normal stuff.
        super.onStop();

        // Unregister the BroadCastReceiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The passwords are written into the saved state so they survive recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Do the normal stuff.
        super.onSaveInstanceState(outState);

        // Save our needed values.
        outState.putString("currentPassword", currentPassword);
        outState.putString("newPassword", newPassword);
        outState.putString("newPasswordAgain", newPasswordAgain);

        outState.putBoolean("passwordChangeWasSuccessful", passwordChangeWasSuccessful);
    }


    /**
     * Create a ChangePasswordAction and try to execute it.
     */
    private void tryToChangePassword() {

        // Hide the keyboard if any is visible.
        UiHelper.hideKeyboard(ChangePasswordDialog.this);

        // Checks run in field order and only the first problem is reported.
        if (TextUtils.isEmpty(currentPassword)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messageCurrentPasswordMissing)).execute();
        }
        else if (TextUtils.isEmpty(newPassword)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messageNewPasswordMissing)).execute();
        }
        else if (TextUtils.isEmpty(newPasswordAgain)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messageNewPasswordAgainMissing)).execute();
        }
        else if (!newPassword.equals(newPasswordAgain)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messageNewPasswordMismatch)).execute();
        }
        else {

            // Try to change the password if there isn't any running.
            if (!ServerActionHandler.serverActionRequestInProgress()) {

                // Tell the user that we go into communication mode.
                MessageToastAction.create(ApplicationInstance.getResourceString(R.string.messagePleaseWait)).execute();

                // Try to change the password.
                try {

                    // Do it!
                    ChangePasswordAction.create(currentPassword, newPassword).execute();
                }
                catch (ServerCommunicationException e) {

                    // Show an error message.
                    MessageDialogAction.create(e.getMessage()).execute();
                }
            }
        }
    }
}
