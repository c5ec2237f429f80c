package de.tordanix.dzb_app.actions.list_actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Aktionen vom Typ <b>SaveOrShareDownloadedFileAction</b> erlauben das Speichern oder Teilen einer
 * heruntergeladenen Datei.<br>
 * <br>
 * Die Action-Auflistung <b>Action</b> sagt dem Benutzer, was er als Nächstes machen sollte.<br>
 * <br>
 * Die Datei kann über den Dateiverwalter gespeichert oder, falls erlaubt, mit einer
 * unterstützten App geteilt werden.
 */
public class SaveOrShareDownloadedFileAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link SaveOrShareDownloadedFileAction} for the given filename.
     */
    public static SaveOrShareDownloadedFileAction create(String fileName, String title,
                                                         boolean sharingAllowed) {
        return new SaveOrShareDownloadedFileAction(
                ApplicationInstance.getResourceString(R.string.actionLendAndStartDownload),
                fileName,
                sharingAllowed,
                String.format(ApplicationInstance.getResourceString(R.string.messageDownloadFileActionFinished),
                        title, ApplicationInstance.getResourceString(R.string.actionWasSuccessful)));
    }

    /**
     * File that can be stored.
     */
    private String fileName;

    /**
     * Defines if sharing is generally allowed or not.
     */
    private boolean sharingAllowed;

    /**
     * Defines if sharing and saving warning happens only once after downloading a file.
     * If true, this warning is still active.
     * After it was dismissed, this is set to false.
     */
    private boolean showSaveOrShareBookDialogWarning;

    /**
     * Message that should be displayed to inform the user that a file download was successful.
     */
    private String dlSuccessfulMessage;

    /**
     * Creates a new SaveOrShareDownloadedFileAction object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     * @param fileName
     *      File that can be stored.
     * @param sharingAllowed
     *      Defines if sharing is generally allowed or not.
     * @param dlSuccessfulMessage
     *      Message that should be displayed to inform the user that a file download was successful.
     */
    private SaveOrShareDownloadedFileAction(String name, String fileName,
                                            boolean sharingAllowed, String dlSuccessfulMessage) {
        super(name);
        this.fileName = fileName;
        this.sharingAllowed = sharingAllowed;
        this.dlSuccessfulMessage = dlSuccessfulMessage;
        // Every new instance starts with the warning active; it is cleared only through
        // setSaveOrShareBookDialogWarningDismissed().
        this.showSaveOrShareBookDialogWarning = true;
    }

    /**
     * Returns the file that can be stored.
     * @return
     *      The file that can be stored.
     */
    public File getFile() {
        return new File(fileName);
    }

    public String getMimeType() {
        // Locale.ROOT keeps case folding independent of the device language, so ".ZIP" matches
        // ".zip".
        String outputFileName = fileName.toLowerCase(Locale.ROOT);
        if (outputFileName.endsWith(".zip")) {
            return "application/zip";
        }
        if (outputFileName.endsWith(".epub")) {
            return "application/epub+zip";
        }
        // Any other extension yields null, which then becomes the type of the save intent.
        return null;
    }

    /**
     * Liefert <b>false</b>, wenn die Datei nicht mit anderen Anwendungen geteilt werden darf.
     * @return
     *      False, wenn die Datei nicht mit anderen Anwendungen geteilt werden darf.<br>
     *      Ansonsten True.
     */
    public boolean isSharingAllowed() {
        return sharingAllowed;
    }

    /**
     * Defines if sharing and saving warning should still be shown.
     * @return
     *      True, if the warning has not been dismissed yet.
     *      False, if it was already dismissed.
     */
    public boolean showSaveOrShareBookDialogWarning() {
        return showSaveOrShareBookDialogWarning;
    }

    public void setSaveOrShareBookDialogWarningDismissed() {
        showSaveOrShareBookDialogWarning = false;
    }

    /**
     * Message that should be displayed to inform the user that a file download was successful.
     * @return
     *      Message that should be displayed to inform the user that a file download was successful.
     */
    public String getDlSuccessfulMessage() {
        return dlSuccessfulMessage;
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
        result = prime * result + fileName.hashCode();
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link SaveOrShareDownloadedFileAction}
     * or not.<br>
     * <br>
     * Comparison only happens based on the file of the {@link SaveOrShareDownloadedFileAction}.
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
        if (!(obj instanceof SaveOrShareDownloadedFileAction)) {
            return false;
        }
        SaveOrShareDownloadedFileAction other = (SaveOrShareDownloadedFileAction) obj;
        // This is compared with the other action's absolute path, so a relative fileName never
        // matches, even against the same name.
        return fileName.equals(other.getFile().getAbsolutePath());
    }

    public Intent createSaveToDiskIntent() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType());
        intent.putExtra(Intent.EXTRA_TITLE, getFile().getName());
        return intent;
    }

    public Intent createShareChooserIntent(Context context) throws NoEbookSharingAppsInstalledException {
        PackageManager packageManager = context.getPackageManager();
        // Candidates are found by the same share intent that is later sent, so only apps that
        // accept it are considered.
        List<ResolveInfo> availableApps = packageManager.queryIntentActivities(createShareIntent(context),
                PackageManager.MATCH_ALL);

        List<String> preferredAppPackages = new ArrayList<>();
        for (ResolveInfo app : availableApps) {
            String packageName = app.activityInfo.packageName;
            // Only these two packages are offered; the contains check stops a package with several
            // matching activities from being added twice.
            if ((packageName.equals("com.hyperionics.avar") ||
                    packageName.equals("com.yourdolphin.easyreader")) &&
                    !preferredAppPackages.contains(packageName)) {
                preferredAppPackages.add(packageName);
            }
        }

        // With no preferred app found there is nothing to choose, so the caller must handle the
        // exception.
        if (preferredAppPackages.isEmpty()) {
            throw new SaveOrShareDownloadedFileAction.NoEbookSharingAppsInstalledException();
        }

        List<Intent> targetedShareIntents = new ArrayList<>();
        for (String packageName : preferredAppPackages) {
            Intent intent = createShareIntent(context);
            intent.setPackage(packageName);
            targetedShareIntents.add(intent);
        }
        // The first intent is the chooser's main target and the rest go in as initial intents;
        // removing it first stops it appearing twice.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getName());
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
        return chooserIntent;
    }

    private Intent createShareIntent(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                String.format("%1$s.provider", "de.blista.leselust"),
                getFile()));
        // Temporary grant read permission to the content URI
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * When {@link #createShareChooserIntent(Context)} is called and none of the supported
     * eBook apps is installed.
     */
    public static class NoEbookSharingAppsInstalledException extends Exception {

        public NoEbookSharingAppsInstalledException() {}
    }
}
