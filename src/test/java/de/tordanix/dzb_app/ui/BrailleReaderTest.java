/*
 * Lends a braille work through RunningApp and builds BrailleBookReaderActivity with Robolectric
 * from the intent the app started. The test reads labels and rows straight from the reader's views
 * and RecyclerView, and picks volumes and bookmarks from the latest dialog. Finally it checks the
 * JSON reading position written into the book folder, then reopens the book from the app's own
 * button. Teardown ends the reader before the app; the reader field holds whichever reader was
 * built last.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.tordanix.dzb_app.ui.RunningApp.pick;
import static de.tordanix.dzb_app.ui.RunningApp.press;
import static de.tordanix.dzb_app.ui.RunningApp.row;
import static de.tordanix.dzb_app.ui.RunningApp.rows;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.braillebookreader.ui.BrailleBookReaderActivity;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.util.Helpers;

/**
 * The braille reader (job 11) on a braille title lent through the app: its volumes, lines,
 * bookmarks and the reading position kept when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class BrailleReaderTest {

    private static final String MOOR = "Der Tote im Moor";

    private RunningApp app;
    /**
     * Null until the book is opened; replaced when it is reopened, so teardown always ends the
     * current reader.
     */
    private ActivityController<BrailleBookReaderActivity> reader;

    @After
    public void closeApp() {
        if (reader != null) {
            reader.pause().stop().destroy();
        }
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void readALentBrailleBookWithBookmarksAndKeepThePosition() throws Exception {
        app = RunningApp.startAndLogIn(Catalog.brailleBooks());
        app.search("Moor");
        pick(app.longClickWork(MOOR), "Ausleihen und lesen");
        Host.runEnqueuedJobs();
        Intent open = app.nextStartedActivity(BrailleBookReaderActivity.class);
        File folder = new File(open.getStringExtra(BrailleBookReaderActivity.EXTRA_BRAILLE_BOOK_FOLDER));
        // Four text files, matching the four volumes listed below.
        assertEquals(4, BrailleDownloadOrder.textFiles(folder).length);

        // a book not yet read opens with the list of its volumes
        reader = Robolectric.buildActivity(BrailleBookReaderActivity.class, open).setup();
        Host.settle();
        Dialog volumes = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Band 1", "Band 2", "Band 3", "Band 4"), rows(volumes));
        pick(volumes, "Band 2");
        assertEquals("Band 2 von 4", label(R.id.labelVolumeProgress));
        // Volume 2 starts with the title, the author line and its own volume line.
        assertEquals(Arrays.asList(MOOR, "Autor: Brandt, Helene", "Band 2 von 4"), Arrays.asList(line(0), line(1), line(2)));
        int lines = lines().getAdapter().getItemCount();
        assertEquals("Zeile 1 von " + lines + " (0 %)", label(R.id.labelLineProgress));

        // a tap on a line sets a bookmark there
        lines().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.labelLine).performClick();
        // The tap changes the row's state, but the row is redrawn only on layout, so layOut runs
        // before the indicator is read.
        layOut();
        assertEquals(View.VISIBLE, lines().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageBookmarkIndicator).getVisibility());
        assertEquals("Lesezeichen, Zeile 3: Band 2 von 4", lines().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.labelLine).getContentDescription());

        // The menu opens the volume list again; picking volume 3 moves away from the bookmark.
        shadowOf(reader.get()).clickMenuItem(R.id.menuItemBrailleVolumeListDialog);
        Host.settle();
        pick(ShadowDialog.getLatestDialog(), "Band 3");
        assertEquals("Band 3 von 4", label(R.id.labelVolumeProgress));

        // the bookmark list leads back to the marked line
        shadowOf(reader.get()).clickMenuItem(R.id.menuItemBrailleBookmarkListDialog);
        Host.settle();
        Dialog bookmarks = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Band 2, Zeile 3: Band 2 von 4"), rows(bookmarks));
        pick(bookmarks, "Band 2, Zeile 3");
        Host.settle();
        assertEquals("Band 2 von 4", label(R.id.labelVolumeProgress));
        assertEquals("Zeile 3 von " + lines + " (" + Math.round(200.0 / lines) + " %)", label(R.id.labelLineProgress));

        // and removes it
        shadowOf(reader.get()).clickMenuItem(R.id.menuItemBrailleBookmarkListDialog);
        Host.settle();
        bookmarks = ShadowDialog.getLatestDialog();
        // The remove button empties the list while the dialog stays open; the negative button then
        // closes it.
        row(bookmarks, 0).findViewById(R.id.buttonRemoveBookmark).performClick();
        assertEquals(0, rows(bookmarks).size());
        press(bookmarks, DialogInterface.BUTTON_NEGATIVE);
        layOut();
        assertEquals(View.INVISIBLE, lines().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageBookmarkIndicator).getVisibility());

        // the position is written a moment later; opened again from the app, the book is there
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject position = Helpers.readJsonObjectFromTextFile(BrailleDownloadOrder.bookmarksFile(folder)).getJSONObject("currentReadingPosition");
        assertEquals(Arrays.asList(1, 2), Arrays.asList(position.getInt("volumeNumber"), position.getInt("lineNumber")));
        reader.pause().stop().destroy();
        // Recorded to show that the reopened reader adds no volume dialog, because it has a saved
        // position.
        Dialog shownBefore = ShadowDialog.getLatestDialog();
        app.activity().findViewById(R.id.buttonOpenViewerActivity).performClick();
        reader = Robolectric.buildActivity(BrailleBookReaderActivity.class, app.nextStartedActivity(BrailleBookReaderActivity.class)).setup();
        Host.settle();
        assertEquals(shownBefore, ShadowDialog.getLatestDialog());
        assertEquals("Band 2 von 4", label(R.id.labelVolumeProgress));
        assertEquals("Zeile 3 von " + lines + " (" + Math.round(200.0 / lines) + " %)", label(R.id.labelLineProgress));
    }

    private String label(int id) {
        return ((TextView) reader.get().findViewById(id)).getText().toString();
    }

    private RecyclerView lines() {
        return reader.get().findViewById(R.id.recyclerViewLines);
    }

    private String line(int position) {
        return ((TextView) lines().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.labelLine)).getText().toString();
    }

    /** Lets the list draw its changed rows, as the next frame would. */
    private void layOut() {
        RecyclerView lines = lines();
        lines.measure(View.MeasureSpec.makeMeasureSpec(lines.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lines.getHeight(), View.MeasureSpec.EXACTLY));
        lines.layout(lines.getLeft(), lines.getTop(), lines.getRight(), lines.getBottom());
    }
}
