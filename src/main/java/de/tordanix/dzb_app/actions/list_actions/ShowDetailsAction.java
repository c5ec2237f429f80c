/*
 * Describes a request to show details for one item picked from a list, either a work from a list
 * of works or an order from a list of orders. Each factory fills one pair of fields and leaves the
 * other pair null, so a caller checks which getter returns non-null to know which kind of list it
 * holds. Equality and hashing look only at the selected item, never at the lists.
 */
package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;
import java.util.ArrayList;

public class ShowDetailsAction extends ListAction implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the work constructor; null when the action was built for an order.
	 */
	private ArrayList<Work> workList;
	private Work selectedWork;
	private ArrayList<Order> orderList;
	/**
	 * Set only by the order constructor; null when the action was built for a work.
	 */
	private Order selectedOrder;

	/**
	 * The display name is the same resource string for both kinds of item; only the carried data
	 * differs.
	 */
	public static ShowDetailsAction create(ArrayList<Work> workList, Work selectedWork) {
		return new ShowDetailsAction(ApplicationInstance.getResourceString(R.string.actionShowDetails), workList, selectedWork);
	}

	private ShowDetailsAction(String name, ArrayList<Work> workList, Work selectedWork) {
		super(name);
		this.workList = workList;
		this.selectedWork = selectedWork;
		this.orderList = null;
		this.selectedOrder = null;
	}

	public ArrayList<Work> getWorkList() {
		return workList;
	}

	public Work getSelectedWork() {
		return selectedWork;
	}

	public static ShowDetailsAction create(ArrayList<Order> orderList, Order selectedOrder) {
		return new ShowDetailsAction(ApplicationInstance.getResourceString(R.string.actionShowDetails), orderList, selectedOrder);
	}

	private ShowDetailsAction(String name, ArrayList<Order> orderList, Order selectedOrder) {
		super(name);
		this.workList = null;
		this.selectedWork = null;
		this.orderList = orderList;
		this.selectedOrder = selectedOrder;
	}

	public ArrayList<Order> getOrderList() {
		return orderList;
	}

	public Order getSelectedOrder() {
		return selectedOrder;
	}

	/**
	 * Hashes the selected work if there is one, otherwise the selected order, otherwise leaves 1;
	 * for example, a work whose hash is 5 gives 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		if (selectedWork != null) {
			result = prime * result + selectedWork.hashCode();
		} else if (selectedOrder != null) {
			result = prime * result + selectedOrder.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ShowDetailsAction))
			return false;
		ShowDetailsAction other = (ShowDetailsAction) obj;
		// Compares only the field that is set on this object, so when neither item is set, any
		// ShowDetailsAction counts as equal.
		if (selectedWork != null) {
			if (!selectedWork.equals((other.getSelectedWork())))
				return false;
		} else if (selectedOrder != null) {
			if (!selectedOrder.equals(other.getSelectedOrder()))
				return false;
		}
		return true;
	}
}
