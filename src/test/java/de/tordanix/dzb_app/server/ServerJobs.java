package de.tordanix.dzb_app.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.GenreLoader;
import de.tordanix.dzb_app.server.loader.OrderLoader;
import de.tordanix.dzb_app.server.loader.OrderProfileLoader;
import de.tordanix.dzb_app.server.loader.WorkLoader;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SearchQueryRequest;

/**
 * Runs the app's server jobs as the app joins them: actions through ServerActionHandler, read off
 * its finished broadcast; loaders with a listener, as the fragments and dialogs call them.
 */
final class ServerJobs {
    static final String ERIKA = "erika.muster@example.org";
    static final String ERIKA_PASSWORD = "Lesen2024";

    /** What a loader's listener was called with: the result, or the error code. */
    static final class Outcome<T> {
        T result;
        Integer errorCode;
    }

    private ServerJobs() {
    }

    /** Enqueues the action as the app does, runs the job and returns the return code it broadcast. */
    static int run(ServerAction action) throws Exception {
        int[] returnCode = {-1};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (action.equals(intent.getSerializableExtra(ServerActionHandler.EXTRA_SERVER_ACTION))) {
                    returnCode[0] = intent.getIntExtra(ServerActionHandler.EXTRA_RETURN_CODE, -1);
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(ServerActionHandler.SERVER_ACTION_FINISHED));
        ServerActionHandler.enqueueServerAction(action);
        Host.runEnqueuedJobs();
        broadcasts.unregisterReceiver(receiver);
        return returnCode[0];
    }

    static void logIn(String email, String password) throws Exception {
        if (run(LoginWithPasswordAction.create(email, password)) != 200) {
            throw new AssertionError("login of " + email + " failed");
        }
    }

    /** The work of the catalogue number, as a search by catalogue number finds it. */
    static Work work(Catalog catalog, int catalogNr) throws Exception {
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        request.setSearchCategory(SearchCategory.CATALOG_NR);
        request.setSearchTerm(String.valueOf(catalogNr));
        return works(request, 1).result.getWorkList().get(0);
    }

    static Outcome<CatalogQueryResult> works(CatalogQueryRequest request, int page) throws Exception {
        Outcome<CatalogQueryResult> outcome = new Outcome<>();
        new WorkLoader().calculate(new WorkLoader.CatalogQueryListener() {
            @Override
            public void catalogQuerySuccessful(CatalogQueryResult result) {
                outcome.result = result;
            }

            @Override
            public void catalogQueryFailed(int errorCode) {
                outcome.errorCode = errorCode;
            }
        }, request, page);
        Host.settle();
        return outcome;
    }

    static Outcome<ArrayList<Genre>> genres(GenreQueryRequest request) throws Exception {
        Outcome<ArrayList<Genre>> outcome = new Outcome<>();
        new GenreLoader().calculate(new GenreLoader.GenreQueryListener() {
            @Override
            public void genreQuerySuccessful(ArrayList<Genre> genreList) {
                outcome.result = genreList;
            }

            @Override
            public void genreQueryFailed(int errorCode) {
                outcome.errorCode = errorCode;
            }
        }, request);
        Host.settle();
        return outcome;
    }

    static Outcome<LinkedHashMap<MediaType, ArrayList<OrderProfile>>> orderProfiles() throws Exception {
        Outcome<LinkedHashMap<MediaType, ArrayList<OrderProfile>>> outcome = new Outcome<>();
        new OrderProfileLoader().calculate(new OrderProfileLoader.OrderProfileQueryListener() {
            @Override
            public void orderProfileQuerySuccessful(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap) {
                outcome.result = orderProfileMap;
            }

            @Override
            public void orderProfileQueryFailed(int errorCode) {
                outcome.errorCode = errorCode;
            }
        });
        Host.settle();
        return outcome;
    }

    static Outcome<MediaLibraryQueryResult> orders(MediaLibraryQueryRequest request, int page) throws Exception {
        Outcome<MediaLibraryQueryResult> outcome = new Outcome<>();
        new OrderLoader().calculate(new OrderLoader.MediaLibraryQueryListener() {
            @Override
            public void mediaLibraryQuerySuccessful(MediaLibraryQueryResult result) {
                outcome.result = result;
            }

            @Override
            public void mediaLibraryQueryFailed(int errorCode) {
                outcome.errorCode = errorCode;
            }
        }, request, page);
        Host.settle();
        return outcome;
    }
}
