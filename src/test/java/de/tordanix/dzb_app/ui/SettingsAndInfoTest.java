/*
 * Checks the settings and info tabs of a freshly started, logged-out app: which entries they show,
 * where each option lands when toggled and what each entry starts. The settings test first opens a
 * book in the player and comes back, so the mini player is visible and the effect of its switch
 * can be seen. Each option is then read back from the store its consumer uses, SettingsManager or
 * DTPlayerSettings, or from a result row that renders it. The info test walks the links, contact
 * entries and help dialogs. Shared helpers resolve views in the current tab's fragment, capture
 * the intent a click starts and find the dialog a click shows.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import de.tordanix.daisy_player_library.android.data.ShakeIntensity;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.fragment.InfoFragment;
import de.tordanix.dzb_app.ui.fragment.SettingsFragment;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Jobs 12 (the options) and 13: the settings and info tabs show their entries, each option is
 * stored where the code that uses it reads it, each link leaves as an intent and each help entry
 * opens its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndInfoTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = Host.startApp();
        activity = controller.get();
    }

    @After
    public void closeApp() {
        // Ends the lifecycle begun in startApp so the next test starts from nothing.
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsTabStoresEachOptionWhereItsUserReadsIt() throws Exception {
        // a DAISY book handed to the player, as the lend handler does it, brings up the mini
        // player once the user is back from the player
        File book = new File(activity.getFilesDir(), "book");
        // mkdirs returns true only when it creates the directory, so this also confirms the files
        // dir did not hold it yet.
        assertTrue(book.mkdirs());
        OpenViewerAction.daisyPlayer(book.getAbsolutePath(), "https://stream.example/book", "Der Tote im Moor").execute();
        Host.settle();
        // The first activity started must be the player itself.
        assertEquals(DaisyPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Walks the activity through leaving and coming back, as happens when the user returns
        // from the player; the mini player is checked only after this.
        controller.pause().stop().restart().start().resume();
        Host.settle();
        View miniPlayer = activity.findViewById(R.id.layoutMiniPlayer);
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());

        selectTab(MainActivity.Tab.SETTINGS);
        assertTrue(current() instanceof SettingsFragment);
        // No login happened, so the login part shows its no-user text, the entries for signing in,
        // resetting, registering and deleting are shown, and those that need an account are gone.
        assertEquals(activity.getString(R.string.labelHasNoUser), text(R.id.labelLogin));
        for (int id : new int[]{R.id.buttonLogin, R.id.buttonResetPassword, R.id.buttonRegister, R.id.buttonDeleteAccount}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        for (int id : new int[]{R.id.labelNutzerNr, R.id.buttonLogout, R.id.buttonChangePassword, R.id.buttonShowCover}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertLink(R.id.buttonRegister, BuildConfig.SIGN_UP_WEBSITE);
        assertLink(R.id.buttonDeleteAccount, BuildConfig.DELETE_ACCOUNT_WEBSITE);

        CompoundButton showMiniPlayer = view(R.id.buttonShowMiniPlayer);
        // The mini player switch starts on; turning it off must both store false and hide the mini
        // player already on screen.
        assertTrue(showMiniPlayer.isChecked());
        showMiniPlayer.performClick();
        Host.settle();
        assertFalse(SettingsManager.getInstance().getShowMiniPlayer());
        assertEquals(View.GONE, miniPlayer.getVisibility());

        DTPlayerSettings playerSettings = DTPlayerSettings.getInstance();
        TextView shakeIntensity = view(R.id.buttonShakeIntensity);
        // The label begins with the current intensity, off by default; the text after the line
        // break is not compared.
        assertTrue(shakeIntensity.getText().toString().startsWith("Schüttelstärke: Aus\n"));
        shakeIntensity.performClick();
        Host.settle();
        DialogFragment selectShakeIntensity = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("SelectShakeIntensityDialog");
        ListView intensities = ((android.app.AlertDialog) selectShakeIntensity.getDialog()).getListView();
        // The dialog lists one row per ShakeIntensity value in ordinal order, so a value's ordinal
        // is also its row position.
        assertEquals(ShakeIntensity.values().length, intensities.getCount());
        assertEquals("Stark", intensities.getItemAtPosition(ShakeIntensity.STRONG.ordinal()));
        intensities.performItemClick(null, ShakeIntensity.STRONG.ordinal(), 0);
        Host.settle();
        // The choice lands in the player library's settings singleton, read through the instance
        // fetched above, and the button label is rewritten to match.
        assertEquals(ShakeIntensity.STRONG, playerSettings.getSelectedShakeIntensity());
        assertTrue(shakeIntensity.getText().toString().startsWith("Schüttelstärke: Stark\n"));

        CompoundButton uploadBookmarks = view(R.id.buttonUploadBookmarks);
        assertTrue(uploadBookmarks.isChecked());
        // No settle follows this click, so the assertion right after it relies on the value being
        // stored synchronously.
        uploadBookmarks.performClick();
        assertFalse(playerSettings.getUploadBookmarks());

        CompoundButton announceIndex = view(R.id.buttonTalkbackAnnouncesWorkIndex);
        assertFalse(announceIndex.isChecked());
        // These two switches are toggled without reading a store; their effect is checked on a
        // result row after the search below.
        announceIndex.performClick();
        CompoundButton showActionButton = view(R.id.buttonShowActionButton);
        assertTrue(showActionButton.isChecked());
        showActionButton.performClick();

        // the rows of a result list read both options
        selectTab(MainActivity.Tab.START);
        TextView editSearch = activity.findViewById(R.id.editSearch);
        editSearch.setText("Moor");
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        ListView results = current().requireView().findViewById(R.id.listView);
        View row = results.getAdapter().getView(0, null, results);
        // A freshly built row now lets accessibility services reach the index label and hides the
        // action button.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, row.findViewById(R.id.labelWorkIndex).getImportantForAccessibility());
        assertEquals(View.GONE, row.findViewById(R.id.buttonAction).getVisibility());
    }

    @Test
    public void infoTabShowsItsEntriesAndEachOneActs() throws Exception {
        selectTab(MainActivity.Tab.INFO);
        assertTrue(current() instanceof InfoFragment);
        assertEquals("Version: 2.1", text(R.id.labelProgramVersion));

        assertLink(R.id.labelInfoURL, "https://www.library.example");
        assertLink(R.id.labelShowInPlayStore, BuildConfig.PLAY_STORE_LINK);
        assertLink(R.id.labelInfoImpressum, BuildConfig.DISCLOSURE_LINK);
        assertLink(R.id.labelInfoDatenschutz, BuildConfig.PRIVACY_LINK);
        assertLink(R.id.labelInfoNutzungsordnung, BuildConfig.AGREEMENT_LINK);
        // this build has no support page and no accessibility statement
        assertEquals(View.GONE, view(R.id.labelInfoSupportseite).getVisibility());
        assertEquals(View.GONE, view(R.id.labelInfoAccessibility).getVisibility());

        // Support email and phone leave as intents of their own kind: a send-to with mailto data
        // and a dial with tel data, each carrying the configured contact.
        Intent email = startedBy(R.id.labelSupportEmail);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("info@library.example", email.getData().getSchemeSpecificPart());
        Intent phone = startedBy(R.id.labelSupportPhone);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel", phone.getData().getScheme());
        assertEquals("+00 0000 0000", phone.getData().getSchemeSpecificPart());

        // Each help entry shows its dialog in the info fragment's child fragment manager; the
        // manual is checked in detail and must be cancelable, the other two only have to show and
        // are closed again.
        DialogFragment userManual = openedBy(R.id.labelShowUserManualDialog, "UserManualDialog");
        assertEquals(activity.getString(R.string.userManualDialogTitle),
                ((TextView) userManual.getDialog().findViewById(R.id.labelHeading)).getText().toString());
        assertTrue(userManual.isCancelable());
        userManual.dismiss();
        openedBy(R.id.labelShowWhatsNewDialog, "WhatsNewDialog").dismiss();
        openedBy(R.id.labelShowEbookAppsDialog, "AllowedEbookSharingAppsDialog").dismiss();
    }

    private void selectTab(MainActivity.Tab tab) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab.position).select();
        Host.settle();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private <T extends View> T view(int id) {
        // Generic so callers get the view type they assign to without a cast; a wrong type fails
        // at that assignment.
        return current().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks the entry and returns the activity it starts. */
    private Intent startedBy(int id) throws Exception {
        // Empties the queue of started activities, so the intent read below belongs to this click
        // and not to an earlier one.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what was started before
        }
        // performClick fires even on a hidden view, so visibility is asserted first to make sure
        // users can reach the entry.
        assertEquals(View.VISIBLE, view(id).getVisibility());
        view(id).performClick();
        Host.settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private void assertLink(int id, String url) throws Exception {
        Intent link = startedBy(id);
        // A link is a plain view intent whose data string is exactly the expected address.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());
    }

    /** Clicks the entry and returns the dialog it shows. */
    private DialogFragment openedBy(int id, String tag) throws Exception {
        view(id).performClick();
        Host.settle();
        // Dialogs are looked up by tag in the current fragment's child fragment manager, where
        // these entries show them.
        DialogFragment dialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
