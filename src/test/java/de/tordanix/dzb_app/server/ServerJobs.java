/*
 * Turns four callback-based loaders into blocking calls for tests. Each method creates an Outcome
 * and hands the loader an anonymous listener that stores either the result or the error code in
 * it. It then calls Host.settle() and returns the Outcome, which holds only what the listener
 * stored before that call returned. If neither callback ran by then, both fields are still null.
 * work() builds a catalogue-number search, runs it through works() and reads the first work of
 * page 1.
 */
package de.tordanix.dzb_app.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import de.tordanix.dzb_app.Host;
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
 * Runs the app's loaders as the app joins them: with a listener, as the fragments and dialogs call
 * them (the actions: Host.run).
 */
final class ServerJobs {

    /** What a loader's listener was called with: the result, or the error code. */
    static final class Outcome<T> {
        /**
         * Set by the success callback; stays null after a failure or when no callback ran.
         */
        T result;
        /**
         * Boxed so that null can mean no failure was reported; set only by the failure callback.
         */
        Integer errorCode;
    }

    private ServerJobs() {
    }

    /** The work of the catalogue number, as a search by catalogue number finds it. */
    static Work work(Catalog catalog, int catalogNr) throws Exception {
        // The request a search by catalogue number uses: category CATALOG_NR and the number as
        // decimal text, e.g. 5001 becomes "5001".
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        request.setSearchCategory(SearchCategory.CATALOG_NR);
        request.setSearchTerm(String.valueOf(catalogNr));
        // On failure the result is null and this line throws, and an empty work list throws as
        // well, so callers get a work or an exception.
        return works(request, 1).result.getWorkList().get(0);
    }

    /**
     * page goes straight to WorkLoader with the listener and request; the callers here pass 1 for
     * the first page.
     */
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
        // Host.settle() runs between starting the loader and returning the Outcome, so callers
        // read the fields only after it has returned.
        Host.settle();
        return outcome;
    }

    /**
     * Genre query in the same listener-to-Outcome pattern; the list is stored exactly as the
     * listener receives it.
     */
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

    /**
     * Takes no request; the listener receives a map from each media type to that type's order
     * profiles.
     */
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

    /**
     * Same pattern for the media library query; ServerSteps reads page 1 through here and treats a
     * null result as failure.
     */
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
