/*
 * Audio book built on Book: after Book and Work have parsed their fields, the constructor reads
 * duration, speaker, producer, producer abbreviation and a production date, each possibly null.
 * getSpeaker and getProduction shape these for display, while toJson writes back the stored raw
 * values, so display formatting does not reach the serialized form. The abbreviation key is the
 * same string Video uses.
 */
package de.tordanix.dzb_app.data.work.works.books;

import de.tordanix.dzb_app.data.work.Person;
import de.tordanix.dzb_app.data.work.works.Book;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioBook extends Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_DURATION_IN_MINUTES = "spielzeit";
    private static final String KEY_SPEAKER = "sprecher";
    private static final String KEY_PRODUCED_BY = "produktionsort";
    private static final String KEY_PRODUCED_BY_ABBR = "instKurz";
    private static final String KEY_PRODUCTION_DATE = "aufsprachedatum";

    private Integer durationInMinutes;
    private String speaker;
    private String producedBy;
    private String producedByAbbr;
    private String productionDate;

    public AudioBook(JSONObject json) throws JSONException {
        super(json);

        durationInMinutes = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_DURATION_IN_MINUTES);
        speaker = Helpers.getNullableStringFromJsonObject(json, KEY_SPEAKER);
        producedBy = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCED_BY);
        producedByAbbr = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCED_BY_ABBR);
        productionDate = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCTION_DATE);
    }

    public Integer getDurationInMinutes() {
        return durationInMinutes;
    }

    public String getSpeaker() {
        // The name ordering is delegated to Person. toJson still writes the speaker exactly as
        // read, not this reordered form.
        return Person.sortNameComponentsByFirstNameLastNameIfPossible(speaker);
    }

    /**
     * Builds the result from producer and abbreviation. With producer "Town" and abbreviation
     * "ABC" the result is "Town (ABC)"; with only one present it is just that value; with neither
     * it is null.
     */
    public String getProduction() {
        List<String> parts = new ArrayList<>();

        if (producedBy != null) {
            parts.add(producedBy);
        }
        if (producedByAbbr != null) {
            parts.add(producedByAbbr);
        }
        if (!parts.isEmpty()) {
            // A size of 2 can only mean both were added, in that order, so index 0 is the producer
            // and index 1 the abbreviation.
            if (parts.size() == 2) {
                // Format: Ort (Kürzel)
                return String.format("%1$s (%2$s)", parts.get(0), parts.get(1));
            } else {
                return parts.get(0);
            }
        }
        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        if (durationInMinutes != null) {
            json.put(KEY_DURATION_IN_MINUTES, durationInMinutes);
        }
        if (speaker != null) {
            json.put(KEY_SPEAKER, speaker);
        }
        if (producedBy != null) {
            json.put(KEY_PRODUCED_BY, producedBy);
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
