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
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithUserDataAction;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectDateDialog;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.util.Date;

/**
 * Login form for name, user ID and birthday. The fields mirror the inputs and are saved across
 * re-creation, so they stay the single source for tryToLogin(). On success the dialog stays open
 * until the result message is closed, and only then reloads the UI.
 */
public class LoginDialogUserData extends DialogFragment implements FragmentResultListener
{
    private SettingsManager settingsManagerInstance;  // reference to SettingsManager
    private Button buttonBirthday;           // "birthday picker button"
    private EditText editUserId;             // "user ID"

    private String firstName;                // holds first name string
    private String lastName;                 // holds last name string
    private Integer userId;                  // holds user ID
    private Date birthday;                   // holds birthday date object

    /**
     * This flag is set only by the broadcast receiver on return code 200. It is read when
     * "dialogClosed" arrives, so a message closing before success does not dismiss the form.
     */
    private boolean loginWasSuccessful;   // true, if a login was executed by now and was successful; false otherwise

    public LoginDialogUserData()
    {
        // empty constructor required for DialogFragment
    }

    public static LoginDialogUserData newInstance()
    {
        return new LoginDialogUserData();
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

        // Get SettingsManager instance
        settingsManagerInstance = SettingsManager.getInstance();

        // Set FragmentResultListeners
        getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
        // Both of these listen on the child manager because LogoutDialog and SelectDateDialog are
        // shown with getChildFragmentManager(). Their results land there, not on the activity's
        // manager.
        getChildFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);
        getChildFragmentManager().setFragmentResultListener("requestNewDate", this, this);
    }

    // Callback for FragmentResultListener
    // Depending on the result key and the result, the method performs one of the following actions:
    // - Reloads the Activity (in case of a successful login)
    // - Closes this Dialog (when the user executes a successful logout)
    // - Fetches a new date value from a SelectDateDialog that provides a new date for a specific date token
    @Override
    public void onFragmentResult(String requestKey, Bundle result)
    {
        // "dialogClosed" comes from the activity's fragment manager for any closed dialog. The
        // flag keeps an error message from closing this form.
        if (requestKey.equals("dialogClosed"))
        {
            // Another Dialog has been closed → Activity must be reloaded
            // Executed action(s) depend on whether LOGIN was successful or not
            if (loginWasSuccessful)
            {
                // Call update process
                ReloadAction.completeUi().execute();

                // Close this Dialog
                dismiss();
            }
        }
        else if (requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT))
        {
            // Pass it on to the activity, which reloads the screens
            getParentFragmentManager().setFragmentResult(requestKey, result);
            // Close this Dialog
            dismiss();
        }
        else if (requestKey.equals("requestNewDate"))
        {
            // Get the token stored in result Bundle
            SelectDateDialog.Token dateToken = (SelectDateDialog.Token) result.getSerializable("token");

            // Get the actual date object stored in result Bundle
            Date newDate = (Date) result.getSerializable("date");

            // If both the date token and the new date are valid,
            // the properties associated to the token are updated with the new date
            if (dateToken != null && newDate != null)
            {
                // Only BIRTHDAY is handled. Other tokens are ignored, and so is a result missing
                // either value.
                switch (dateToken)
                {
                    case BIRTHDAY:
                        this.birthday = newDate;
                        updateBirthdayButton();
                        break;
                }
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
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_name_and_birthday, null);

        // Set properties for restored state
        if (savedInstanceState != null)
        {
            // Get required data for re-creation
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");
            // getInt() would return 0 for a missing key, so the key check keeps "no user ID" as
            // null rather than 0. This mirrors the conditional putInt in onSaveInstanceState.
            userId = savedInstanceState.containsKey("userId") ? savedInstanceState.getInt("userId") : null;
            birthday = (Date) savedInstanceState.getSerializable("birthday");

            // Get whether the LOGIN was successful yet (e.g. important if the user logs in
            // and rotates the screen before clicking the "OK" button of the success message)
            loginWasSuccessful = savedInstanceState.getBoolean("loginWasSuccessful");
        }
        // Set first created properties
        else
        {
            // Empty strings, not null, so setText() and TextUtils.isEmpty() treat a fresh form as
            // blank.
            firstName = "";
            lastName = "";
            userId = null;
            birthday = null;
            loginWasSuccessful = false;

            // If login credentials exist in SharedPreferences → fill input fields with stored data
            if (settingsManagerInstance.hasLoginCredentials())
            {
                firstName = settingsManagerInstance.getLoginUserDataSettings().getFirstName();
                lastName = settingsManagerInstance.getLoginUserDataSettings().getLastName();
                userId = settingsManagerInstance.getLoginUserDataSettings().getNutzerNr();
                // The stored birthday is turned into a Date with new Date(...), so it is a
                // millisecond timestamp.
                birthday = new Date(settingsManagerInstance.getLoginUserDataSettings().getBirthday());
            }
        }

        // Get references to UI components
        //
        // First Name
        EditText editFirstName = view.findViewById(R.id.editFirstName);
        // setText runs before the listener is added, so filling the field does not fire
        // onTextChanged. The fields already hold the same value anyway.
        editFirstName.setText(firstName);
        editFirstName.addTextChangedListener(new TextChangedListener<EditText>(editFirstName)
        {
            @Override
            public void onTextChanged(EditText editText, Editable editable)
            {
                // Fetch EditText contents and write into property variable
                firstName = editText.getText().toString();
            }
        });

        // Last Name
        EditText editLastName = view.findViewById(R.id.editLastName);
        editLastName.setText(lastName);
        editLastName.addTextChangedListener(new TextChangedListener<EditText>(editLastName)
        {
            @Override
            public void onTextChanged(EditText editText, Editable editable)
            {
                // Fetch EditText contents and write into property variable
                lastName = editText.getText().toString();
            }
        });

        // User ID
        editUserId = view.findViewById(R.id.editUserId);
        if (userId != null)
        {
            editUserId.setText(String.valueOf(userId));
        }
        editUserId.addTextChangedListener(new TextChangedListener<EditText>(editUserId)
        {
            @Override
            public void onTextChanged(EditText editText, Editable editable)
            {
                // Fetch EditText contents and write into property variable
                // If the text is missing or not a valid number, the user ID is reset to null
                try
                {
                    // An empty field or text such as "12a" resets userId to null, and so does a
                    // value beyond int range, for example "99999999999". tryToLogin then reports
                    // the ID as missing.
                    userId = Integer.parseInt(editText.getText().toString());
                }
                catch (NullPointerException | NumberFormatException e)
                {
                    userId = null;
                }
            }
        });
        // Only IME_ACTION_NEXT is consumed here. Other actions fall back to default handling.
        editUserId.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                // Perform actions if Next button was pressed
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_NEXT, event))
                {
                    // Open birthday picker dialog
                    showBirthdayPickerDialog();

                    // Consume the event
                    return true;
                }

                // For the remaining actions, the event remains unfetched
                return false;
            }
        });

        // Birthday
        buttonBirthday = view.findViewById(R.id.buttonBirthday);
        // Update button text
        updateBirthdayButton();
        buttonBirthday.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Open birthday picker dialog
                showBirthdayPickerDialog();
            }
        });

        // Initialize the AlertDialog builder:
        // - For the buttons, the "OnClickListener" is left empty.
        //   Later on, the callbacks for both buttons are overridden in "onStart()" (see below)
        //   to avoid immediate closing on click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.loginDialogTitle))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.dialogLogin), new DialogInterface.OnClickListener()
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
            // These listeners replace the AlertDialog button handlers, so a click no longer
            // auto-dismisses. The dialog closes only through explicit dismiss() calls.
            buttonPositive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    tryToLogin();
                }
            });

            // The negative button doubles as Logout while credentials are stored. Its label and
            // its action read the same check at different times, so they match only if the state
            // is unchanged in between.
            Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Set text for negative button depending on state
            if (settingsManagerInstance.hasLoginCredentials())
            {
                buttonNegative.setText(getResources().getString(R.string.dialogLogout));
            }
            else
            {
                buttonNegative.setText(getResources().getString(R.string.dialogCancel));
            }
            buttonNegative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Hide keyboard (if still up)
                    UiHelper.hideKeyboard(LoginDialogUserData.this);

                    // If user is logged in → show LogoutDialog
                    // Otherwise → return without changes
                    if (settingsManagerInstance.hasLoginCredentials())
                    {
                        LogoutDialog.newInstance().show(getChildFragmentManager(), "logout");
                    }
                    else
                    {
                        dismiss();
                    }
                }
            });
        }

        // Register receiver for intents
        IntentFilter filter = new IntentFilter();
        filter.addAction("serverActionFinished");
        // The receiver is registered in onStart and unregistered in onStop. A login that finishes
        // while the dialog is stopped is not seen here, so loginWasSuccessful stays false.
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
        savedInstanceState.putString("firstName", firstName);
        savedInstanceState.putString("lastName", lastName);
        // userId is only put when non-null. The absent key is how null is restored.
        if (userId != null)
        {
            savedInstanceState.putInt("userId", userId);
        }
        savedInstanceState.putSerializable("birthday", birthday);

        // Put whether the LOGIN was successful yet
        savedInstanceState.putBoolean("loginWasSuccessful", loginWasSuccessful);
    }

    //------------------------------------------------
    // Helper methods
    //------------------------------------------------

    //
    // Hides the keyboard and opens the birthday picker dialog
    //
    private void showBirthdayPickerDialog()
    {
        // Hide keyboard (if still up)
        UiHelper.hideKeyboard(LoginDialogUserData.this);

        // Open SelectDateDialog
        SelectDateDialog.Token dateToken = SelectDateDialog.Token.BIRTHDAY;
        Date birthdayToPopulate;
        if (birthday != null)
        {
            birthdayToPopulate = birthday;
        }
        // This case can only occur if the user hasn't set a value yet.
        // As the SelectDateDialog requires a Date object, we provide the current date instead.
        else
        {
            // Today's date is only a starting value for the picker. birthday stays null until the
            // picker returns a date.
            birthdayToPopulate = new Date();
        }
        SelectDateDialog.newInstance(dateToken, birthdayToPopulate).show(getChildFragmentManager(), "SelectDateDialog");
    }

    //
    // Method to change the contents of the birthday button
    // depending on whether a birthday is set.
    //
    private void updateBirthdayButton()
    {
        if (birthday != null)
        {
            // The content description adds the button label before the date for screen readers.
            // The visible text shows the date alone.
            buttonBirthday.setContentDescription(String.format("%1$s: %2$s", getResources().getString(R.string.buttonBirthday), Helpers.formatDate(birthday)));
            buttonBirthday.setText(Helpers.formatDate(birthday));
        }
        else
        {
            buttonBirthday.setContentDescription(String.format("%1$s: %2$s", getResources().getString(R.string.buttonBirthday), getResources().getString(R.string.buttonNoSelectionCD)));
            buttonBirthday.setText(getResources().getString(R.string.buttonNoSelection));
        }
    }

    //
    // Method to try to login user with the data that is currently set
    //
    private void tryToLogin()
    {
        // Hide keyboard when login is triggered
        UiHelper.hideKeyboard(LoginDialogUserData.this);

        // Login only possible if required user data isn't blank
        if (TextUtils.isEmpty(firstName))
        {
            MessageDialogAction.create(getResources().getString(R.string.messageFirstNameMissing)).execute();
        }
        else if (TextUtils.isEmpty(lastName))
        {
            MessageDialogAction.create(getResources().getString(R.string.messageLastNameMissing)).execute();
        }
        else if (userId == null)
        {
            MessageDialogAction.create(getResources().getString(R.string.messageUserIdMissing)).execute();
        }
        else if (birthday == null)
        {
            MessageDialogAction.create(getResources().getString(R.string.messageBirthdayMissing)).execute();
        }
        else
        {
            // Check if another (or same) request is already in progress
            if (!ServerActionHandler.serverActionRequestInProgress())
            {
                // If not → start new login process
                // Display "please wait" message while processing
                MessageToastAction.create(ApplicationInstance.getResourceString(R.string.messagePleaseWait)).execute();

                // Get new instance of login with user data action and execute
                try
                {
                    // A success or failure from here arrives later as a "serverActionFinished"
                    // broadcast.
                    LoginWithUserDataAction.create(userId, firstName, lastName, birthday).execute();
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
        public void onReceive(Context context, Intent intent)
        {
            // Every finished ServerAction is broadcast. The instanceof check filters for login
            // results, and 200 is the only code treated as success.
            if (intent.getAction().equals("serverActionFinished"))
            {
                // Get ServerAction object
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");

                // Get return code
                int returnCode = intent.getIntExtra("returnCode", 0);

                // Check if received Intent belongs to this very action
                if (serverAction instanceof LoginWithUserDataAction)
                {
                    // LOGIN SUCCESSFUL
                    if (returnCode == ServerUtilities.RC_OK)
                    {
                        // Set flag to true, so FragmentResultListener can trigger action(s)
                        // (Execute actual "UI reload" after confirmation that LOGIN was ok)
                        loginWasSuccessful = true;

                        // Confirm successful login to user
                        MessageDialogAction.create(serverAction.getSuccessMessage()).execute();
                    }
                    // LOGIN NOT SUCCESSFUL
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
