package de.tordanix.dzb_app.data.work;

import android.graphics.Color;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
  Data class representing a genre as a categorization criterion for works
 */
public class Genre implements Serializable {

    private static final long serialVersionUID = 1L;

    /*
      Constants
     */

    // Key to access values
    private static final int ALL_GENRES_ID = 0;
    private static final String KEY_ID = "systematikNr";
    private static final String KEY_LEVEL = "stufe";
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER_OF_ENTRIES = "anzWerke";

    // Defined colors
    private static final int COLOR_1 = Color.rgb(225, 224, 0); // #E1E000 (yellow)
    private static final int COLOR_2 = Color.rgb(250, 187, 0); // #FABB00 (orange)
    private static final int COLOR_3 = Color.rgb(238, 127, 27); // #EE7F1B (orange)
    private static final int COLOR_4 = Color.rgb(229, 62, 37); // #E53E25 (red)
    private static final int COLOR_5 = Color.rgb(226, 0, 85); // #E20055 (red)
    private static final int COLOR_6 = Color.rgb(201, 29, 130); // #C91D82 (red)
    private static final int COLOR_7 = Color.rgb(160, 49, 135); // #A03187 (purple)
    private static final int COLOR_8 = Color.rgb(106, 24, 114); // #6A1872 (purple)
    private static final int COLOR_9 = Color.rgb(70, 37, 129); // #462581 (purple)
    private static final int COLOR_10 = Color.rgb(7, 49, 136); // #073188 (blue)
    private static final int COLOR_11 = Color.rgb(0, 89, 161); // #0059A1 (blue)
    private static final int COLOR_12 = Color.rgb(0, 144, 208); // #0090D0 (blue)
    private static final int COLOR_13 = Color.rgb(4, 168, 136); // #04A888 (green)
    private static final int COLOR_14 = Color.rgb(0, 153, 84); // #009954 (green)
    private static final int COLOR_15 = Color.rgb(3, 109, 103); // #036D67 (green)
    private static final int COLOR_16 = Color.rgb(206, 195, 178); // #CEC3B2 (brown)
    private static final int COLOR_17 = Color.rgb(221, 220, 219); // #DDDCDB (light grey)
    private static final int COLOR_18 = Color.rgb(184, 175, 134); // #B8AF86 (dark brown)
    private static final int COLOR_19 = Color.rgb(160, 112, 104); // #A07068 (dark brown)
    private static final int COLOR_20 = Color.rgb(198, 129, 175); // #C681AF (purple)
    private static final int COLOR_21 = Color.rgb(127, 160, 176); // #7FA0B0 (blue)
    private static final int COLOR_22 = Color.rgb(148, 205, 190); // #94CDBE (green)
    private static final int COLOR_23 = Color.rgb(255, 243, 153); // #FFF399 (yellow)
    private static final int COLOR_24 = Color.rgb(242, 163, 173); // #F2A3AD (red)
    private static final int COLOR_25 = Color.rgb(216, 172, 110); // #D8AC6E (orange)
    private static final int COLOR_26 = Color.rgb(191, 59, 23); // #BF3B17 (superred)

    // Automatically assigned color by genre id
    private static final Map<Integer, Integer> colorByGenreMap;
    static {
        // Keys are genre ids as delivered under "systematikNr"; several ids share a colour, and
        // only the listed ids get a colour other than the default.
        Map<Integer, Integer> aMap = new HashMap<>();
        aMap.put(1, COLOR_11);      aMap.put(2515, COLOR_4);    aMap.put(69, COLOR_4);          aMap.put(1543, COLOR_10);
        aMap.put(72, COLOR_14);     aMap.put(404, COLOR_1);     aMap.put(314, COLOR_1);         aMap.put(870, COLOR_14);
        aMap.put(1594, COLOR_9);    aMap.put(2299, COLOR_10);   aMap.put(1450, COLOR_11);       aMap.put(1785, COLOR_10);
        aMap.put(1993, COLOR_10);   aMap.put(1693, COLOR_9);    aMap.put(1823, COLOR_10);       aMap.put(1307, COLOR_14);
        aMap.put(1215, COLOR_4);    aMap.put(1260, COLOR_10);   aMap.put(574, COLOR_10);        aMap.put(1146, COLOR_14);
        aMap.put(654, COLOR_10);    aMap.put(2421, COLOR_9);    aMap.put(1374, COLOR_14);       aMap.put(2067, COLOR_10);
        aMap.put(770, COLOR_10);    aMap.put(999999, COLOR_21); aMap.put(2711, COLOR_11);       aMap.put(5225, COLOR_4);
        aMap.put(2779, COLOR_4);    aMap.put(4253, COLOR_10);   aMap.put(2782, COLOR_14);       aMap.put(3114, COLOR_1);
        aMap.put(3024, COLOR_1);    aMap.put(3580, COLOR_14);   aMap.put(4304, COLOR_9);        aMap.put(5009, COLOR_10);
        aMap.put(4160, COLOR_11);   aMap.put(4495, COLOR_10);   aMap.put(4703, COLOR_10);       aMap.put(4403, COLOR_9);
        aMap.put(4533, COLOR_10);   aMap.put(4017, COLOR_14);   aMap.put(3925, COLOR_4);        aMap.put(3970, COLOR_10);
        aMap.put(3284, COLOR_10);   aMap.put(3856, COLOR_14);   aMap.put(3364, COLOR_10);       aMap.put(5131, COLOR_9);
        aMap.put(4084, COLOR_14);   aMap.put(4777, COLOR_10);   aMap.put(3480, COLOR_10);       aMap.put(99998, COLOR_21);

        // Wrapped read-only so the lookup table cannot be altered after class initialisation; ids
        // missing from it fall back to the default colour.
        colorByGenreMap = Collections.unmodifiableMap(aMap);
        }

