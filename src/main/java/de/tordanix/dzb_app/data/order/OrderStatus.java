/*
 * Wraps a numeric order status and its display name. Equality, hashing and ordering look only at
 * the id, so statuses with the same number but different names are equal. Any id other than the
 * four constants counts as unknown, including the 0 that Order uses when the status number is
 * missing.
 */
package de.tordanix.dzb_app.data.order;

import java.io.Serializable;

public class OrderStatus implements Comparable<OrderStatus>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final int ID_LENT = 20;
	public static final int ID_ORDERED = 50;
	public static final int ID_QUEUED = 90;
	public static final int ID_ARCHIVED = 120;

	private int id;
	private String name;

	public OrderStatus(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public boolean isLent() {
		return id == ID_LENT;
	}

	public boolean isOrdered() {
		return id == ID_ORDERED;
	}

	public boolean isQueued() {
		return id == ID_QUEUED;
	}

	public boolean isArchived() {
		return id == ID_ARCHIVED;
	}

	public boolean isUnknown() {
		return !isLent() && !isOrdered() && !isQueued() && !isArchived();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof OrderStatus))
			return false;
		OrderStatus other = (OrderStatus) obj;
		if (id != other.getId())
			return false;
		return true;
	}

	/**
	 * Sorts ascending by id, so lent (20) comes before ordered (50), queued (90) and archived
	 * (120). It compares instead of subtracting, so large ids cannot overflow.
	 */
	@Override
	public int compareTo(OrderStatus lhs) {
		if (this.id == lhs.getId())
			return 0;
		return this.id < lhs.getId() ? -1 : 1;
	}

}
