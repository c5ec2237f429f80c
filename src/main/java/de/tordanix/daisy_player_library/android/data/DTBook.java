package de.tordanix.daisy_player_library.android.data;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.util.DPLAndroidConstants;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.NavigationLevel;
import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class contains additional properties which are needed by the daisy
 * teaching player in contrast to the basis daisy player.
 *
 */
public class DTBook extends Book {
    public final static float DEFAULT_PLAYBACK_RATE = 1.0f;

    private static final int BOOKMARK_SYNC_INTERVAL = 180000;

    private Bitmap cover;
    private NavigationLevel selectedNavigationLevel;

    /**
     * the playback rate
     */
    private Float playbackRate;

    /**
     * the sleep timer value
     */
    private Integer sleepTimerValue;


    private DTPlayerSettings dtPlayerSettingsInstance;

    public DTBook(Book book, Bitmap cover){
        // Copies the parsed book structure from the given Book; the cover is kept only in memory
        // and is not persisted.
        super(book.getLocalURL(), book.getRemoteURL(), book.getAuthor(), book.getTitle(), book.getRootNavigationElement(), book.getNavigationLevelList(), book.getPageList());

        this.dtPlayerSettingsInstance = DTPlayerSettings.getInstance();

        this.cover = cover;
        // These start as null to mark them as not yet loaded; the getters read settings.json
        // lazily on first access.
        this.selectedNavigationLevel = null;
        this.playbackRate = null;
        this.sleepTimerValue = null;
    }

    /**
     * @return the cover of the book
     */
    public Bitmap getCover() {
        return this.cover;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * <p>Warning: may return NULL!!!</p>
     *
     * @return the latest bookmark of this book
     */
    public Bookmark getCurrentBookmark() {
        // Returns null only when no bookmark could be loaded and the root navigation element has
        // no first audio sequence.
        Bookmark bookmark = null;
        try {
            JSONObject json = DPLCoreHelper
                    .readJsonObjectFromTextFile(new File(super.getLocalURL(), "current_bookmark.json"));
            bookmark = super.loadBookmark(json);
            if (bookmark == null) {
                // loadBookmark could not return a valid bookmark, setting bookmark on first sequence
                AudioSequence audioSequence = super.getRootNavigationElement().getFirstAudioSequence();
                if (audioSequence != null)
                    bookmark = new Bookmark(audioSequence);
            }
        } catch (IOException | JSONException e) {
            // IOException: opening file failed
            // JSONException: parsing file to json failed

            // try to set bookmark on first sequence
            AudioSequence audioSequence = super.getRootNavigationElement().getFirstAudioSequence();
            if (audioSequence != null) {
                bookmark = new Bookmark(audioSequence);
            }
        }
        return bookmark;
    }

    /**
     * @param newBookmark the new current bookmark of the book
     */
    public void setCurrentBookmark(Bookmark newBookmark, boolean forceSync) {
        JSONObject json;
        try {
            // A null newBookmark throws here and is caught below, so passing null silently does
            // nothing.
            json = newBookmark.dodpBookmarkToJson();
            if (json == null)
                return;
        } catch (Throwable t) {
            // newBookmark.dodpBookmarkToJson() somehow threw an exception, so this function will do nothing
            return;
        }


        File targetFile = new File(super.getLocalURL(), "current_bookmark.json");
        try {
            DPLCoreHelper.writeJsonObjectToTextFile(targetFile, json);
        } catch (IOException e) {
            // opening file failed or writing file failed
            // delete file to prevent invalid written file
            if (targetFile.exists())
                targetFile.delete();
        }


        // time elapsed since the last bookmark upload in milliseconds
        long intervalInMS = System.currentTimeMillis() - dtPlayerSettingsInstance.getLastBookmarkUpload();

        // check if bookmark upload is wanted
        if (dtPlayerSettingsInstance.getUploadBookmarks()
                && (forceSync || intervalInMS > BOOKMARK_SYNC_INTERVAL)) {
            Timber.d("want to sync bookmarks and reading position");

            // store time bookmark sync was initiated
            dtPlayerSettingsInstance.setLastBookmarkUpload(System.currentTimeMillis());

            // request bookmark synchronization
            Intent mIntent = new Intent("synchronizeBookmarks");
            mIntent.putExtra("string.localurl", super.getLocalURL());
            // Only the reading-position sync asks the receiver to update the reading position;
            // user bookmark syncs leave this extra out.
            mIntent.putExtra("boolean.updatereadingposition", true);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibContext()).sendBroadcast(mIntent);
        }
    }

    /**
     * @return a list of the user created bookmarks
     */
    public ArrayList<Bookmark> getUserCreatedBookmarkList() {
        // ignore all bookmarks "to be removed"
        ArrayList<Bookmark> bookmarkList = new ArrayList<>();
        // Bookmarks flagged "to be removed" stay on disk until a sync confirms the removal, so
        // they are hidden here but kept in the stored list.
        for (Bookmark b : this.getUserCreatedBookmarkListIncludingLocallyRemovedBookmarks())
            if (!b.toBeRemoved())
                bookmarkList.add(b);

        return bookmarkList;
    }

