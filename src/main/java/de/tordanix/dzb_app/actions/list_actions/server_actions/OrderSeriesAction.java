/*
 * Builds a server action that orders a whole series under an order profile, keeping the profile
 * for later use. The series name goes where the other actions pass a work title, so the outcome
 * messages name the series.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class OrderSeriesAction extends ServerAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private OrderProfile orderProfile;

	public static OrderSeriesAction create(OrderProfile orderProfile, Series series) {
		// The query is built from the profile and the whole Series object, while only its name is
		// kept.
		return new OrderSeriesAction(ApplicationInstance.getResourceString(R.string.actionOrderSeries),
				DzbQuery.orderSeries(orderProfile, series), series.getName(), orderProfile);
	}
	
	private OrderSeriesAction(String name, String query, String seriesName, OrderProfile orderProfile) {
		super(name, query, seriesName);
		this.orderProfile = orderProfile;
	}

	public OrderProfile getOrderProfile() {
		return orderProfile;
	}

	@Override
	public String getSuccessMessage() {
		// getWorkTitle returns the series name here, because that is what the constructor passed
		// up.
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageOrderSeriesActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageOrderSeriesActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}
}
