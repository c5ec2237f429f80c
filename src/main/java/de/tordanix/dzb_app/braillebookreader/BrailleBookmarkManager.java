/*
 * Keeps the current reading position and a sorted bookmark list for one braille book folder,
 * loaded from and saved to that folder's bookmarks file as one JSON object. getInstance holds a
 * single shared manager and replaces it whenever a different folder is requested, so switching
 * books drops the previous in-memory state. Bookmark edits are saved at once, while
 * reading-position updates restart a two-second delay on the main looper before the write. If the
 * file existed but reading it raised an IOException, every write by that instance is refused.
 */
package de.tordanix.dzb_app.braillebookreader;

import android.os.Handler;
import android.os.Looper;

import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BrailleBookmarkManager {

    private static BrailleBookmarkManager brailleBookmarkManagerInstance = null;

    public static BrailleBookmarkManager getInstance(File brailleBookFolder) {
        // The check runs first without locking, and the synchronized method repeats it under the
        // class lock, so a thread that lost the race reuses the manager another thread just made.
        // File.equals compares paths, so the same folder under a different path string yields a
        // new manager.
        if (brailleBookmarkManagerInstance == null || !brailleBookmarkManagerInstance.getBrailleBookFolder().equals(brailleBookFolder)) {
            brailleBookmarkManagerInstance = getInstanceSynchronized(brailleBookFolder);
        }

        return brailleBookmarkManagerInstance;
    }

    private synchronized static BrailleBookmarkManager getInstanceSynchronized(File brailleBookFolder) {
        if (brailleBookmarkManagerInstance == null || !brailleBookmarkManagerInstance.getBrailleBookFolder().equals(brailleBookFolder)) {
            brailleBookmarkManagerInstance = new BrailleBookmarkManager(brailleBookFolder);
        }

        return brailleBookmarkManagerInstance;
    }

    private static final String KEY_CURRENT_READING_POSITION = "currentReadingPosition";
    private static final String KEY_BOOKMARKS = "bookmarks";

    private File brailleBookFolder;
    private BrailleBookmark currentReadingPosition;
    private List<BrailleBookmark> bookmarkList;
    // Set when an existing bookmarks file could not be read, so it is not written over.
    private boolean bookmarksFileUnreadable;


    // Private Constructor
    private BrailleBookmarkManager(File brailleBookFolder) {
        this.brailleBookFolder = brailleBookFolder;
        currentReadingPosition = BrailleBookmark.createCurrentReadingPosition(0, 0);
        bookmarkList = new ArrayList<>();

        File bookmarksFile = BrailleDownloadOrder.bookmarksFile(brailleBookFolder);

        try {
            // A missing file is not an error: the manager starts empty, and the first write
            // targets that path.
            if (bookmarksFile.exists()) {
                JSONObject jsonObject = Helpers.readJsonObjectFromTextFile(bookmarksFile);

                // Parse current reading position
                try {
                    // A missing or malformed position is ignored and the default stays.
                    currentReadingPosition = new BrailleBookmark(jsonObject.getJSONObject(KEY_CURRENT_READING_POSITION));
                } catch (JSONException parseException) {
                }

                // Parse bookmark list
                JSONArray bookmarkJsonArray = jsonObject.getJSONArray(KEY_BOOKMARKS);
                // Each entry that fails to parse is skipped on its own. A missing bookmarks key
                // has already thrown on the line above and reaches the outer catch, with the
                // reading position already set.
                for (int bookmarkIndex = 0 ; bookmarkIndex < bookmarkJsonArray.length() ; ++bookmarkIndex) {
                    try {
                        bookmarkList.add(new BrailleBookmark(bookmarkJsonArray.getJSONObject(bookmarkIndex)));
                    } catch (JSONException parseException) {
                    }
                }

                // Sorted because containsBookmarkAt depends on volume-then-line order, which the
                // file's order does not guarantee.
                Collections.sort(bookmarkList);
            }
        } catch (IOException | JSONException exception) {
            // A file that does not parse holds nothing to keep; one that cannot be read is kept.
            bookmarksFileUnreadable = exception instanceof IOException;
            // After a JSONException the flag stays false, so the next write replaces the file with
            // what was parsed, possibly a position and an empty list.
            Timber.e("read error: %1$s", exception.getMessage());
        }
    }

    public File getBrailleBookFolder() {
        return brailleBookFolder;
    }

    public BrailleBookmark getCurrentReadingPosition() {
        return currentReadingPosition;
    }

    /**
     * A null argument is ignored; otherwise the save is delayed, not immediate.
     */
    public void setCurrentReadingPosition(BrailleBookmark currentReadingPosition) {
        if (currentReadingPosition != null) {
            this.currentReadingPosition = currentReadingPosition;
            scheduleWriteToDisk();
        }
    }

    /**
     * Returns the internal list itself, so changes made through it skip sorting and saving.
     */
    public List<BrailleBookmark> getBookmarkList() {
        return bookmarkList;
    }

    /**
     * Matches on volume and line only, so an existing bookmark keeps its text; the file is
     * rewritten even when nothing was added.
     */
    public void addBookmark(BrailleBookmark bookmark) {
        if (!bookmarkList.contains(bookmark)) {
            bookmarkList.add(bookmark);
        }

        Collections.sort(bookmarkList);

        writeToDiskImmediately();
    }

    /**
     * Removal also matches on volume and line, and the file is rewritten even when nothing was
     * removed.
     */
    public void removeBookmark(BrailleBookmark bookmark) {
        if (bookmarkList.contains(bookmark)) {
            bookmarkList.remove(bookmark);
        }

        Collections.sort(bookmarkList);

        writeToDiskImmediately();
    }

    /**
     * A null argument throws NullPointerException.
     */
    public boolean containsBookmark(BrailleBookmark otherBookmark) {
        return containsBookmarkAt(otherBookmark.getVolumeNumber(), otherBookmark.getLineNumber());
    }

    /**
     * Walks the sorted list and stops at the first bookmark past the target. Example: list
     * (0,10),(1,3), target (0,20): (0,10) neither matches nor passes it, (1,3) has a higher
     * volume, so the loop breaks and returns false.
     */
    public boolean containsBookmarkAt(int volumeNumber, int lineNumber) {
        for (BrailleBookmark brailleBookmark : bookmarkList) {
            if (brailleBookmark.getVolumeNumber() == volumeNumber && brailleBookmark.getLineNumber() == lineNumber) {
                return true;
            } else {
                if (brailleBookmark.getVolumeNumber() == volumeNumber && brailleBookmark.getLineNumber() > lineNumber  ||
                    brailleBookmark.getVolumeNumber() > volumeNumber) {
                    break;
                }
            }
        }

        return false;
    }

    // Use the Handler to slow down the frequency of automatic save operations
    private Handler onWriteToDiskHandler = new Handler(Looper.getMainLooper());
    private Runnable onWriteToDiskRunnable = new Runnable() {
        @Override
        public void run() {
            writeToDisk();
        }
    };

    /**
     * Cancels any pending delayed write so the same state is not written twice, then writes on the
     * calling thread.
     */
    public void writeToDiskImmediately() {
        onWriteToDiskHandler.removeCallbacks(onWriteToDiskRunnable);
        writeToDisk();
    }

    /**
     * Each call resets the 2000 ms timer, so updates at 0, 1 and 1.5 seconds produce one write at
     * 3.5 seconds.
     */
    private void scheduleWriteToDisk() {
        onWriteToDiskHandler.removeCallbacks(onWriteToDiskRunnable);
        onWriteToDiskHandler.postDelayed(onWriteToDiskRunnable, 2000);
    }

    /**
     * Synchronized on the instance so the main-thread delayed write and a direct call from another
     * thread do not interleave.
     */
    private synchronized void writeToDisk() {
        if (bookmarksFileUnreadable) {
            // The existing file could not be read, so it is kept as it is rather than replaced.
            Timber.e("write skipped: bookmarks file could not be read");
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            // Write current reading position
            jsonObject.put(KEY_CURRENT_READING_POSITION, currentReadingPosition.toJson());

            // Write bookmarks
            JSONArray bookmarkJsonArray = new JSONArray();
            for (BrailleBookmark bookmark : bookmarkList) {
                // A bookmark that fails to serialize is left out of this write only.
                try {
                    bookmarkJsonArray.put(bookmark.toJson());
                } catch (JSONException ignored) {}
            }
            jsonObject.put(KEY_BOOKMARKS, bookmarkJsonArray);

            // Write to file
            File bookmarkFile = BrailleDownloadOrder.bookmarksFile(brailleBookFolder);
            Helpers.writeJsonObjectToTextFile(bookmarkFile, jsonObject);

        } catch (IOException | JSONException writeException) {
            // Errors are only logged; the in-memory state stays, and the next write tries again.
            Timber.e("write error: %1$s", writeException.getMessage());

        }
    }

}
