/*
 * Locates and checks the on-disk folder of a downloaded Braille book: its .brl text files, its
 * resources and bookmarks JSON files, and whether enough is present to open it. The folder path
 * comes from the shared title-based naming in DownloadOrder.
 */
package de.tordanix.dzb_app.data.order.orders;

import de.tordanix.dzb_app.data.work.Work;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BrailleDownloadOrder extends DownloadOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String RESOURCES_FILE = "resources.json";
    private static final String BOOKMARKS_FILE = "bookmarks.json";
    public static FilenameFilter brlFileNameFilter = createFileNameFilter(".brl");

    public BrailleDownloadOrder(JSONObject jsonOrder) throws JSONException {
        super(jsonOrder);
    }

    public static File[] textFiles(File brailleBookFolder) {
        // listFiles returns null when the folder is missing or is not a directory, which is mapped
        // to an empty array.
        File[] textFiles = brailleBookFolder.listFiles(brlFileNameFilter);
        if (textFiles != null) {
            // Sorting ignores case, so reading order follows file names regardless of
            // capitalisation, e.g. "a.brl" before "B.brl".
            Arrays.sort(textFiles, (file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));
            return textFiles;
        } else {
            return new File[0];
        }
    }

    public static File resourcesFile(File brailleBookFolder) {
        return new File(brailleBookFolder, RESOURCES_FILE);
    }

    public static File bookmarksFile(File brailleBookFolder) {
        return new File(brailleBookFolder, BOOKMARKS_FILE);
    }

    public static File getBrailleBookFolder(Work work, int orderNr) {
        return dataFolder(work.getMediaType(), orderNr, work.getTitle());
    }

    /**
     * Readiness needs the folder, at least one .brl file and resources.json; the bookmarks file is
     * not required.
     */
    public static boolean isBrailleBookReadyToRead(File brailleBookFolder) {
        return brailleBookFolder.exists()
                && textFiles(brailleBookFolder).length > 0
                && resourcesFile(brailleBookFolder).exists();
    }

    @Override
    public boolean isReadyToPlayOrRead() {
        return isBrailleBookReadyToRead(getBrailleBookFolder(getWork(), getOrderNr()));
    }
}
