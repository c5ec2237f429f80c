package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.actions.ListAction;

import java.io.Serializable;

/**
 * {@link ServerAction} allows to send and process requests to the server.
 */
public abstract class ServerAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * REST parameters that build the URL to a server request.
     */
    private String restParams;

    /**
     * Title of work.
     */
    private String workTitle;

    /**
     * Creates a new {@link ServerAction} object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     * @param restParams
     *      REST parameters that build the URL to a server request.
     * @param workTitle
     *      Title of work.
     */
    public ServerAction(String name, String restParams, String workTitle) {
        super(name);
        this.restParams = restParams;
        this.workTitle = workTitle;
    }

    /**
     * Returns the REST parameters that build the URL to a server request.
     * @return
     *      The REST parameters that build the URL to a server request.
     */
    public String getRestParams() {
        return restParams;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    /**
     * Returns the error message that is displayed as soon as the corresponding
     * server request has failed.
     * @see #getSuccessMessage()
     */
    abstract public String getErrorMessage();

    /**
     * Returns the success message that is displayed as soon as the corresponding
     * server request has finished.
     * @see #getErrorMessage()
     */
    abstract public String getSuccessMessage();

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        int result = 1;
        final int prime = 31;
        // The name is part of identity, so two subclasses with the same REST parameters but
        // different labels stay distinct.
        result = prime * result + super.getName().hashCode();
        result = prime * result + restParams.hashCode();
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link ServerAction} or not.<br>
     * <br>
     * Comparison only happens based on the name and REST parameters of this {@link ServerAction}.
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
        // instanceof accepts any subclass, so different ServerAction subclasses with equal name
        // and parameters compare equal.
        if (!(obj instanceof ServerAction)) {
            return false;
        }
        ServerAction other = (ServerAction) obj;
        return super.getName().equals(other.getName()) && restParams.equals(other.getRestParams());
    }
}
