/*
 * Collects the orders returned by a media-library query, grouped by order status, together with
 * overall counts of lent and non-lent orders and an offline flag. Orders arrive either as JSON
 * objects, which Order.create turns into orders for a given profile, or as ready Order objects.
 * Each order is appended to the list for its status, and the list is created the first time that
 * status appears. addOrdersFromPreviousRequest merges this result's groups into an earlier map, so
 * that paged loads accumulate.
 */
package de.tordanix.dzb_app.server.loader.order_loader;

import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.OrderStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaLibraryQueryResult implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private LinkedHashMap<OrderStatus, ArrayList<Order>> orderByOrderStatusMap = new LinkedHashMap<>();
    /**
     * The counters are set by callers and are not derived from the map contents.
     */
    private int overallNumberOfLentOrders = 0;
    private int overallNumberOfNonLentOrders = 0;
    private boolean offline = false;

    // Methods: Orders
    public LinkedHashMap<OrderStatus, ArrayList<Order>> getOrderByOrderStatusMap() {
        return this.orderByOrderStatusMap;
    }

    public void addOrder(OrderProfile orderProfile, JSONObject orderJsonObject) throws JSONException {
        // Add the order object
        this.addOrder(Order.create(orderProfile, orderJsonObject));
    }
    public void addOrder(Order newOrder) {
        // Get the associated order list
        OrderStatus orderStatus = newOrder.getOrderStatus();
        ArrayList<Order> orderList = this.orderByOrderStatusMap.get(orderStatus);

        // Set up a new list, if necessary
        if (orderList == null) {
            // LinkedHashMap keeps statuses in the order in which they were first added, so groups
            // iterate in arrival order.
            orderList = new ArrayList<>();
            this.orderByOrderStatusMap.put(orderStatus, orderList);
        }

        // Add the order object
        orderList.add(newOrder);
    }
    public void addOrdersFromPreviousRequest(LinkedHashMap<OrderStatus, ArrayList<Order>> orderByOrderStatusMap) {
        // For each status in this result, its orders are appended after the earlier ones, or the
        // status is added as a new key at the end. Example: previous {A:[a1]} plus this {A:[a2],
        // B:[b1]} gives {A:[a1, a2], B:[b1]}.
        LinkedHashMap<OrderStatus, ArrayList<Order>> newOrderByOrderStatusMap = this.orderByOrderStatusMap;
        for (OrderStatus orderStatus : newOrderByOrderStatusMap.keySet()) {
            if (orderByOrderStatusMap.containsKey(orderStatus)) {
                orderByOrderStatusMap.get(orderStatus).addAll(newOrderByOrderStatusMap.get(orderStatus));
            } else {
                orderByOrderStatusMap.put(orderStatus, newOrderByOrderStatusMap.get(orderStatus));
            }
        }
        // The passed map is changed in place and becomes this result's map, so the caller's map
        // and this object now share the same map and lists.
        this.orderByOrderStatusMap = orderByOrderStatusMap;
    }

    // Methods: Query result
    public int getOverallNumberOfAllOrders() {
        // Sum of the two separately set counters, e.g. 3 lent + 5 non-lent gives 8.
        return this.overallNumberOfLentOrders + this.overallNumberOfNonLentOrders;
    }

    public int getOverallNumberOfLentOrders() {
        return this.overallNumberOfLentOrders;
    }

    public void setOverallNumberOfLentOrders(int overallNumberOfLentOrders) {
        this.overallNumberOfLentOrders = overallNumberOfLentOrders;
    }

    public int getOverallNumberOfNonLentOrders() {
        return this.overallNumberOfNonLentOrders;
    }

    public void setOverallNumberOfNonLentOrders(int overallNumberOfNonLentOrders) {
        this.overallNumberOfNonLentOrders = overallNumberOfNonLentOrders;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
