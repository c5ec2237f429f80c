/*
 * Builds a login action from an email address and password, hashing the password in create so that
 * the constructor, the login query and the serialized fields only receive the digest.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions;

import com.google.common.hash.Hashing;

import de.tordanix.dzb_app.actions.list_actions.server_actions.LoginAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;

import java.io.Serializable;
import java.nio.charset.Charset;

public class LoginWithPasswordAction extends LoginAction implements Serializable {

    private static final long serialVersionUID = 1L;

    // Static Creator
    public static LoginWithPasswordAction create(String emailAddress, String password)
        throws ServerCommunicationException {
        // SHA-256 over the password's bytes in the platform default charset, which Guava renders
        // as 64 lowercase hex characters.
        String hashedPassword = Hashing.sha256()
                .hashString(password, Charset.defaultCharset()).toString();

        return new LoginWithPasswordAction(emailAddress, hashedPassword);
    }

    // Preserved (serialized) fields
    private String emailAddress;
    private String hashedPassword;

    // Private Constructor
    private LoginWithPasswordAction(String emailAddress, String hashedPassword)
        throws ServerCommunicationException {
        // super must run first, so the query is built from the parameters before the fields are
        // set.
        super(DzbQuery.login(emailAddress, hashedPassword));
        this.emailAddress = emailAddress;
        this.hashedPassword = hashedPassword;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }
}
