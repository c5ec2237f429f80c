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
import android.widget.Button;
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
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

import timber.log.Timber;

/**
 * This dialog is used for the login process using an email address and password.
 */
public class LoginDialogPassword extends DialogFragment implements FragmentResultListener {

    /**
     * We keep a reference to the settings manager.
     */
    private SettingsManager settingsManagerInstance;

    // Store the informations that the user has to enter.
    private String emailAddress;
    /**
     * Kept in fields so the text survives recreation through the saved state.
     */
    private String password;

    // Keep track of a successful login.
    private boolean loginWasSuccessful;


    /**
     * New instance.
     *
     * @return A new instance of this object.
     */
    public static LoginDialogPassword newInstance() {

        // No arguments; the prefilled email comes from the stored login settings.
        return new LoginDialogPassword();
    }


    /**
     * "dialogClosed" comes from the activity's fragment manager; "loggedOut" comes from the child
     * manager, where LogoutDialog is shown.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Do the stuff we are expected to do.
        super.onCreate(savedInstanceState);

        // Keep a reference to the settings manager.
        settingsManagerInstance = SettingsManager.getInstance();

        // Add the listener, to get informed if a Fragment is closed.
        // This is needed to close this dialog after a successful login.
        getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
        // This is needed to close this fragments if the logout dialog was closed successfully.
        getChildFragmentManager().setFragmentResultListener("loggedOut", this, this);
    }


    /**
     * "dialogClosed" closes this dialog only after a success; "loggedOut" always closes it.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

        // Is the called from a closed fragment?
        if (requestKey.equals("dialogClosed")) {

            // Logs only the success flag, never the typed credentials.
            Timber.d("closed: %1$s", loginWasSuccessful);

            // Was the login successful?
            if (loginWasSuccessful) {

                // Update the UI to show the right data.
                ReloadAction.completeUi().execute();

                // Now close ourself.
                dismiss();
            }
        }
        // Is the called from a closed fragment informing us about a successful logout?
        else if (requestKey.equals("loggedOut")) {

            // Pass it on to the activity, which reloads the screens.
            getParentFragmentManager().setFragmentResult(requestKey, result);
            // Now close ourself.
            dismiss();
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Close this dialog only via button.
        setCancelable(false);

        // Load the layout and store it for future use.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_email_and_password, null);

        // Normally we should be able to extract values from the savedInstanceState. But let's be
        // carefull.
        if (savedInstanceState != null) {

            // Restoring the typed text takes priority over the stored email, so edits are not
            // overwritten on recreation.
            emailAddress = savedInstanceState.getString("emailAddress");
            password = savedInstanceState.getString("password");

            // Missing key reads as false.
            loginWasSuccessful = savedInstanceState.getBoolean("loginWasSuccessful");
        }
        else {

            // We have no instance, so initialise all that has to be initialised.
            emailAddress = "";
            // Empty strings rather than null, so isEmpty and the views never see null on a fresh
            // start.
            password = "";

            loginWasSuccessful = false;

            // We use the email written in the settings.
            if (settingsManagerInstance.hasLoginCredentials()) {

                // Only the email is prefilled; the password always has to be typed again.
                emailAddress = settingsManagerInstance.getLoginPasswordSettings().getEmailAddress();
            }
        }

        // Configure the dialog based on the state we have.
        TextView labelRelogin = view.findViewById(R.id.labelReLoginPrompt);
        // Are we reminded of a previous successful login?
        if (settingsManagerInstance.hasLoginCredentials()) {
            // Show the dialog part that mentions this fact.
            labelRelogin.setVisibility(View.VISIBLE);
        }
        else {

            // Read from settings on every creation, not from the saved state, so the prompt
            // follows the current credentials.
            labelRelogin.setVisibility(View.GONE);
        }

        // Connect the edit fields with our data.
        EditText editEmailAddress = view.findViewById(R.id.editEmailAddress);
        editEmailAddress.setText(emailAddress);
        editEmailAddress.addTextChangedListener(new TextChangedListener<EditText>(editEmailAddress) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                emailAddress = target.getText().toString();
            }
        });
        EditText editPassword = view.findViewById(R.id.editPassword);
        editPassword.setText(password);
        editPassword.addTextChangedListener(new TextChangedListener<EditText>(editPassword) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                password = target.getText().toString();
            }
        });
        // If the done button was pressed in the last edit field, proceed with logging in.
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returns true on every editor action, so the default keyboard handling never runs.
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                // Try to login if the done button was pressed.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_DONE, event)) {

                    // Login was requested.
                    tryToLogin();
                }

                // Mark the action as handled.
                return true;
            }
        });

        // Create the dialog and return it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.loginDialogTitle))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogLogin), new DialogInterface.OnClickListener() {
                    // An empty listener is still needed so the button is created; the real handler
                    // is set in onStart.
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
     * Replacing the listeners after the dialog is shown keeps it open on failed input, because
     * AlertDialog's automatic dismiss is bypassed.
     */
    @Override
    public void onStart() {

        // Do the normal stuff.
        super.onStart();

        // The following stuff is needed to prevent the dialog from being closed when a button
        // is clicked. This is only possible after the dialog is shown.
        AlertDialog dialog = (AlertDialog) getDialog();
        // The receiver is registered even without a dialog.
        if (dialog != null) {

            // Ok button
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Log in was requested.
                    tryToLogin();
                }
            });

            // Negative button -> show logout or cancel.
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Do we have any login credentials?
            if (settingsManagerInstance.hasLoginCredentials()) {
                // Show a logout button.
                negativeButton.setText(getResources().getString(R.string.dialogLogout));
            }
            // We have no credentials, so show a cancel button
            else {

                // The label is chosen once in onStart, while the click handler checks the
                // credentials again at click time.
                negativeButton.setText(getResources().getString(R.string.dialogCancel));
            }
            // combined with an action.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hide the keyboard if any is visible.
                    UiHelper.hideKeyboard(LoginDialogPassword.this);

                    // Do we have any stored credentials?
                    if (settingsManagerInstance.hasLoginCredentials()) {
                        // We have something to delete, ask for a confirmation.
                        LogoutDialog.newInstance().show(LoginDialogPassword.this.getChildFragmentManager(), "logout");
                    }
                    // We have no credentials to delete, so we can close this dialog.
                    else {

                        // Nothing is stored, so no confirmation is needed and the dialog just
                        // closes.
                        dismiss();
                    }
                }
            });
        }

        // Connect the BroadCastReceiver to the system.
        IntentFilter filter = new IntentFilter();
        filter.addAction("serverActionFinished");
        // Registered in onStart and removed in onStop, so results that arrive while the dialog is
        // stopped are lost.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }


    /**
     * The broadcast is shared with other server actions; only LoginWithPasswordAction results are
     * acted on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null extra fails the instanceof check below, so it is ignored.
            if (intent.getAction().equals("serverActionFinished")) {

                // Get the used action. It can be null, but in this case we do not like the Null Pointer Exception.
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");
                // This reflects the outcome the server action.
                int returnCode = intent.getIntExtra("returnCode", 0);

                /*
                 * Dispatch the return value.
                 */
                if (serverAction instanceof LoginWithPasswordAction) {
                    // Only HTTP 200 counts as success; a missing code reads as 0 and is shown as
                    // an error.
                    if (returnCode == HttpURLConnection.HTTP_OK) {

                        // Remember this and inform the dialog.
                        loginWasSuccessful = true;
                        // Sets the flag before showing the message, so closing that message finds
                        // it set and closes this dialog.
                        MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                    } else {
                        // Shows the action's error text, a blank line, then the text for the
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
     * The password is part of the saved state so it survives recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Do the normal stuff.
        super.onSaveInstanceState(outState);

        // Save our needed values.
        outState.putString("emailAddress", emailAddress);
        // The typed password goes into the saved instance bundle.
        outState.putString("password", password);

        outState.putBoolean("loginWasSuccessful", loginWasSuccessful);
    }


    /**
     * Create a LoginWithPasswordAction and try to execute it.
     */
    private void tryToLogin() {

        // Hide the keyboard if any is visible.
        UiHelper.hideKeyboard(LoginDialogPassword.this);

        // Email is checked first and only the first missing field is reported; the address format
        // is not checked here.
        if (TextUtils.isEmpty(emailAddress)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messageEmailAddressMissing)).execute();
        }
        else if (TextUtils.isEmpty(password)) {

            // Show an error message.
            MessageDialogAction.create(getResources().getString(R.string.messagePasswordMissing)).execute();
        }
        else {

            // Try to login, if there isn't any server action running.
            if (!ServerActionHandler.serverActionRequestInProgress()) {

                // Tell the user that we go into communication mode.
                MessageToastAction.create(ApplicationInstance.getResourceString(R.string.messagePleaseWait)).execute();

                // Try to login.
                try {

                    // Do it!
                    LoginWithPasswordAction.create(emailAddress, password).execute();
                }
                catch (ServerCommunicationException e) {

                    // Show an error message.
                    MessageDialogAction.create(e.getMessage()).execute();
                }
            }
        }
    }
}
