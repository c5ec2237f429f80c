/*
 * Builds a server action that cancels a current lend, taking the query and work title from an
 * Order and keeping that order for later use. The factory picks a journal-specific label by media
 * type, and both messages fill one format string with the title and a success or failure word.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class CancelLendAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Order order;
	
	public static CancelLendAction create(Order order) {
		Work work = order.getWork();
		String name;
		// Journals get their own label; every other media type falls to the default lend-cancel
		// label.
		switch (work.getMediaType()) {
		case JOURNAL:
			name = ApplicationInstance.getContext().getResources().getString(R.string.actionCancelLendJournal);
			break;
		default:
			name = ApplicationInstance.getContext().getResources().getString(R.string.actionCancelLend);
			break;
		}
		// The query needs the order profile, the work's catalog number and the order number, so
		// order.getWork() must not be null.
		return new CancelLendAction(name, DzbQuery.cancelLend(order.getOrderProfile(), work.getCatalogNr(), order.getOrderNr()), work.getTitle(), order);
	}
	
	private CancelLendAction(String name, String query, String workTitle, Order order) {
		super(name, query, workTitle);
		this.order = order;
	}
	
	public Order getOrder() {
		return order;
	}

	@Override
	public String getSuccessMessage() {
		// The same format string serves success and failure; only the second argument changes, for
		// example the title plus the success word.
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageCancelLendActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageCancelLendActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}
}
