/*
 * Abstract base for book-like works: Work's constructor parses the shared fields, then this one
 * reads page count, publisher, place and year of publication from the same JSON object under fixed
 * keys. Each of these may stay null, and toJson writes a key back only when its field is set, so
 * an object rebuilt from toJson output carries the same values. toString puts the first person's
 * name above the text Work produces.
 */
package de.tordanix.dzb_app.data.work.works;

import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Book extends Work implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_NUMBER_OF_PAGES = "seitenzahl";
    private static final String KEY_PUBLISHER = "verlag";
    private static final String KEY_PUBLICATION_LOCATION = "ortErsch";
    private static final String KEY_PUBLICATION_YEAR = "jahrErsch";

    private Integer numberOfPages;
    private String publisher;
    private String publicationLocation;
    private Integer publicationYear;

    public Book(JSONObject json) throws JSONException {
        super(json);

        numberOfPages = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_NUMBER_OF_PAGES);
        publisher = Helpers.getNullableStringFromJsonObject(json, KEY_PUBLISHER);
        publicationLocation = Helpers.getNullableStringFromJsonObject(json, KEY_PUBLICATION_LOCATION);
        publicationYear = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_PUBLICATION_YEAR);
    }

    public String getPublisher() {
        return publisher;
    }

    @Override
    public Integer getPublicationYear() {
        return publicationYear;
    }

    @Override
    public String toString() {

        // Guards against both a null and an empty person list. When the first entry is named A,
        // the result is "A" on one line followed by Work's text; otherwise it is Work's text
        // alone.
        if (super.getPersonList() != null && !super.getPersonList().isEmpty()) {
            return String.format("%s\n%s", super.getPersonList().get(0).getName(), super.toString());
        }
        return super.toString();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from Work's JSON so subclasses can chain onto it, with each level adding only its
        // own non-null keys.
        JSONObject json = super.toJson();

        if (numberOfPages != null) {
            json.put(KEY_NUMBER_OF_PAGES, numberOfPages);
        }
        if (publisher != null) {
            json.put(KEY_PUBLISHER, publisher);
        }
        if (publicationLocation != null) {
            json.put(KEY_PUBLICATION_LOCATION, publicationLocation);
        }
        if (publicationYear != null) {
            json.put(KEY_PUBLICATION_YEAR, publicationYear);
        }
        return json;
    }
}
