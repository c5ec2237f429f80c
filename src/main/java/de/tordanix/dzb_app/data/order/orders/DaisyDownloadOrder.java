/*
 * Represents an ordered DAISY audio book and derives its download state from files in its data
 * folder plus the download worker's queue. Progress is read from a cached progress file, or
 * rebuilt from resources.json and then cached. The status check combines that progress with queue
 * membership, and toString appends a status line with a percentage. The public key constants name
 * fields of resources.json that DownloadProgress reads.
 */
package de.tordanix.dzb_app.data.order.orders;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.order.download.DownloadProgress;
import de.tordanix.dzb_app.data.order.download.DownloadStatus;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadQueueItem;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadWorker;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DaisyDownloadOrder extends DownloadOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String KEY_STREAM_URL = "urlPFX";
    public static final String KEY_SIZE_IN_BYTE = "anzBytes";
    public static final String KEY_META_ZIP_FILE_NAME = "metaZipName";
    public static final String KEY_FILE_LIST_TO_DOWNLOAD = "transferDateien";
    public static final String KEY_FILE_TO_DOWNLOAD_NAME = "name";
    public static final String KEY_FILE_TO_DOWNLOAD_SIZE = "anzahlBytes";

    private static final String RESOURCES_FILE = "resources.json";
    private static final String DOWNLOAD_PROGRESS_FILE = "download_progress.json";

    /**
     * Shared with DownloadProgress, which counts only list entries this filter accepts.
     */
    public static FilenameFilter mp3FileNameFilter = createFileNameFilter(".mp3");

    public DaisyDownloadOrder(JSONObject jsonOrder) throws JSONException {
        super(jsonOrder);
    }

    public static File resourcesFile(File dataFolder) {
        return new File(dataFolder, RESOURCES_FILE);
    }

    public static File downloadProgressFile(File dataFolder) {
        return new File(dataFolder, DOWNLOAD_PROGRESS_FILE);
    }

    public File getResourcesFile() {
        return resourcesFile(getDataFolder());
    }

    public File getDownloadProgressFile() {
        return downloadProgressFile(getDataFolder());
    }

    /**
     * Returns an empty string when resources.json is missing, unreadable or lacks the stream key,
     * so callers need not handle exceptions.
     */
    public String getStreamURL() {
        File resourcesFile = getResourcesFile();
        if (!resourcesFile.exists()) {
            return "";
        }
        try {
            JSONObject resources = Helpers.readJsonObjectFromTextFile(resourcesFile);
            return resources.getString(KEY_STREAM_URL);
        } catch (IOException | JSONException | NullPointerException ex) {
            return "";
        }
    }

    public DownloadStatus getDownloadStatus() {
        // is it downloading, queued, stopped or completely downloaded

        DownloadProgress downloadProgress = getDownloadProgress();
        // Null means neither the cached progress file nor a readable resources.json exists, so
        // nothing has been fetched yet.
        if (downloadProgress == null) {
            return DownloadStatus.NONE;
        }

        DaisyBookDownloadQueueItem downloadQueueItem = new DaisyBookDownloadQueueItem(getDataFolder(), super.getWork().getTitle());

        // Queue and active-download checks run before the byte comparison, so a book still handled
        // by the worker reports QUEUED or DOWNLOADING even when its counts already match.
        if (DaisyBookDownloadWorker.isQueued(downloadQueueItem)) {
            return DownloadStatus.QUEUED;
        } else if (DaisyBookDownloadWorker.isDownloading(downloadQueueItem)) {
            return DownloadStatus.DOWNLOADING;
        }

        // Equal counts mean complete; a file list with no .mp3 entries gives 0 of 0 and so also
        // counts as complete.
        if (downloadProgress.getBytesDownloaded() == downloadProgress.getSizeInBytes()) {
            return DownloadStatus.COMPLETE;
        }

        // Some bytes present with no worker activity means the download was interrupted or paused.
        if (downloadProgress.getBytesDownloaded() > 0) {
            return DownloadStatus.STOPPED;
        }

        return DownloadStatus.NONE;
    }

    public DownloadProgress getDownloadProgress() {
        // The cached file wins, so its stored counts decide the result until it is rewritten or
        // removed.
        DownloadProgress downloadProgress = DownloadProgress.fromDownloadProgressFile(getDownloadProgressFile());
        if (downloadProgress != null) {
            return downloadProgress;
        }

        downloadProgress = DownloadProgress.fromResourcesFile(getResourcesFile());
        if (downloadProgress != null) {
            // Caching the recomputed value avoids walking the file list and checking every file on
            // the next call.
            downloadProgress.saveToDisk(getDownloadProgressFile());
        }
        return downloadProgress;
    }

    @Override
    public boolean isReadyToPlayOrRead() {
        // Only a complete download counts as playable.
        return getDownloadStatus() == DownloadStatus.COMPLETE;
    }

    @Override
    public String toString() {
        String additionalInformation;
        switch (getDownloadStatus()) {
            case QUEUED:
                additionalInformation = ApplicationInstance.getResourceString(R.string.downloadOrderDlQueued);
                break;
            case DOWNLOADING:
                // Progress is read again here; it was non-null when the status was computed, since
                // both DOWNLOADING and STOPPED require it.
                additionalInformation = String.format(
                        ApplicationInstance.getResourceString(R.string.downloadOrderDlDownloading),
                        getDownloadProgress().getProgressInPercent()
                );
                break;
            case COMPLETE:
                additionalInformation = ApplicationInstance.getResourceString(R.string.downloadOrderDlComplete);
                break;
            case STOPPED:
                additionalInformation = String.format(
                        ApplicationInstance.getResourceString(R.string.downloadOrderDlStopped),
                        getDownloadProgress().getProgressInPercent()
                );
                break;
            case NONE:
            default:
                additionalInformation = null;
        }
        if (additionalInformation != null) {
            // The status text goes on a second line below the base order text; NONE adds nothing.
            return String.format("%1$s\n%2$s", super.toString(), additionalInformation);
        }
        return super.toString();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject orderJson = super.toJson();
        return orderJson;
    }
}
