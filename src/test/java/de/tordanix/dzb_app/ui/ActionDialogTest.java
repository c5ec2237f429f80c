/*
 * Drives the whole app through RunningApp for each action dialog. Each test starts the app on one
 * catalogue, searches, long-clicks a work or an order and picks a row by its text. It then lets
 * Host run the enqueued server jobs before it reads the dialog or toast that reports the result.
 * The tests check which rows each dialog offers in each state of an order (ordered, downloading,
 * stopped, downloaded, lent) and that returning or cancelling removes the order. The single app
 * field is set by each test and closed after it, even when the test fails.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.tordanix.dzb_app.ui.RunningApp.message;
import static de.tordanix.dzb_app.ui.RunningApp.pick;
import static de.tordanix.dzb_app.ui.RunningApp.press;
import static de.tordanix.dzb_app.ui.RunningApp.rows;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.download.DownloadStatus;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.ui.dialog.help.AllowedEbookSharingAppsDialog;
import de.tordanix.dzb_app.ui.dialog.user_management.LoginDialogPassword;

/**
 * The actions on a work of the catalogue and on an order of the media library (job 10), from the
 * app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionDialogTest {

    /**
     * Full titles as the catalogue lists them: each test searches one word of a title, then finds
     * the work row and the order row by the whole title.
     */
    private static final String MOOR = "Der Tote im Moor";
    private static final String SONGS = "Kleine Liederfibel";
    private static final String CLOCK = "Eine kurze Geschichte der Uhr";

    /**
     * Null until a test starts the app, which closeApp checks, so a test that fails before
     * starting it raises no second error in teardown.
     */
    private RunningApp app;

    @After
    public void closeApp() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void orderAWorkRaiseItsPriorityAndCancelIt() throws Exception {
        // Logged in, so the work's dialog offers lending and ordering; the last test starts
        // without login for contrast.
        app = RunningApp.startAndLogIn(Catalog.audioBooks());
        app.search("Uhr");

        Dialog actions = app.longClickWork(CLOCK);
        // The assertion message is the dialog's row list, so a failure shows what was actually
        // offered.
        assertTrue(rows(actions).toString(), rows(actions).containsAll(Arrays.asList(
                "Ausleihen und abspielen", "Ausleihen und herunterladen")));
        pick(actions, "Als CD bestellen: CD per Post");
        // Picking a row only enqueues the server request; running the jobs carries it out, so the
        // result dialog exists before getLatestDialog reads it.
        Host.runEnqueuedJobs();
        Dialog ordered = ShadowDialog.getLatestDialog();
        assertEquals("Bestellung von „" + CLOCK + "“ erfolgreich.", message(ordered));

        // the message's media library button shows the profile the work was ordered with
        press(ordered, DialogInterface.BUTTON_NEUTRAL);
        // The media library button only records a started activity; handing that intent to the
        // running activity as a new intent is what makes the app switch to the media library.
        app.controller.newIntent(shadowOf(app.activity()).getNextStartedActivity());
        Host.settle();
        Dialog orderActions = app.longClickOrder(CLOCK);
        assertTrue(rows(orderActions).toString(), rows(orderActions).containsAll(Arrays.asList(
                "Priorität erhöhen", "Priorität senken", "Bestellung stornieren")));

        pick(orderActions, "Priorität erhöhen");
        Host.runEnqueuedJobs();
        Dialog raised = ShadowDialog.getLatestDialog();
        assertEquals("Änderung der Priorität von „" + CLOCK + "“ erfolgreich.", message(raised));
        press(raised, DialogInterface.BUTTON_POSITIVE);

        // Cancelling asks a question first; only its positive button enqueues the request, which
        // the jobs then run.
        pick(app.longClickOrder(CLOCK), "Bestellung stornieren");
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("Möchten Sie die Bestellung von „" + CLOCK + "“ wirklich stornieren?", message(question));
        press(question, DialogInterface.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        assertEquals("Stornierung von „" + CLOCK + "“ erfolgreich.", message(ShadowDialog.getLatestDialog()));
        // order returns null once the media library no longer lists the order.
        assertNull(app.order(CLOCK));
    }

    @Test
    public void downloadAnAudioBookCancelResumeOpenDeleteAndReturnIt() throws Exception {
        app = RunningApp.startAndLogIn(Catalog.audioBooks());
        app.search("Moor");
        pick(app.longClickWork(MOOR), "Ausleihen und herunterladen");
        Host.runEnqueuedJobs();
        // Starting a download is reported by a toast, not by a dialog.
        assertEquals("Der Download von „" + MOOR + "“ wurde gestartet.", ShadowToast.getTextOfLatestToast());

        // the worker waits a moment before it fetches the files: the download shows as running
        app.showMediaLibrary(MediaType.AUDIO_BOOK, 36);
        assertTrue(app.orderRowText(MOOR), app.orderRowText(MOOR).endsWith("Wird heruntergeladen (0 %)"));
        Dialog downloading = app.longClickOrder(MOOR);
        assertTrue(rows(downloading).toString(), rows(downloading).containsAll(Arrays.asList(
                "Ausleihen und abspielen", "Download abbrechen", "Zurückgeben")));
        pick(downloading, "Download abbrechen");
        // The data folder is read while the order still exists: its absolute path names the
        // download's unique work below, and the folder is checked again after the return.
        File folder = ((DaisyDownloadOrder) app.order(MOOR)).getDataFolder();
        // a cancelled worker stops after its first piece of a file
        RunningApp.waitFor(() -> ((DaisyDownloadOrder) app.order(MOOR)).getDownloadStatus() == DownloadStatus.STOPPED);
        assertTrue(app.orderRowText(MOOR), app.orderRowText(MOOR).contains("Download angehalten ("));

        Dialog stopped = app.longClickOrder(MOOR);
        assertTrue(rows(stopped).toString(), rows(stopped).containsAll(Arrays.asList(
                "Ausleihen und Download fortsetzen", "Heruntergeladene Dateien löschen")));
        pick(stopped, "Ausleihen und Download fortsetzen");
        Host.runEnqueuedJobs();
        // The resumed download is unique work named by the folder path; once its first WorkInfo is
        // SUCCEEDED the worker is done, but the completion dialog can come later, so it is awaited
        // on its own.
        RunningApp.waitFor(() -> WorkManager.getInstance(app.activity()).getWorkInfosForUniqueWork(folder.getAbsolutePath())
                .get().get(0).getState() == WorkInfo.State.SUCCEEDED);
        RunningApp.waitFor(() -> ("„" + MOOR + "“ wurde vollständig heruntergeladen.").equals(message(ShadowDialog.getLatestDialog())));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.orderRowText(MOOR), app.orderRowText(MOOR).endsWith("Heruntergeladen"));

        Dialog complete = app.longClickOrder(MOOR);
        // subList(1, 4) skips the first row and takes rows two to four, so these three actions
        // must stand in exactly this order.
        assertEquals(Arrays.asList("Ausleihen und abspielen", "Heruntergeladene Dateien löschen", "Zurückgeben"),
                rows(complete).subList(1, 4));
        pick(complete, "Ausleihen und abspielen");
        // nextStartedActivity looks for a started intent of the player class; null means playing
        // was not started.
        assertNotNull(app.nextStartedActivity(DaisyPlayerActivity.class));

        pick(app.longClickOrder(MOOR), "Heruntergeladene Dateien löschen");
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("Möchten Sie die heruntergeladenen Dateien von „" + MOOR + "“ wirklich löschen?", message(question));
        press(question, DialogInterface.BUTTON_POSITIVE);
        // Deleting removes the mp3 files that the filter matches, but not the folder: listFiles
        // would return null for a missing folder, and the folder is gone only after the return.
        assertEquals(0, folder.listFiles(DaisyDownloadOrder.mp3FileNameFilter).length);

        pick(app.longClickOrder(MOOR), "Zurückgeben");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        assertEquals("Rückgabe von „" + MOOR + "“ erfolgreich.", message(ShadowDialog.getLatestDialog()));
        assertNull(app.order(MOOR));
        assertFalse(folder.exists());
    }

    @Test
    public void lendAnEbookThenSaveAndShareItsFile() throws Exception {
        app = RunningApp.startAndLogIn(Catalog.eBooks());
        app.search("Uhr");
        Dialog actions = app.longClickWork(CLOCK);
        // Ebooks offer no reading inside the app, unlike the braille book in the test further
        // below.
        assertFalse(rows(actions).toString(), rows(actions).contains("Ausleihen und lesen"));
        pick(actions, "Ausleihen und herunterladen");
        Host.runEnqueuedJobs();

        // the warning first, then the choice; the system's save dialog gets the file's name and type
        Dialog warning = ShadowDialog.getLatestDialog();
        // Compared with the string resource, so a change of wording does not break the test.
        assertEquals(app.activity().getString(R.string.showSaveOrShareBookDialogWarningMessage), message(warning));
        press(warning, DialogInterface.BUTTON_POSITIVE);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Speichern", "Teilen"), rows(choice));
        pick(choice, "Speichern");
        ShadowActivity.IntentForResult save = shadowOf(app.activity()).getNextStartedActivityForResult();
        // Other activities may have been started for a result before the save dialog; the loop
        // drops them until it reaches the create-document intent.
        while (!Intent.ACTION_CREATE_DOCUMENT.equals(save.intent.getAction())) {
            save = shadowOf(app.activity()).getNextStartedActivityForResult();
        }
        assertEquals("application/epub+zip", save.intent.getType());
        // the document the user picks in the system's save dialog
        Uri chosen = Uri.parse("content://documents.example/document/70001.epub");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Whatever the app writes to the chosen URI lands in this stream, so its bytes can be
        // compared with the lent file.
        shadowOf(app.activity().getContentResolver()).registerOutputStream(chosen, document);
        shadowOf(app.activity()).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        Host.settle();
        // The lent file is found in the cache directory under the title that the save intent
        // suggested, and the document must hold exactly its bytes.
        File lent = new File(app.activity().getCacheDir(), save.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("70001.epub", lent.getName());
        assertArrayEquals(Files.readAllBytes(lent.toPath()), document.toByteArray());

        // the lent ebook again from the media library: without a suitable reader app the app names them
        app.showMediaLibrary(MediaType.EBOOK, 36);
        Dialog orderActions = app.longClickOrder(CLOCK);
        assertEquals(Arrays.asList("Ausleihen und herunterladen", "Zurückgeben"), rows(orderActions).subList(1, 3));
        pick(orderActions, "Ausleihen und herunterladen");
        Host.runEnqueuedJobs();
        // The positive button closes the warning; the choice of saving or sharing follows it.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        pick(ShadowDialog.getLatestDialog(), "Teilen");
        Dialog readerApps = ShadowDialog.getLatestDialog();
        // With no allowed reader app installed, sharing lists the allowed apps and shows the
        // warning instead of sending the file.
        assertEquals(Arrays.asList("Vorlese-App für E-Books", "Barrierefreie Lese-App"), rows(readerApps));
        assertEquals(View.VISIBLE, readerApps.findViewById(R.id.labelWarning).getVisibility());
        press(readerApps, DialogInterface.BUTTON_NEGATIVE);

        // with one of them installed, the file is shared with it
        String readerApp = AllowedEbookSharingAppsDialog.App.values()[0].packageName;
        ComponentName reader = new ComponentName(readerApp, readerApp + ".Open");
        IntentFilter sharedFiles = new IntentFilter(Intent.ACTION_SEND);
        sharedFiles.addCategory(Intent.CATEGORY_DEFAULT);
        sharedFiles.addDataType("*/*");
        shadowOf(app.activity().getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.activity().getPackageManager()).addIntentFilterForActivity(reader, sharedFiles);
        pick(app.longClickOrder(CLOCK), "Ausleihen und herunterladen");
        Host.runEnqueuedJobs();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        pick(ShadowDialog.getLatestDialog(), "Teilen");
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        // As with saving, earlier started intents are skipped until the chooser appears.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(app.activity()).getNextStartedActivity();
        }
        // The chooser wraps the share intent, which is bound to the reader's package and streams a
        // URI that ends in the saved file's name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(readerApp, share.getPackage());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/70001.epub"));

        pick(app.longClickOrder(CLOCK), "Zurückgeben");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        assertEquals("Rückgabe von „" + CLOCK + "“ erfolgreich.", message(ShadowDialog.getLatestDialog()));
        assertNull(app.order(CLOCK));
    }

    @Test
    public void lendABrailleBookThenSaveItsFilesWhichMayNotBeShared() throws Exception {
        app = RunningApp.startAndLogIn(Catalog.brailleBooks());
        app.search("Liederfibel");
        pick(app.longClickWork(SONGS), "Ausleihen und herunterladen");
        Host.runEnqueuedJobs();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog choice = ShadowDialog.getLatestDialog();
        // Braille files may only be saved, so the choice has no sharing row and no warning about
        // it.
        assertEquals(Arrays.asList("Speichern"), rows(choice));
        pick(choice, "Speichern");
        ShadowActivity.IntentForResult save = shadowOf(app.activity()).getNextStartedActivityForResult();
        while (!Intent.ACTION_CREATE_DOCUMENT.equals(save.intent.getAction())) {
            save = shadowOf(app.activity()).getNextStartedActivityForResult();
        }
        assertEquals("application/zip", save.intent.getType());
        assertEquals("20004.zip", save.intent.getStringExtra(Intent.EXTRA_TITLE));

        // lent, not downloaded for reading: the order offers to read, to save again and to return it
        app.showMediaLibrary(MediaType.BRAILLE, 36);
        Dialog orderActions = app.longClickOrder(SONGS);
        // A lent braille book still offers reading in the app, saving again and returning.
        assertEquals(Arrays.asList("Ausleihen und lesen", "Ausleihen und herunterladen", "Zurückgeben"), rows(orderActions).subList(1, 4));
        pick(orderActions, "Zurückgeben");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.runEnqueuedJobs();
        assertNull(app.order(SONGS));
    }

    @Test
    public void withoutLoginTheActionsOfAWorkOfferTheLogin() throws Exception {
        app = RunningApp.start(Catalog.audioBooks());
        app.search("Uhr");
        Dialog actions = app.longClickWork(CLOCK);
        assertFalse(rows(actions).toString(), rows(actions).contains("Ausleihen und herunterladen"));
        pick(actions, "Anmelden");
        // Picking the login row shows the password login dialog under the tag "login".
        assertTrue(app.activity().getSupportFragmentManager().findFragmentByTag("login") instanceof LoginDialogPassword);
    }
}
