/*
 * Runs catalogue queries through ServerJobs against the server that Host.server() selects. The
 * queries are work searches by speaker, genre, advanced filters, sort order, page and catalogue
 * number, one series query, and genre lists with counts. Each test builds a request, passes it
 * with a page number to works or to genres, and compares catalogue numbers, titles or
 * name-and-count strings in the order returned, so the server's ordering is part of every
 * expectation. setUp does nothing but select the server.
 */
package de.tordanix.dzb_app.server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SearchQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SeriesQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;
import de.tordanix.dzb_app.util.Helpers;

import static de.tordanix.dzb_app.server.ServerJobs.genres;
import static de.tordanix.dzb_app.server.ServerJobs.works;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The catalogue's jobs against the stand-in (stubs/catalogue.json): searches as StartFragment,
 * SearchResultsFragment, WorkDetailsFragment and the filter dialog build them, series, genres and
 * novelties. None needs a login.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void searchBySpeaker() throws Exception {
        // WorkDetailsFragment's speaker link: the speaker's name in the speaker category
        SearchQueryRequest request = new SearchQueryRequest(Catalog.audioBooks());
        request.setSearchTerm("Martin Kern");
        request.setSearchCategory(SearchCategory.SPEAKER);

        // works fetches page 1 and returns an Outcome; result is read directly, and as the
        // refused-number test below shows, an error leaves it null.
        CatalogQueryResult result = works(request, 1).result;

        // Both hits fit on page 1, so the overall count and the list length agree at 2.
        assertEquals(2, result.getOverallNumberOfResults());
        assertEquals(List.of(10001, 10003), catalogNrs(result));
        assertEquals("Der Tote im Moor", result.getWorkList().get(0).getTitle());
    }

    @Test
    public void searchByGenre() throws Exception {
        SearchQueryRequest request = new SearchQueryRequest(Catalog.brailleBooks());
        // The genre is built from JSON with systematikNr 3856 at level 2, and braille books 20002
        // and 20003 match it.
        request.setGenre(new Genre(new JSONObject("{\"systematikNr\": 3856, \"stufe\": 2, \"name\": \"Historische Romane\"}")));

        assertEquals(List.of(20002, 20003), catalogNrs(works(request, 1).result));
    }

    @Test
    public void searchWithAdvancedFilters() throws Exception {
        // the filter dialog's run time (hours) and publication year
        SearchQueryRequest request = new SearchQueryRequest(Catalog.audioBooks());
        // Only these two minimums are set, and they narrow the audio books to 10001 and 10003.
        AdvancedCatalogQueryParams params = AdvancedCatalogQueryParams.create();
        params.setMinRunTime(5);
        params.setMinPublicationYear(2020);
        request.setAdvancedParams(params);

        assertEquals(List.of(10001, 10003), catalogNrs(works(request, 1).result));
    }

    @Test
    public void allDownloadableBrailleBooks() throws Exception {
        // StartFragment's "all downloadable books" on the braille catalogue
        SearchQueryRequest request = new SearchQueryRequest(Catalog.brailleBooks());
        AdvancedCatalogQueryParams params = AdvancedCatalogQueryParams.create();
        params.setMustBeDownloadable(true);
        request.setAdvancedParams(params);

        // The expected order 20002, 20001, 20004 is the server's, not numeric; 20003, which the
        // genre search finds, is not among the downloadable ones.
        assertEquals(List.of(20002, 20001, 20004), catalogNrs(works(request, 1).result));
    }

    @Test
    public void searchSortedByTitleDescending() throws Exception {
        SearchQueryRequest request = new SearchQueryRequest(Catalog.brailleBooks());
        request.setSortMethod(SortMethod.TITLE_DESC);

        List<String> titles = works(request, 1).result.getWorkList().stream().map(Work::getTitle).collect(Collectors.toList());

        // Descending by title: Kleine comes before Die because K follows D, Die before Der because
        // i follows r, and Der Tote before Der Salzbaron because T follows S.
        assertEquals(List.of("Kleine Liederfibel", "Die Salzhändlerin", "Der Tote im Moor", "Der Salzbaron"), titles);
    }

    @Test
    public void secondPageOfResults() throws Exception {
        // 5 audio books and 52 episodes by name: the second page of 50 holds the last 7 episodes
        CatalogQueryResult result = works(new SearchQueryRequest(Catalog.audioBooks()), 2).result;

        assertEquals(57, result.getOverallNumberOfResults());
        assertEquals(IntStream.rangeClosed(15046, 15052).boxed().collect(Collectors.toList()), catalogNrs(result));
        assertEquals("Das große Finale", result.getWorkList().get(6).getTitle());
    }

    @Test
    public void catalogueNumberThatIsNoNumberIsRefused() throws Exception {
        SearchQueryRequest request = new SearchQueryRequest(Catalog.audioBooks());
        request.setSearchCategory(SearchCategory.CATALOG_NR);
        request.setSearchTerm("10001a");

        ServerJobs.Outcome<CatalogQueryResult> outcome = works(request, 1);

        // A malformed number is refused: result is null and the Outcome carries error code 1005
        // instead.
        assertNull(outcome.result);
        assertEquals(Integer.valueOf(1005), outcome.errorCode);
    }

    @Test
    public void unknownCatalogueNumberFindsNothing() throws Exception {
        SearchQueryRequest request = new SearchQueryRequest(Catalog.audioBooks());
        request.setSearchCategory(SearchCategory.CATALOG_NR);
        request.setSearchTerm("99999");

        CatalogQueryResult result = works(request, 1).result;

        // A well-formed but unknown number is no error: the result exists with a count of 0 and an
        // empty list, unlike the refused term above.
        assertEquals(0, result.getOverallNumberOfResults());
        assertEquals(List.of(), result.getWorkList());
    }

    @Test
    public void seriesInEpisodeOrder() throws Exception {
        Series series = new Series(new JSONObject("{\"famNr\": 901, \"famTitel\": \"Die Leuchtturm-Detektive\"}"));

        CatalogQueryResult result = works(new SeriesQueryRequest(Catalog.audioBooks(), series), 1).result;

        // The series has 52 episodes in all but page 1 holds 50, and the first is episode 1, which
        // shows the list is in episode order.
        assertEquals(52, result.getOverallNumberOfResults());
        assertEquals(50, result.getWorkList().size());
        Work first = result.getWorkList().get(0);
        assertEquals("Das Licht im Nebel", first.getTitle());
        assertEquals(1, first.getEpisodeNr());
        assertEquals(series, first.getSeries());
    }

    @Test
    public void genresWithNumberOfWorks() throws Exception {
        // SelectGenreDialog's request: the whole tree (level 3)
        ArrayList<Genre> genres = genres(new GenreQueryRequest(Catalog.audioBooks())).result;

        // In this data, each of Romane, Sachbuch and Kinder counts the sum of the two entries
        // listed after it: 1 + 1 = 2, 1 + 1 = 2 and 52 + 1 = 53.
        assertEquals(List.of("Romane und Erzählungen 2", "Kriminalromane 1", "Historische Romane 1", "Sachbuch 2", "Geschichte 1",
                "Natur und Umwelt 1", "Kinder- und Jugendbuch 53", "Abenteuer 52", "Märchen und Sagen 1"), namesAndCounts(genres));
    }

    @Test
    public void noveltiesOfTheLastMonth() throws Exception {
        // StartFragment's novelties: top level, lendable since midnight one month ago
        GenreQueryRequest request = new GenreQueryRequest(Catalog.audioBooks());
        // Level 1 keeps only top-level genres, and the minimum lend date counts only works
        // lendable since then, so both counts drop to 1.
        request.setLevel(1);
        request.setMinLendDate(Helpers.getMidnightOneMonthBefore());

        assertEquals(List.of("Sachbuch 1", "Kinder- und Jugendbuch 1"), namesAndCounts(genres(request).result));
    }

    /**
     * Keeps result order, so comparing these lists also checks the order.
     */
    private static List<Integer> catalogNrs(CatalogQueryResult result) {
        return result.getWorkList().stream().map(Work::getCatalogNr).collect(Collectors.toList());
    }

    private static List<String> namesAndCounts(List<Genre> genres) {
        // Joins name and count with one space, for example Sachbuch 2.
        return genres.stream().map(g -> g.getName() + " " + g.getNumberOfEntries()).collect(Collectors.toList());
    }
}
