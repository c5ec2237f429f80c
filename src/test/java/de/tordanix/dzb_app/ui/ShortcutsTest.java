/*
 * Starts MainActivity through the launch intents declared in the app's shortcut resource and
 * checks that each shortcut does what it promises. shortcut() parses that XML and rebuilds the
 * intent for one shortcut id, and start() boots the app with it through Host. One test first lends
 * and plays a book so there is something to resume. It closes the app, drains the recorded service
 * starts, relaunches through the shortcut and inspects the player service intents. The voice
 * search tests answer the recogniser request with a made-up result, and the media library test
 * checks both the selected tab and the stored choice.
 */
package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.ui.RunningApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;
import de.tordanix.dzb_app.ui.fragment.MediaLibraryFragment;
import de.tordanix.dzb_app.ui.fragment.StartFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Job 15: each static shortcut of xml/shortcuts starts MainActivity, which runs its action.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void closeApp() {
        // start() replaces the controller, so in a test that closed the app itself this ends the
        // activity the shortcut started.
        controller.pause().stop().destroy();
    }

    @Test
    public void openPlayerResumesTheLastPlayedBook() throws Exception {
        // lend and play an audio book, as a user does from the action dialog of a search result
        Host.logIn(Host.ERIKA, Host.ERIKA_PASSWORD);
        // The app is started directly here, not through a shortcut, to lend and play the book that
        // the shortcut later resumes.
        controller = Host.startApp();
        activity = controller.get();
        TextView editSearch = activity.findViewById(R.id.editSearch);
        editSearch.setText("Moor");
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        ListView results = current().requireView().findViewById(R.id.listView);
        // Confirms the first hit is the expected work before acting on it.
        assertEquals(10001, ((Work) results.getItemAtPosition(0)).getCatalogNr());
        results.getAdapter().getView(0, null, results).findViewById(R.id.buttonAction).performClick();
        Host.settle();
        DialogFragment actionDialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("ActionDialog");
        ListView actions = find(actionDialog.getDialog().getWindow().getDecorView(), ListView.class);
        int lendAndPlay = -1;
        for (int i = 0; i < actions.getCount(); i++) {
            // Looks the action up by its label; when several match, the last one is used.
            if (activity.getString(R.string.actionLendAndPlay).equals(actions.getItemAtPosition(i))) {
                lendAndPlay = i;
            }
        }
        actions.performItemClick(null, lendAndPlay, lendAndPlay);
        // runEnqueuedJobs lets the queued lend work finish, which then starts the player.
        Host.runEnqueuedJobs();
        assertEquals(DaisyPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The lent work is recorded in SettingsManager as the one currently played.
        assertEquals("Der Tote im Moor", SettingsManager.getInstance().getCurrentlyPlayedOrReadWork().getTitle());
        closeApp();
        // Drains earlier service starts so the list built below holds only those caused by the
        // shortcut launch.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // drop the services started so far
        }

        start(shortcut("openPlayerAndResumePlayback"));

        List<String> serviceActions = new ArrayList<>();
        // Keeps only intents aimed at the player service and ignores the app's other services; the
        // list goes into the failure message to show what was sent.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (DTPlayer.class.getName().equals(service.getComponent().getClassName())) {
                serviceActions.add(service.getAction());
            }
        }
        assertTrue(serviceActions.toString(), serviceActions.contains("action.play"));
        // Besides the play command, the shortcut also reopens the player screen.
        assertEquals(DaisyPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void catalogVoiceSearchSearchesTheRecognisedWords() throws Exception {
        Host.server();
        start(shortcut("catalogVoiceSearch"));

        // besides the notification permission prompt of the first start
        ShadowActivity.IntentForResult recogniser;
        // Each call takes one request off the queue, so the loop stops at the first speech
        // recogniser request.
        do {
            recogniser = shadowOf(activity).getNextStartedActivityForResult();
        } while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(recogniser.intent.getAction()));
        // The shortcut switches to the start tab before it asks for speech.
        assertEquals(MainActivity.Tab.START.position, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        ArrayList<String> words = new ArrayList<>(List.of("Salzhändlerin"));
        // Answers the recogniser with one recognised phrase in the platform's results extra, as a
        // real recogniser would.
        shadowOf(activity).receiveResult(recogniser.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        Host.settle();

        assertTrue(current() instanceof SearchResultsFragment);
        ListView results = current().requireView().findViewById(R.id.listView);
        assertEquals(10002, ((Work) results.getItemAtPosition(0)).getCatalogNr());
        // The search history holds exactly that one phrase.
        assertEquals(words, ApplicationInstance.getInstance().getSearchTermHistory());
    }

    @Test
    public void catalogVoiceSearchThatRecognisedNothingSaysSo() throws Exception {
        Host.server();
        start(shortcut("catalogVoiceSearch"));

        ShadowActivity.IntentForResult recogniser;
        do {
            recogniser = shadowOf(activity).getNextStartedActivityForResult();
        } while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(recogniser.intent.getAction()));
        // A successful result without the results extra counts as nothing recognised: an error
        // message appears and the start screen stays.
        shadowOf(activity).receiveResult(recogniser.intent, Activity.RESULT_OK, new Intent());
        Host.settle();

        SimpleMessageDialog message = (SimpleMessageDialog) activity.getSupportFragmentManager().findFragmentByTag("Error message dialog");
        assertEquals(activity.getString(R.string.messageVoiceRecognitionFailed), message.getMessage());
        assertTrue(current() instanceof StartFragment);
    }

    @Test
    public void openMediaLibraryOpensItsTab() throws Exception {
        Host.server();
        start(shortcut("openMediaLibrary"));

        assertTrue(current() instanceof MediaLibraryFragment);
        assertEquals(MainActivity.Tab.MEDIA_LIBRARY.position, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // Opening the tab through the shortcut also stores it as the selected tab in
        // SettingsManager.
        assertEquals(MainActivity.Tab.MEDIA_LIBRARY, SettingsManager.getInstance().getSelectedTabForMainActivity());
    }

    /** The launch intent of the shortcut, read from the app's xml/shortcuts. */
    private static Intent shortcut(String id) throws Exception {
        Map<String, Intent> shortcuts = new HashMap<>();
        // The shortcut attributes live in the Android namespace and are read with its URI.
        String android = "http://schemas.android.com/apk/res/android";
        String shortcutId = null;
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        // Walks the parser's events once: each shortcut tag sets the current id and the intent tag
        // after it is filed under that id, so a second intent in one shortcut replaces the first.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("shortcut")) {
                shortcutId = xml.getAttributeValue(android, "shortcutId");
            } else if (event == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                // Only action, target package and target class are copied; other intent attributes
                // are not rebuilt.
                shortcuts.put(shortcutId, new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass")));
            }
        }
        Intent intent = shortcuts.get(id);
        // Every shortcut used here must target MainActivity in this app's own package.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), intent.getComponent().getPackageName());
        return intent;
    }

    private void start(Intent intent) throws Exception {
        // Launches the activity with the given intent the way the shortcut would, replacing the
        // controller and activity fields.
        controller = Host.startApp(intent);
        activity = controller.get();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }
}
