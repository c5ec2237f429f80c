/*
 * Download states that DaisyDownloadOrder derives from saved progress and queue membership.
 */
package de.tordanix.dzb_app.data.order.download;

public enum DownloadStatus {
    NONE,
    QUEUED,
    STOPPED,
    DOWNLOADING,
    COMPLETE,
}
