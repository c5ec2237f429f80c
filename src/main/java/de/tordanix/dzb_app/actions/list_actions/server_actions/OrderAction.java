/*
 * Builds a server action that places an order for a work under an order profile, keeping the
 * profile for later use. The label is chosen from the profile and can be extended with the
 * profile's text, and the query uses the profile and the work's catalog number.
 */
package de.tordanix.dzb_app.actions.list_actions.server_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

public class OrderAction extends ServerAction implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private OrderProfile orderProfile;
	
	public static OrderAction create(OrderProfile orderProfile, Work work, boolean showOrderProfileInName) {
		String name;
		// Download profiles always get the download label whatever their media type; otherwise
		// audio books and Braille get their own labels and every other media type the generic one.
		if (orderProfile.isDownload()) {
			name = ApplicationInstance.getContext().getResources().getString(R.string.actionOrderDownload);
		} else {
			switch(orderProfile.getMediaType()) {
			case AUDIO_BOOK:
				name = ApplicationInstance.getContext().getResources().getString(R.string.actionOrderCD);
				break;
			case BRAILLE:
				name = ApplicationInstance.getContext().getResources().getString(R.string.actionOrderBook);
				break;
			default:
				name = ApplicationInstance.getContext().getResources().getString(R.string.actionOrder);
				break;
			}
		}
		// Adds the profile's text after a colon, for example the CD label becomes "<label>:
		// <profile text>", so several profiles can be told apart in one list.
		if (showOrderProfileInName) {
			name = String.format("%1$s: %2$s", name,
					orderProfile.toString());
		}
		// The work title is stored so the outcome messages can name it.
		return new OrderAction(name, DzbQuery.order(orderProfile, work.getCatalogNr()), work.getTitle(), orderProfile);
	}

	private OrderAction(String name, String query, String workTitle, OrderProfile orderProfile) {
		super(name, query, workTitle);
		this.orderProfile = orderProfile;
	}

	public OrderProfile getOrderProfile() {
		return orderProfile;
	}

	@Override
	public String getSuccessMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageOrderActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionWasSuccessful));
	}

	@Override
	public String getErrorMessage() {
		return String.format(ApplicationInstance.getContext().getResources().getString(R.string.messageOrderActionFinished),
				super.getWorkTitle(),
				ApplicationInstance.getContext().getResources().getString(R.string.actionFailed));
	}
}
