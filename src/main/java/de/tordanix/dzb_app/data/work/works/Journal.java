/*
 * Journal issue built from JSON: besides Work's fields it reads a playing duration, an issue
 * number and an issue year, any of which may be null. The issue year is what callers get as
 * publication year, and getTitle appends a localized issue line only when number and year are both
 * present. toJson writes back only the set fields, and every journal reports itself as
 * downloadable.
 */
package de.tordanix.dzb_app.data.work.works;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Journal extends Work implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_DURATION_IN_MINUTES = "spielzeit";
    private static final String KEY_ISSUE_YEAR = "ausgabeJahr";
    private static final String KEY_ISSUE_NR = "ausgabeNr";

    private Integer durationInMinutes;
    private Integer issueYear;
    private Integer issueNr;

    public Journal(JSONObject json) throws JSONException {
        super(json);

        durationInMinutes = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_DURATION_IN_MINUTES);
        issueNr = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_ISSUE_NR);
        issueYear = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_ISSUE_YEAR);
    }

    public Integer getDurationInMinutes() {
        return durationInMinutes;
    }

    /**
     * Replaces Work's publication year with the issue year, so it is null whenever that key gave
     * no value.
     */
    @Override
    public Integer getPublicationYear() {
        return issueYear;
    }

    @Override
    public String getTitle() {
        // Fall: Ausgabenummer UND Ausgabejahr sind beide gesetzt
        if (issueNr != null && issueYear != null) {
            // The resource string receives the issue number, then the issue year, as format
            // arguments. For issue 4 of 2020, the title becomes the base title, a line break, and
            // that label filled with 4 and 2020. The application context must be reachable at call
            // time.
            String physicalUnit = String.format(ApplicationInstance.getContext().getResources().getString(R.string.labelIssueNrAndYear), issueNr, issueYear);
            return String.format("%1$s\n%2$s", super.getTitle(), physicalUnit);
        }
        return super.getTitle();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        if (durationInMinutes != null) {
            json.put(KEY_DURATION_IN_MINUTES, durationInMinutes);
        }
        if (issueNr != null) {
            json.put(KEY_ISSUE_NR, issueNr);
        }
        if (issueYear != null) {
            json.put(KEY_ISSUE_YEAR, issueYear);
        }

        return json;
    }

    @Override
    public boolean getIsDownloadable() {
        return true;
    }
}
