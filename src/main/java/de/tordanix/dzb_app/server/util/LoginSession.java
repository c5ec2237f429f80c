/*
 * Holds a server login: a user ID, a session token and the time the object was created, taken from
 * System.currentTimeMillis. hashCode and equals use only the user ID and the token, so two
 * sessions built from the same values are equal whatever their timestamps.
 */
package de.tordanix.dzb_app.server.util;

import java.io.Serializable;
import java.util.Locale;

public class LoginSession implements Serializable {
    private static final long serialVersionUID = 1;

    private String userId;
    private String token;
    private long creationTimestamp;


    public LoginSession(String userId, String token) {
        this.userId = userId;
        this.token = token;
        this.creationTimestamp = System.currentTimeMillis();
    }


    public String getUserId() { return userId; }

    public String getToken() { return token; }

    public long getCreationTimestamp() { return creationTimestamp; }


    public String toString() { return String.format(Locale.getDefault(), "%1$s: %2$s, %3$d", userId, token, creationTimestamp); }


    /**
     * Both fields must be non-null, because hashCode and equals call methods on them directly.
     */
    public int hashCode() { return ((userId.hashCode() + 31) * 31) + token.hashCode(); }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;

        } else if (obj == null) {
            return false;

        } else if (!(obj instanceof LoginSession)) {
            return false;

        } else {
            LoginSession other = (LoginSession) obj;
            return userId.equals(other.getUserId()) && token.equals(other.getToken()) ? true : false;
        }
    }

}
