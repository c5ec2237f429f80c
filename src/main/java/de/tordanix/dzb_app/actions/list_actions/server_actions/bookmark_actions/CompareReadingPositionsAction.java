/*
 * Defines a server action that fetches the bookmarks and reading position for one media type and
 * order, and carries a local reading position string and a playback flag along with it. create
 * resolves the localized title and builds the query, and the private constructor hands both, with
 * the ids and data folder, to BookmarkAction before keeping the two extra values.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.server_actions.BookmarkAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.Serializable;

public class CompareReadingPositionsAction extends BookmarkAction implements Serializable {

    private static final long serialVersionUID = 1L;

    // Static Creator
    public static CompareReadingPositionsAction create(int mediaTypeId, int orderId, File dataFolder, final String localReadingPosition, final boolean startPlaybackIfItWasPaused) {
        return new CompareReadingPositionsAction(
                ApplicationInstance.getResourceString(R.string.actionCompareReadingPositions),
                DzbQuery.getBookmarksAndReadingPosition(mediaTypeId, orderId),
                mediaTypeId, orderId, dataFolder, localReadingPosition, startPlaybackIfItWasPaused);
    }

    // Preserved (serialized) fields
    private String localReadingPositionSerialized;
    /**
     * Plain, non-transient fields, so both are kept when the action is serialized; the position
     * string is stored as given and not parsed.
     */
    private boolean startPlaybackIfItWasPaused;

    // Private Constructor
    private CompareReadingPositionsAction(String title, String query, int mediaTypeId, int orderId, File dataFolder, final String localReadingPositionSerialized, final boolean startPlaybackIfItWasPaused) {
        super(title, query, mediaTypeId, orderId, dataFolder);
        this.localReadingPositionSerialized = localReadingPositionSerialized;
        this.startPlaybackIfItWasPaused = startPlaybackIfItWasPaused;
    }

    public String getLocalReadingPositionSerialized() {
        return localReadingPositionSerialized;
    }

    public boolean getStartPlaybackIfItWasPaused() {
        return startPlaybackIfItWasPaused;
    }
}
