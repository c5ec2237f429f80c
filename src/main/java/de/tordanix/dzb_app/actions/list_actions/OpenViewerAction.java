package de.tordanix.dzb_app.actions.list_actions;

import android.text.TextUtils;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.Serializable;

/**
 * {@link OpenViewerAction}s allow to open a viewer activity, either a Braille book reader
 * or a DAISY player.
 */
public class OpenViewerAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link OpenViewerAction} for the Braille book reader.
     */
    public static OpenViewerAction brailleBookReader(String localURL, String title) {
        // The Braille reader has no stream URL, so streamURL stays null for this kind of action.
        return new OpenViewerAction(
                ApplicationInstance.getResourceString(R.string.actionLendAndRead),
                localURL,
                null,
                title,
                ViewerActivity.BRAILLE_BOOK_READER);
    }

    /**
     * Creates a new {@link OpenViewerAction} for the DAISY player.
     */
    public static OpenViewerAction daisyPlayer(String localURL, String streamURL, String title) {
        return new OpenViewerAction(
                ApplicationInstance.getResourceString(R.string.actionLendAndPlay),
                localURL,
                streamURL,
                title,
                ViewerActivity.DAISY_PLAYER);
    }

    public enum ViewerActivity {
        BRAILLE_BOOK_READER,
        DAISY_PLAYER
    }

    private String localURL;
    private String streamURL;
    private String title;
    private ViewerActivity viewerActivity;

    /**
     * Creates a new OpenViewerAction object.
     * @param localURL
     *      Local file for this action.
     * @param streamURL
     *      An URL, which uses e.g. the format <b>http://</b> and leads to a file that
     *      should not be downloaded to the device.
     * @param title
     *      Title of book. May be displayed to e.g. uniquely identify a specific eBook or any
     *      kind of publication to read.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     * @param viewerActivity
     *      Defines which viewer activity is referenced by this {@link OpenViewerAction}.
     */
    private OpenViewerAction(String name, String localURL, String streamURL,
                             String title, ViewerActivity viewerActivity) {

        super(name);
        this.localURL = localURL;
        this.streamURL = streamURL;
        this.title = title;
        this.viewerActivity = viewerActivity;
    }

    /**
     * Converts the {@link #localURL} directly into a folder instance that is usable.
     * @return
     *      Creates and returns a {@link File} object based on the folder path URL.
     */
    public File getFolderFromLocalURL() {
        // The File is built from localURL as a plain path; a null localURL throws
        // NullPointerException.
        return new File(localURL);
    }

    /**
     * Returns the local file for this action.
     * @return
     *      The local file for this action.
     */
    public String getLocalURL() {
        return localURL;
    }

    /**
     * Returns an URL, which uses e.g. the format <b>http://</b> and leads to a file that
     * should not be downloaded to the device.
     * @return
     *      An URL, which uses e.g. the format <b>http://</b> and leads to a file that
     *      should not be downloaded to the device.
     */
    public String getStreamURL() {
        return streamURL;
    }

    public String getTitle() { return title; }

    /**
     * Defines which viewer activity is referenced by this {@link OpenViewerAction}.
     * Returns an enum value for viewer activities.
     * @return
     *      The enum value of the viewer activity referenced by this {@link OpenViewerAction}.
     */
    public ViewerActivity getViewerActivity() { return viewerActivity; }

    /**
     * Returns a content description for an Open Viewer Activity UI button that allows to start the
     * related viewer activity (using the variable viewerActivity).
     * @return
     *      A content description for an Open Viewer Activity UI button that allows to start the
     *      related viewer activity (using the variable viewerActivity), including the title of the book
     *      which is read or played if known or null.
     */
    public String getContentDescriptionForOpenViewerActivityButton() {

        String contentDescription;

        // A null viewerActivity throws NullPointerException here; default only handles enum values
        // added later.
        switch (viewerActivity) {
            case BRAILLE_BOOK_READER:
                contentDescription = ApplicationInstance.getResourceString(R.string.buttonOpenViewerActivityBraille);
                break;
            case DAISY_PLAYER:
                contentDescription = ApplicationInstance.getResourceString(R.string.buttonOpenViewerActivityDaisy);
                break;
            default:
                return null;
        }

        // The title is appended only if it is not null and not empty, e.g. "Label: Title";
        // otherwise the bare label is returned.
        if (!TextUtils.isEmpty(title)) {
            return String.format("%1$s: %2$s", contentDescription, title);
        }
        else {
            return contentDescription;
        }
    }

    /**
     * Returns a drawable for an Open Viewer Activity UI button.
     * @return
     *      A drawable for an Open Viewer Activity UI button.
     */
    public int getIconForOpenViewerActivityButton() {

        switch (viewerActivity) {
            case BRAILLE_BOOK_READER:
                return R.drawable.image_read;
            case DAISY_PLAYER:
                return R.drawable.image_play;
            default:
                // -1 marks "no icon" for unknown viewer types; callers must check it before using
                // it as a resource id.
                return -1;
        }
    }

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // localURL must not be null. A null streamURL simply adds no term.
        result = prime * result + localURL.hashCode();
        if (streamURL != null) {
            result = prime * result + streamURL.hashCode();
        }
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link OpenViewerAction} or not.<br>
     * <br>
     * Comparison only happens based on both files of {@link OpenViewerAction}.
     * @param obj
     *      The reference object with which to compare.
     * @return
     *      True, if this object is the same as the given parameter.
     *      Else False.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof OpenViewerAction)) {
            return false;
        }
        OpenViewerAction other = (OpenViewerAction) obj;
        // A null streamURL (Braille reader action) is equal only to another null streamURL.
        return localURL.equals(other.getLocalURL())
                && TextUtils.equals(streamURL, other.getStreamURL());
    }
}
