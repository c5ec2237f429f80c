/*
 * Displays one volume of a braille book in a RecyclerView, one row per text line, and keeps the
 * reading position in the book folder's bookmark manager. Loading a volume reads its text file,
 * splits it on newlines, stores the volume and line as the current reading position, and refreshes
 * the list. The volume and line getters read back from that stored position, so the manager is the
 * state shared with the activity and the dialogs. Accessibility focus on a row moves the current
 * line and calls the listener; a tap on a row adds or removes a bookmark for that line.
 */
package de.tordanix.dzb_app.braillebookreader.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.braillebookreader.BrailleBookmark;
import de.tordanix.dzb_app.braillebookreader.BrailleBookmarkManager;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class BrailleTextLineAdapter extends RecyclerView.Adapter<BrailleTextLineAdapter.ViewHolder> {
    /**
     * Called after accessibility focus has moved the current line, so the progress display can be
     * refreshed.
     */
    public interface OnFocusChangedListener {
        void updateProgressLabel(BrailleTextLineAdapter brailleTextLineAdapter);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageBookmarkIndicator;
        TextView labelLine;

        ViewHolder(View itemView) {
            super(itemView);

            this.imageBookmarkIndicator = itemView.findViewById(R.id.imageBookmarkIndicator);
            this.labelLine = itemView.findViewById(R.id.labelLine);
        }
    }

    private File brailleBookFolder;
    private List<String> brailleTextList;

    private OnFocusChangedListener onFocusChangedListener;

    public BrailleTextLineAdapter(File brailleBookFolder, OnFocusChangedListener onFocusChangedListener) {
        this.brailleBookFolder = brailleBookFolder;
        this.onFocusChangedListener = onFocusChangedListener;

        // The list starts empty so that the failure branches in loadBrailleVolume have a list to
        // clear.
        this.brailleTextList = new ArrayList<String>();

        // Restores the saved reading position; a saved line outside the loaded volume falls back
        // to 0.
        BrailleBookmark currentReadingPosition = getBrailleBookmarkManager().getCurrentReadingPosition();
        loadBrailleVolume(currentReadingPosition.getVolumeNumber(), currentReadingPosition.getLineNumber());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_braille, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String line = brailleTextList.get(position);
        boolean isLineEmpty = TextUtils.isEmpty(line);
        // A blank line is announced as a single space, so the content description is never an
        // empty string.
        String announcedText = isLineEmpty ? " " : line ;

        // The row position doubles as the line index within the current volume.
        boolean containsBookmark = getBrailleBookmarkManager().containsBookmarkAt(getCurrentVolumeNumber(), position);

        holder.imageBookmarkIndicator.setVisibility(containsBookmark ? View.VISIBLE : View.INVISIBLE);

        holder.labelLine.setText(line);
        holder.labelLine.setContentDescription(containsBookmark ? String.format(ApplicationInstance.getResourceString(R.string.brailleTextLineWithBookmarkIndicator), position + 1, announcedText) : announcedText);
        // The delegate reads holder.getAdapterPosition() when the event fires rather than the
        // captured position, so a recycled row reports the line it currently shows.
        holder.labelLine.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Only the row that holds accessibility focus moves the reading position; other
                // events from the row pass through unchanged.
                if (host.isAccessibilityFocused()) {
                    setCurrentLineNumber(holder.getAdapterPosition());
                    onFocusChangedListener.updateProgressLabel(BrailleTextLineAdapter.this);
                }
                super.onInitializeAccessibilityEvent(host, event);
            }
        });

        holder.labelLine.setOnClickListener(view -> {
            // The bookmark is built from the current volume, the row's current position and its
            // text; whether the manager already holds it decides between removal and adding.
            BrailleBookmark bookmark = new BrailleBookmark(getCurrentVolumeNumber(), holder.getAdapterPosition(), line);
            BrailleBookmarkManager brailleBookmarkManager = getBrailleBookmarkManager();

            if (brailleBookmarkManager.containsBookmark(bookmark)) {
                brailleBookmarkManager.removeBookmark(bookmark);
            }
            else {
                brailleBookmarkManager.addBookmark(bookmark);
            }

            // A full refresh redraws the bookmark indicator and the content description on every
            // row.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return getNumberOfLines();
    }

    public BrailleBookmarkManager getBrailleBookmarkManager() {
        return BrailleBookmarkManager.getInstance(this.brailleBookFolder);
    }

    public int getCurrentVolumeNumber() {
        return getBrailleBookmarkManager().getCurrentReadingPosition().getVolumeNumber();
    }

    public void setCurrentVolumeNumber(int volumeNumber) {
        if (volumeNumber < 0 || volumeNumber >= getNumberOfVolumes()) {
            return;
        }

        loadBrailleVolume(volumeNumber, 0);
    }

    public int getNumberOfVolumes() {
        // The text files are listed again on each call, so this count is not cached.
        return BrailleDownloadOrder.textFiles(this.brailleBookFolder).length;
    }

    public int getCurrentLineNumber() {
        return getBrailleBookmarkManager().getCurrentReadingPosition().getLineNumber();
    }

    /**
     * A line outside the loaded volume is ignored; with 120 lines, 120 does nothing and 119 is
     * stored. The current volume is kept.
     */
    public void setCurrentLineNumber(int lineNumber) {
        if ((lineNumber < 0) || (lineNumber >= getItemCount())) {
            return;
        }

        getBrailleBookmarkManager().setCurrentReadingPosition(BrailleBookmark.createCurrentReadingPosition(getCurrentVolumeNumber(), lineNumber));
    }

    public int getNumberOfLines() {
        return this.brailleTextList.size();
    }

    /**
     * Returns false and leaves the list empty when the volume index has no file or the file cannot
     * be read. On success a file holding "a\nb\n" gives two lines, because split drops trailing
     * empty strings.
     */
    private boolean loadBrailleVolume(int volumeNumber, int lineNumber) {
        File[] textFiles = BrailleDownloadOrder.textFiles(this.brailleBookFolder);
        boolean result = true;

        try {
            // copied into a resizable list so that a later failed load can clear it
            this.brailleTextList = new ArrayList<String>(Arrays.asList(Helpers.readStringFromTextFile(textFiles[volumeNumber]).split("\n")));
        } catch (IndexOutOfBoundsException exception) {
            // textFiles[volumeNumber] throws ArrayIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException, so an invalid index ends up here.
            Timber.e("Volume %1$d does not exist", volumeNumber);
            this.brailleTextList.clear();
            result = false;
        } catch (IOException exception) {
            Timber.e("Could not load brl file %1$s", textFiles[volumeNumber].getAbsolutePath());
            this.brailleTextList.clear();
            result = false;
        }

        // The line is checked against the list that has just been loaded; after a failed load the
        // list is empty, so any line becomes 0. The position is stored even when loading failed.
        BrailleBookmark bookmark = BrailleBookmark.createCurrentReadingPosition(volumeNumber, (lineNumber < 0) || (lineNumber >= getItemCount()) ? 0 : lineNumber);
        getBrailleBookmarkManager().setCurrentReadingPosition(bookmark);

        // Rows are rebound from the new list.
        notifyDataSetChanged();

        return result;
    }
}
