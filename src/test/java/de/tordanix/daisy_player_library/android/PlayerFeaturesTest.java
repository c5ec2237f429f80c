/*
 * Tests the DAISY player's features on a sample book that is opened the way the app opens a
 * download: bookmarks, search in one book and in a folder of books, sleep timer, playback speed
 * and shake intensity. Each test installs a sample book under its own order number, opens it
 * through the main activity and checks results on the player's pager tabs and dialogs. Playing
 * time is moved forward with host.play, and host.settle is called after each action that reaches
 * the player, before its state is checked. Searches run on their own thread, so awaitMain lets the
 * main looper run until results arrive.
 */
package de.tordanix.daisy_player_library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.tordanix.daisy_player_library.android.data.ShakeIntensity;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.ui.dialog.SearchInAllLoadedIssuesDialog;
import de.tordanix.daisy_player_library.android.ui.fragment.BookmarksFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.PlayerFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.SearchResultsFragment;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.ui.activity.MainActivity;

/**
 * The DAISY player's features on a downloaded book, opened from the app: bookmarks, search, sleep
 * timer, playback speed and shake intensity (jobs 21 to 23). The player's classes read the clock
 * the looper moves (instrumentedPackages), as on a device where time passes while it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"de.tordanix.daisy_player_library.android.player", "de.tordanix.daisy_player_library.android.util"})
public class PlayerFeaturesTest {

    // Pager positions of the bookmarks and search tabs; the player page is at position 0.
    private static final int TAB_BOOKMARKS = 3;
    private static final int TAB_SEARCH_RESULTS = 4;

    private MainActivity mainActivity;
    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        // Each test starts the app afresh; the main activity receives the activity the viewer
        // action starts.
        mainActivity = Host.startApp().get();
        host = PlayerHost.start();
    }

    /** Opens the book as the app does after a download and shows it in the player. */
    private DaisyPlayerActivity openBook(File folder, int orderNr) throws Exception {
        // Passes the book folder, the stream URL built from the same order number and the sample
        // title.
        OpenViewerAction.daisyPlayer(folder.getAbsolutePath(), PlayerHost.streamUrl(orderNr), PlayerHost.SAMPLE_TITLE).execute();
        // Idles so the action's startActivity has run before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mainActivity).getNextStartedActivity();
        // Robolectric records started activities but does not launch them, so the test builds the
        // player activity from the captured intent; setup takes it through create, start and
        // resume.
        DaisyPlayerActivity activity = Robolectric.buildActivity(DaisyPlayerActivity.class, started).setup().get();
        host.settle();
        return activity;
    }

    /** Shows the tab and returns its page. */
    private static <T extends Fragment> T showTab(DaisyPlayerActivity activity, int position, Class<T> type) {
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Jumps without a smooth scroll and idles 100 ms so the pager can create and resume the
        // page.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only the shown page is expected to be resumed, so other pages of the same type are
            // not picked.
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Runs the main looper until the condition holds, while a search runs on its own thread. */
    private static void awaitMain(BooleanSupplier condition) throws Exception {
        // At most 2000 rounds of 5 ms, about 10 seconds. The sleep leaves time for the search
        // thread, and idling the looper delivers what it has posted.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksAreAddedListedShownAndRemoved() throws Exception {
        // The order number, here 9101, names both the installed book and its stream URL; each test
        // uses its own number.
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9101), 9101);
        // Plays 1500 ms before pausing, so the bookmark below is expected to read 00:00:01 of the
        // book's 00:00:06.
        host.play(1500);
        View player = showTab(activity, 0, PlayerFragment.class).getView();
        player.findViewById(R.id.buttonPlayPause).performClick();
        host.settle();

        player.findViewById(R.id.buttonBookmark).performClick();
        host.settle();
        // After adding, the same button offers removal.
        assertEquals("Lesezeichen entfernen", player.findViewById(R.id.buttonBookmark).getContentDescription());

        ListView list = showTab(activity, TAB_BOOKMARKS, BookmarksFragment.class).getView().findViewById(R.id.listView);
        // Exactly one bookmark is listed after one click.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kapitel 1, 00:00:01 / 00:00:06", text(row, R.id.labelBookmark));

        // The row's action button opens a dialog with the section and the position in the whole
        // book.
        row.findViewById(R.id.buttonBookmarkAction).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Abschnitt: Kapitel 1", text(details.getWindow().getDecorView(), R.id.labelBookmarkTitle));
        assertEquals("Position im Buch: 00:00:01 / 00:00:06", text(details.getWindow().getDecorView(), R.id.labelBookmarkGlobalPlaybackTime));

        // Removing must close the dialog, empty the list and the book's own bookmark list, and
        // switch the player's button back to adding.
        details.findViewById(R.id.buttonRemoveBookmark).performClick();
        host.settle();
        assertFalse(details.isShowing());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(host.player.getDTBook().getUserCreatedBookmarkList().isEmpty());
        player = showTab(activity, 0, PlayerFragment.class).getView();
        host.settle();
        assertEquals("Lesezeichen setzen", player.findViewById(R.id.buttonBookmark).getContentDescription());
    }

    @Test
    public void searchFindsHeadingsAndNothingForAnUnknownTerm() throws Exception {
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9102), 9102);
        View page = showTab(activity, TAB_SEARCH_RESULTS, SearchResultsFragment.class).getView();
        ListView list = page.findViewById(R.id.listView);
        EditText edit = page.findViewById(R.id.editSearch);

        // A lowercase term still finds the headings: two hits, with the second row (position 1)
        // being "Kapitel 2".
        edit.setText("kapitel");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitMain(() -> list.getAdapter() != null);
        assertEquals("2 Treffer", text(page, R.id.labelHeading));
        assertEquals("Kapitel 2 (Ebene 1, 00:00:02)", text(list.getAdapter().getView(1, null, list), R.id.label));

        // Clicking a hit jumps to that section and starts playback.
        list.performItemClick(null, 1, 1);
        host.settle();
        assertEquals("Kapitel 2", host.player.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        // An unknown term still sets an adapter, with no rows, a zero count in the heading and the
        // empty-list text.
        edit.setText("Zebra");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitMain(() -> list.getAdapter() != null);
        assertEquals("0 Treffer", text(page, R.id.labelHeading));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Keine Treffer gefunden.", text(page, R.id.labelEmptyListView));
    }

    @Test
    public void searchInAllLoadedIssuesOpensTheBookWithTheTerm() throws Exception {
        File folder = PlayerHost.installSampleBook(9103);
        // a folder of issues that does not exist yet shows nothing
        SearchInAllLoadedIssuesDialog.newInstance(new File(folder, "none")).show(mainActivity.getSupportFragmentManager(), "none");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The parent folder holds the installed books, so it is searched as a folder of issues.
        SearchInAllLoadedIssuesDialog.newInstance(folder.getParentFile()).show(mainActivity.getSupportFragmentManager(), "search");
        ShadowLooper.idleMainLooper();
        View dialog = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = dialog.findViewById(R.id.listView);
        EditText edit = dialog.findViewById(R.id.editSearch);

        edit.setText("Zebra");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitMain(() -> list.getAdapter() != null);
        // The book count in the heading is zero and the empty-list text is shown.
        assertEquals("0 Bücher", text(dialog, R.id.labelHeading));
        assertEquals("Keine Treffer gefunden.", text(dialog, R.id.labelEmptyListView));

        edit.setText("Abschnitt");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitMain(() -> list.getAdapter() != null);
        assertEquals("1 Buch", text(dialog, R.id.labelHeading));
        // One book matches; its row shows the title, then a line break, a tab and the number of
        // hits.
        assertEquals("Ein kleines Testbuch\n\t1 Treffer", text(list.getAdapter().getView(0, null, list), R.id.label));

        // Clicking the book starts the player on that book's folder and opens it on the search
        // tab.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(mainActivity).getNextStartedActivity();
        DaisyPlayerActivity activity = Robolectric.buildActivity(DaisyPlayerActivity.class, started).setup().get();
        host.settle();
        assertEquals(folder.getAbsolutePath(), host.player.getDTBook().getLocalURL());
        assertEquals(TAB_SEARCH_RESULTS, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        View page = showTab(activity, TAB_SEARCH_RESULTS, SearchResultsFragment.class).getView();
        ListView results = page.findViewById(R.id.listView);
        // The term is carried over and the search runs again in the opened book, giving one hit.
        awaitMain(() -> results.getAdapter() != null);
        assertEquals("Abschnitt", text(page, R.id.editSearch));
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void sleepTimerChosenAfterALongQuietSpellStopsPlaybackAfterItsTime() throws Exception {
        // Plays 6 minutes before any timer is set, so the check below shows that the timer counts
        // from when it is chosen, not from the start of playback.
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9104, 300), 9104);
        host.play(TimeUnit.MINUTES.toMillis(6));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        View player = showTab(activity, 0, PlayerFragment.class).getView();
        player.findViewById(R.id.buttonSleepTimer).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the timer dialog is the 5 minute choice.
        assertEquals("5 Minuten", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        host.settle();
        assertEquals(5, host.player.getDTBook().getSleepTimer());
        assertEquals("Einschlaf-Timer: 5 Minuten", player.findViewById(R.id.buttonSleepTimer).getContentDescription());

        // After 1 s plus 4 min, that is 4 min 1 s of the 5 minutes, playback goes on; one more
        // minute, 5 min 1 s in total, must stop it.
        host.play(1000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
        host.play(TimeUnit.MINUTES.toMillis(4));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
        host.play(TimeUnit.MINUTES.toMillis(1));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.player.getPlaybackState());
    }

    @Test
    public void playbackSpeedIsChangedWhilePlaying() throws Exception {
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9105), 9105);
        View player = showTab(activity, 0, PlayerFragment.class).getView();
        // A newly opened book plays at 1.0x.
        assertEquals("1.0x", text(player, R.id.buttonPlaybackRate));

        player.findViewById(R.id.buttonPlaybackRate).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the rate dialog is 1.4x; choosing it changes the book's rate and the button
        // label without stopping playback.
        assertEquals("1.4x", shadowOf(dialog).getItems()[4].toString());
        shadowOf(dialog).clickOnItem(4);
        host.settle();

        assertEquals(1.4f, host.player.getDTBook().getPlaybackRate(), 0f);
        assertEquals("1.4x", text(player, R.id.buttonPlaybackRate));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
    }

    @Test
    public void shakeOfTheChosenIntensityRestartsTheSleepTimer() throws Exception {
        // The accelerometer is added before the book is opened, so the player finds it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accelerometer);
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9106, 300), 9106);

        View player = showTab(activity, 0, PlayerFragment.class).getView();
        player.findViewById(R.id.buttonSleepTimer).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sleepTimerDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The timer dialog's neutral button opens the shake intensity choice on top of it.
        sleepTimerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog shakeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sehr schwach", shadowOf(shakeDialog).getItems()[1].toString());
        // Picks "very weak", which is stored in the player settings; the timer dialog stays open,
        // and its item 1 then sets 5 minutes.
        shadowOf(shakeDialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ShakeIntensity.VERY_WEAK, DTPlayerSettings.getInstance().getSelectedShakeIntensity());
        shadowOf(sleepTimerDialog).clickOnItem(1);
        host.settle();

        // 4 minutes, then about 0.6 s of shaking, then 2 more minutes: 6 minutes in total.
        // Playback only goes on past 5 minutes if the shake restarted the timer.
        host.play(TimeUnit.MINUTES.toMillis(4));
        // a gentle shake: the sum of the three axes swings by 4 m/s² every 150 ms
        for (int i = 0; i < 4; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i % 2 * 4f, 0f, 9.8f}).build());
            host.play(150);
        }
        host.play(TimeUnit.MINUTES.toMillis(2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
    }
}

