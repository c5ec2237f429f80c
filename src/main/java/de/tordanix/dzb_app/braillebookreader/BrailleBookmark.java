/*
 * Represents a position in a braille book as a zero-based volume and line plus a line of text, and
 * converts it to and from a three-key JSON object. Equality, hashing and ordering use only volume
 * and line, so the text serves as a label, and ordering is by volume, then line.
 * createCurrentReadingPosition builds such a position with a localized label in place of line
 * text.
 */
package de.tordanix.dzb_app.braillebookreader;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BrailleBookmark implements Comparable<BrailleBookmark>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String KEY_VOLUME_NUMBER = "volumeNumber";
    private static final String KEY_LINE_NUMBER = "lineNumber";
    private static final String KEY_LINE_TEXT = "lineText";

    public static BrailleBookmark createCurrentReadingPosition(int volumeNumber, int lineNumber) {
        return new BrailleBookmark(
           volumeNumber, lineNumber,
           ApplicationInstance.getResourceString(R.string.labelCurrentReadingPosition)
        );
    }

    // Preserved (serialized) fields
    private int volumeNumber;
    private int lineNumber;
    private String lineText;

    public BrailleBookmark(int volumeNumber, int lineNumber, String lineText) {
        this.volumeNumber = volumeNumber;
        this.lineNumber = lineNumber;
        this.lineText = lineText;
    }

    /**
     * Throws JSONException if any of the three keys is missing or cannot be read as the needed
     * type, which lets a caller skip one bad entry.
     */
    public BrailleBookmark(JSONObject jsonObject) throws JSONException {
        this.volumeNumber = jsonObject.getInt(KEY_VOLUME_NUMBER);
        this.lineNumber = jsonObject.getInt(KEY_LINE_NUMBER);
        this.lineText = jsonObject.getString(KEY_LINE_TEXT);
    }

    public int getVolumeNumber() {
        return this.volumeNumber;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public String getLineText() {
        return this.lineText;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(KEY_VOLUME_NUMBER, volumeNumber);
        jsonObject.put(KEY_LINE_NUMBER, lineNumber);
        jsonObject.put(KEY_LINE_TEXT, lineText);

        return jsonObject;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.getDefault(),
                ApplicationInstance.getResourceString(R.string.brailleBookmarkToString),
                volumeNumber + 1, lineNumber + 1,
                lineText
        );
    }

    /**
     * Leaves lineText out to match equals, so equal bookmarks always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + volumeNumber;
        result = prime * result + lineNumber;
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (otherObject == null) {
            return false;
        }

        if (!(otherObject instanceof BrailleBookmark)) {
            return false;
        }

        BrailleBookmark other = (BrailleBookmark)otherObject;
        // Two bookmarks at the same volume and line are equal even if their texts differ.
        return this.volumeNumber == other.getVolumeNumber()  &&  this.lineNumber == other.getLineNumber();
    }

    @Override
    public int compareTo(BrailleBookmark otherObject) {
        int compareVolumeNumbers = Integer.compare(this.volumeNumber, otherObject.getVolumeNumber());
        if (compareVolumeNumbers != 0) {
            return compareVolumeNumbers;
        }

        return Integer.compare(this.lineNumber, otherObject.getLineNumber());
    }
}
