package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.Host.ERIKA;
import static de.tordanix.dzb_app.Host.ERIKA_PASSWORD;
import static de.tordanix.dzb_app.Host.logIn;
import static de.tordanix.dzb_app.Host.run;
import static de.tordanix.dzb_app.Host.startApp;
import static de.tordanix.dzb_app.ui.AppSteps.lentOrder;
import static de.tordanix.dzb_app.ui.AppSteps.profile;
import static de.tordanix.dzb_app.ui.AppSteps.shown;
import static de.tordanix.dzb_app.ui.AppSteps.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Jobs 16 and 17: the reading position and bookmarks of a lent title synchronised with the server
 * from the player's broadcasts, and the server status check when the app comes to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private OrderProfile videoDownloads;
    private DaisyDownloadOrder lent;

    /** Erika has lent the video "Unter Wasser" for download: its folder holds the lend's resources. */
    @Before
    public void setUp() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        videoDownloads = profile(MediaType.VIDEO, true);
        assertEquals(200, run(LendAction.create(videoDownloads, work(MediaType.VIDEO, 30002))));
        lent = (DaisyDownloadOrder) lentOrder(videoDownloads, 30002);
        assertTrue(lent.getResourcesFile().exists());
    }

    @Test
    public void newerReadingPositionOfTheServerReachesThePlayer() throws Exception {
        startApp();
        JSONObject remote = new JSONObject().put("ncxref", "kapitel_2").put("uri", "kapitel_2.smil").put("timeOffset", 95.5).put("charOffset", 0);
        ServerUtilities.queryServer(DzbQuery.updateReadingPosition(3, lent.getOrderNr(), remote));
        JSONObject local = new JSONObject().put("ncxref", "kapitel_1").put("uri", "kapitel_1.smil").put("timeOffset", 12.0)
                .put("charOffset", 0).put("timestamp", "2020-01-01 10:00:00");

        // as the player sends it when it loads the book
        Intent compare = new Intent("CompareReadingPositions");
        compare.putExtra("string.localurl", lent.getDataFolder().getAbsolutePath());
        compare.putExtra("boolean.startplaybackifitwaspaused", true);
        compare.putExtra("string.localreadingpositionseriallized", local.toString());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(compare);
        Host.runEnqueuedJobs();

        JSONObject saved = DPLCoreHelper.readJsonObjectFromTextFile(new File(lent.getDataFolder(), "current_bookmark.json"));
        assertEquals("kapitel_2", saved.getString("ncxref"));
        assertEquals(95.5, saved.getDouble("timeOffset"), 0.0);
        Intent player = startedService("action.newdodpbookmark");
        assertEquals("kapitel_2", player.getStringExtra("ncxref"));
        assertEquals(95500L, player.getLongExtra("timeOffset", 0));
        assertTrue(player.getBooleanExtra("startPlaybackIfItWasPaused", false));
    }

    @Test
    public void bookmarksAndReadingPositionAreSynchronised() throws Exception {
        startApp();
        JSONObject position = new JSONObject().put("ncxref", "kapitel_3").put("uri", "kapitel_3.smil").put("timeOffset", 42.25)
                .put("charOffset", 0).put("timestamp", "2026-01-02 08:00:00");
        DPLCoreHelper.writeJsonObjectToTextFile(new File(lent.getDataFolder(), "current_bookmark.json"), position);
        JSONObject bookmark = new JSONObject(position.toString()).put("timeOffset", 17.75).put("notiz", "Tauchgang")
                .put("toBeCreated", true).put("toBeRemoved", false);
        DPLCoreHelper.writeJsonArrayToTextFile(new File(lent.getDataFolder(), "user_created_bookmarks.json"), new JSONArray().put(bookmark));

        // as the player sends it when the reading position is to be uploaded
        Intent synchronize = new Intent("synchronizeBookmarks");
        synchronize.putExtra("string.localurl", lent.getDataFolder().getAbsolutePath());
        synchronize.putExtra("boolean.updatereadingposition", true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(synchronize);
        Host.runEnqueuedJobs();

        JSONObject server = ServerUtilities.queryServer(DzbQuery.getBookmarksAndReadingPosition(3, lent.getOrderNr()));
        assertEquals("kapitel_3", server.getString("ncxref"));
        assertEquals(42.25, server.getDouble("timeOffset"), 0.0);
        assertTrue(server.toString(), notes(server.getJSONArray("bookmark")).contains("Tauchgang"));
        JSONArray local = DPLCoreHelper.readJsonArrayFromTextFile(new File(lent.getDataFolder(), "user_created_bookmarks.json"));
        assertTrue(notes(local).contains("Tauchgang"));
        assertFalse("the server's list replaces the local one", local.getJSONObject(0).optBoolean("toBeCreated"));
        assertNotNull(startedService("action.requestuiupdate"));
    }

    @Test
    public void serverStatusOnResumeCleansUpStaleDownloads() throws Exception {
        JSONObject returned = new JSONObject(lent.toJson().toString()).put("bestNr", 4999);
        DownloadOrder gone = (DownloadOrder) Order.create(videoDownloads, returned);
        SettingsManager.getInstance().setDownloadOrderList(List.of(gone, lent));
        assertTrue(gone.getDataFolder().mkdirs() && new File(gone.getDataFolder(), "kapitel_1.mp3").createNewFile());

        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();

        assertFalse(gone.getDataFolder().exists());
        assertTrue(lent.getResourcesFile().exists());
        List<DownloadOrder> downloads = SettingsManager.getInstance().getDownloadOrderList();
        assertTrue(downloads.contains(lent));
        assertFalse(downloads.contains(gone));
        assertTrue(SettingsManager.getInstance().getOrderProfileMap().get(MediaType.VIDEO).contains(videoDownloads));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
    }

    @Test
    public void serverStatusOnResumeAsksForTheLoginWhenTheServerRefusesIt() throws Exception {
        SettingsManager.getInstance().setLoginPasswordSettings(ERIKA, "0".repeat(64), "100123");
        ApplicationInstance.getInstance().resetLoginSession();

        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();

        shown(activity.getSupportFragmentManager(), "login");
    }

    private static List<String> notes(JSONArray bookmarks) throws Exception {
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < bookmarks.length(); i++) {
            notes.add(bookmarks.getJSONObject(i).optString("notiz"));
        }
        return notes;
    }

    private static Intent startedService(String action) {
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " sent to the player");
    }
}
