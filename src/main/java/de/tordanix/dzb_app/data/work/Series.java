/*
 * Reads a series id and title from a work's JSON object and writes them back under the same keys,
 * so a work can carry them at its top level. Construction fails unless the id is a positive
 * integer and the title is present. Two series are equal when their ids match, whatever their
 * titles.
 */
package de.tordanix.dzb_app.data.work;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Series implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String KEY_ID = "famNr";
    private static final String KEY_NAME = "famTitel";

    // Instance variables
    private int id;
    private String name;

    /**
     * Both exits end in the finally check. If famNr is missing or not an integer, the catch
     * throws, and the finally then throws its own exception in its place. If famNr is 0 or -3,
     * getInt succeeds but the finally throws. A value of 12 passes.
     */
    public Series(JSONObject json) throws JSONException {
        Integer iId = null;
        try {
            iId = json.getInt(KEY_ID);
        } catch (JSONException ignored) {
            throw new JSONException("Series: Missing or invalid id");
        } finally {
            if (iId == null || iId <= 0)
                throw new JSONException("Series: Missing or invalid id");
        }

        this.id = iId;
        // getString throws when famTitel is missing, so a valid id alone does not make a series.
        this.name = json.getString(KEY_NAME);
    }

    /*
      Getters
     */

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Hashes the id only, to stay consistent with equals, which ignores the title.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + this.id;

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof Series))
            return false;

        Series other = (Series) object;
        if (this.id != other.getId())
            return false;

        return true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject asJson = new JSONObject();

        asJson.put(KEY_ID, this.id);
        asJson.put(KEY_NAME, this.name);

        return asJson;
    }
}
