/*
 * Builds a library order from a JSON record and turns it back into JSON. The order combines the
 * borrowed work, the order profile it belongs to, its number, its status and optional dates. The
 * static create method is the entry point: it stores the given profile into the record and picks
 * an order type. A download profile whose record is lent gets a Braille or DAISY download subclass
 * chosen by media type; anything else gets a plain Order. Equality and hashing use only work,
 * profile and order number, so status and date changes leave identity unchanged.
 */
package de.tordanix.dzb_app.data.order;

import android.text.TextUtils;

import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.work.Work;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY_ORDER_NR = "bestNr";
	public static final String KEY_ORDER_STATUS_NR = "bestStatusNr";
	public static final String KEY_ORDER_STATUS_NAME = "bestStatus";
	public static final String KEY_JOURNAL_DATA_TYPE = "zeitschriftTypNr";
	public static final String KEY_ORDER_DATE = "bestDatum";
	public static final String KEY_LEND_DATE = "ausleihDatum";
	public static final String KEY_OVERDUE_DATE = "mahnDatum";
	public static final String KEY_RETURN_DATE = "endDatum";
	public static final String KEY_ORDER_PROFILE = "orderProfile";

	private Work work;
	private OrderProfile orderProfile;
	private int orderNr;
	private OrderStatus orderStatus;
	private int journalDataType;

	private String orderDate;
	private String lendDate;
	private String overdueDate;
	private String returnDate;

	/**
	 * The profile object and the order number are required, and their getters throw JSONException
	 * when missing. A missing status number or journal type becomes 0 through optInt, and a
	 * missing status name becomes an empty string.
	 */
	public Order(JSONObject jsonData) throws JSONException {
		this.work = Work.create(jsonData);
		this.orderProfile = new OrderProfile(jsonData.getJSONObject(KEY_ORDER_PROFILE));
		this.orderNr = jsonData.getInt(KEY_ORDER_NR);

		this.orderStatus = new OrderStatus(jsonData.optInt(KEY_ORDER_STATUS_NR), jsonData.optString(KEY_ORDER_STATUS_NAME));

		this.journalDataType = jsonData.optInt(KEY_JOURNAL_DATA_TYPE);

		// Each date stays null when its key is absent, JSON null or an empty string. Getters
		// therefore return either null or a non-empty string, and toJson later omits the key.
		this.orderDate = null;
		if (!jsonData.isNull(KEY_ORDER_DATE)) {
			try {
				String orderDateString = jsonData.getString(KEY_ORDER_DATE);
				if (!TextUtils.isEmpty(orderDateString))
					orderDate = orderDateString;
			} catch (JSONException e) {
				// does not exist in json data
			}
		}
		this.lendDate = null;
		if (!jsonData.isNull(KEY_LEND_DATE)) {
			try {
				String lendDateString = jsonData.getString(KEY_LEND_DATE);
				if (!TextUtils.isEmpty(lendDateString))
					lendDate = lendDateString;
			} catch (JSONException e) {
				// does not exist in json data
			}
		}
		this.overdueDate = null;
		if (!jsonData.isNull(KEY_OVERDUE_DATE)) {
			try {
				String overdueDateString = jsonData.getString(KEY_OVERDUE_DATE);
				if (!TextUtils.isEmpty(overdueDateString))
					overdueDate = overdueDateString;
			} catch (JSONException e) {
				// does not exist in json data
			}
		}
		this.returnDate = null;
		if (!jsonData.isNull(KEY_RETURN_DATE)) {
			try {
				String returnDateString = jsonData.getString(KEY_RETURN_DATE);
				if (!TextUtils.isEmpty(returnDateString))
					returnDate = returnDateString;
			} catch (JSONException e) {
				// does not exist in json data
			}
		}

	}

	/**
	 * Changes the caller's JSON by adding the profile under orderProfile before constructing.
	 * Example: a download profile, Braille media type and status number 20 yield a
	 * BrailleDownloadOrder. The same record with status 50 matches neither check and falls through
	 * to a plain Order.
	 */
	public static Order create(OrderProfile orderProfile, JSONObject jsonData) throws JSONException {
		if (orderProfile.isDownload()) {
			jsonData.put(KEY_ORDER_PROFILE, orderProfile.toJson());
			if (isJsonOrderInstanceOfBrailleDownloadOrder(jsonData))
				return new BrailleDownloadOrder(jsonData);
			else if (isJsonOrderInstanceOfDaisyDownloadOrder(jsonData))
				return new DaisyDownloadOrder(jsonData);
		}

		// Reached for non-download profiles and for download records that match neither subclass;
		// the put repeats the one above with the same value.
		jsonData.put(KEY_ORDER_PROFILE, orderProfile.toJson());
		return new Order(jsonData);
	}

	protected static boolean isJsonOrderInstanceOfBrailleDownloadOrder(JSONObject jsonData) {
		// A missing typWerkNr is passed to the lookup as -1, and a missing journal type reads as
		// 0, which is not 2.
		MediaType mediaType = MediaType.lookUpById(jsonData.optInt("typWerkNr", -1));
		// journal data type 2 denotes a braille text issue
		return ((mediaType == MediaType.BRAILLE || (mediaType == MediaType.JOURNAL && jsonData
				.optInt(KEY_JOURNAL_DATA_TYPE) == 2)) && isJsonOrderStatusLent(jsonData));
	}

	protected static boolean isJsonOrderInstanceOfDaisyDownloadOrder(JSONObject jsonData) {
		MediaType mediaType = MediaType.lookUpById(jsonData.optInt("typWerkNr", -1));
		// Journals whose type is not 2 land here, including a missing type read as 0, so a lent
		// journal record matches exactly one of the two checks.
		return ((mediaType == MediaType.AUDIO_BOOK
				|| mediaType == MediaType.VIDEO
				|| (mediaType == MediaType.JOURNAL && jsonData
						.optInt(KEY_JOURNAL_DATA_TYPE) != 2)) && isJsonOrderStatusLent(jsonData));
	}

	/**
	 * A missing status number reads as 0, which never equals ID_LENT (20), so such a record never
	 * becomes a download order.
	 */
	private static boolean isJsonOrderStatusLent(JSONObject jsonData) {
		int orderStatusNr = jsonData.optInt(KEY_ORDER_STATUS_NR);
		return orderStatusNr == OrderStatus.ID_LENT;
	}

	public Work getWork() {
		return work;
	}

	public OrderProfile getOrderProfile() {
		return orderProfile;
	}

	public int getOrderNr() {
		return orderNr;
	}

	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public String getLendDate() {
		return lendDate;
	}

	public String getOverdueDate() {
		return overdueDate;
	}

	public String getReturnDate() {
		return returnDate;
	}

	@Override
	public String toString() {
		return work.toString();
	}

	/**
	 * Uses the same three fields as equals, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getWork().hashCode();
		result = prime * result + getOrderProfile().hashCode();
		result = prime * result + orderNr;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because instanceof is used, a download subclass instance can compare equal here to a
		// plain Order with the same work, profile and number.
		if (!(obj instanceof Order))
			return false;
		Order other = (Order) obj;
		if (!work.equals(other.getWork()))
			return false;
		else if (!orderProfile.equals(other.getOrderProfile()))
			return false;
		else if (orderNr != other.getOrderNr())
			return false;
		return true;
	}

	/**
	 * Starts from the work's JSON and adds the order fields under the same keys the constructor
	 * reads for them, skipping null dates.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = work.toJson();
		jsonObject.put(KEY_ORDER_PROFILE, orderProfile.toJson());
		jsonObject.put(KEY_ORDER_NR, orderNr);
		jsonObject.put(KEY_ORDER_STATUS_NAME, orderStatus.getName());
		jsonObject.put(KEY_ORDER_STATUS_NR, orderStatus.getId());
		jsonObject.put(KEY_JOURNAL_DATA_TYPE, journalDataType);
		if (orderDate != null)
			jsonObject.put(KEY_ORDER_DATE, orderDate);
		if (lendDate != null)
			jsonObject.put(KEY_LEND_DATE, lendDate);
		if (overdueDate != null)
			jsonObject.put(KEY_OVERDUE_DATE, overdueDate);
		if (returnDate != null)
			jsonObject.put(KEY_RETURN_DATE, returnDate);
		return jsonObject;
	}
}
