/*
 * Builds a server action that changes the account password, sending SHA-256 hashes of the current
 * and new passwords instead of the plain text. The factory hashes both, the constructor builds the
 * query from the hashes, and the messages are fixed resource strings with no title.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import com.google.common.hash.Hashing;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.nio.charset.Charset;

public class ChangePasswordAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String hashedCurrentPassword;
	private String hashedNewPassword;

	/**
	 * Guava hashes each password's bytes in the platform default charset and renders the result as
	 * lowercase hex, so a non-ASCII password can give different hashes where the default charset
	 * differs.
	 */
	public static ChangePasswordAction create(String currentPassword, String newPassword) throws ServerCommunicationException {
		return new ChangePasswordAction(ApplicationInstance.getResourceString(R.string.actionChangePassword),
				Hashing.sha256().hashString(currentPassword, Charset.defaultCharset()).toString(),
				Hashing.sha256().hashString(newPassword, Charset.defaultCharset()).toString());
	}

	private ChangePasswordAction(String name, String hashedCurrentPassword, String hashedNewPassword)
			throws ServerCommunicationException {
		// Building the query may throw ServerCommunicationException, which is why both the
		// constructor and the factory declare it; the title is empty because no work is involved.
		super(name, DzbQuery.changePassword(hashedCurrentPassword, hashedNewPassword), "");
		this.hashedCurrentPassword = hashedCurrentPassword;
		this.hashedNewPassword = hashedNewPassword;
	}

	public String getHashedCurrentPassword() {
		return hashedCurrentPassword;
	}

	public String getHashedNewPassword() {
		return hashedNewPassword;
	}

	@Override
	public String getSuccessMessage() {
		// Unlike the work-related actions, the messages are plain strings with nothing formatted
		// into them.
		return ApplicationInstance.getContext().getResources().getString(R.string.messageChangePasswordSuccessful);
	}

	@Override
	public String getErrorMessage() {
		return ApplicationInstance.getContext().getResources().getString(R.string.messageChangePasswordFailed);
	}

}
