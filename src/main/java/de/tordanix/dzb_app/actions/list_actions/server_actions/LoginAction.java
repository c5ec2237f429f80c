/*
 * Wraps a caller-supplied login query as a server action with a fixed label, an empty title and
 * outcome messages built from one format string.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class LoginAction extends ServerAction implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The query arrives ready-made, so this class neither builds nor checks it.
	 */
	public LoginAction(String query) {
		super(ApplicationInstance.getContext().getResources().getString(R.string.actionLogin), query, "");
	}

	@Override
	public String getSuccessMessage() {
		// The login format string gets only one argument, the outcome word, because no title
		// applies.
		return String.format(
				ApplicationInstance.getContext().getResources().getString(R.string.messageLoginActionFinished),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(
				ApplicationInstance.getContext().getResources().getString(R.string.messageLoginActionFinished),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}

}
