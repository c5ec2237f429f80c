/*
 * An exception that carries a server return code, with the message that ServerUtilities supplies
 * when it is constructed.
 */
package de.tordanix.dzb_app.server.util;

public class ServerCommunicationException extends Exception {
    private int returnCode;


    public ServerCommunicationException(int returnCode) {
        super(ServerUtilities.getErrorMessageForReturnCode(returnCode));
        this.returnCode = returnCode;
    }


    public int getReturnCode() { return returnCode; }

}
