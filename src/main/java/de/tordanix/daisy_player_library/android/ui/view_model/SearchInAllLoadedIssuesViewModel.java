package de.tordanix.daisy_player_library.android.ui.view_model;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.text.HtmlCompat;
import androidx.lifecycle.MutableLiveData;

import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.BookParser;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.exception.BookParserException;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.Executors;

/** There are cases where search in files ncc.html must be started. This is done here in ViewModel. */
public class SearchInAllLoadedIssuesViewModel extends BackgroundLoaderViewModel {
    // INTERFACES //////////////////////////////////////////////////////////////////////////////////
    /** Pattern for communication between this ViewModel and outside world. Outside world has to implement this interface, ViewModel will use it. */
    public interface SearchInAllLoadedIssuesListener {
        /** invoke when ViewModel finished searching for books.
         * @param bookList the ArrayList containing the books which match to a search query. */
        void searchInAllLoadedIssuesFinished(ArrayList<Book> bookList);
    }

    // INNNER CLASSES //////////////////////////////////////////////////////////////////////////////
    /** If the search was already executed once in this session it will be cached in the library instance.
     * In this case this search result will be taken from this class. */
    public class CachedSearchResult {
        // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////
        public String searchTerm;
        public ArrayList<Book> bookList;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////
        public CachedSearchResult(String searchTerm, ArrayList<Book> bookList) {
            this.searchTerm = searchTerm;
            this.bookList = bookList;
        }
    }

    // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////////
    private MutableLiveData<SearchInAllLoadedIssuesListener> queryListener = new MutableLiveData<>();

    // METHODS /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Use this to calculate list of books which contain a given searchTerm.
     * Results will be found in {@code SearchInAllLoadedIssues.SearchInAllLoadedIssuesListener#searchInAllLoadedIssuesFinished(ArrayList<Book>)}.
     *
     * @param listener pattern for communication between this ViewModel and outside world. Outside world has to implement this interface, ViewModel will use it.
     * @param rootDirectory directory where books are stored to be found and parsed.
     * @param searchTerm which search for.
     */
    public void calculate(SearchInAllLoadedIssuesListener listener, File rootDirectory, String searchTerm) {
        // The listener is replaced even when the call returns early, so a running search delivers
        // its result to the newest listener.
        this.queryListener.setValue(listener);

        // stop here if a background task is already running
        if (isRunning()) return;

        // take old results from cache if same
        CachedSearchResult cachedSearchResult = LibraryInstance.getLibInstance().getCachedSearchResult();
        // The cache holds one entry keyed only by search term. A different rootDirectory with the
        // same term still gets the cached list.
        if (cachedSearchResult != null && Objects.equals(searchTerm, cachedSearchResult.searchTerm)) {
            sendBooklistResult(cachedSearchResult.bookList);
            return;
        }

        // start new background task and execute parsing
        this.setFuture(Executors.newSingleThreadExecutor().submit(() -> {
            // listFiles returns null if rootDirectory is missing or not a directory. That case is
            // treated as an empty directory.
            File[] filesInDirectory = rootDirectory.listFiles();
            if (filesInDirectory == null) filesInDirectory = new File[0];
            // Creation time is only read through java.nio.file, which needs API 26. On older
            // devices the order is whatever listFiles returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Sorts newest first. A file whose attributes cannot be read yields null, which
                // makes Comparator.comparing throw when it compares that file.
                Arrays.sort(filesInDirectory, Comparator.comparing((File file) -> {
                    try {
                        Path path = Paths.get(file.toURI());
                        return Files.readAttributes(path, BasicFileAttributes.class).creationTime();
                    } catch (IOException ioe) {
                        return null;
                    }
                }).reversed());
            }
            ArrayList<Book> searchResultBooks = new ArrayList<>();
            for (File currFile : filesInDirectory) {
                // Only subdirectories that hold an ncc.html count as books. Other entries are
                // skipped.
                File ncc = new File(currFile, "ncc.html");
                if (!ncc.exists()) continue;
                // try read ncc.html from disk
                String nccClearText = null;
                try {
                    // The HTML is reduced to plain text first, so markup and tag names cannot
                    // produce a match.
                    nccClearText = HtmlCompat.fromHtml(DPLCoreHelper.readStringFromTextFile(ncc), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                } catch (IOException ignored) { }
                // If reading fails the entry is skipped without any error being reported.
                if (nccClearText == null) continue;
                // does ncc.html contain the searchTerm?
                if (DPLCoreHelper.textMatchesSearchTerm(nccClearText, searchTerm)) {
                    // parse book and search for searchTerm in list of ncxRefs again
                    Book book = null;
                    // The cheap text check above filters out most folders. The full parse runs
                    // only for candidates, and the match is then confirmed against the navigation
                    // entries.
                    BookParser parser = new BookParser(currFile.getAbsolutePath(), null);
                    try { book = parser.parseBook(); } catch (BookParserException bpe) { }
                    if (book != null && !book.getRootNavigationElement().getMatchingNavigationElementListFor(searchTerm).isEmpty()) {
                        searchResultBooks.add(book);
                    }
                }
            }
            // cache search results
            LibraryInstance.getLibInstance().setCachedSearchResult(new CachedSearchResult(searchTerm, searchResultBooks));
            // communicate result, this creates a new handler, so you will have the results in UI Thread
            sendBooklistResult(searchResultBooks);
        }));
    }

    /**
     * Delivery is always posted to the main looper, because this runs on the worker thread on a
     * fresh search, or on the caller's thread on a cache hit.
     */
    private void sendBooklistResult(ArrayList<Book> bookList) {
        // communicate result
        if (this.queryListener.getValue() != null) {
            // The listener is read again when the post runs, not when it is queued, so a listener
            // swapped in between receives the result.
            new Handler(Looper.getMainLooper()).post(() -> queryListener.getValue().searchInAllLoadedIssuesFinished(bookList));
        }
    }
}
