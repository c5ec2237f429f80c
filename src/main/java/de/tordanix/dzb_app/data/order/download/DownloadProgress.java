/*
 * Holds a downloaded-versus-total byte count for an audio book and turns it into megabyte and
 * percent figures for display. A value comes from a small cached progress JSON file or, when that
 * file is absent, is rebuilt from the resources JSON by summing the listed .mp3 sizes against the
 * lengths of files already on disk. saveToDisk writes the same two keys that
 * fromDownloadProgressFile reads back. Both factory methods return null instead of throwing when a
 * file is missing or cannot be parsed.
 */
package de.tordanix.dzb_app.data.order.download;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgress {
    private long bytesDownloaded;
    private long sizeInBytes;

    /**
     * Any read, parse or missing-key failure yields null, so callers treat null as "no cached
     * progress" and fall back to another source.
     */
    public static DownloadProgress fromDownloadProgressFile(File dlProgressFile) {
        if (!dlProgressFile.exists()) {
            return null;
        }
        try {
            JSONObject json = Helpers.readJsonObjectFromTextFile(dlProgressFile);
            return new DownloadProgress(json.getLong("bytesDownloaded"), json.getLong("sizeInBytes"));
        } catch (IOException | JSONException | NullPointerException ex) {
            return null;
        }
    }

    public static DownloadProgress fromResourcesFile(File resourcesFile) {
        File dataFolder = resourcesFile.getParentFile();
        if (!resourcesFile.exists()) {
            return null;
        }
        try {
            JSONObject resourcesJson = Helpers.readJsonObjectFromTextFile(resourcesFile);
            JSONArray filesToDownload = resourcesJson.getJSONArray(DaisyDownloadOrder.KEY_FILE_LIST_TO_DOWNLOAD);
            long bytesDownloaded = 0;
            long sizeInBytes = 0;

            // Only entries whose name passes the .mp3 filter count; e.g. entries of 4 MB and 6 MB,
            // with the first file fully on disk and the second absent, give 4 of 10 MB, 40
            // percent.
            for (int i=0; i<filesToDownload.length(); i++) {
                JSONObject currentEntry = filesToDownload.getJSONObject(i);

                File file = new File(dataFolder, currentEntry.getString(DaisyDownloadOrder.KEY_FILE_TO_DOWNLOAD_NAME));
                if (DaisyDownloadOrder.mp3FileNameFilter.accept(dataFolder, file.getName())) {
                    if (file.exists()) {
                        // Uses the real length on disk, so a partly written file adds its partial
                        // size.
                        bytesDownloaded += file.length();
                    }
                    sizeInBytes += currentEntry.getLong(DaisyDownloadOrder.KEY_FILE_TO_DOWNLOAD_SIZE);
                }
            }

            return new DownloadProgress(bytesDownloaded, sizeInBytes);
        } catch (IOException | JSONException | NullPointerException ex) {
            return null;
        }
    }

    public DownloadProgress(long bytesDownloaded, long sizeInByte) {
        this.bytesDownloaded = bytesDownloaded;
        this.sizeInBytes = sizeInByte;
    }

    public long getBytesDownloaded() {
        return this.bytesDownloaded;
    }

    public int getMbDownloaded() {
        // Integer division truncates, so 1.5 MiB reports as 1.
        return (int) (bytesDownloaded / (1024 * 1024));
    }

    public long getSizeInBytes() {
        return this.sizeInBytes;
    }

    public int getSizeInMb() {
        return (int) (sizeInBytes / (1024 * 1024));
    }

    public int getProgressInPercent() {
        // Multiplying by 1.0 forces floating-point division; 1 of 3 bytes gives 33.33, rounded to
        // 33.
        return (int) Math.round((1.0 * bytesDownloaded / sizeInBytes) * 100);
    }

    @Override
    public String toString() {
        return String.format(ApplicationInstance.getResourceString(R.string.downloadProgressToString),
                getMbDownloaded(),
                getSizeInMb(),
                getProgressInPercent()
        );
    }

    /**
     * Write failures are dropped, so a later read may recompute from the resources file instead.
     */
    public void saveToDisk(File downloadProgressFile) {
        try {
            JSONObject downloadProgressJson = new JSONObject();
            downloadProgressJson.put("bytesDownloaded", bytesDownloaded);
            downloadProgressJson.put("sizeInBytes", sizeInBytes);
            Helpers.writeJsonObjectToTextFile(downloadProgressFile, downloadProgressJson);
        } catch (IOException | JSONException ignored) {
            // if the download progress could not be written to disk it is not critical
        }
    }
}
