package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.work.Person;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * {@link EverythingByAction}s allow to search specific listings for similar items.
 * Depending on the type of media, a list of either Authors or Participants is used to search the listings.
 * Multiple authors are possible. Multiple participants are also possible.
 */
public class EverythingByAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Create a new {@link EverythingByAction}.
     * @param catalog
     *      The {@link Catalog} in which to search.
     * @param authorOrParticipantList
     *      A list that contains {@link Person}s of author or participant instances.
     * @return
     *      An {@link EverythingByAction} that will search in a given {@link Catalog}
     *      for similar works of the given {@link Person}s.
     */
    public static EverythingByAction create(Catalog catalog, ArrayList<Person> authorOrParticipantList) {

        String everythingByAutorOrParticipantsLabel;
        // Video catalogs list participants, and every other media type falls back to the author
        // label.
        switch (catalog.getMediaType()) {

            case VIDEO:
                everythingByAutorOrParticipantsLabel =
                        ApplicationInstance.getResourceString(R.string.actionEverythingByParticipants);
                break;

            default:
                everythingByAutorOrParticipantsLabel =
                        ApplicationInstance.getResourceString(R.string.actionEverythingByAutor);
                break;
        }

        return new EverythingByAction(
                everythingByAutorOrParticipantsLabel,
                catalog,
                authorOrParticipantList);
    }

    /**
     * Media type for search.
     */
    private Catalog catalog;

    /**
     * A list that contains {@link Person}s of author or participant instances.
     */
    private ArrayList<Person> personList;

    /**
     * Creates a new EverythingBy object.
     * @param name
     *      UI label for creating an {@link android.view.Menu} or a Button.
     * @param catalog
     *      Media type for search.
     * @param personList
     *      A list that contains {@link Person}s of author or participant instances.
     */
    private EverythingByAction(String name, Catalog catalog, ArrayList<Person> personList) {
        super(name);
        this.catalog = catalog;
        this.personList = personList;
    }

    /**
     * Returns the media type for search.
     * @return
     *      The media type for search.
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * A list that contains {@link Person}s of author or participant instances.
     * @return
     *      A list that contains {@link Person}s of author or participant instances.
     */
    public ArrayList<Person> getPersonList() {
        return personList;
    }

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is order-sensitive and is 1 for an empty list; a null person throws
        // NullPointerException here.
        for(Person person : personList) {
            result = prime * result + person.hashCode();
        }
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link EverythingByAction} or not.<br>
     * <br>
     * Comparison only happens based on the {@link Person}s in {@link #personList}.
     * @param obj
     *      The reference object with which to compare.
     * @return
     *      True, if this object is the same as the given parameter.
     *      Else False.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EverythingByAction)) {
            return false;
        }
        EverythingByAction other = (EverythingByAction) obj;
        // The catalog is not compared, so the same persons in different catalogs count as equal.
        // Different list sizes are rejected before any element is compared.
        if (this.personList.size() != other.getPersonList().size()) {
            return false;
        }
        // Lists compare element by element, so the same persons in a different order are not
        // equal, in step with the order-sensitive hash.
        for (int i=0; i < this.personList.size(); i++) {
            if (!this.personList.get(i).equals(other.getPersonList().get(i))) {
                return false;
            }
        }
        return true;
    }
}