    /**
     * add a user created bookmark
     *
     * @param newUserCreatedBookmark the bookmark which should be added
     */
    public void addUserCreatedBookmark(Bookmark newUserCreatedBookmark) {
        if (newUserCreatedBookmark == null)
            return;

        ArrayList<Bookmark> bookmarkList = this.getUserCreatedBookmarkListIncludingLocallyRemovedBookmarks();
        // indexOf relies on Bookmark.equals, so a bookmark that equals an existing one is treated
        // as already present and its flags are reused.
        int bookmarkIndex = bookmarkList.indexOf(newUserCreatedBookmark);
        if (bookmarkIndex > -1) {
            // bookmark already exists, make sure that "to be Removed" Flag is cleared
            if (bookmarkList.get(bookmarkIndex).toBeRemoved()) {
                bookmarkList.get(bookmarkIndex).setToBeRemoved(false);
                // Re-adding a bookmark that is pending removal just clears the flag; no sync is
                // requested, since the remote copy was never removed.
                storeUserCreatedBookmarksToDisk(bookmarkList);
            }
        } else {
            // bookmark does not exist, set "to be Created" flag and store to disk
            newUserCreatedBookmark.setToBeCreated(true);
            bookmarkList.add(newUserCreatedBookmark);
            storeUserCreatedBookmarksToDisk(bookmarkList);

            // check if bookmark upload is wanted
            if (dtPlayerSettingsInstance.getUploadBookmarks()) {
                // request bookmark synchronization
                Intent mIntent = new Intent("synchronizeBookmarks");
                mIntent.putExtra("string.localurl", super.getLocalURL());
                LocalBroadcastManager.getInstance(LibraryInstance.getLibContext()).sendBroadcast(mIntent);
            }
        }
    }

    /**
     * remove a user created bookmark
     *
     * @param userCreatedBookmark the bookmark which should be removed
     */
    public void removeUserCreatedBookmark(Bookmark userCreatedBookmark) {
        if (userCreatedBookmark == null)
            return;

        ArrayList<Bookmark> bookmarkList = this.getUserCreatedBookmarkListIncludingLocallyRemovedBookmarks();
        int bookmarkIndex = bookmarkList.indexOf(userCreatedBookmark);

        if (bookmarkIndex > -1) {
            // bookmark exists in list, check if it has the "to be Created" flag
            if (bookmarkList.get(bookmarkIndex).toBeCreated()) {
                // "to be Created" -> remove bookmark
                bookmarkList.remove(bookmarkIndex);
                storeUserCreatedBookmarksToDisk(bookmarkList);
            } else {
                // not "to be Created" -> set "to be Removed" flag and store to disk
                bookmarkList.get(bookmarkIndex).setToBeRemoved(true);
                storeUserCreatedBookmarksToDisk(bookmarkList);

                // check if bookmark upload is wanted
                if (dtPlayerSettingsInstance.getUploadBookmarks()) {
                    // request bookmark synchronization
                    Intent mIntent = new Intent("synchronizeBookmarks");
                    mIntent.putExtra("string.localurl", super.getLocalURL());
                    LocalBroadcastManager.getInstance(LibraryInstance.getLibContext()).sendBroadcast(mIntent);
                }
            }
        }
    }