    /*
      Static initializers
     */

    /**
     * Creates a new Genre object to represent the super genre for all genres
     * @return Super genre
     */
    public static Genre createAllGenresObject() {
        // Uses the private constructor, so this is the only way to obtain the id 0 "all genres"
        // entry from outside the class.
        return new Genre();
    }

    /*
      Member variables
     */

    private int id, level;
    private String name;
    private Integer numberOfEntries; // may be null

    /*
      Constructor
     */

    /**
     * Private constructor to hide the default constructor and to provide it special for 'all genres'
     */
    private Genre() {
        // Init
        this.id = ALL_GENRES_ID;
        // Level 1 lets the "all genres" entry sit alongside the top-level genres that the work
        // colour lookup selects by level.
        this.level = 1;
        // The name is read from resources when the object is created, so it follows the locale
        // active at that moment.
        this.name = ApplicationInstance.getResourceString(R.string.allGenres);
        this.numberOfEntries = null;
    }

    /**
     * Create a genre for the given JSON object
     * @param json JSON object to parse
     * @throws JSONException Unable to parse the given JSON object as a genre
     */
    public Genre(JSONObject json) throws JSONException {
        this.id = json.getInt(KEY_ID);
        this.level = json.getInt(KEY_LEVEL);
        this.name = json.getString(KEY_NAME);

        // A missing, null, non-integer, zero or negative count all leave the count null, so
        // toString shows only the name.
        this.numberOfEntries = null;
        if (!json.isNull(KEY_NUMBER_OF_ENTRIES))
            try {
                int iCount = json.getInt(KEY_NUMBER_OF_ENTRIES);
                // Only positive counts are kept; a value of 0 is treated like an absent count
                // rather than shown as "(0)".
                if (iCount > 0)
                    this.numberOfEntries = iCount;
            } catch (JSONException ignored) {}
    }

    /*
      Getters
     */

    public int getId() {
        return id;
    }

    @SuppressWarnings("unused")
    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("WeakerAccess")
    public Integer getNumberOfEntries() {
        return numberOfEntries;
    }

    /**
     * Any genre whose JSON carries id 0 is also reported as the "all genres" instance.
     */
    public boolean isAllGenresInstance() {
        return this.id == ALL_GENRES_ID;
    }

    @Override
    public String toString() {
        // With a count of 12 and the name "Krimi" this yields "Krimi (12)".
        if (numberOfEntries != null)
            return String.format(Locale.getDefault(), "%1$s (%2$d)", name, numberOfEntries);
        else
            return name;
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash, matching equals, so two genres with the same id but
        // different names or levels count as duplicates.
        int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof Genre))
            return false;

        Genre other = (Genre) object;
        // Equality depends on the id alone.
        return !(this.id != other.getId());
    }

    public JSONObject toJson() throws JSONException {
        JSONObject asJson = new JSONObject();

        asJson.put(KEY_ID, id);
        asJson.put(KEY_LEVEL, level);
        asJson.put(KEY_NAME, name);
        // A null count is left out, so parsing the output again also gives a null count.
        if (numberOfEntries != null)
            asJson.put(KEY_NUMBER_OF_ENTRIES, numberOfEntries);

        return asJson;
    }

    /*
     Static getters
    */

    /**
     * Get a color associated to the main genre of a given work
     * @param forWork Work for which to return a colour
     * @return Defined color for type
     */
    @SuppressWarnings("unused")
    public static Integer getColor(Work forWork) {
        // A null work, a null genre list or a list without a level 1 genre all give the default
        // colour.
        if (forWork != null) {
            ArrayList<Genre> genres = forWork.getGenreList();
            if (genres != null) {
                for (Genre aGenre : genres) {
                    // The first level 1 genre in list order decides the colour; later level 1
                    // genres are ignored.
                    if (aGenre.getLevel() == 1)
                        return getColor(aGenre);
                }
            }
        }

        // In all other cases return default color
        return getDefaultColor();
    }

    /**
     * Get a color representing a given genre
     * @param genre Genre for which to return a colour
     * @return Defined color for type
     */
    public static Integer getColor(Genre genre) {
        // A null genre or an id not in the table falls back to the light grey default.
        if (genre != null && Genre.colorByGenreMap.containsKey(genre.getId()))
            return Genre.colorByGenreMap.get(genre.getId());
        else
            return getDefaultColor();
    }

    /**
     * Also used as the fallback by both colour lookups.
     */
    public static Integer getDefaultColor() {
        return Genre.COLOR_17;
    }

}
