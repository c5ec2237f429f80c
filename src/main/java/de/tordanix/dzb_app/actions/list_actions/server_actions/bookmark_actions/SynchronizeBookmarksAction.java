package de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.server_actions.BookmarkAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.Serializable;

/**
 * Fetches bookmarks and reading position from the server for the given media type and order;
 * uses the same query as the compare action.
 */
public class SynchronizeBookmarksAction extends BookmarkAction implements Serializable {

    private static final long serialVersionUID = 1L;

    // Static Creator
    public static SynchronizeBookmarksAction create(int mediaTypeId, int orderId, File dataFolder, final boolean updateReadingPosition) {
        return new SynchronizeBookmarksAction(
                ApplicationInstance.getResourceString(R.string.actionSynchronizeBookmarks),
                DzbQuery.getBookmarksAndReadingPosition(mediaTypeId, orderId),
                mediaTypeId, orderId, dataFolder, updateReadingPosition);
    }

    // Preserved (serialized) fields
    private boolean updateReadingPosition;

    // Private Constructor
    private SynchronizeBookmarksAction(String title, String query, int mediaTypeId, int orderId, File dataFolder, final boolean updateReadingPosition) {
        super(title, query, mediaTypeId, orderId, dataFolder);
        // Decides whether the reading position from the reply should also be applied, not only the
        // bookmarks.
        this.updateReadingPosition = updateReadingPosition;
    }

    public boolean getUpdateReadingPosition() {
        return updateReadingPosition;
    }
}
