/*
 * Builds a login action from a user number, first and last name and birthday. create turns the
 * Date into epoch milliseconds, and the constructor passes all four values to DzbQuery.login to
 * form the LoginAction query before keeping them as serializable fields that the getters read.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions;

import de.tordanix.dzb_app.actions.list_actions.server_actions.LoginAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;

import java.io.Serializable;
import java.util.Date;

public class LoginWithUserDataAction extends LoginAction implements Serializable {

    private static final long serialVersionUID = 1L;

    // Static Creator
    public static LoginWithUserDataAction create(int userNr, String firstName, String lastName, Date birthday)
        throws ServerCommunicationException {
        // A null birthday throws NullPointerException here, before any query is built.
        return new LoginWithUserDataAction(userNr, firstName, lastName, birthday.getTime());
    }

    // Preserved (serialized) fields
    private int userNr;
    private String firstName;
    private String lastName;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime, rather than a Date.
     */
    private long birthday;

    // Private Constructor
    private LoginWithUserDataAction(int userNr, String firstName, String lastName, long birthday)
        throws ServerCommunicationException {
        super(DzbQuery.login(userNr, firstName, lastName, birthday));
        this.userNr = userNr;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
    }

    public int getUserNr() {
        return userNr;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getBirthday() {
        return birthday;
    }
}
