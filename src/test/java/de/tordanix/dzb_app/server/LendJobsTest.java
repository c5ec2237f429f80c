/*
 * Lends audio books, braille books and an e-book through profile 36 and returns one, then checks
 * the device side. The checks cover the files in the order's folder, the unique WorkManager
 * download, the parsed book, and the last action run after the lend. Before each test the server
 * is selected, the work manager is started and the account logs in; afterwards the work manager is
 * stopped. Host.run reports the action's status, 200 on success and 403 in the refused case, and
 * ServerSteps.order finds an order by profile and catalogue number, or returns null.
 */
package de.tordanix.dzb_app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import de.tordanix.daisy_player_library.core.BookParser;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.actions.list_actions.SaveOrShareDownloadedFileAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.download.DownloadStatus;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.work.Work;

/**
 * Lending through the download profile (36) and returning, as the action dialog offers them: the
 * server action, then what the app does with the lend answer on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LendJobsTest {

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
    public void lendingAnAudioBookDownloadsItIntoItsFolder() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 36);
        Work work = ServerJobs.work(Catalog.audioBooks(), 10001);

        assertEquals(200, Host.run(LendAction.createAndStartDownloadIfSuccessful(download, work)));

        // The cast requires a DaisyDownloadOrder, and its data folder is where the book's files
        // land.
        DaisyDownloadOrder order = (DaisyDownloadOrder) ServerSteps.order(download, 10001);
        File folder = order.getDataFolder();
        // The book's ncc and SMIL files are in the folder, and no meta.zip remains there.
        assertTrue(new File(folder, "ncc.html").isFile());
        assertTrue(new File(folder, "part2.smil").isFile());
        assertFalse(new File(folder, "meta.zip").exists());
        JSONObject resources = DPLCoreHelper.readJsonObjectFromTextFile(DaisyDownloadOrder.resourcesFile(folder));
        // The resources file ties the folder to the order through bestNr.
        assertEquals(order.getOrderNr(), resources.getInt("bestNr"));

        // The download runs as unique work named after the folder's absolute path. get() waits on
        // the future, and exactly one such work must have succeeded.
        List<WorkInfo> downloads = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(folder.getAbsolutePath()).get();
        assertEquals(1, downloads.size());
        assertEquals(WorkInfo.State.SUCCEEDED, downloads.get(0).getState());
        // Matching the length of stubs/sample_book/audio.mp3 shows the audio arrived in full.
        assertEquals(new File("stubs/sample_book/audio.mp3").length(), new File(folder, "audio.mp3").length());
        assertEquals(DownloadStatus.COMPLETE, order.getDownloadStatus());
        Book book = new BookParser(folder.getPath(), null).parseBook();
        assertEquals("Der Tote im Moor", book.getTitle());
        assertEquals("Brandt, Helene", book.getAuthor());
        assertEquals(6000L, book.getDuration());
    }

    @Test
    public void lendingABrailleBookToReadUnpacksItsVolumes() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.BRAILLE, 36);
        Work work = ServerJobs.work(Catalog.brailleBooks(), 20001);
        // Made before the lend so the list collects every action run from here on;
        // ServerSteps.last picks the latest of a given class.
        List<Action> executed = ServerSteps.recordExecutedActions();

        assertEquals(200, Host.run(LendAction.createAndStartPlaybackIfSuccessful(download, work)));

        Order order = ServerSteps.order(download, 20001);
        File folder = BrailleDownloadOrder.getBrailleBookFolder(work, order.getOrderNr());
        String[] volumes = {"20001_01.brl", "20001_02.brl", "20001_03.brl", "20001_04.brl"};
        // Volumes are compared by index, so textFiles must return them in volume order, 01 to 04.
        File[] textFiles = BrailleDownloadOrder.textFiles(folder);
        assertEquals(volumes.length, textFiles.length);
        for (int i = 0; i < volumes.length; i++) {
            assertEquals(volumes[i], textFiles[i].getName());
        }
        // The fourth file holds the text Band 4 von 4, so the last of the four volumes was
        // unpacked.
        assertTrue(DPLCoreHelper.readStringFromTextFile(textFiles[3]).contains("Band 4 von 4"));
        assertEquals(20001, DPLCoreHelper.readJsonObjectFromTextFile(BrailleDownloadOrder.resourcesFile(folder)).getInt("katalogNr"));
        assertTrue(((BrailleDownloadOrder) order).isReadyToPlayOrRead());
        // Lending to read opens the braille reader on that same folder.
        OpenViewerAction reader = ServerSteps.last(executed, OpenViewerAction.class);
        assertEquals(OpenViewerAction.ViewerActivity.BRAILLE_BOOK_READER, reader.getViewerActivity());
        assertEquals(folder, reader.getFolderFromLocalURL());
    }

    @Test
    public void lendingABrailleBookToSaveKeepsTheZip() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.BRAILLE, 36);
        Work work = ServerJobs.work(Catalog.brailleBooks(), 20004);
        List<Action> executed = ServerSteps.recordExecutedActions();

        assertEquals(200, Host.run(LendAction.createAndStartDownloadIfSuccessful(download, work)));

        SaveOrShareDownloadedFileAction save = ServerSteps.last(executed, SaveOrShareDownloadedFileAction.class);
        // Lending to save keeps the archive as 20004.zip in the cache directory and offers it with
        // sharing off; its first entry is the first volume.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "20004.zip"), save.getFile());
        assertEquals("application/zip", save.getMimeType());
        assertFalse(save.isSharingAllowed());
        try (ZipFile zip = new ZipFile(save.getFile())) {
            assertEquals("20004_01.brl", zip.entries().nextElement().getName());
        }
    }

    @Test
    public void lendingAnEbookUnpacksItsSingleFile() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.EBOOK, 36);
        Work work = ServerJobs.work(Catalog.eBooks(), 70001);
        List<Action> executed = ServerSteps.recordExecutedActions();

        assertEquals(200, Host.run(LendAction.createAndStartDownloadIfSuccessful(download, work)));

        SaveOrShareDownloadedFileAction save = ServerSteps.last(executed, SaveOrShareDownloadedFileAction.class);
        // The e-book is offered as 70001.epub with the EPUB media type and, unlike the braille
        // zip, with sharing allowed.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "70001.epub"), save.getFile());
        assertEquals("application/epub+zip", save.getMimeType());
        assertTrue(save.isSharingAllowed());
        try (ZipFile epub = new ZipFile(save.getFile())) {
            // An EPUB's mimetype entry holds exactly its media type, so comparing the UTF-8 bytes
            // checks the saved container.
            assertArrayEquals("application/epub+zip".getBytes("UTF-8"), epub.getInputStream(epub.getEntry("mimetype")).readAllBytes());
        }
    }

    @Test
    public void returningALentBookArchivesItAndDeletesItsFolder() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 36);
        Work work = ServerJobs.work(Catalog.audioBooks(), 10005);
        // The book is lent and on the device first, so returning it has a folder to delete.
        assertEquals(200, Host.run(LendAction.createAndStartPlaybackIfSuccessful(download, work)));
        DaisyDownloadOrder order = (DaisyDownloadOrder) ServerSteps.order(download, 10005);
        assertTrue(order.getDataFolder().isDirectory());

        // Returning deletes the folder, drops the order from profile 36, and lists it as archived
        // under profile 100.
        assertEquals(200, Host.run(CancelLendAction.create(order)));

        assertFalse(order.getDataFolder().exists());
        assertNull(ServerSteps.order(download, 10005));
        Order archived = ServerSteps.order(ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 100), 10005);
        assertTrue(archived.getOrderStatus().isArchived());
    }

    @Test
    public void lendingThatTheServerRefusesLeavesNothingOnTheDevice() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 36);
        Work work = ServerJobs.work(Catalog.audioBooks(), 10004);

        assertEquals(403, Host.run(LendAction.createAndStartDownloadIfSuccessful(download, work)));

        assertNull(ServerSteps.order(download, 10004));
        // listFiles returns an empty array only for an existing empty directory (a missing one
        // gives null and fails), so the refused lend left no file or folder there.
        assertArrayEquals(new File[0], RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles());
    }
}
