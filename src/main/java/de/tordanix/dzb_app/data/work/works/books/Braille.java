/*
 * Braille edition built on Book: the constructor reads volume count, font, print place, print year
 * and purchase price from the JSON, each possibly null. getBrailleBookDetails and getProduction
 * assemble display strings from these, toString appends the font to Book's text, and toJson writes
 * back every set field under its original key. The nested Font enum maps short codes to localized
 * names.
 */
package de.tordanix.dzb_app.data.work.works.books;

import android.text.TextUtils;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.work.works.Book;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Braille extends Book implements Serializable {
    /**
     * Each constant's name is looked up through ApplicationInstance when the enum class is first
     * initialized, so that lookup must work by then. The text stays fixed for the life of the
     * process, even if the locale changes later.
     */
    public enum Font {
        FULL_SCRIPT("VS", ApplicationInstance.getResourceString(R.string.brailleFullScript)),
        SHORT_SCRIPT("KS", ApplicationInstance.getResourceString(R.string.brailleShortScript)),
        MUSIC_SCRIPT("MS", ApplicationInstance.getResourceString(R.string.brailleMusicScript));

        public String id;
        public String name;

        Font(String identifier, String value) {
            id = identifier;
            name = value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final long serialVersionUID = 1L;
    private static final String KEY_NUMBER_OF_VOLUMES = "anzBaende";
    private static final String KEY_BRAILLE_FONT = "schriftart";
    private static final String KEY_PURCHASE_PRICE = "kaufpreis";
    private static final String KEY_PRINTING_LOCATION = "druckort";
    private static final String KEY_PRINTING_YEAR = "druckjahr";

    private Integer numberOfVolumes;
    private String brailleFont;
    private String printLocation;
    /**
     * The print year is kept as a string, unlike Book's integer publication year, and is shown as
     * read.
     */
    private String printYear;
    private String purchasePrice;

    public Braille(JSONObject json) throws JSONException {
        super(json);

        numberOfVolumes = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_NUMBER_OF_VOLUMES);
        brailleFont = Helpers.getNullableStringFromJsonObject(json, KEY_BRAILLE_FONT);
        printLocation = Helpers.getNullableStringFromJsonObject(json, KEY_PRINTING_LOCATION);
        printYear = Helpers.getNullableStringFromJsonObject(json, KEY_PRINTING_YEAR);
        purchasePrice = Helpers.getNullableStringFromJsonObject(json, KEY_PURCHASE_PRICE);
    }

    public String getBrailleBookDetails() {
        List<String> details = new ArrayList<>();

        if (numberOfVolumes != null) {
            // The count both picks the plural form and fills the format placeholder. For 3 volumes
            // and font "KS", the details read as the plural text for 3, a comma, then "KS"; the
            // font is the raw stored value, not a Font name.
            details.add(ApplicationInstance.getContext().getResources()
                    .getQuantityString(R.plurals.volume, numberOfVolumes, numberOfVolumes));
        }
        if (brailleFont != null) {
            details.add(brailleFont);
        }
        if (!details.isEmpty()) {
            return TextUtils.join(", ", details);
        }
        return null;
    }

    public String getProduction() {
        // Starting from printLocation means a year with no place yields null rather than the year
        // alone. Place "Town" with year "1999" gives "Town, 1999".
        String result = printLocation;

        if (printLocation != null && printYear != null) {
            result = String.format("%1$s, %2$s", printLocation, printYear);
        }

        return result;
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    @Override
    public String toString() {
        String output = super.toString();
        if (brailleFont != null) {
            output += String.format("\n%1$s", brailleFont);
        }

        return output;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        if (numberOfVolumes != null) {
            json.put(KEY_NUMBER_OF_VOLUMES, numberOfVolumes);
        }
        if (brailleFont != null) {
            json.put(KEY_BRAILLE_FONT, brailleFont);
        }
        if (printLocation != null) {
            json.put(KEY_PRINTING_LOCATION, printLocation);
        }
        if (printYear != null) {
            json.put(KEY_PRINTING_YEAR, printYear);
        }
        if (purchasePrice != null) {
            json.put(KEY_PURCHASE_PRICE, purchasePrice);
        }

        return json;
    }
}