    /**
     * @return a list of all user created bookmarks which are locally stored in this book
     */
    private ArrayList<Bookmark> getUserCreatedBookmarkListIncludingLocallyRemovedBookmarks() {
        ArrayList<Bookmark> bookmarkList = new ArrayList<>();
        JSONArray json;

        try {
            json = DPLCoreHelper
                    .readJsonArrayFromTextFile(new File(super.getLocalURL(), "user_created_bookmarks.json"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                // Entries are added as returned by loadBookmark, so a null result is not filtered
                // out here.
                Bookmark bookmark = super.loadBookmark(obj);

                // add to bookmarkList
                bookmarkList.add(bookmark);
            }
        } catch (IOException | JSONException e) {
            // IOException: opening file failed or reading file failed
            // JSONException: parsing file failed
            bookmarkList.clear();
        } finally {
            // sort bookmarks list
            Collections.sort(bookmarkList);
        }
        return bookmarkList;
    }

    /**
     * store user created bookmarks to disk
     *
     * @param userCreatedBookmarks all user created bookmarks (including
     *                             locally removed bookmarks with "to be removed" flag)
     */
    private void storeUserCreatedBookmarksToDisk(ArrayList<Bookmark> userCreatedBookmarks) {
        File targetFile = new File(super.getLocalURL(), "user_created_bookmarks.json");

        try {
            JSONArray json = new JSONArray();
            // The whole list, including flagged entries, is written each time; the file always
            // mirrors the full pending state.
            for (Bookmark b : userCreatedBookmarks)
                json.put(b.dodpBookmarkToJson());

            DPLCoreHelper.writeJsonArrayToTextFile(targetFile, json);
        } catch (IOException | JSONException e) {
            // opening file failed or writing file failed
            // delete file to prevent invalid written file
            if (targetFile.exists())
                targetFile.delete();
        }
    }

    public NavigationLevel getSelectedNavigationLevel() {
        if (this.selectedNavigationLevel == null) {
            // Once a level is cached it is never reloaded from disk; if the stored value is
            // invalid and the book has no navigation levels, this stays null and the file is read
            // again on the next call.
            int selectedNavigationLevelInt = -1;
            try {
                JSONObject settingsJson = DPLCoreHelper.readJsonObjectFromTextFile(new File(super.getLocalURL(), "settings.json"));
                selectedNavigationLevelInt = settingsJson.getInt("selectedNavigationLevel");

                // check if selectedNavigationLevel is a valid selectedNavigationLevel entry
                if (Ints.contains(DPLCoreConstants.NavigationLevelValueArray, selectedNavigationLevelInt)) {
                    this.selectedNavigationLevel = new NavigationLevel(selectedNavigationLevelInt);
                } else if (!super.getNavigationLevelList().isEmpty()) {
                    // invalid value, use the first level from navigationLevelList
                    this.selectedNavigationLevel = super.getNavigationLevelList().get(0);
                }
            } catch (IOException | JSONException e) {
                // IOException: opening file failed
                // JSONException: parsing file to json failed
                if (!super.getNavigationLevelList().isEmpty()) {
                    this.selectedNavigationLevel = super.getNavigationLevelList().get(0);
                }
            }
        }

        return this.selectedNavigationLevel;
    }

    public void setSelectedNavigationLevel(NavigationLevel selectedNavigationLevel) {
        if (selectedNavigationLevel != null) {
            this.selectedNavigationLevel = selectedNavigationLevel;
            storeBookSettings();
        }
    }

    public float getPlaybackRate() {
        if (this.playbackRate == null) {
            try {
                JSONObject settingsJson = DPLCoreHelper.readJsonObjectFromTextFile(new File(super.getLocalURL(), "settings.json"));
                // Rates are stored as tenths in an int (see storeBookSettings), so a stored 15 is
                // read back as 1.5; only values found in PlaybackRateValueArray are accepted.
                float playbackRate = settingsJson.getInt("playbackRate") / 10f;

                // check if playbackRate is a valid playbackRate entry
                if (Floats.contains(DPLAndroidConstants.PlaybackRateValueArray, playbackRate)) {
                    this.playbackRate = playbackRate;
                }
            } catch (IOException | JSONException e) {
                // IOException: opening file failed
                // JSONException: parsing file to json failed
            } finally {
                // Runs on every path, including a missing file, a missing key or a rejected value,
                // so the getter never returns null and falls back to DEFAULT_PLAYBACK_RATE.
                if (this.playbackRate == null) {
                    this.playbackRate = DTBook.DEFAULT_PLAYBACK_RATE;
                }
            }
        }

        return this.playbackRate;
    }

    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
        storeBookSettings();
    }

    public int getSleepTimer() {
        if (this.sleepTimerValue == null) {
            try {
                JSONObject settingsJson = DPLCoreHelper.readJsonObjectFromTextFile(new File(super.getLocalURL(), "settings.json"));
                int sleepTimerValue = settingsJson.getInt("sleepTimerValue");

                // check if sleepTimerValue is a valid sleepTimerValue entry
                if (Ints.contains(DPLAndroidConstants.SleepTimerValueArray, sleepTimerValue)) {
                    this.sleepTimerValue = sleepTimerValue;
                }
            } catch (IOException | JSONException e) {
                // IOException: opening file failed
                // JSONException: parsing file to json failed
            } finally {
                // A sleep timer value of 0 is the fallback whenever nothing valid is stored.
                if (this.sleepTimerValue == null) {
                    this.sleepTimerValue = DPLAndroidConstants.SLEEP_TIMER.DISABLED;
                }
            }
        }

        return this.sleepTimerValue;
    }

    public void setSleepTimer(int sleepTimerValue) {
        this.sleepTimerValue = sleepTimerValue;
        storeBookSettings();
    }

    /**
     * store book settings to disk
     */
    private void storeBookSettings() {
        // load settings not yet read from disk so they are kept on this write
        getSelectedNavigationLevel();
        getPlaybackRate();
        getSleepTimer();

        File targetFile = new File(super.getLocalURL(), "settings.json");

        try {
            JSONObject json = new JSONObject();

            // Only values loaded or set are written, and the file is rebuilt from scratch,
            // so any setting still null in memory after loading is dropped from settings.json.
            if (this.selectedNavigationLevel != null) {
                json.put("selectedNavigationLevel", this.selectedNavigationLevel.getLevel());
            }

            if (this.playbackRate != null) {
                // multiply playbackRate with 10 to be able to store it as int
                json.put("playbackRate", Math.round(10 * this.playbackRate));
            }

            if (this.sleepTimerValue != null) {
                json.put("sleepTimerValue", this.sleepTimerValue);
            }

            DPLCoreHelper.writeJsonObjectToTextFile(targetFile, json);
        } catch (IOException | JSONException e) {
            // opening file failed or writing file failed
            // delete file to prevent invalid written file
            if (targetFile.exists())
                targetFile.delete();
        }
    }
}
