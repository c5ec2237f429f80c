package de.tordanix.dzb_app.server.loader;

import androidx.lifecycle.MutableLiveData;

import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class OrderProfileLoader extends BaseLoader {

    private MutableLiveData<OrderProfileQueryListener> queryListener = new MutableLiveData<>();

    /**
     * Downloads the list of your order profiles from the server and stores it in the settings, unless it is already
     * stored. The stored map is passed to the callback.
     * @param listener Listener for the callback of this method.<ul>
     *                 <li>If this method is called again with the same or another listener, the old callback is discarded without calling processor.orderProfileQuerySuccessful or processor.orderProfileQueryFailed</li>
     *                 <li>This callback is executed on the UI thread</li></ul>
     */
    public void calculate(OrderProfileQueryListener listener) {
        this.queryListener.setValue(listener);

        if (!isRunning()) {
            setFuture(ApplicationInstance.getExecutorService().submit(() -> {
                SettingsManager settingsManager = SettingsManager.getInstance();
                ServerCommunicationException exception = null;
                // The profile list is fetched only when none is stored; once stored, later calls
                // return it without a server query.
                if(settingsManager.getOrderProfileMap()==null) {
                    try {
                        // The parsed map is stored in the settings before the callback, which then
                        // reads it back from there.
                        settingsManager.setOrderProfileMap(OrderProfile.fromJsonArray(ServerUtilities.queryServer(DzbQuery.orderProfileList())
                                .getJSONArray(KEY_ORDER_PROFILE_LIST)));
                    } catch (ServerCommunicationException e) {
                        exception = e;
                    } catch (JSONException e) {
                        // A JSON error becomes code 1012; this loader does not log the parse
                        // message.
                        exception = new ServerCommunicationException(ServerUtilities.RC_SERVER_RESPONSE_ERROR); //Parsing error
                    }
                }

                // Cancellation replaces any outcome with code 1000.
                if (this.getFuture() != null && this.getFuture().isCancelled()) { // null: the task ended before its future was stored
                    exception = new ServerCommunicationException(ServerUtilities.RC_CANCELLED); //Cancelled
                }

                if (queryListener.getValue() != null) {
                    if (exception != null) {
                        ServerCommunicationException finalException = exception;
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue().orderProfileQueryFailed(finalException.getReturnCode()));
                    } else {
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue()
                                .orderProfileQuerySuccessful(SettingsManager.getInstance().getOrderProfileMap()));
                    }
                }
            }));
        }
    }

    //JSON keys
    public static final String KEY_ORDER_PROFILE_LIST = "trefferProfil";

    //Callbacks
    public interface OrderProfileQueryListener {
        void orderProfileQuerySuccessful(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap);
        void orderProfileQueryFailed(int errorCode);
    }
}
