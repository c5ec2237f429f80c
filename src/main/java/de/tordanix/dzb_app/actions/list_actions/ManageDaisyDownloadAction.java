package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.Serializable;

/**
 * {@link ManageDaisyDownloadAction}s allow to manage data that is locally downloaded,
 * for example to cancel an in progress download or to delete a local folder
 * related to a DAISY download.
 */
public class ManageDaisyDownloadAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link ManageDaisyDownloadAction} that allows to cancel a DAISY download.
     * This action does not delete the data folder that is already available locally.
     */
    public static ManageDaisyDownloadAction cancel(DaisyDownloadOrder order) {
        return new ManageDaisyDownloadAction(
                ApplicationInstance.getResourceString(R.string.actionCancelDownload),
                order.getDataFolder(),
                ToDo.CANCEL,
                order.getWork().getTitle());
    }

    /**
     * Creates a new {@link ManageDaisyDownloadAction} that allows to delete local download data
     * related to a DAISY order.
     */
    public static ManageDaisyDownloadAction delete(DaisyDownloadOrder order) {
        return new ManageDaisyDownloadAction(
                ApplicationInstance.getResourceString(R.string.actionDeleteDownload),
                order.getDataFolder(),
                ToDo.DELETE,
                order.getWork().getTitle());
    }

    /**
     * CANCEL_AND_DELETE is accepted by both cancelDownload() and deleteDownload(), though neither
     * factory creates it.
     */
    private enum ToDo {
        CANCEL, //stop download process
        DELETE, //delete downloaded data
        CANCEL_AND_DELETE //stop download process and delete already downloaded data
    }

    /**
     * Local data folder, which can be managed using this {@link ManageDaisyDownloadAction}.
     */
    private File dataFolder;

    /**
     * What to do as defined using {@link ToDo}.
     */
    private ToDo toDo;

    /**
     * Title of work.
     */
    private String workTitle;

    /**
     * Creates a new ManageDaisyDownloadAction object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     * @param dataFolder
     *      Local data folder, which can be managed using this {@link ManageDaisyDownloadAction}.
     * @param toDo
     *      {@link ToDo} value that describes what to do (e.g. cancel an in progress download).
     * @param workTitle
     *      Title of work.
     */
    private ManageDaisyDownloadAction(String name, File dataFolder, ToDo toDo, String workTitle) {
        super(name);
        this.dataFolder = dataFolder;
        this.toDo = toDo;
        this.workTitle = workTitle;
    }

    /**
     * Returns the local data folder, which can be managed using this {@link ManageDaisyDownloadAction}.
     * @return
     *      The local data folder, which can be managed using this {@link ManageDaisyDownloadAction}.
     */
    public File getDataFolder() { return dataFolder; }

    /**
     * Convenience method to determine if by invoking this {@link ManageDaisyDownloadAction}
     * an active download should be cancelled.
     * @return
     *      True, if this {@link ManageDaisyDownloadAction} is intended to cancel an active download.
     *      Else False.
     */
    public boolean cancelDownload() {

        switch (toDo) {
            case CANCEL:
            case CANCEL_AND_DELETE:
                return true;
            case DELETE:
            default:
                return false;
        }
    }

    /**
     * Convenience method to determine if by invoking this {@link ManageDaisyDownloadAction}
     * a local download data folder should be deleted.
     * @return
     *      True, if this {@link ManageDaisyDownloadAction} is intended to delete a local download data folder.
     *      Else False.
     */
    public boolean deleteDownload() {

        switch (toDo) {
            case CANCEL_AND_DELETE:
            case DELETE:
                return true;
            case CANCEL:
            default:
                return false;
        }
    }

    public String getWorkTitle() { return workTitle; }

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The folder and both derived flags form the identity, so cancel and delete actions on the
        // same folder differ. The title is left out.
        result = prime * result + getDataFolder().hashCode();
        result = prime * result + (cancelDownload() ? 1 : 0);
        result = prime * result + (deleteDownload() ? 1 : 0);
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link ManageDaisyDownloadAction} or not.<br>
     * <br>
     * Comparison only happens based on the values of this {@link ManageDaisyDownloadAction}.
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
        if (!(obj instanceof ManageDaisyDownloadAction)) {
            return false;
        }
        ManageDaisyDownloadAction other = (ManageDaisyDownloadAction) obj;
        // The three comparisons match the three hash terms, keeping equals and hashCode
        // consistent.
        return getDataFolder().equals(other.getDataFolder())
                && cancelDownload() == other.cancelDownload()
                && deleteDownload() == other.deleteDownload();
    }
}
