/*
 * Keeps the player's persistent settings in a private SharedPreferences file, reached through one
 * lazily created instance. The settings are the last played book's local and remote URLs, the
 * shake intensity stored as Gson JSON, the bookmark-upload flag and the last upload time. Every
 * getter reads directly from preferences, and every setter queues its keys with apply(), so the
 * values are written asynchronously. On first construction, an older single-JSON entry is split
 * into the separate keys and then deleted. LibraryInstance must already supply a context before
 * the first getInstance call.
 */
package de.tordanix.daisy_player_library.android.player;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.tordanix.daisy_player_library.android.data.ShakeIntensity;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DTPlayerSettings {

    /**
     * Used when no intensity is stored, when the stored JSON parses to null, or when a legacy
     * threshold matches no constant.
     */
    public static final ShakeIntensity DEFAULT_SHAKE_INTENSITY = ShakeIntensity.DISABLED;
    public static final boolean DEFAULT_UPLOAD_BOOKMARKS = true;
    /**
     * Zero means no upload time has been recorded yet.
     */
    public static final long DEFAULT_LAST_UPLOAD_BOOKMARK = 0;

    private SharedPreferences settings;

    private static DTPlayerSettings managerInstance = null;

    private static final String KEY_LAST_LOCAL_URL = "lastLocalURL";
    private static final String KEY_LAST_REMOTE_URL = "lastRemoteURL";
    private static final String KEY_SHAKE_INTENSITY = "shakeIntensity";
    private static final String KEY_UPLOAD_BOOKMARKS = "uploadBookmarks";
    private static final String KEY_LAST_BOOKMARK_UPLOAD = "lastBookmarkUpload";

    /**
     * The unsynchronized null check skips locking once the instance exists; the synchronized
     * helper checks again, so concurrent first calls construct only one instance.
     */
    public static DTPlayerSettings getInstance() {
        if (managerInstance == null)
            managerInstance = getInstanceSynchronized();

        return managerInstance;
    }

    private synchronized static DTPlayerSettings getInstanceSynchronized() {
        if (managerInstance == null)
            managerInstance = new DTPlayerSettings();

        return managerInstance;
    }

    private String lastLocalURL;
    private String lastRemoteURL;
    private int shakeIntensity;
    private boolean uploadBookmarks;
    private long lastBookmarkUpload;

    private DTPlayerSettings(){
        // Mode 0 is Context.MODE_PRIVATE.
        settings = LibraryInstance.getLibContext().getSharedPreferences("DaisyPlayerSettings", 0);

        // The legacy format was one JSON string under this key. Each field is parsed on its own,
        // so a missing or malformed field falls back only for itself. An unparseable string leaves
        // both URLs null, the default intensity and upload enabled.
        if(settings.contains("daisyPlayerSettings")){ // Convert and remove old settings
            lastLocalURL = null;
            try { lastLocalURL = (new JSONObject(settings.getString("daisyPlayerSettings", ""))).getString("lastLocalURL");
            } catch (JSONException e) {}
            lastRemoteURL = null;
            try { lastRemoteURL = (new JSONObject(settings.getString("daisyPlayerSettings", ""))).getString("lastRemoteURL");
            } catch (JSONException e) {}
            setLastPlayedBook(lastLocalURL, lastRemoteURL);

            ShakeIntensity selectedIntensity = DEFAULT_SHAKE_INTENSITY;
            List<ShakeIntensity> shakeIntensities = new ArrayList<>(Arrays.asList(ShakeIntensity.values()));
            try {
                // The legacy format stored a numeric threshold. It is mapped back to the first
                // ShakeIntensity with an equal threshold; if none is equal, DISABLED stays
                // selected.
                int storedThreshold = (new JSONObject(settings.getString("daisyPlayerSettings", ""))).getInt("shakeIntensity");
                for (ShakeIntensity intensity : shakeIntensities) {
                    if (intensity.threshold == storedThreshold) {
                        selectedIntensity = intensity;
                        break;
                    }
                }
            } catch (JSONException e) {}
            setSelectedShakeIntensity(selectedIntensity);

            boolean uploadBookmarks = true;
            try { uploadBookmarks = (new JSONObject(settings.getString("daisyPlayerSettings", ""))).getBoolean("uploadBookmarks");
            } catch (JSONException e) {}
            setUploadBookmarks(uploadBookmarks);

            // The legacy key is removed only after the new keys are queued, so the migration runs
            // once and its results land before the source disappears.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("daisyPlayerSettings");
            editor.apply();
        }
    }

    /**
     * Only the local URL decides this: a stored remote URL alone still gives false, as does an
     * empty string.
     */
    public boolean hasLastBook() {
        return !TextUtils.isEmpty(getLastLocalURL());
    }

    public String getLastLocalURL() {
        return settings.getString(KEY_LAST_LOCAL_URL, null);
    }

    public String getLastRemoteURL() {
        return settings.getString(KEY_LAST_REMOTE_URL, null);
    }

    public void setLastPlayedBook(String lastLocalURL, String lastRemoteURL) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(KEY_LAST_LOCAL_URL, lastLocalURL);
        editor.putString(KEY_LAST_REMOTE_URL, lastRemoteURL);
        editor.apply();
    }

    /**
     * The contains checks only skip removals for keys that are already absent.
     */
    public void clearLastPlayedBook() {
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains(KEY_LAST_LOCAL_URL))
            editor.remove(KEY_LAST_LOCAL_URL);
        if (settings.contains(KEY_LAST_REMOTE_URL))
            editor.remove(KEY_LAST_REMOTE_URL);
        editor.apply();
    }

    /**
     * A missing key yields an empty string, which Gson parses to null, so the default is returned.
     */
    public ShakeIntensity getSelectedShakeIntensity() {
        Gson gson = new Gson();
        ShakeIntensity intensity = gson.fromJson(settings.getString(KEY_SHAKE_INTENSITY, ""), ShakeIntensity.class);

        return intensity == null ? DEFAULT_SHAKE_INTENSITY : intensity;
    }

    public void setSelectedShakeIntensity(ShakeIntensity shakeIntensity) {
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        // Must stay readable by getSelectedShakeIntensity. A null argument is written as JSON
        // null, which reads back as the default.
        editor.putString(KEY_SHAKE_INTENSITY, gson.toJson(shakeIntensity));
        editor.apply();
    }

    public boolean getUploadBookmarks() {
        return settings.getBoolean(KEY_UPLOAD_BOOKMARKS, DEFAULT_UPLOAD_BOOKMARKS);
    }

    public void setUploadBookmarks(boolean uploadBookmarks) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(KEY_UPLOAD_BOOKMARKS, uploadBookmarks);
        editor.apply();
    }

    /**
     * Returns 0 until a value has been stored; the unit is whatever callers pass to
     * setLastBookmarkUpload.
     */
    public long getLastBookmarkUpload() {
        return settings.getLong(KEY_LAST_BOOKMARK_UPLOAD, DEFAULT_LAST_UPLOAD_BOOKMARK);
    }

    public void setLastBookmarkUpload(long lastBookmarkUpload) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(KEY_LAST_BOOKMARK_UPLOAD ,lastBookmarkUpload);
        editor.apply();
    }
}
