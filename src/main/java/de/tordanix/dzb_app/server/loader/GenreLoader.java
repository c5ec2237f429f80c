package de.tordanix.dzb_app.server.loader;

import androidx.lifecycle.MutableLiveData;

import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerCommunicationException;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GenreLoader extends BaseLoader {

    private MutableLiveData<GenreQueryListener> queryListener = new MutableLiveData<>();

    /**
     * Downloads a list of genres from the server and caches it, unless it is already cached. The cached list is
     * passed to the callback.
     * @param listener Listener for the callback of this method.<ul>
     *                 <li>If this method is called again with the same or another listener, the old callback is discarded without calling processor.genreQuerySuccessful or processor.genreQueryFailed</li>
     *                 <li>This callback is executed on the UI thread</li></ul>
     * @param request Request that contains the catalog, the depth of the genre tree and optionally a minimum lend date.
     */
    public void calculate(GenreQueryListener listener, GenreQueryRequest request) {
        // The listener is replaced before the running check, so a call made during a load
        // redirects that load's result to the new listener.
        this.queryListener.setValue(listener);

        // Only one load runs at a time; while one is running, the request given here is ignored
        // and the running load's request is used.
        if (!isRunning()) {
            AtomicReference<Future<?>> ownFuture = new AtomicReference<>();
            ownFuture.set(ApplicationInstance.getExecutorService().submit(() -> {
                ServerCommunicationException exception = null;
                // The server is only queried when nothing is cached for this request; on a cache
                // hit the callback gets the cached list straight away.
                if(ApplicationInstance.getInstance().getCachedGenreList(request)==null) {
                    try {
                        ApplicationInstance.getInstance().cacheGenreList(request, queryGenres(request));
                    } catch (ServerCommunicationException e) {
                        exception = e;
                    } catch (JSONException e) {
                        Timber.d("parsing error: %1$s", e.getMessage());
                        exception = new ServerCommunicationException(ServerUtilities.RC_SERVER_RESPONSE_ERROR); //Parsing error
                    }
                }

                // A cancelled future always reports code 1000, even if the download itself
                // finished or failed with another error.
                if (ownFuture.get() != null && ownFuture.get().isCancelled()) { // null: the task ended before its future was stored
                    exception = new ServerCommunicationException(ServerUtilities.RC_CANCELLED); //Cancelled
                }

                if (queryListener.getValue() != null) {
                    if (exception != null) {
                        ServerCommunicationException finalException = exception;
                        // The listener is read again on the main thread when the post runs, so a
                        // listener set in between receives the result.
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue().genreQueryFailed(finalException.getReturnCode()));
                    } else {
                        // The list passed on is read back from the cache, not taken from the query
                        // result.
                        ApplicationInstance.getMainHandler().post(() -> queryListener.getValue()
                                .genreQuerySuccessful(ApplicationInstance.getInstance().getCachedGenreList(request)));
                    }
                }
            }));
            setFuture(ownFuture.get());
        }
    }

    /**
     * Downloads the genres of the request's catalog up to the requested level.
     * @param request Catalog, level and optional minimum lend date
     * @return Returns a list of genres.
     * @throws ServerCommunicationException If the server query fails.
     * @throws JSONException If the server response cannot be parsed.
     */
    private static ArrayList<Genre> queryGenres(GenreQueryRequest request) throws ServerCommunicationException, JSONException {
        //Query server
        JSONObject response;
        // The minimum lend date is sent only when the request has one; otherwise the shorter query
        // form is used.
        if(request.hasMinLendDate()) {
            response = ServerUtilities.queryServer(DzbQuery.genreList(request.getCatalog().getMediaType(), request.getLevel(), request.getMinLendDate()));
        } else {
            response = ServerUtilities.queryServer(DzbQuery.genreList(request.getCatalog().getMediaType(), request.getLevel()));
        }

        //Return value
        ArrayList<Genre> returnValue = new ArrayList<>();

        //Parsing
        if(!response.isNull(KEY_GENRE_LIST)) {
            JSONArray rawGenreList = response.getJSONArray(KEY_GENRE_LIST);

            for (int i = 0; i < rawGenreList.length(); i++) {
                returnValue.add(new Genre(rawGenreList.getJSONObject(i)));
            }
        }

        //Return the result
        return returnValue;
    }

    //JSON keys
    private static final String KEY_GENRE_LIST = "trefferSystematik";

    //Callbacks
    public interface GenreQueryListener {
        void genreQuerySuccessful(ArrayList<Genre> genreList);
        void genreQueryFailed(int errorCode);
    }
}
