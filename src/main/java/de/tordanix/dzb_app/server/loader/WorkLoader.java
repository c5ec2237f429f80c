/*
 * Loads one page of catalog works on a background thread, either the works of a series or the hits
 * of a catalog search. For a search, it turns the request's term, genre and advanced filters into
 * query-string pairs joined with "&". The server's JSON answer is parsed into a CatalogQueryResult
 * using the result list that matches the catalog's media type. The outcome is posted to the main
 * thread and given to whichever listener is stored when the task reports. The listener LiveData
 * and the future inherited from BaseLoader are shared between calculate and the running task.
 */
package de.tordanix.dzb_app.server.loader;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.work.works.books.Braille;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SearchQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SeriesQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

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

public class WorkLoader extends BaseLoader {

    /**
     * Holds only the latest listener; the background task reads it when it finishes, not when it
     * was started.
     */
    private MutableLiveData<CatalogQueryListener> queryListener = new MutableLiveData<>();

    /**
     * Downloads a list of books, audio books, ebooks or films from the server.
     * @param listener Listener for the callback of this method.<ul>
     *                 <li>If this method is called again with the same or another listener, the old callback is discarded without calling processor.catalogQuerySuccessful or processor.catalogQueryFailed</li>
     *                 <li>This callback is executed on the UI thread</li></ul>
     * @param request Request that contains the catalog or series to download.
     * @param page The page to be downloaded.
     */
    public void calculate(CatalogQueryListener listener, CatalogQueryRequest request, int page) {
        // MutableLiveData.setValue must run on the main thread, so calculate (and the setFuture
        // below) must be called from there.
        this.queryListener.setValue(listener);

        // While a load is running, a new call only swaps the listener: its request and page are
        // ignored, and the running task reports its own result to the new listener.
        if (!isRunning()) {
            // The reference lets the task check whether its own future was cancelled; the future
            // only exists after submit returns.
            AtomicReference<Future<?>> ownFuture = new AtomicReference<>();
            ownFuture.set(ApplicationInstance.getExecutorService().submit(() -> {
                CatalogQueryResult result = null;
                ServerCommunicationException exception = null;
                try {
                    // A server or parse failure is kept as a return code rather than thrown, so
                    // the listener is always told either way.
                    result = queryCatalog(request, page);
                } catch (ServerCommunicationException e) {
                    exception = e;
                } catch (JSONException e) {
                    Timber.d("parsing error: %1$s", e.getMessage());
                    exception = new ServerCommunicationException(ServerUtilities.RC_SERVER_RESPONSE_ERROR); //Parsing error
                }

                // A cancel(true) through BaseLoader still lets the task run to this point, and
                // RC_CANCELLED then replaces any result or earlier error.
                if (ownFuture.get() != null && ownFuture.get().isCancelled()) { // null: the task ended before its future was stored
                    exception = new ServerCommunicationException(ServerUtilities.RC_CANCELLED); //Cancelled
                }

                // Copied into an effectively final local so the posted lambda can capture it.
                CatalogQueryResult finalResult = result;
                if (queryListener.getValue() != null) {
                    if (exception != null) {
                        ServerCommunicationException finalException = exception;
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue().catalogQueryFailed(finalException.getReturnCode()));
                    } else {
                        // The listener is read again when the posted runnable runs, so a listener
                        // set between posting and running receives the result.
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue()
                                .catalogQuerySuccessful(finalResult));
                    }
                }
            }));
            // Stored after submit returns; if the task has already finished, isRunning reports
            // false because the future is done.
            setFuture(ownFuture.get());
        }
    }

    /**
     * Returns one page of results or throws; any request that is not a SeriesQueryRequest is
     * treated as a SearchQueryRequest.
     */
    private static CatalogQueryResult queryCatalog(CatalogQueryRequest request, int page) throws ServerCommunicationException, JSONException {
        JSONObject response;
        if (request instanceof SeriesQueryRequest) {
            //Query server for the works of a series
            response = ServerUtilities.queryServer(DzbQuery.querySeries(((SeriesQueryRequest)request).getCatalog().getMediaType(),
                    ((SeriesQueryRequest)request).getSeries(), page));
        } else {
            //Query server for catalog search entries
            SearchQueryRequest searchQueryRequest = (SearchQueryRequest)request;

            //Query parameter
            ArrayList<String> params = new ArrayList<>();

            // Without a search term, no term pair is added and only the genre and advanced filters
            // narrow the search.
            if (searchQueryRequest.hasSearchTerm()) {
                //Check if request doesn't make any sense
                if(searchQueryRequest.getSearchCategory()==SearchCategory.CATALOG_NR &&
                        !searchQueryRequest.getSearchTerm().matches("\\d+")) //"\d" means one digit, "+" means at least one
                {
                    // Rejected before any network call, e.g. the term "12a" fails the digits-only
                    // pattern while "123" passes.
                    throw new ServerCommunicationException(ServerUtilities.RC_INVALID_CATALOG_NR); //Invalid catalog number
                }

                //URL encoding
                String searchTerm;
                try {
                    // Encodes the term for the query string, e.g. "a b&c" becomes "a+b%26c", so an
                    // "&" in the term cannot split the parameters.
                    searchTerm = URLEncoder.encode(searchQueryRequest.getSearchTerm(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR); //Encoding error
                } catch (Throwable throwable) {
                    throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
                }

                //Check if the string is valid
                if (searchTerm != null) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$s",
                            searchQueryRequest.getSearchCategory().getCommand(),
                            searchTerm));
                } else {
                    throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
                }
            }

            //Filter the genre
            if (!searchQueryRequest.hasDefaultGenre()) {
                // Only a non-default genre is sent, as "Kategorie=" followed by its numeric id.
                params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                        "Kategorie",
                        searchQueryRequest.getGenre().getId()));
            }

            //Advanced queries
            if (searchQueryRequest.hasAdvancedParams()) {
                AdvancedCatalogQueryParams advancedParams = searchQueryRequest.getAdvancedParams();

                if (advancedParams.hasMinLendDate()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$s",
                            "AusleihbarSeit",
                            Helpers.formatDate(advancedParams.getMinLendDate())));
                }

                if (advancedParams.hasMaxLendDate()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$s",
                            "AusleihbarBis",
                            Helpers.formatDate(advancedParams.getMaxLendDate())));
                }

                if (advancedParams.hasMinPublicationYear()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "ErscheinungsjahrVon",
                            advancedParams.getMinPublicationYear()));
                }

                if (advancedParams.hasMaxPublicationYear()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "ErscheinungsjahrBis",
                            advancedParams.getMaxPublicationYear()));
                }

                //Run time is given in hours, the server expects seconds
                if (advancedParams.hasMinRunTime()) {
                    // For example, a minimum of 2 hours is sent as SpieldauerVon=7200.
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "SpieldauerVon",
                            advancedParams.getMinRunTime()*3600));
                }

                if (advancedParams.hasMaxRunTime()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "SpieldauerBis",
                            advancedParams.getMaxRunTime()*3600));
                }

                if (advancedParams.hasMinNumberOfVolumes()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "MinAnzBand",
                            advancedParams.getMinNumberOfVolumes()));
                }

                if (advancedParams.hasMaxNumberOfVolumes()) {
                    params.add(String.format(Locale.ROOT, "%1$s=%2$d",
                            "MaxAnzBand",
                            advancedParams.getMaxNumberOfVolumes()));
                }

                // The download and Braille font options are sent only for the Braille and ebook
                // catalogs; other media types ignore them.
                switch(searchQueryRequest.getCatalog().getMediaType())
                {
                    case BRAILLE:
                    case EBOOK:
                        // For these two media types this pair is added whenever advanced params
                        // are present, so the default pair below is then never used.
                        params.add(String.format("DownloadMuss=%1$s",
                                advancedParams.getMustBeDownloadable()));

                        // Each font adds its own BrlSchrift pair, so two selected fonts give the
                        // key twice in the query string.
                        for(Braille.Font brailleFont : advancedParams.getBrailleFontList())
                        {
                            params.add(String.format("BrlSchrift=%1$s",
                                    brailleFont.id));
                        }

                        break;
                    default:
                        //Do nothing.
                }


            }

            //Default
            if (params.isEmpty()) {
                // With no term, no genre filter and no advanced pair, the person-and-title command
                // is sent with an empty value. The pairs are joined with "&", e.g.
                // "Kategorie=5&MinAnzBand=2".
                params.add(String.format(Locale.ROOT, "%1$s=",
                        SearchCategory.PERSON_AND_TITLE.getCommand()));
            }


            //Query server
            response = ServerUtilities.queryServer(DzbQuery.queryCatalog(searchQueryRequest.getCatalog().getMediaType(), searchQueryRequest.getSortMethod(), page),
                    TextUtils.join("&", params));
        }

        //Return value
        CatalogQueryResult catalogQueryResult = new CatalogQueryResult();

        //Parsing
        catalogQueryResult.setOverallNumberOfResults(response.getInt(KEY_NUMBER_OF_RESULTS));

        // The hit count is read with getInt first, so a response without it throws JSONException,
        // which calculate reports as RC_SERVER_RESPONSE_ERROR.
        String searchResultsKey;

        // Series and search requests alike choose the result list by the catalog's media type,
        // since each type's hits arrive under a different key.
        switch (request.getCatalog().getMediaType()) {
            case VIDEO:
                searchResultsKey = KEY_VIDEO_LIST;
                break;
            case AUDIO_BOOK:
                searchResultsKey = KEY_AUDIO_BOOK_LIST;
                break;
            case BRAILLE:
                searchResultsKey = KEY_BRAILLE_LIST;
                break;
            case EBOOK:
                searchResultsKey = KEY_EBOOK_LIST;
                break;
            default:
                // isNull is true for a key that is absent, so for any other media type the result
                // holds only the hit count and no works.
                searchResultsKey = "undefined";
        }


        //Get the correct list of search results for parsing to a catalog title
        if (!response.isNull(searchResultsKey)) {
            // A null or missing list leaves the result empty rather than failing.
            JSONArray rawCatalogQueryList = response.getJSONArray(searchResultsKey);


            //Parse into searchResultCatalogTitles
            for (int i = 0; i < rawCatalogQueryList.length(); i++) {
                // Each element must be a JSON object; any other value throws JSONException and the
                // whole page is reported as a parse error.
                catalogQueryResult.addWork(rawCatalogQueryList.getJSONObject(i));
            }
        }

        // Return the result
        return catalogQueryResult;
    }

    //JSON keys
    private static final String KEY_NUMBER_OF_RESULTS = "anzTreffer";
    /**
     * Keys of the per-media-type result lists; each response carries the list for the queried
     * catalog.
     */
    private static final String KEY_BRAILLE_LIST = "trefferBraille";
    private static final String KEY_EBOOK_LIST = "trefferEpub";
    private static final String KEY_AUDIO_BOOK_LIST = "trefferDaisy";
    private static final String KEY_VIDEO_LIST = "trefferFilm";

    //Callbacks
    public interface CatalogQueryListener {
        /**
         * Both callbacks are posted through the main handler, so they run on the UI thread.
         */
        void catalogQuerySuccessful(CatalogQueryResult catalogQueryResult);
        /**
         * Receives the return code of the ServerCommunicationException, e.g. RC_INVALID_CATALOG_NR
         * or RC_CANCELLED.
         */
        void catalogQueryFailed(int errorCode);
    }
}
