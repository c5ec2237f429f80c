/*
 * Tests how a lent audio book's reading position and user bookmarks reach the server and come
 * back, for works lent through download profile 36. Each test lends a work with lend and parses
 * its folder into a DTBook. It then changes the book or broadcasts CompareReadingPositions, and
 * calls Host.runEnqueuedJobs so the queued jobs have run before the assertions read the folder's
 * JSON files and the services the application started. logIn selects the server, starts the work
 * manager and logs in before every test, and stopWorkManager stops it after each one.
 */
package de.tordanix.dzb_app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

import de.tordanix.daisy_player_library.android.data.DTBook;
import de.tordanix.daisy_player_library.core.BookParser;
import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;

/**
 * Reading position and bookmarks of a lent audio book kept in step with the server: the player's
 * book (DTBook) asks for a synchronisation by broadcast, as it does while playing, and the
 * application turns that into the server jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {

    @Before
    public void logIn() throws Exception {
        Host.server();
        ServerSteps.startWorkManager();
        Host.logIn(Host.ERIKA, Host.ERIKA_PASSWORD);
    }

    @After
    public void stopWorkManager() {
        ServerSteps.stopWorkManager();
    }

    @Test
    public void readingPositionGoesToTheServerAndComesBack() throws Exception {
        File folder = lend(10003);
        DTBook book = new DTBook(new BookParser(folder.getPath(), null).parseBook(), null);
        List<NavigationElement> chapters = book.getRootNavigationElement().getChildNavigationElementList();
        AudioSequence chapterOne = chapters.get(0).getFirstAudioSequence();
        AudioSequence chapterTwo = chapters.get(1).getFirstAudioSequence();
        // played lies 500 past chapter two's clip begin, and that 500 is the timeOffset the player
        // must get back at the end.
        Bookmark played = new Bookmark(chapterTwo, chapterTwo.getClipBegin() + 500);

        // With true, this is the position the server holds once the jobs have run; the end of the
        // test shows it coming back.
        book.setCurrentBookmark(played, true);
        Host.runEnqueuedJobs();

        // This device's own position, older than the one on the server, is given up when the
        // player compares the two.
        Bookmark older = new Bookmark(chapterOne, 500, Bookmark.createTimestampFor(
                new Date(System.currentTimeMillis() - 3600 * 1000)), 0, "", false, false);
        // Passed with false, this local change is not sent, so the server keeps played while the
        // book now holds older, stamped 3600 * 1000 ms, one hour, before now.
        book.setCurrentBookmark(older, false);
        Intent compare = new Intent("CompareReadingPositions");
        // The extras name the book folder, keep paused playback paused and carry older,
        // serialised, as the local position to compare.
        compare.putExtra("string.localurl", folder.getPath());
        compare.putExtra("boolean.startplaybackifitwaspaused", false);
        compare.putExtra("string.localreadingpositionseriallized", older.dodpBookmarkToJson().toString());
        // The broadcast reaches only receivers registered in this app's process, and
        // runEnqueuedJobs then lets the resulting work finish before the checks.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(compare);
        Host.runEnqueuedJobs();

        // The newer server position wins, so the book's current bookmark is back at played and not
        // at older in chapter one.
        assertEquals(played.getPositionInBook(), book.getCurrentBookmark().getPositionInBook());
        // The player service gets the position as ncxref, chapter two's id, and timeOffset 500;
        // getLongExtra's default of 0 would fail the check if the extra were missing.
        Intent toPlayer = lastStartedService();
        assertEquals("action.newdodpbookmark", toPlayer.getAction());
        assertEquals(chapters.get(1).getId(), toPlayer.getStringExtra("ncxref"));
        assertEquals(500L, toPlayer.getLongExtra("timeOffset", 0));
    }

    @Test
    public void readingPositionStaysWhenTheServerHasNone() throws Exception {
        File folder = lend(15030);
        DTBook book = new DTBook(new BookParser(folder.getPath(), null).parseBook(), null);
        AudioSequence chapterTwo = book.getRootNavigationElement().getChildNavigationElementList().get(1).getFirstAudioSequence();
        Bookmark played = new Bookmark(chapterTwo, chapterTwo.getClipBegin() + 200);

        Intent compare = new Intent("CompareReadingPositions");
        compare.putExtra("string.localurl", folder.getPath());
        compare.putExtra("string.localreadingpositionseriallized", played.dodpBookmarkToJson().toString());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(compare);
        Host.runEnqueuedJobs();

        // Nothing is written or started. Because nothing drained the service queue earlier in this
        // test, null also means that lend started no service.
        assertFalse(new File(folder, "current_bookmark.json").exists());
        assertNull(lastStartedService());
    }

    @Test
    public void userBookmarksAreCreatedAndRemovedOnTheServer() throws Exception {
        File folder = lend(10002);
        DTBook book = new DTBook(new BookParser(folder.getPath(), null).parseBook(), null);
        AudioSequence section = book.getRootNavigationElement().getChildNavigationElementList().get(0)
                .getChildNavigationElementList().get(0).getFirstAudioSequence();
        Bookmark marked = new Bookmark(section, section.getClipBegin() + 300, Bookmark.createTimestampFor(new Date()),
                0, "Schöne Stelle", false, false);
        File bookmarksFile = new File(folder, "user_created_bookmarks.json");

        // After the jobs, user_created_bookmarks.json holds this bookmark, and the book's list
        // holds it at the same position with the same note.
        book.addUserCreatedBookmark(marked);
        Host.runEnqueuedJobs();

        JSONArray fromServer = DPLCoreHelper.readJsonArrayFromTextFile(bookmarksFile);
        assertEquals(1, fromServer.length());
        // optBoolean returns false both when toBeCreated is false and when the key is absent, so
        // either form counts as created on the server.
        assertFalse(fromServer.getJSONObject(0).optBoolean("toBeCreated"));
        Bookmark synchronised = book.getUserCreatedBookmarkList().get(0);
        assertEquals(marked.getPositionInBook(), synchronised.getPositionInBook());
        assertEquals("Schöne Stelle", synchronised.getNote());

        // Removing the bookmark and running the jobs deletes the whole file rather than leaving an
        // empty array. It also empties the book's list, and the last service started asks for a UI
        // update.
        book.removeUserCreatedBookmark(synchronised);
        Host.runEnqueuedJobs();

        assertFalse(bookmarksFile.exists());
        assertTrue(book.getUserCreatedBookmarkList().isEmpty());
        assertEquals("action.requestuiupdate", lastStartedService().getAction());
    }

    /** Lends the audio book to play it, as the action dialog offers it, and returns its folder. */
    private static File lend(int catalogNr) throws Exception {
        // Host.run returns the action's status, 200 on success. The order is then found by profile
        // and catalogue number, and the cast throws unless it is a DaisyDownloadOrder.
        OrderProfile download = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 36);
        assertEquals(200, Host.run(LendAction.createAndStartPlaybackIfSuccessful(download,
                ServerJobs.work(Catalog.audioBooks(), catalogNr))));
        File folder = ((DaisyDownloadOrder) ServerSteps.order(download, catalogNr)).getDataFolder();
        // The resources file must carry the lent catalogue number under katalogNr, tying the
        // folder to this work.
        JSONObject resources = DPLCoreHelper.readJsonObjectFromTextFile(DaisyDownloadOrder.resourcesFile(folder));
        assertEquals(catalogNr, resources.getInt("katalogNr"));
        return folder;
    }

    /**
     * Drains Robolectric's queue of started services and returns the last one, or null when none
     * was started since the queue was last drained. Each call empties the queue, so a later call
     * sees only services started after it.
     */
    private static Intent lastStartedService() {
        Intent last = null;
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            last = next;
        }
        return last;
    }
}
