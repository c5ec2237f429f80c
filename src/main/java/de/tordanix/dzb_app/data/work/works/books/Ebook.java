/*
 * E-book built on Book: after the shared fields, the constructor reads the producer and the page
 * count of the source print book, either of which may be null, and toJson writes back only those
 * that are set. This page count is separate from Book's own page count, which is read under a
 * different key.
 */
package de.tordanix.dzb_app.data.work.works.books;

import de.tordanix.dzb_app.data.work.works.Book;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ebook extends Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PRODUCED_BY = "hersteller";
    private static final String KEY_NUMBER_OF_PAGES_IN_ORIGINAL_BOOK = "buchVorlageSeitenzahl";

    private Integer numberOfPagesInOriginalBook;
    private String producedBy;

    public Ebook(JSONObject json) throws JSONException {
        super(json);

        numberOfPagesInOriginalBook = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, KEY_NUMBER_OF_PAGES_IN_ORIGINAL_BOOK);
        producedBy = Helpers.getNullableStringFromJsonObject(json, KEY_PRODUCED_BY);
    }

    public Integer getNumberOfPagesInOriginalBook() {
        return numberOfPagesInOriginalBook;
    }

    public String getProducedBy() {
        return producedBy;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Chains onto Book's JSON so the inherited fields come first, and these two are added only
        // when non-null.
        JSONObject json = super.toJson();

        if (numberOfPagesInOriginalBook != null) {
            json.put(KEY_NUMBER_OF_PAGES_IN_ORIGINAL_BOOK, numberOfPagesInOriginalBook);
        }
        if (producedBy != null) {
            json.put(KEY_PRODUCED_BY, producedBy);
        }

        return json;
    }
}
