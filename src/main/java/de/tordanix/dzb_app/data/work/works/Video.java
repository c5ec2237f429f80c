/*
 * Video record built from JSON: the constructor reads duration, an age-rating number, release
 * year, a producer abbreviation and a date string, each possibly null. The release year serves as
 * publication year, and getProduction combines abbreviation and date into one display string.
 * toJson writes back every non-null field under the key it was read from, keeping the date as its
 * raw string.
 */
package de.tordanix.dzb_app.data.work.works;

import android.text.TextUtils;

import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends Work implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PRODUCED_BY_ABBR = "instKurz";
    /**
     * The text under this key is stored in productionDate and kept unparsed, so toJson can write
     * it back unchanged while getProduction shortens it for display.
     */
    private static final String KEY_PRODUCTION_DATE = "ausleihbarSeit";
    private static final String KEY_DURATION_IN_MINUTES = "spielzeit";
    private static final String KEY_FSK = "fskNr";
    private static final String KEY_RELEASE_YEAR = "erstsendejahr";

    private String producedByAbbr;
    private String productionDate;
    private Integer durationInMinutes;
    private Integer fsk;
    private Integer releaseYear;

    public Video(JSONObject json) throws JSONException {
        super(json);

        durationInMinutes = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_DURATION_IN_MINUTES);
        fsk = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_FSK);
        releaseYear = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_RELEASE_YEAR);
        producedByAbbr = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCED_BY_ABBR);
        productionDate = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCTION_DATE);
    }

    @Override
    public Integer getPublicationYear() {
        return releaseYear;
    }

    public Integer getDurationInMinutes() {
        return durationInMinutes;
    }

    /**
     * Returns the parts that are present, joined by ", ", or null when both are missing. A date
     * that Helpers.parseDate can read is cut to its four-digit year: abbreviation "ABC" with a
     * date in 2015 gives "ABC, 2015". A date it cannot read is shown exactly as stored.
     */
    public String getProduction() {
        List<String> list = new ArrayList<>();

        if (producedByAbbr != null) {
            list.add(producedByAbbr);
        }
        if (productionDate != null) {
            Date parsedDate = Helpers.parseDate(productionDate);
            if (parsedDate != null) {
                // SimpleDateFormat uses the default time zone, so the year shown follows the
                // device's zone.
                list.add(new SimpleDateFormat("yyyy").format(parsedDate));
            } else {
                list.add(productionDate);
            }
        }
        if (!list.isEmpty()) {
            return TextUtils.join(", ", list);
        }
        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        if (durationInMinutes != null) {
            json.put(KEY_DURATION_IN_MINUTES, durationInMinutes);
        }
        if (fsk != null) {
            json.put(KEY_FSK, fsk);
        }
        if (releaseYear != null) {
            json.put(KEY_RELEASE_YEAR, releaseYear);
        }
        if (producedByAbbr != null) {
            json.put(KEY_PRODUCED_BY_ABBR, producedByAbbr);
        }
        if (productionDate != null) {
            json.put(KEY_PRODUCTION_DATE, productionDate);
        }
        return json;
    }

    @Override
    public boolean getIsDownloadable() {
        return true;
    }
}
