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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.MessageToastAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ResetPasswordAction;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.util.ApplicationInstance;

/**
 * Password reset form with one email field. It follows the same flow as LoginDialogUserData:
 * server action, result broadcast, then dismiss and reload after the user closes the success
 * message.
 */
public class ResetPasswordDialog extends DialogFragment implements FragmentResultListener
{
    private String emailAddress;             // holds email address string

    /**
     * This flag is set only when the receiver gets return code 200. It is saved across re-creation
     * so a rotation before the message is closed keeps the pending reload.
     */
    private boolean passwordResetWasSuccessful;   // true, if password reset was attempted by now and was successful; false otherwise

    public ResetPasswordDialog()
    {
        // empty constructor required for DialogFragment
    }

    public static ResetPasswordDialog newInstance()
    {
        return new ResetPasswordDialog();
    }

    //------------------------------------------------
    // Callbacks
    //------------------------------------------------

    // Lifecycle method
    // In onCreate() the program initializes variables, etc.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set FragmentResultListener
        getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
    }

    // Callback for FragmentResultListener
    // Depending on the result key and the result, the method performs one of the following actions:
    // - Reloads the Activity (in case of a successful password reset)
    @Override
    public void onFragmentResult(String requestKey, Bundle result)
    {
        // Any closed dialog on the activity's manager arrives here. An error message closing
        // leaves the form open because the flag stays false.
        if (requestKey.equals("dialogClosed"))
        {
            // Another Dialog has been closed → Activity must be reloaded
            // Executed action(s) depend on whether the password reset was successful or not
            if (passwordResetWasSuccessful)
            {
                // Call update process
                ReloadAction.completeUi().execute();

                // Close this Dialog
                dismiss();
            }
        }
    }

    // Dialog method
    // The method creates and returns a Dialog object.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Dialog can only be canceled by clicking on the buttons
        setCancelable(false);

        // View from layout for dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reset_password, null);

        // Set properties for restored state
        if (savedInstanceState != null)
        {
            // Get required data for re-creation
            emailAddress = savedInstanceState.getString("emailAddress");

            // Get whether the password reset was successful yet (e.g. important if the user
            // executes the reset and rotates the screen before clicking the "OK" button of the success message)
            passwordResetWasSuccessful = savedInstanceState.getBoolean("passwordResetWasSuccessful");
        }
        // Set first created properties
        else
        {
            // An empty string keeps setText() valid and makes an untouched form fail the isEmpty
            // check.
            emailAddress = "";
            passwordResetWasSuccessful = false;
        }

        // Get references to UI components
        //
        // Email Address
        EditText editEmailAddress = view.findViewById(R.id.editEmailAddress);
        editEmailAddress.setText(emailAddress);
        editEmailAddress.addTextChangedListener(new TextChangedListener<EditText>(editEmailAddress)
        {
            @Override
            public void onTextChanged(EditText editText, Editable editable)
            {
                // Fetch EditText contents and write into property variable
                emailAddress = editText.getText().toString();
            }
        });
        // Unlike the login form, every editor action is consumed, so IME actions other than Done
        // do nothing here.
        editEmailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                // Perform actions if Done button was pressed
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_DONE, event))
                {
                    // Try to execute password reset when the Done button is pressed
                    tryToResetPassword();
                }

                // For all actions, the event is consumed
                return true;
            }
        });

        // Initialize the AlertDialog builder:
        // - For the buttons, the "OnClickListener" is left empty.
        //   Later on, the callbacks for both buttons are overridden in "onStart()" (see below)
        //   to avoid immediate closing on click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.resetPasswordDialogTitle))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Do nothing here because we override this button later on
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Do nothing here because we override this button later on
                    }
                }).create();
    }

    // Fragment method (called after onCreate() of DialogFragment)
    @Override
    public void onStart()
    {
        super.onStart();

        // Override the default Dialog behaviour to avoid automatic closing on button click:
        // Initial onClickListeners were set in onCreateDialog() upon creation
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    tryToResetPassword();
                }
            });

            Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel always just dismisses. There is no logout variant in this dialog.
            buttonNegative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Hide keyboard (if still up)
                    UiHelper.hideKeyboard(ResetPasswordDialog.this);

                    // Return without changes
                    dismiss();
                }
            });
        }

        // Register receiver for intents
        IntentFilter filter = new IntentFilter();
        filter.addAction("serverActionFinished");
        // Registered only while started. A reset that finishes after onStop is never recorded in
        // passwordResetWasSuccessful.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    // DialogFragment method (called before onDestroy)
    // In onStop() we can end a job that should only be run while the Fragment is visible.
    @Override
    public void onStop()
    {
        super.onStop();

        // Unregister receiver for intents
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    // Lifecycle method
    // In this method we put information from internal variables
    // into the saved state Bundle that is later read back in onCreateDialog().
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the complete state of the instance variable into the passed Bundle
        savedInstanceState.putString("emailAddress", emailAddress);

        // Put whether the password reset was successful yet
        savedInstanceState.putBoolean("passwordResetWasSuccessful", passwordResetWasSuccessful);
    }

    //------------------------------------------------
    // Helper methods
    //------------------------------------------------

    //
    // Method to try to execute a password reset with the email address that is currently set
    //
    private void tryToResetPassword()
    {
        // Hide keyboard when password reset is triggered
        UiHelper.hideKeyboard(ResetPasswordDialog.this);

        // Password reset only possible if required email isn't blank
        if (TextUtils.isEmpty(emailAddress))
        {
            MessageDialogAction.create(getResources().getString(R.string.messageEmailAddressMissing)).execute();
        }
        else
        {
            // Check if another (or same) request is already in progress
            if (!ServerActionHandler.serverActionRequestInProgress())
            {
                // If not → start new process
                // Display "please wait" message while processing
                MessageToastAction.create(ApplicationInstance.getResourceString(R.string.messagePleaseWait)).execute();

                // Get new instance of password reset action and execute
                try
                {
                    ResetPasswordAction.create(emailAddress).execute();
                }
                catch (ServerCommunicationException serverCommunicationException)
                {
                    MessageDialogAction.create(serverCommunicationException.getMessage()).execute();
                }
            }
        }
    }

    //------------------------------------------------
    // BroadcastReceiver
    //------------------------------------------------

    /**
     * Handler for received Intents for the "ServerActionFinished" event.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from all ServerActions arrive here. Only ResetPasswordAction is handled, and
            // only 200 counts as success.
            if (intent.getAction().equals("serverActionFinished"))
            {
                // Get ServerAction object
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");

                // Get return code
                int returnCode = intent.getIntExtra("returnCode", 0);

                // Check if received Intent belongs to this very action
                if (serverAction instanceof ResetPasswordAction)
                {
                    // PASSWORD RESET SUCCESSFUL
                    if (returnCode == ServerUtilities.RC_OK)
                    {
                        // Set flag to true, so FragmentResultListener can trigger action(s)
                        // (Execute actual "UI reload" after confirmation that the reset was ok)
                        passwordResetWasSuccessful = true;

                        // Inform the user that the password was reset successfully
                        MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                    }
                    // PASSWORD RESET NOT SUCCESSFUL
                    else
                    {
                        // We only want to show the error to the user, the "on finish" message is irrelevant
                        MessageDialogAction.create(String.format("%1$s\n\n%2$s", serverAction.getErrorMessage(),
                                ServerUtilities.getErrorMessageForReturnCode(returnCode))).execute();
                    }
                }
            }
        }
    };
}
