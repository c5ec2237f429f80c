/*
 * Base for downloadable orders: a factory picks the Braille or DAISY subclass from the order JSON,
 * and shared helpers build each order's storage folder under the app's external files directory
 * and filter files by extension. Subclasses use that folder to decide whether the book can be
 * opened.
 */
package de.tordanix.dzb_app.data.order.orders;

import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use create to get instances of one of this class' subclasses.
 */
public abstract class DownloadOrder extends Order implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Braille is tested first; JSON matching neither type raises a JSONException carrying the
     * whole order text.
     */
    public static DownloadOrder create(JSONObject jsonOrder) throws JSONException {
        if (Order.isJsonOrderInstanceOfBrailleDownloadOrder(jsonOrder)) {
            return new BrailleDownloadOrder(jsonOrder);
        } else if (Order.isJsonOrderInstanceOfDaisyDownloadOrder(jsonOrder)) {
            return new DaisyDownloadOrder(jsonOrder);
        }

        throw new JSONException(String.format(
                "jsonOrder is not a DownloadOrder: %1$s",
                jsonOrder.toString()
        ));
    }

    public DownloadOrder(JSONObject jsonOrder) throws JSONException {
        super(jsonOrder);
    }

    public static File dataFolder(MediaType mediaType, int orderNr, String title) {
        // Umlauts and ß become ASCII pairs, then every other non-alphanumeric character becomes an
        // underscore, e.g. "Über Öl!" turns into "Ueber_Oel_".
        title = title
                .replaceAll("Ä", "Ae").replaceAll("ä", "ae")
                .replaceAll("Ö", "Oe").replaceAll("ö", "oe")
                .replaceAll("Ü", "Ue").replaceAll("ü", "ue")
                .replaceAll("ß", "ss")
                .replaceAll("[^a-zA-Z0-9]", "_");

        // strip the title to be 30 chars max
        if (title.length() > 30) {
            title = title.substring(0, 30);
        }
        // remove trailing underscores, unless the title consists only of them
        if (title.endsWith("_")) {
            // Truncation happens first, so underscores exposed by the 30-character cut are removed
            // too; "Ueber_Oel_" becomes "Ueber_Oel".
            int i = title.length() - 1;
            for (; i >= 0; --i) {
                if (title.charAt(i) != '_') {
                    break;
                }
            }
            if (i >= 0) {
                title = title.substring(0, i + 1);
            }
        }

        File parentFolder = ApplicationInstance.getContext().getExternalFilesDir(null);
        // Locale.ROOT keeps the numbers in ASCII digits; with media type id 2 and order 15 the
        // folder is "2-15-Ueber_Oel".
        String folderName = String.format(
                Locale.ROOT,
                "%1$d-%2$d-%3$s",
                mediaType.getId(),
                orderNr,
                title
        );
        return new File(parentFolder, folderName);
    }

    public static FilenameFilter createFileNameFilter(String requiredExtensionWithDot) {
        return (dir, name) -> {
            // Names with no dot or only a leading dot, such as ".mp3", fail; the found extension
            // is lower-cased but the required one is not, so it must be passed in lower case
            // ("Track01.MP3" matches ".mp3").
            if (name.lastIndexOf('.') > 0) {
                String extension = name.substring(name.lastIndexOf('.'));
                return extension.toLowerCase(Locale.ROOT).equals(requiredExtensionWithDot);
            }
            return false;
        };
    }

    public File getDataFolder() {
        return dataFolder(super.getWork().getMediaType(), super.getOrderNr(), super.getWork().getTitle());
    }

    public abstract boolean isReadyToPlayOrRead();
}
