/*
 * Builds a server action that raises or lowers the priority of an order, with the direction chosen
 * by a flag at creation. Only the label and the query carry that direction; the object keeps no
 * order or flag, so both outcome messages are the same whichever way it went.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class PriorityAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * True picks the increase label, false the decrease label.
	 */
	public static PriorityAction create(Order order, boolean increasePriority) {
		String name = increasePriority ? ApplicationInstance.getResourceString(R.string.actionIncreasePriority) :
			ApplicationInstance.getResourceString(R.string.actionDecreasePriority);
		// The priority query gets the order profile, the work's catalog number and the same flag,
		// so order.getWork() must not be null.
		return new PriorityAction(name,
				DzbQuery.changePriority(order.getOrderProfile(), order.getWork().getCatalogNr(), increasePriority), order.getWork().getTitle());
	}
	
	private PriorityAction(String name, String query, String workTitle) {
		super(name, query, workTitle);
	}

	@Override
	public String getSuccessMessage() {
		// The format string is read through getResourceString while the outcome word is read
		// through the context's resources.
		return String.format(ApplicationInstance.getResourceString(R.string.messagePriorityActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getResourceString(R.string.messagePriorityActionFinished), super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}

}
