/*
 * Builds a server action that cancels a pending order of a work, keeping the Order for later use.
 * The query and title come from the order, and both messages fill one format string with the title
 * and an outcome word.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class CancelOrderAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Order order;

	public static CancelOrderAction create(Order order) {
		// The cancel query is built from the order profile and the work's catalog number only; the
		// order number is not passed.
		return new CancelOrderAction(ApplicationInstance.getResourceString(R.string.actionCancelOrder), 
				DzbQuery.cancelOrder(order.getOrderProfile(), order.getWork().getCatalogNr()), order);
	}
	
	private CancelOrderAction(String name, String query, Order order) {
		// Reads the title through order.getWork(), so a null order or work fails here with an
		// exception.
		super(name, query, order.getWork().getTitle());
		this.order = order;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public String getSuccessMessage() {
		// Success and error text share one format string and differ only in the second argument.
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageCancelOrderActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageCancelOrderActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}

}
