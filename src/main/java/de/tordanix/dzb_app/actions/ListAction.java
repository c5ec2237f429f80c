package de.tordanix.dzb_app.actions;

import de.tordanix.dzb_app.Action;

import java.io.Serializable;

/**
 * Base of all actions that can be offered to the user in a list of actions (e.g. in a menu or
 * an action dialog). Each one carries the label under which it is shown.
 */
public abstract class ListAction extends Action implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * UI label for creating an {@link android.view.Menu}.
     */
    private String name;

    /**
     * New <b>ListAction</b> object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     */
    public ListAction(String name) {
        // The label is a plain string, so a serialized action keeps the text it was created with.
        this.name = name;
    }

    /**
     * Returns the UI label of this action.
     * @return
     *      The UI label of this action.
     */
    public String getName() {
        return name;
    }
}
