package de.tordanix.dzb_app.data.work;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
  Data class to represent the relationship between a person and a work
 */
@SuppressWarnings("WeakerAccess")
public class Person implements Comparable<Person>, Serializable {

    private static final long serialVersionUID = 1L;

    // Fixed keys to access values
    private static final String KEY_NAME = "name";
    private static final String KEY_ROLE = "funktion";
    private static final String KEY_LFD_NR = "lfdNr";

    // Fixed values
    public static final String ROLE_SPEAKER_AUDIO_DESCRIPTION = "Hörfilm-Sprecher";

    // Instance variables
    private String name;
    private String role;
    private int lfdNr; // a low lfdNr represents an important role

    /*
      General methods
     */

    public static LinkedHashMap<String, ArrayList<Person>> getPersonByRoleMap(ArrayList<Person> forPersonList) {
        // Insertion order is kept, so roles appear in the order they are first met in the input
        // list, which is rank order when the list is sorted.
        LinkedHashMap<String, ArrayList<Person>> returnMap = new LinkedHashMap<>();

        if (forPersonList != null) {
            for (Person aPerson : forPersonList) {
                String aRole = aPerson.getRole();
                // Look up array list by role in temp map and create new array list if needed
                ArrayList<Person> aPersonList = returnMap.get(aRole);
                // Role strings are used exactly as given, so roles differing only in case form
                // separate groups.
                if (aPersonList == null) {
                    aPersonList = new ArrayList<>();
                    returnMap.put(aRole, aPersonList);
                }

                // Add person to found / created array list
                aPersonList.add(aPerson);
            }
        }

        return returnMap;
    }

    /**
     * Parses a name to format it by {firstName} {lastName}
     * @param originalName Name string to parse (text)
     * @return Parsed name (if possible)
     */
    public static String sortNameComponentsByFirstNameLastNameIfPossible(String originalName) {
        // A null name throws here. Only the first ", " is split on, so "Doe, John, Jr." becomes
        // "John, Jr. Doe".
        int iPositionSeparator =  originalName.indexOf(", ");
        // A separator at position 0 (e.g. ", John") is not split, so the name is returned
        // unchanged.
        if (iPositionSeparator > 0) {
            String lastName = originalName.substring(0, iPositionSeparator),
                    firstName = originalName.substring(iPositionSeparator + 2);

            // trim removes the leading space when nothing follows the separator, e.g. "Doe, "
            // becomes "Doe".
            return String.format("%1$s %2$s", firstName, lastName).trim();
        }

        return originalName;
    }

    /**
     * Creates a person instance for a given JSON object
     * @param json JSON representation of a person
     * @throws JSONException Parsing JSON into a Person object not possible
     */
    public Person(JSONObject json) throws JSONException {
        // The raw "Last, First" form is kept; reformatting happens only in getName, so toJson
        // writes the original string.
        this.name = json.getString(KEY_NAME);
        this.role = json.getString(KEY_ROLE);
        this.lfdNr = json.getInt(KEY_LFD_NR);

        // Data is corrupt if name or role is empty, similar if name equals a comma
        if (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.role))
            throw new JSONException("name or role is empty");
        else if (this.name.equals(","))
            throw new JSONException("name or role is empty");
    }

    /*
     Getters
    */

    public String getName() {
        // Format name to firstName lastName if format is {LastName}, {FirstName}
        return Person.sortNameComponentsByFirstNameLastNameIfPossible(name);
    }

    public String getRole() {
        return role;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    @Override
    public String toString() {
        return String.format("%1$s: %2$s", role, getName());
    }

    @Override
    public int hashCode() {
        // Override hashCode() and equals() to have a duplicate check in collections

        int prime = 31;
        int result = 1;
        // Hash and equality use the reformatted name, so "Doe, John" and "John Doe" with the same
        // role are duplicates; lfdNr is ignored.
        result = prime * result + getName().hashCode();
        result = prime * result + getRole().hashCode();

        return result;
    }

    @Override
    public boolean equals(Object object) {
        // Override hashCode() and equals() to have a duplicate check in collections

        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof Person))
            return false;

        Person other = (Person) object;

        return !(!this.getName().equals(other.getName()) || !this.getRole().equals(other.getRole()));
    }

    @Override
    public int compareTo(Person anotherPerson) {
        // Low lfdNr means high rank, similar to direct comparison by lfdNr at this place, but this makes
        // logical sense at this place
        if (lfdNr == anotherPerson.getLfdNr())
            return 0;
        else if (lfdNr < anotherPerson.getLfdNr())
            return -1;
        else
            return 1;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject asJson = new JSONObject();

        asJson.put(KEY_NAME, name);
        asJson.put(KEY_ROLE, role);
        asJson.put(KEY_LFD_NR, lfdNr);

        return asJson;
    }
}
