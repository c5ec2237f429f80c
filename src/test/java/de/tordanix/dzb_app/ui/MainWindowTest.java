/*
 * Checks the main window after a launcher start: the toolbar title and its upper-left button, the
 * four tabs that each keep their own back stack, and the mini player. Before each test the server
 * is started, the last played book is cleared and the app is started; the clearing also runs after
 * each test. The second test opens the Daisy player through OpenViewerAction and returns to the
 * activity. It then sends a playback broadcast and follows the play/pause click to the service
 * intent it starts.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.fragment.InfoFragment;
import de.tordanix.dzb_app.ui.fragment.MediaLibraryFragment;
import de.tordanix.dzb_app.ui.fragment.SettingsFragment;
import de.tordanix.dzb_app.ui.fragment.StartFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;

/**
 * The main window as the launcher opens it: toolbar, the four tabs with their own back stacks,
 * the mini player.
 */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /**
     * Kept so that a test can move the activity through its lifecycle, as when returning from the
     * player.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        Host.server();
        // Also called before the start, so that the app starts without a last played book and the
        // mini player begins hidden.
        forgetLastBook();
        controller = Host.startApp();
        activity = controller.get();
    }

    /** A fresh install: the player's settings object outlives the applications of other tests. */
    @After
    public void forgetLastBook() {
        DTPlayerSettings.getInstance().clearLastPlayedBook();
    }

    @Test
    public void toolbarAndTabsWithTheirOwnBackStacks() throws Exception {
        TextView title = activity.findViewById(R.id.labelToolbarTitle);
        ImageButton upperLeft = activity.findViewById(R.id.buttonUpperLeftCorner);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);

        // On the start tab the toolbar shows the catalogue, and the upper-left button offers to
        // choose the catalogue.
        assertEquals("Hörbücher", title.getText().toString());
        assertEquals(View.VISIBLE, upperLeft.getVisibility());
        assertEquals("Katalog auswählen: Hörbücher", upperLeft.getContentDescription());
        assertEquals(4, tabs.getTabCount());
        assertEquals("Start", tabs.getTabAt(0).getText());
        assertEquals("Mediathek", tabs.getTabAt(1).getText());
        assertEquals("Einstellungen", tabs.getTabAt(2).getText());
        assertEquals("Info", tabs.getTabAt(3).getText());
        assertTrue(shown() instanceof StartFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutMiniPlayer).getVisibility());

        // a search on the start tab goes onto the start tab's stack
        TextView search = shown().requireView().findViewById(R.id.editSearch);
        search.setText("Moor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        assertTrue(shown() instanceof SearchResultsFragment);
        // After the search, the title switches to "Suche" and the upper-left button becomes a back
        // button.
        assertEquals("Suche", title.getText().toString());
        assertEquals("Zurück", upperLeft.getContentDescription());

        tabs.getTabAt(1).view.performClick();
        Host.settle();
        assertTrue(shown() instanceof MediaLibraryFragment);
        tabs.getTabAt(2).view.performClick();
        Host.settle();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("Einstellungen", title.getText().toString());
        tabs.getTabAt(3).view.performClick();
        Host.settle();
        assertTrue(shown() instanceof InfoFragment);
        assertEquals("Info", title.getText().toString());

        // back on the start tab, its search is still on top
        tabs.getTabAt(0).view.performClick();
        Host.settle();
        assertTrue(shown() instanceof SearchResultsFragment);
        // The search is the second entry; the trips through the other tabs left the count at two.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        TextView heading = shown().requireView().findViewById(R.id.labelHeading);
        // The single hit for "Moor" gives the singular "Ergebnis", with the term in German
        // quotation marks.
        assertEquals("1 Ergebnis für „Moor“", heading.getText().toString());

        // The back button pops only the search, which leaves one entry and the catalogue title.
        upperLeft.performClick();
        Host.settle();
        assertTrue(shown() instanceof StartFragment);
        assertEquals("Hörbücher", title.getText().toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void miniPlayerAppearsOnceABookPlays() throws Exception {
        View miniPlayer = activity.findViewById(R.id.layoutMiniPlayer);
        assertEquals(View.GONE, miniPlayer.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonOpenViewerActivity).getVisibility());

        File book = new File(activity.getFilesDir(), "10001");
        // mkdirs returns false if the folder already exists, so a leftover folder from another run
        // fails here.
        assertTrue(book.mkdirs());
        OpenViewerAction.daisyPlayer(book.getPath(), null, "Der Tote im Moor").execute();
        Host.settle();
        // The player is its own activity; the shadow records the intent that started it.
        assertEquals(DaisyPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the user comes back from the player
        controller.pause().resume();
        Host.settle();
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOpenViewerActivity).getVisibility());

        // The receiver takes plain string keys; a PLAYING state with this title fills the label
        // and gives the play/pause button the description "Pause".
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("playbackstatechanged")
                .putExtra("int.newstate", PlaybackState.STATE_PLAYING).putExtra("string.booktitle", "Der Tote im Moor"));
        Host.settle();
        assertEquals("Der Tote im Moor", ((TextView) activity.findViewById(R.id.labelTitleAndAuthor)).getText().toString());
        ImageButton playPause = activity.findViewById(R.id.buttonPlayPause);
        assertEquals("Pause", playPause.getContentDescription());

        playPause.performClick();
        Intent started;
        // The click may start other services first, so the started intents are read in order until
        // the play/pause action; if the intents run out first, assertNotNull fails.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(started);
        } while (!"action.playpause".equals(started.getAction()));
        assertEquals(DTPlayer.class.getName(), started.getComponent().getClassName());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }
}
