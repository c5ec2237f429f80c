/*
 * Drives the account flows through MainActivity under Robolectric: logging in with a password or
 * with user data, refusing bad input, logging out, changing and resetting the password, the
 * settings tab's account entries and the sign-up e-mail. Each test sets up Host.server() and opens
 * the app with startApp(), sometimes after logIn(). It works the dialogs with the AppSteps helpers
 * and runs server jobs with Host.runEnqueuedJobs(). It then checks the message shown, the stored
 * settings and whether MainActivity was replaced. A new instance from app.get() is taken as proof
 * that the screens were reloaded.
 */
package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.Host.ERIKA;
import static de.tordanix.dzb_app.Host.ERIKA_PASSWORD;
import static de.tordanix.dzb_app.Host.logIn;
import static de.tordanix.dzb_app.Host.startApp;
import static de.tordanix.dzb_app.ui.AppSteps.alert;
import static de.tordanix.dzb_app.ui.AppSteps.click;
import static de.tordanix.dzb_app.ui.AppSteps.closeMessage;
import static de.tordanix.dzb_app.ui.AppSteps.selectTab;
import static de.tordanix.dzb_app.ui.AppSteps.shown;
import static de.tordanix.dzb_app.ui.AppSteps.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.common.hash.Hashing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ChangePasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ResetPasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadQueueItem;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadWorker;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.user_management.LoginDialogUserData;
import de.tordanix.dzb_app.ui.dialog.user_management.SignUpDialog;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Job 8 (account) and the account entries of the settings tab (job 12), each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The SettingsManager singleton; tests read the stored login data from it.
     */
    private SettingsManager settings;

    @Before
    public void setUp() {
        // Runs first in every test, before the settings singleton is read.
        Host.server();
        settings = SettingsManager.getInstance();
    }

    /**
     * Full login from the settings tab's login button; the dialog is tagged "login" in the
     * activity's fragment manager, and the server job runs only on Host.runEnqueuedJobs().
     */
    @Test
    public void logInFromTheDialogTheAppOpens() throws Exception {
        ActivityController<MainActivity> app = startApp();
        MainActivity activity = app.get();
        Fragment settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS);

        settingsTab.requireView().findViewById(R.id.buttonLogin).performClick();
        DialogFragment login = shown(activity.getSupportFragmentManager(), "login");
        type(login, R.id.editEmailAddress, ERIKA);
        type(login, R.id.editPassword, ERIKA_PASSWORD);
        click(login, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();

        // The expected text comes from a fresh LoginWithPasswordAction for the same e-mail and
        // password; closeMessage returns the text of the message it closed.
        assertEquals(LoginWithPasswordAction.create(ERIKA, ERIKA_PASSWORD).getSuccessMessage(), closeMessage(activity));
        Host.settle();
        assertEquals(ERIKA, settings.getLoginPasswordSettings().getEmailAddress());
        // The user id 100123 comes from the server's answer; nothing in this test types it.
        assertEquals("100123", settings.getLoginPasswordSettings().getUserId());
        assertNotSame("the screens are reloaded", activity, app.get());
        // The login dialog is not restored into the reloaded activity.
        assertNull(app.get().getSupportFragmentManager().findFragmentByTag("login"));
        // The settings tab is found by the enum name it is tagged with.
        TextView labelLogin = app.get().getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.SETTINGS.name())
                .requireView().findViewById(R.id.labelLogin);
        assertEquals(activity.getString(R.string.labelHasUser, ERIKA), labelLogin.getText().toString());
    }

    /**
     * Same login, but the dialog has to live through a recreation of the activity, as a screen
     * rotation causes.
     */
    @Test
    public void loginDialogClosesAfterTheLoginAlsoWhenTheScreenTurned() throws Exception {
        ActivityController<MainActivity> app = startApp();
        OpenLoginDialogAction.create().execute();
        shown(app.get().getSupportFragmentManager(), "login");
        // recreate() destroys and rebuilds MainActivity; the dialog found below is the restored
        // instance in the new fragment manager, not the one shown above.
        app.recreate();
        Host.settle();
        MainActivity activity = app.get();
        DialogFragment login = shown(activity.getSupportFragmentManager(), "login");
        type(login, R.id.editEmailAddress, ERIKA);
        type(login, R.id.editPassword, ERIKA_PASSWORD);
        click(login, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        closeMessage(activity);
        Host.settle();
        assertNotSame("the screens are reloaded", activity, app.get());
        // Even the restored dialog is gone after the reload.
        assertNull(app.get().getSupportFragmentManager().findFragmentByTag("login"));
    }

    /**
     * Three tries in one dialog: an empty password, a wrong one, then the right one.
     */
    @Test
    public void loginDialogCatchesAnEmptyFieldAndRefusesAWrongPassword() throws Exception {
        MainActivity activity = startApp().get();
        OpenLoginDialogAction.create().execute();
        DialogFragment login = shown(activity.getSupportFragmentManager(), "login");

        type(login, R.id.editEmailAddress, ERIKA);
        // The password-missing message appears with no Host.runEnqueuedJobs() call in between, so
        // the dialog itself catches the empty field.
        click(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.messagePasswordMissing), closeMessage(activity));

        // A password the server refuses; the e-mail typed before is still in its field.
        type(login, R.id.editPassword, "Lesen2023");
        click(login, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        LoginWithPasswordAction action = LoginWithPasswordAction.create(ERIKA, "Lesen2023");
        // A failed login shows the action's error message, a blank line, then the text
        // ServerUtilities gives for return code 401, the HTTP status for refused credentials.
        assertEquals(action.getErrorMessage() + "\n\n" + ServerUtilities.getErrorMessageForReturnCode(401), closeMessage(activity));
        assertFalse(settings.hasLoginCredentials());
        // After the refusal the same dialog stays open, so the next try types into it again.
        assertTrue("the dialog stays for another try", alert(login).isShowing());

        type(login, R.id.editPassword, ERIKA_PASSWORD);
        click(login, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        // The action built with the wrong password yields the expected success text too, so that
        // text does not depend on the password.
        assertEquals(action.getSuccessMessage(), closeMessage(activity));
        assertTrue(settings.hasLoginCredentials());
    }

    /**
     * Login dialog of a user-data build: first name, last name, user number and birthday instead
     * of e-mail and password.
     */
    @Test
    public void logInWithUserDataFromItsDialog() throws Exception {
        ActivityController<MainActivity> app = startApp();
        MainActivity activity = app.get();
        // opened as MainActivity opens the login dialog of a user-data build
        LoginDialogUserData.newInstance().show(activity.getSupportFragmentManager(), "login");
        DialogFragment login = shown(activity.getSupportFragmentManager(), "login");
        type(login, R.id.editFirstName, "Jürgen");
        type(login, R.id.editLastName, "Beispiel");
        type(login, R.id.editUserId, "100456");
        click(login, AlertDialog.BUTTON_POSITIVE);
        // Without a birthday the form is refused at once with a message.
        assertEquals(activity.getString(R.string.messageBirthdayMissing), closeMessage(activity));

        // The birthday button opens a date dialog in the login dialog's child fragment manager;
        // its positive button takes the date.
        alert(login).findViewById(R.id.buttonBirthday).performClick();
        DialogFragment selectDate = shown(login.getChildFragmentManager(), "SelectDateDialog");
        ((DatePickerDialog) selectDate.getDialog()).updateDate(1961, 2, 14);
        click(selectDate, AlertDialog.BUTTON_POSITIVE);
        // Second positive click, now with every field filled.
        click(login, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();

        // The expected text is a password login's success message; the test holds it equal to what
        // the user-data login shows.
        assertEquals(LoginWithPasswordAction.create(ERIKA, ERIKA_PASSWORD).getSuccessMessage(), closeMessage(activity));
        Host.settle();
        assertTrue(settings.hasLoginCredentials());
        // The session carries the typed user number 100456, not the 100123 a password login gives.
        assertEquals("100456", ApplicationInstance.getInstance().getLoginSession().getUserId());
        assertNotSame("the screens are reloaded", activity, app.get());
    }

    /**
     * Logs in before the start, then places data to be wiped: a book folder with an ncc.html file
     * under the external files directory, the current work pointing into it and a queued download
     * of it.
     */
    @Test
    public void logOutFromTheLoginDialogWipesTheAccountsData() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Hoerbuch_5001_Der_Tote_im_Moor");
        // mkdirs and createNewFile return true only when they created something, so the assert
        // fails if the folder was left over.
        assertTrue(folder.mkdirs() && new File(folder, "ncc.html").createNewFile());
        settings.setCurrentlyPlayedOrReadWork(OpenViewerAction.daisyPlayer(folder.getAbsolutePath(), "", "Der Tote im Moor"));
        DaisyBookDownloadQueueItem download = new DaisyBookDownloadQueueItem(folder, "Der Tote im Moor");
        ApplicationInstance.getInstance().addToDaisyBookDownloadQueue(download);
        // The app starts after the data is placed, so it starts logged in.
        ActivityController<MainActivity> app = startApp();
        MainActivity activity = app.get();

        OpenLoginDialogAction.create().execute();
        DialogFragment login = shown(activity.getSupportFragmentManager(), "login");
        // When logged in, the login dialog's negative button reads as logout.
        assertEquals(activity.getString(R.string.dialogLogout), alert(login).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(login, AlertDialog.BUTTON_NEGATIVE);
        // The logout confirmation is a child dialog of the login dialog, tagged "logout".
        click(shown(login.getChildFragmentManager(), "logout"), AlertDialog.BUTTON_POSITIVE);
        Host.settle();

        assertFalse(settings.hasLoginCredentials());
        assertNull(ApplicationInstance.getInstance().getLoginSession());
        // The logout must have started a service with the action "action.quit".
        assertTrue(startedServiceActions().contains("action.quit"));
        assertFalse(DaisyBookDownloadWorker.isQueued(download));
        // The whole external files directory is empty afterwards, not only the book folder.
        assertEquals(0, RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles().length);
        assertNull(app.get().getSupportFragmentManager().findFragmentByTag("login"));
        assertNotSame("the screens are reloaded", activity, app.get());
    }

    /**
     * Password change: first with a mismatched repeat, then correct, then back to the old password
     * through an enqueued action.
     */
    @Test
    public void changePasswordFromTheSettingsTab() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        ActivityController<MainActivity> app = startApp();
        MainActivity activity = app.get();
        Fragment settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS);

        settingsTab.requireView().findViewById(R.id.buttonChangePassword).performClick();
        DialogFragment change = shown(settingsTab.getChildFragmentManager(), "ChangePasswordDialog");
        type(change, R.id.editCurrentPassword, ERIKA_PASSWORD);
        type(change, R.id.editNewPassword, "Hoeren2025");
        type(change, R.id.editNewPasswordAgain, "Hoeren2024");
        click(change, AlertDialog.BUTTON_POSITIVE);
        // The mismatch is reported before Host.runEnqueuedJobs() is ever called in this test.
        assertEquals(activity.getString(R.string.messageNewPasswordMismatch), closeMessage(activity));

        type(change, R.id.editNewPasswordAgain, "Hoeren2025");
        click(change, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        assertEquals(activity.getString(R.string.messageChangePasswordSuccessful), closeMessage(activity));
        Host.settle();
        // Settings keep the SHA-256 of the new password, not the password itself; sha256 below
        // builds the same hex text.
        assertEquals(sha256("Hoeren2025"), settings.getLoginPasswordSettings().getHashedPassword());
        assertNotSame("the screens are reloaded", activity, app.get());

        // the server took the new password: changing it back is accepted with it
        ServerActionHandler.enqueueServerAction(ChangePasswordAction.create("Hoeren2025", ERIKA_PASSWORD));
        // The change back runs without any dialog; its success shows that the server took the new
        // password as the current one.
        Host.runEnqueuedJobs();
        assertEquals(sha256(ERIKA_PASSWORD), settings.getLoginPasswordSettings().getHashedPassword());
    }

    /**
     * Reset without a login: an unknown address fails first, then the account's address succeeds
     * and the server's printed mail holds the new password.
     */
    @Test
    public void resetPasswordFromTheSettingsTab() throws Exception {
        MainActivity activity = startApp().get();
        Fragment settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS);

        settingsTab.requireView().findViewById(R.id.buttonResetPassword).performClick();
        DialogFragment reset = shown(settingsTab.getChildFragmentManager(), "ResetPasswordDialog");
        type(reset, R.id.editEmailAddress, "niemand@example.org");
        click(reset, AlertDialog.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        // The expected error is built from a ResetPasswordAction for the account's address, not
        // the typed one, so the test holds that the text does not name the address; 404 is the
        // HTTP status for not found.
        assertEquals(ResetPasswordAction.create(ERIKA).getErrorMessage() + "\n\n" + ServerUtilities.getErrorMessageForReturnCode(404),
                closeMessage(activity));

        type(reset, R.id.editEmailAddress, ERIKA);
        click(reset, AlertDialog.BUTTON_POSITIVE);
        // The server prints the mail on System.out while the jobs run; it is caught into this
        // string.
        String mail = runJobsReadingTheServersMail();
        assertEquals(activity.getString(R.string.messageResetPasswordSuccessful), closeMessage(activity));
        Host.settle();
        // The dialog closes only after the successful reset; after the failed one it was reused.
        assertFalse(reset.isAdded());

        // the stand-in mails the new password (it prints it); log in with it and set the old one again
        Matcher newPassword = Pattern.compile("new password for " + Pattern.quote(ERIKA) + ": (\\S+)").matcher(mail);
        // find() looks for the text "new password for <address>: <word>"; Pattern.quote keeps the
        // address literal, and group 1 is the run of non-space characters after it.
        assertTrue(mail, newPassword.find());
        // Enqueued in this order and run together; the final hash shows that the change away from
        // the mailed password was accepted.
        ServerActionHandler.enqueueServerAction(LoginWithPasswordAction.create(ERIKA, newPassword.group(1)));
        ServerActionHandler.enqueueServerAction(ChangePasswordAction.create(newPassword.group(1), ERIKA_PASSWORD));
        Host.runEnqueuedJobs();
        assertEquals(sha256(ERIKA_PASSWORD), settings.getLoginPasswordSettings().getHashedPassword());
    }

    /**
     * Settings tab entries, logged out and then logged in, ending in a logout from the tab itself.
     */
    @Test
    public void settingsAccountEntriesFollowTheLogin() throws Exception {
        MainActivity activity = startApp().get();
        View settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS).requireView();
        assertEquals(activity.getString(R.string.labelHasNoUser), ((TextView) settingsTab.findViewById(R.id.labelLogin)).getText().toString());
        assertEquals(View.GONE, settingsTab.findViewById(R.id.buttonLogout).getVisibility());
        assertEquals(View.GONE, settingsTab.findViewById(R.id.buttonChangePassword).getVisibility());

        settingsTab.findViewById(R.id.buttonRegister).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // delete-account intent.
        assertEquals(Uri.parse(BuildConfig.SIGN_UP_WEBSITE), shadowOf(activity).getNextStartedActivity().getData());
        settingsTab.findViewById(R.id.buttonDeleteAccount).performClick();
        assertEquals(Uri.parse(BuildConfig.DELETE_ACCOUNT_WEBSITE), shadowOf(activity).getNextStartedActivity().getData());

        // Logs in outside the UI, then starts the app afresh so that the tab is built logged in.
        logIn(ERIKA, ERIKA_PASSWORD);
        ActivityController<MainActivity> app = startApp();
        activity = app.get();
        settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS).requireView();
        assertEquals(activity.getString(R.string.labelHasUser, ERIKA), ((TextView) settingsTab.findViewById(R.id.labelLogin)).getText().toString());
        // The user number line is the label text, a colon and a space, then the id 100123.
        assertEquals(activity.getString(R.string.labelNutzerNr) + ": 100123", ((TextView) settingsTab.findViewById(R.id.labelNutzerNr)).getText().toString());
        assertEquals(View.GONE, settingsTab.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, settingsTab.findViewById(R.id.buttonResetPassword).getVisibility());

        settingsTab.findViewById(R.id.buttonLogout).performClick();
        // From the tab, the logout confirmation sits in the activity's fragment manager, not in a
        // dialog's child manager as in the logout from the login dialog.
        click(shown(activity.getSupportFragmentManager(), "logout"), AlertDialog.BUTTON_POSITIVE);
        Host.settle();
        assertFalse(settings.hasLoginCredentials());
        assertNotSame("the screens are reloaded", activity, app.get());
        TextView labelLogin = app.get().getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.SETTINGS.name())
                .requireView().findViewById(R.id.labelLogin);
        assertEquals(activity.getString(R.string.labelHasNoUser), labelLogin.getText().toString());
    }

    /**
     * Sign-up form, refused without photos, then sent as one e-mail with the form text and both
     * photos.
     */
    @Test
    public void signUpSendsTheFormAndBothPhotosByEmail() throws Exception {
        MainActivity activity = startApp().get();
        Fragment settingsTab = selectTab(activity, MainActivity.Tab.SETTINGS);
        // The package manager shadow is set to report a camera before the dialog is opened.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // SettingsFragment opens it only when there is no sign-up website but a sign-up e-mail address
        SignUpDialog.newInstance().show(settingsTab.getChildFragmentManager(), "SignUpDialog");
        DialogFragment signUp = shown(settingsTab.getChildFragmentManager(), "SignUpDialog");
        AlertDialog form = alert(signUp);

        ((RadioGroup) form.findViewById(R.id.radioGroupGender)).check(R.id.radioButtonGenderFemale);
        type(signUp, R.id.editFirstName, "Erika");
        type(signUp, R.id.editLastName, "Muster");
        form.findViewById(R.id.buttonBirthday).performClick();
        DialogFragment selectDate = shown(signUp.getChildFragmentManager(), "SelectDateDialog");
        ((DatePickerDialog) selectDate.getDialog()).updateDate(1975, 4, 2);
        click(selectDate, AlertDialog.BUTTON_POSITIVE);
        type(signUp, R.id.editStreetAndHouseNumber, "Am Markt 1");
        type(signUp, R.id.editZipCode, "35037");
        type(signUp, R.id.editCity, "Marburg");
        type(signUp, R.id.editCountry, "Deutschland");
        type(signUp, R.id.editPhoneNumber, "06421 0000");
        type(signUp, R.id.editEmailAddress, ERIKA);
        ((CheckBox) form.findViewById(R.id.checkBoxLendDaisy)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkBoxAcceptLicense)).setChecked(true);

        click(signUp, AlertDialog.BUTTON_POSITIVE);
        // Every text field is filled, yet the form is refused while no photo has been taken.
        assertEquals(activity.getString(R.string.messageNoPhotosTaken), closeMessage(activity));

        takePhoto(activity, form, R.id.buttonPhoto1, ApplicationInstance.idCardPhoto1());
        takePhoto(activity, form, R.id.buttonPhoto2, ApplicationInstance.idCardPhoto2());
        // Only the second photo's label is checked: its label text, a colon, a space, then the
        // file name.
        assertEquals(activity.getString(R.string.labelPhoto2) + ": dokument2.jpg", ((TextView) form.findViewById(R.id.labelPhoto2)).getText().toString());

        click(signUp, AlertDialog.BUTTON_POSITIVE);
        // The last positive click starts the mail app; this is the intent handed to it.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // The mailto scheme sits on the selector, not on the send-multiple intent itself.
        assertEquals("mailto", email.getSelector().getData().getScheme());
        // The recipient array holds a single empty string here.
        assertArrayEquals(new String[]{""}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the registration data's toString, checked below for values typed into the
        // form.
        assertEquals(ApplicationInstance.getInstance().getRegistrationData().toString(), email.getStringExtra(Intent.EXTRA_TEXT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Erika") && text.contains("Marburg") && text.contains("02.05.1975"));
        ArrayList<Uri> photos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both photos go as stream extras, the second being the one named dokument2.jpg.
        assertEquals(2, photos.size());
        assertTrue(photos.get(1).toString().endsWith("dokument2.jpg"));
        // The dialog is removed once the mail is handed over.
        assertFalse(signUp.isAdded());
    }

    /** The camera app writes the photo to the file the dialog asked for, then returns. */
    private static void takePhoto(MainActivity activity, AlertDialog form, int button, File photo) throws Exception {
        // Each photo button starts the camera with an output extra naming the file to write.
        form.findViewById(button).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes three bytes into the photo file, as the camera app would fill it, before the
        // result is delivered.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        // RESULT_OK comes with no data intent, so only the written file carries the photo.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // the dialog checks the photo's size on a thread of its own, then shows the file's name
        TextView label = form.findViewById(button == R.id.buttonPhoto1 ? R.id.labelPhoto1 : R.id.labelPhoto2);
        // Polls at most 200 times, each with a 10 ms sleep and a main looper idle, about two
        // seconds in all; the loop ends without failing, so the caller's own assert catches a
        // label that never changed.
        for (int i = 0; i < 200 && !label.getText().toString().endsWith(photo.getName()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Captures what Host.runEnqueuedJobs() prints to System.out.
     */
    private static String runJobsReadingTheServersMail() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 is used both for writing and for toString below, so non-ASCII
        // text survives the capture.
        System.setOut(new PrintStream(mail, true, StandardCharsets.UTF_8));
        try {
            Host.runEnqueuedJobs();
        } finally {
            // Restored in finally, so a failing job still leaves System.out as it was.
            System.setOut(out);
        }
        return mail.toString(StandardCharsets.UTF_8);
    }

    /**
     * Drains the application's started-service queue: each getNextStartedService call removes one
     * intent, so a second call of this method returns only services started in between.
     */
    private static ArrayList<String> startedServiceActions() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ArrayList<String> actions = new ArrayList<>();
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Lowercase hex SHA-256 of the password encoded with the platform default charset, the form
     * the settings are expected to store.
     */
    private static String sha256(String password) {
        return Hashing.sha256().hashString(password, java.nio.charset.Charset.defaultCharset()).toString();
    }
}
