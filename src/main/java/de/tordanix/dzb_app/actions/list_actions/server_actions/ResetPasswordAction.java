/*
 * Builds a server action that asks the server to reset the password for an e-mail address, keeping
 * the address for later use. The query comes from the address alone, the title is empty and the
 * messages are fixed strings.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class ResetPasswordAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String emailAddress;

	public static ResetPasswordAction create(String emailAddress) throws ServerCommunicationException {
		return new ResetPasswordAction(ApplicationInstance.getResourceString(R.string.actionResetPassword), emailAddress);
	}
	
	/**
	 * Building the reset query may throw ServerCommunicationException, so the factory declares it
	 * too and no action object exists when it does.
	 */
	private ResetPasswordAction(String name, String emailAddress) throws ServerCommunicationException {
		super(name, DzbQuery.resetPassword(emailAddress), "");
		this.emailAddress = emailAddress;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Fixed text with no address or title in it, since nothing is formatted into it.
	 */
	@Override
	public String getSuccessMessage() {
		return ApplicationInstance.getContext().getResources().getString(R.string.messageResetPasswordSuccessful);
	}

	@Override
	public String getErrorMessage() {
		return ApplicationInstance.getContext().getResources().getString(R.string.messageResetPasswordFailed);
	}
	
}
