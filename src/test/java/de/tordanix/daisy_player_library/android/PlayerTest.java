package de.tordanix.daisy_player_library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.ui.activity.MainActivity;

/**
 * The DAISY player on a downloaded book, opened from the app: playing (job 19) and navigating (job 20).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity mainActivity;
    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        mainActivity = Host.startApp().get();
        host = PlayerHost.start();
    }

    /** Quits the player: its settings (the last book) outlive the test's application. */
    @After
    public void tearDown() throws Exception {
        DTPlayer.killPlayback(RuntimeEnvironment.getApplication());
        // Delivers the quit intent to the player before the next test.
        host.settle();
    }

    /** Opens the book as the app does after a download and shows it in the player. */
    private DaisyPlayerActivity openBook(File folder, int orderNr) throws Exception {
        OpenViewerAction.daisyPlayer(folder.getAbsolutePath(), PlayerHost.streamUrl(orderNr), PlayerHost.SAMPLE_TITLE).execute();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mainActivity).getNextStartedActivity();
        // The app must have started the player screen and no other activity.
        assertEquals(DaisyPlayerActivity.class.getName(), started.getComponent().getClassName());
        DaisyPlayerActivity activity = Robolectric.buildActivity(DaisyPlayerActivity.class, started).setup().get();
        host.settle();
        return activity;
    }

    /** The player's position in the book, in ms */
    private long position() {
        return host.player.getDTBook().getCurrentBookmark().getPositionInBook();
    }

    /**
     * The player is at the given time of the book; the clock moves on while the screens are laid
     * out, so a little later still counts (the stretched book's phrases last 10 s).
     */
    private void assertAt(long milliseconds) {
        // The position may be off by up to 1000 ms.
        assertEquals(milliseconds, position(), 1000);
    }

    @Test
    public void opensAndPlaysDownloadedBook() throws Exception {
        File folder = PlayerHost.installSampleBook(9001);
        DaisyPlayerActivity activity = openBook(folder, 9001);

        assertEquals("Erika Mustermann\nEin kleines Testbuch",
                ((TextView) activity.findViewById(R.id.labelTitleAndAuthor)).getText().toString());
        assertEquals(folder.getAbsolutePath(), host.player.getDTBook().getLocalURL());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        long start = position();
        host.play(1500);
        // 1500 ms of clock give 1500 ms of book, within 200 ms.
        assertEquals(start + 1500, position(), 200);
        TextView heading = activity.findViewById(R.id.labelNavigationElementTitle);
        assertEquals("Abschnitt: Kapitel 1", heading.getText().toString());
        // the next heading starts at 2 s in the same audio file: the tab follows while it plays
        host.play(700);
        // If playing began at the book's start, 1.5 s + 0.7 s = 2.2 s is past the 2 s start of the
        // next heading.
        assertEquals("Abschnitt: Abschnitt 1.1", heading.getText().toString());

        activity.findViewById(R.id.buttonPlayPause).performClick();
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());
        long paused = position();
        host.play(2000);
        // While paused, 2 s of clock leave the position exactly where it was.
        assertEquals(paused, position());

        activity.findViewById(R.id.buttonPlayPause).performClick();
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        // the end of the book stops the player
        host.play(6000);
        // 6000 ms is the whole sample audio, enough to reach the end from any point in it.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.player.getPlaybackState());

        // Quitting from the menu unloads the book, has the service stop itself, forgets the last
        // book and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.menuItemStopPlayback);
        host.settle();
        assertFalse(host.player.isBookLoaded());
        assertTrue(shadowOf(host.player).isStoppedBySelf());
        assertFalse(DTPlayerSettings.getInstance().hasLastBook());
        assertTrue(activity.isFinishing());
    }

    /** Chooses a navigation level in the player's dialog by its name */
    private void chooseLevel(DaisyPlayerActivity activity, String name) throws Exception {
        activity.findViewById(R.id.buttonSelectNavigationLevel).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView levels = dialog.getListView();
        for (int i = 0; i < levels.getCount(); i++) {
            // Items are compared as strings. A name no item has clicks nothing, and the check
            // below fails.
            if (name.equals(levels.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        host.settle();
        // The button shows the chosen level's name.
        assertEquals(name, ((Button) activity.findViewById(R.id.buttonSelectNavigationLevel)).getText().toString());
    }

    private void click(DaisyPlayerActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Drags the seek bar (the time in the current heading) to the given time */
    private void drag(DaisyPlayerActivity activity, int milliseconds) throws Exception {
        SeekBar seekBar = activity.findViewById(R.id.seekBarLocalPlaybackTime);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener sees start, progress and stop in the order a drag gives them.
        listener.onStartTrackingTouch(seekBar);
        // Progress is in ms from the current heading's start. 15000 in Abschnitt 1.1, which starts
        // at 20 s, is 35 s in the book.
        seekBar.setProgress(milliseconds);
        listener.onStopTrackingTouch(seekBar);
        host.settle();
    }

    /** Shows the tab and clicks the row of its list whose item (its toString) reads as given */
    private void clickListItem(DaisyPlayerActivity activity, int tab, String item) throws Exception {
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(tab, false);
        host.settle();
        ListView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // ViewPager2 keeps other tabs' fragments with their views, but only the shown one is
            // resumed, so its list is the one taken.
            if (fragment.isResumed() && fragment.getView() != null && fragment.getView().findViewById(R.id.listView) != null) {
                list = fragment.getView().findViewById(R.id.listView);
            }
        }
        // If no shown fragment has a list, list is null here and this throws.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                // Row i is clicked with no view and with i as its id.
                list.performItemClick(null, i, i);
            }
        }
        host.settle();
        // Choosing an entry brings the pager back to the first tab.
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void navigatesInBook() throws Exception {
        // the sample book stretched tenfold: Kapitel 1 0-20 s (page 1 at 10 s), Abschnitt 1.1
        // 20-40 s (page 2 at 30 s), Kapitel 2 40-60 s, one phrase every 10 s
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9002, 10), 9002);

        // by heading of level 1, the first level of the book
        click(activity, R.id.buttonForwards);
        // From Kapitel 1 at 0 s, forward on level 1 skips Abschnitt 1.1 (level 2) and lands on
        // Kapitel 2 at 40 s.
        assertAt(40000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
        click(activity, R.id.buttonBackwards);
        assertAt(0);

        chooseLevel(activity, "Seite");
        click(activity, R.id.buttonForwards);
        // Pages start at 10 s and 30 s.
        assertAt(10000);
        click(activity, R.id.buttonForwards);
        assertAt(30000);
        click(activity, R.id.buttonBackwards);
        assertAt(10000);

        chooseLevel(activity, "Ebene 2");
        click(activity, R.id.buttonForwards);
        // From page 1 at 10 s, the next level-2 heading is Abschnitt 1.1 at 20 s.
        assertAt(20000);

        chooseLevel(activity, "Abschnitt");
        click(activity, R.id.buttonForwards);
        // Steps of 10 s here: forward from 20 s to 30 s, then back to 20 s.
        assertAt(30000);
        click(activity, R.id.buttonBackwards);
        assertAt(20000);

        // the seek bar spans the 20 s of Abschnitt 1.1
        assertEquals(20000, ((SeekBar) activity.findViewById(R.id.seekBarLocalPlaybackTime)).getMax());
        drag(activity, 15000);
        assertAt(35000);
        drag(activity, 5000);
        assertAt(25000);

        click(activity, R.id.buttonForward30Seconds);
        // 25 s + 30 s = 55 s, inside Kapitel 2 (40-60 s).
        assertAt(55000);
        click(activity, R.id.buttonBackward30Seconds);
        // 55 s - 30 s = 25 s.
        assertAt(25000);

        // The row for Kapitel 2 leads to its start at 40 s; the row for page 1 leads to 10 s.
        clickListItem(activity, 1, "1.:Kapitel 2");
        assertAt(40000);
        clickListItem(activity, 2, "Seite 1");
        assertAt(10000);
        // A jump from a list keeps playing.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
    }

    /** Another app holds the audio focus when the book opens: the player starts once it is granted. */
    @Test
    public void startsWhenDelayedAudioFocusIsGranted() throws Exception {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The player's first focus request is answered as delayed, so it waits in BUFFERING.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        openBook(PlayerHost.installSampleBook(9004), 9004);
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, host.player.getPlaybackState());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // The listener of the delayed request is called by hand with a gain.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
    }

    /** A book with a stream URL keeps Wi-Fi awake while it plays, also across jumps, and no longer once paused. */
    @Test
    public void holdsWifiOnlyWhilePlaying() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DaisyPlayerActivity activity = openBook(PlayerHost.installSampleBook(9005), 9005);
        // The jump checks that the lock is still held once, and not taken again, across a jump.
        click(activity, R.id.buttonForwards);
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());

        click(activity, R.id.buttonPlayPause);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());
        // Pausing releases the lock.
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void reportsBookThatCannotBeRead() throws Exception {
        File folder = PlayerHost.installSampleBook(9003);
        // Without ncc.html the book cannot be read. The delete must succeed for the test to show
        // that.
        assertTrue(new File(folder, "ncc.html").delete());
        DaisyPlayerActivity activity = openBook(folder, 9003);

        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.labelSimpleMessage);
        assertTrue(message.getText().toString().startsWith("Das Buch kann nicht abgespielt werden."));
        assertFalse(host.player.isBookLoaded());
        assertTrue(shadowOf(host.player).isStoppedBySelf());
        assertFalse(DTPlayerSettings.getInstance().hasLastBook());
        // The player screen then shows its empty label instead of a title.
        assertEquals(activity.getString(R.string.labelDTPlayerEmpty),
                ((TextView) activity.findViewById(R.id.labelTitleAndAuthor)).getText().toString());
    }
}
