package de.tordanix.dzb_app.actions;

import de.tordanix.dzb_app.Action;

import java.io.Serializable;

/**
 * Aktionen vom Typ <b>ReloadAction</b> veranlassen das Aktualisieren von Daten oder der Oberfläche.<br>
 * <br>
 * Die Action-Auflistung <b>Action</b> sagt dem Benutzer, was er als Nächstes machen sollte.<br>
 * <br>
 * Je nachdem, welche Einstellung benötigt wird, liefert entweder <b>reloadCompleteUi()</b> bzw.
 * <b>reloadMediaLibraryUi()</b> oder <b>reloadCover()</b> true.<br>
 * <br>
 * Ist die Oberfläche bis auf ein <b>Loading-Fragment</b> noch
 * gesperrt und benötigt man bspw. Informationen aus dem nach der Anmeldung ermittelten
 * <b>UserProfile</b> oder dem <b>Appstart</b>, ist <b>reloadCompleteUi()</b> der richtige Hebel.
 * <br>
 * Bsp.: "Reload complette UI"<br>
 */
public class ReloadAction extends Action implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Each ReloadAction carries exactly one reason, so exactly one of the reload...() queries
     * returns true for any instance.
     */
    private enum Reload {
        COMPLETE_UI, //reload all ui
        MEDIA_LIBRARY_UI, //reload all values in media library fragment by refreshing it
        COVER, //reload covers
        DOWNLOAD_IN_PROGRESS, //download files of active orders that are not yet finished
        DOWNLOAD_FINISHED //download finished files
    }

    /**
     * Factories are the only way to build a ReloadAction, because the constructor is private; a
     * new enum value needs its own factory and query method.
     */
    public static ReloadAction completeUi() {
        return new ReloadAction(Reload.COMPLETE_UI);
    }

    public static ReloadAction mediaLibraryUi() {
        return new ReloadAction(Reload.MEDIA_LIBRARY_UI);
    }

    public static ReloadAction cover() {
        return new ReloadAction(Reload.COVER);
    }

    public static ReloadAction downloadInProgress() {
        return new ReloadAction(Reload.DOWNLOAD_IN_PROGRESS);
    }

    public static ReloadAction downloadFinished() {
        return new ReloadAction(Reload.DOWNLOAD_FINISHED);
    }

    private Reload reload;

    /**
     * New <b>ReloadAction</b> object.
     * @param reload
     *      Why a reload is necessary.
     */
    private ReloadAction(Reload reload) {
        this.reload = reload;
    }

    /**
     * Liefert <b>true</b>, um die gesamte Benutzeroberfläche zu aktualisieren.
     * @return
     *      True, um die gesamte Benutzeroberfläche zu aktualisieren.<br>
     *      Ansonsten False.
     */
    public boolean reloadCompleteUi() {
        switch (reload) {
            case COMPLETE_UI:
                return true;
            case MEDIA_LIBRARY_UI:
            case COVER:
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_FINISHED:
            // The default branch also covers a null reload on the explicit-case path only in
            // spirit; a null reload field throws NullPointerException at the switch itself.
            default:
                return false;
        }
    }

    public boolean reloadMediaLibraryUi() {
        switch (reload) {
            case MEDIA_LIBRARY_UI:
                return true;
            case COMPLETE_UI:
            case COVER:
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_FINISHED:
            default:
                return false;
        }
    }

    /**
     * Liefert <b>true</b>, um nur Covers der Benutzeroberfläche zu aktualisieren.
     * @return
     *      True, um nur Covers der Benutzeroberfläche zu aktualisieren.<br>
     *      Ansonsten False.
     */
    public boolean reloadCover() {
        switch (reload) {
            case COVER:
                return true;
            case COMPLETE_UI:
            case MEDIA_LIBRARY_UI:
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_FINISHED:
            default:
                return false;
        }
    }

    /**
     * Liefert <b>true</b>, um Downloads aktiver Online-Bestellungen fortzusetzen.
     * @return
     *      True, um Downloads aktiver Online-Bestellungen fortzusetzen.
     *      Ansonsten False.
     */
    public boolean reloadDownloadInProgress() {
        switch (reload) {
            case DOWNLOAD_IN_PROGRESS:
                return true;
            case COMPLETE_UI:
            case MEDIA_LIBRARY_UI:
            case COVER:
            case DOWNLOAD_FINISHED:
            default:
                return false;
        }
    }

    /**
     * Liefert <b>true</b>, um fertige Downloads aktiver Online-Bestellungen zu behandeln.
     * @return
     *      True, um fertige Downloads aktiver Online-Bestellungen zu behandeln.
     *      Ansonsten False.
     */
    public boolean reloadDownloadFinished() {
        switch (reload) {
            case DOWNLOAD_FINISHED:
                return true;
            case COMPLETE_UI:
            case MEDIA_LIBRARY_UI:
            case COVER:
            case DOWNLOAD_IN_PROGRESS:
            default:
                return false;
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
        // Hashing the five booleans means exactly one term is 1; for COMPLETE_UI this gives 31^5 +
        // 31^4, each other value a distinct sum.
        result = prime * result + (reloadCompleteUi() ? 1 : 0);
        result = prime * result + (reloadMediaLibraryUi() ? 1 : 0);
        result = prime * result + (reloadCover() ? 1 : 0);
        result = prime * result + (reloadDownloadInProgress() ? 1 : 0);
        result = prime * result + (reloadDownloadFinished() ? 1 : 0);
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link ReloadAction} or not.<br>
     * <br>
     * Comparison only happens based on all boolean values of this {@link ReloadAction}.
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
        if (!(obj instanceof ReloadAction)) {
            return false;
        }
        ReloadAction other = (ReloadAction) obj;
        // Comparing all five queries is the same as comparing the enum value, since exactly one of
        // them is true per instance.
        return reloadCompleteUi() == other.reloadCompleteUi()
                && reloadMediaLibraryUi() == other.reloadMediaLibraryUi()
                && reloadCover() == other.reloadCover()
                && reloadDownloadInProgress() == other.reloadDownloadInProgress()
                && reloadDownloadFinished() == other.reloadDownloadFinished();
    }
}
