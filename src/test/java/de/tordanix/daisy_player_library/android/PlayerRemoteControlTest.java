/*
 * Each test opens the sample book through the app's viewer action and then drives the player only
 * from outside its screen, checking playback state, chapter and notification through the
 * PlayerHost. setUp starts the app before the player service, so both exist before a book opens.
 * Each test installs the book under its own order number. After each outside action the test calls
 * host.settle, or host.play when the clock must also move, because intents and callbacks reach the
 * player only when the host delivers them.
 */
package de.tordanix.daisy_player_library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.ui.activity.MainActivity;

/**
 * The DAISY player driven from outside its screen: the notification's buttons, the media session's
 * buttons, the headset button (job 24) and the mini player in the app's main window. The player's
 * classes read the clock the looper moves (instrumentedPackages), as the headset button's count
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"de.tordanix.daisy_player_library.android.player", "de.tordanix.daisy_player_library.android.util"})
public class PlayerRemoteControlTest {

    // Id the player's notification is looked up under. The first test ends by expecting no
    // notification under it once the book is closed.
    private static final int NOTIFICATION_ID = 59123;

    // Kept so openBook can read the activity the viewer action started and pause the main window,
    // and so the mini player test can bring that window back.
    private ActivityController<MainActivity> mainController;
    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        mainController = Host.startApp();
        host = PlayerHost.start();
    }

    /** Opens the book as the app does after a download and shows it in the player. */
    private ActivityController<DaisyPlayerActivity> openBook(File folder, int orderNr) throws Exception {
        OpenViewerAction.daisyPlayer(folder.getAbsolutePath(), PlayerHost.streamUrl(orderNr), PlayerHost.SAMPLE_TITLE).execute();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mainController.get()).getNextStartedActivity();
        // Paused and stopped as Android does when the player screen covers the main window; the
        // mini player test later restarts it.
        mainController.pause().stop();
        ActivityController<DaisyPlayerActivity> player = Robolectric.buildActivity(DaisyPlayerActivity.class, started).setup();
        // Delivers the player's start intents and waits for its background tasks, so the book is
        // loaded and playing before any assertion.
        host.settle();
        return player;
    }

    private String chapter() {
        // Title of the navigation element whose audio sequence holds the current bookmark, e.g.
        // "Kapitel 2" after one step forward from the start.
        return host.player.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement().getTitle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static String actionTitles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        // Joined in order with " | ", so one assertion checks each title and the order of the
        // buttons.
        for (Notification.Action action : notification.actions) {
            titles.append(titles.length() == 0 ? "" : " | ").append(action.title);
        }
        return titles.toString();
    }

    @Test
    public void notificationButtonsControlThePlayer() throws Exception {
        openBook(PlayerHost.installSampleBook(9201), 9201);
        Notification notification = notification();
        assertEquals(PlayerHost.SAMPLE_TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zurück: Ebene 1 | Pause | Vor: Ebene 1 | Beenden", actionTitles(notification));

        // Second button, "Pause" while playing; the notification is then read again because the
        // title "Abspielen" shows only on the one posted after the pause.
        notification.actions[1].actionIntent.send();
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());
        notification = notification();
        assertEquals("Abspielen", notification.actions[1].title);

        // "Vor: Ebene 1" jumps to the next level 1 heading, and the player plays again although it
        // was paused.
        notification.actions[2].actionIntent.send();
        host.settle();
        assertEquals("Kapitel 2", chapter());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        // The content intent is only checked as a started activity; no player screen is built from
        // it.
        notification().contentIntent.send();
        assertEquals(DaisyPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // "Beenden" unloads the book and removes the notification.
        notification().actions[3].actionIntent.send();
        host.settle();
        assertFalse(host.player.isBookLoaded());
        assertNull(notification());
    }

    @Test
    public void mediaSessionButtonsControlThePlayer() throws Exception {
        openBook(PlayerHost.installSampleBook(9202), 9202);

        // pressMediaButton sends a down and an up event through the player's own media controller,
        // which the host routes to the session callback.
        host.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());
        host.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        host.pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        host.settle();
        assertEquals("Kapitel 2", chapter());
        host.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        host.settle();
        assertEquals("Kapitel 1", chapter());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        host.pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.player.getPlaybackState());
    }

    @Test
    public void headsetButtonPressedOnceTwiceOrThreeTimes() throws Exception {
        openBook(PlayerHost.installSampleBook(9203), 9203);

        // One press followed by 600 ms without another is expected to count as a single press,
        // which pauses.
        host.pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        host.play(600);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());

        // Two presses 200 ms apart, then a 600 ms wait, are expected to count as a double press:
        // the next chapter, with playback resumed.
        host.pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        host.play(200);
        host.pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        host.play(600);
        assertEquals("Kapitel 2", chapter());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());

        // Three presses 200 ms apart and 400 ms more are expected to count as a triple press, back
        // to Kapitel 1.
        for (int i = 0; i < 3; i++) {
            host.pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
            host.play(200);
        }
        host.play(400);
        assertEquals("Kapitel 1", chapter());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.player.getPlaybackState());
    }

    @Test
    public void miniPlayerShowsAndControlsThePlayingBook() throws Exception {
        ActivityController<DaisyPlayerActivity> player = openBook(PlayerHost.installSampleBook(9204), 9204);
        // With the player screen destroyed and the main window resumed, the mini player is the
        // only control left; settle lets the player's state reach it.
        player.pause().stop().destroy();
        mainController.restart().start().resume();
        host.settle();

        MainActivity mainActivity = mainController.get();
        assertEquals(View.VISIBLE, mainActivity.findViewById(de.tordanix.dzb_app.R.id.layoutMiniPlayer).getVisibility());
        TextView label = mainActivity.findViewById(de.tordanix.dzb_app.R.id.labelTitleAndAuthor);
        assertEquals(PlayerHost.SAMPLE_TITLE, label.getText().toString());
        View playPause = mainActivity.findViewById(de.tordanix.dzb_app.R.id.buttonPlayPause);
        // The content description names what the button will do: "Pause" while playing,
        // "Abspielen" once paused.
        assertEquals("Pause", playPause.getContentDescription());

        playPause.performClick();
        host.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, host.player.getPlaybackState());
        assertEquals("Abspielen", playPause.getContentDescription());

        // Clicking the title opens the player screen, checked as the activity the main window
        // starts.
        label.performClick();
        assertEquals(DaisyPlayerActivity.class.getName(),
                shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
