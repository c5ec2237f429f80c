package de.tordanix.dzb_app.server.loader;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.order.OrderStatus;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OrderLoader extends BaseLoader {


    private MutableLiveData<MediaLibraryQueryListener> queryListener = new MutableLiveData<>();

    /**
     * Downloads a list of your orders (or archived works, if the order profile is an archive) from the server.
     * @param listener Listener for the callback of this method. This callback is executed on the UI thread.
     * @param request Request that contains the order profile, the sort method and an optional search term.
     * @param page The page to be downloaded.
     */
    public void calculate(MediaLibraryQueryListener listener, MediaLibraryQueryRequest request, int page) {
        // The listener is replaced even if a load is running, and then the page and request of
        // this call are dropped.
        this.queryListener.setValue(listener);

        if (!isRunning()) {
            AtomicReference<Future<?>> ownFuture = new AtomicReference<>();
            ownFuture.set(ApplicationInstance.getExecutorService().submit(() -> {
                MediaLibraryQueryResult result = null;
                ServerCommunicationException exception = null;
                try {
                    result = queryOrders(request, page);
                } catch (ServerCommunicationException e) {
                    exception = e;
                } catch (JSONException e) {
                    Timber.d("parsing error: %1$s", e.getMessage());
                    exception = new ServerCommunicationException(ServerUtilities.RC_SERVER_RESPONSE_ERROR); //Parsing error
                }

                // Cancellation overrides both a result and any earlier error with code 1000.
                if (ownFuture.get() != null && ownFuture.get().isCancelled()) { // null: the task ended before its future was stored
                    exception = new ServerCommunicationException(ServerUtilities.RC_CANCELLED); //Cancelled
                }

                MediaLibraryQueryResult finalResult = result;
                if (queryListener.getValue() != null) {
                    if (exception != null) {
                        ServerCommunicationException finalException = exception;
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue().mediaLibraryQueryFailed(finalException.getReturnCode()));
                    } else {
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue()
                                .mediaLibraryQuerySuccessful(finalResult));
                    }
                }
            }));
            setFuture(ownFuture.get());
        }
    }

    private static MediaLibraryQueryResult queryOrders(MediaLibraryQueryRequest request, int page) throws ServerCommunicationException, JSONException {
        MediaLibraryQueryResult mediaLibraryQueryResult = new MediaLibraryQueryResult();

        // Without an order profile there is nothing to query, so the call fails with 1004 before
        // any server request.
        if(request==null || !request.hasOrderProfile()) {
            throw new ServerCommunicationException(ServerUtilities.RC_NO_ORDER_PROFILE); //No order profile
        }

        //Query parameter
        ArrayList<String> params = new ArrayList<>();

        if (request.hasSearchTerm()) {
            //Check if request doesn't make any sense
            if(request.getSearchCategory()==SearchCategory.CATALOG_NR &&
                    !request.getSearchTerm().matches("\\d+")) //"\d" means one digit, "+" means at least one
            {
                throw new ServerCommunicationException(ServerUtilities.RC_INVALID_CATALOG_NR); //Invalid catalog number
            }

            //URL encoding
            String searchTerm;
            try {
                searchTerm = URLEncoder.encode(request.getSearchTerm(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR); //Encoding error
            } catch (Throwable throwable) {
                throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
            }

            //Check if the string is valid
            if (searchTerm != null) {
                params.add(String.format(Locale.ROOT, "%1$s=%2$s",
                        request.getSearchCategory().getCommand(),
                        searchTerm));
            } else {
                throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
            }
        }

        //Default
        if (params.isEmpty()) {
            params.add(String.format(Locale.ROOT, "%1$s=",
                    SearchCategory.PERSON_AND_TITLE.getCommand()));
        }

        // Archive profiles use a different query and list key, and each entry gets fixed order
        // fields so it parses like an order.
        if (request.getOrderProfile().isArchive()) {
            //Query server for archive entries
            JSONObject response = ServerUtilities.queryServer(DzbQuery.queryArchive(request.getOrderProfile(), request.getSortMethod(), page),
                    TextUtils.join("&", params));

            //Parsing
            mediaLibraryQueryResult.setOverallNumberOfNonLentOrders(response.getInt(KEY_NUMBER_OF_RESULTS));

            //Get the list of archive entries for parsing
            if(!response.isNull(KEY_ARCHIVE_LIST)) {
                JSONArray rawArchiveList = response.getJSONArray(KEY_ARCHIVE_LIST);

                //Parse into JSON format
                for (int i = 0; i < rawArchiveList.length(); i++) {
                    JSONObject rawArchiveWork = rawArchiveList.getJSONObject(i);
                    // Archive entries get order number 0 and status 120 plus the archived display
                    // text, which addOrder reads.
                    rawArchiveWork.put("bestNr", 0);
                    rawArchiveWork.put("bestStatusNr", OrderStatus.ID_ARCHIVED);
                    rawArchiveWork.put("bestStatus", ApplicationInstance.getResourceString(R.string.orderStatusArchived)); //Display text

                    //Create the archive entries
                    mediaLibraryQueryResult.addOrder(request.getOrderProfile(), rawArchiveWork);
                }
            }
        } else {
            // Lent works are fetched only on page 1 and never for journals, so they appear once at
            // the top of the list.
            if(page == 1 && request.getOrderProfile().getMediaType()!=MediaType.JOURNAL) {
                //Query server for lent works
                JSONObject response = ServerUtilities.queryServer(DzbQuery.queryOrderProfileForLentEntries(request.getOrderProfile(), request.getSortMethod(), 1),
                        TextUtils.join("&", params));

                //Parsing
                mediaLibraryQueryResult.setOverallNumberOfLentOrders(response.getInt(KEY_NUMBER_OF_RESULTS));

                //Get the list of lent entries for parsing
                if(!response.isNull(KEY_ORDER_LIST)) {
                    JSONArray rawOrderList = response.getJSONArray(KEY_ORDER_LIST);
                    //Create the entries
                    for (int i = 0; i < rawOrderList.length(); i++) {
                        JSONObject rawAdvancedWork = rawOrderList.getJSONObject(i);
                        mediaLibraryQueryResult.addOrder(request.getOrderProfile(), rawAdvancedWork);
                    }
                }
            }

            //Query server for the order profile's non-lent entries
            JSONObject response = ServerUtilities.queryServer(DzbQuery.queryOrderProfile(request.getOrderProfile(), request.getSortMethod(), page),
                    TextUtils.join("&", params));

            //Parsing
            mediaLibraryQueryResult.setOverallNumberOfNonLentOrders(response.getInt(KEY_NUMBER_OF_RESULTS));

            //Get the list of non-lent entries for parsing
            if(!response.isNull(KEY_ORDER_LIST)) {
                JSONArray rawOrderList = response.getJSONArray(KEY_ORDER_LIST);
                //Create the entries
                for (int i = 0; i < rawOrderList.length(); i++) {
                    JSONObject rawAdvancedWork = rawOrderList.getJSONObject(i);
                    mediaLibraryQueryResult.addOrder(request.getOrderProfile(), rawAdvancedWork);
                }
            }
        }

        // Return the result
        return mediaLibraryQueryResult;
    }

    //JSON keys
    public static final String KEY_NUMBER_OF_RESULTS = "anzTreffer";
    public static final String KEY_ORDER_LIST = "trefferBestellung";
    public static final String KEY_ARCHIVE_LIST = "trefferArchiv";

    //Callbacks
    public interface MediaLibraryQueryListener {
        void mediaLibraryQuerySuccessful(MediaLibraryQueryResult orderProfileQueryResult);
        void mediaLibraryQueryFailed(int errorCode);
    }
}
