/*
 * Searches the issues loaded under a root folder for a typed term and lists each matching book
 * with its number of hits. A search starts from the keyboard's search action, or again in onStart
 * when the field already holds text. It runs through a view model scoped to this fragment, which
 * calls searchInAllLoadedIssuesFinished with the matching books. That callback fills the list
 * through SearchResultAdapter, restores the saved scroll row and keeps that row up to date for
 * onSaveInstanceState. Picking a book opens it in the player activity together with the search
 * term, and leaving the dialog for good clears the library's cached search result.
 */
package de.tordanix.daisy_player_library.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.ui.TextChangedListener;
import de.tordanix.daisy_player_library.android.ui.UiHelper;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.ui.view_model.SearchInAllLoadedIssuesViewModel;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.Book;

import java.io.File;
import java.util.ArrayList;

public class SearchInAllLoadedIssuesDialog extends DialogFragment implements SearchInAllLoadedIssuesViewModel.SearchInAllLoadedIssuesListener {
    private static final String KEY_ROOT_FOLDER = "rootFolder";
    /**
     * Index of the first visible result row; the scroll listener keeps it current,
     * onSaveInstanceState saves it, and setSelection applies it again when results arrive.
     */
    private int listPosition;
    /**
     * If this is null or the folder does not exist, onCreateDialog returns no dialog and every
     * view field stays null.
     */
    private File rootFolder;
    private EditText editSearch;
    private ImageButton buttonClearSearch;
    private ListView listViewSearchResults;
    private TextView labelEmptyListView;
    private TextView labelSearchResultsHeading;
    private SearchInAllLoadedIssuesViewModel viewModel;

    public static SearchInAllLoadedIssuesDialog newInstance(File rootFolder) {
        SearchInAllLoadedIssuesDialog searchInAllLoadedIssuesDialog = new SearchInAllLoadedIssuesDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ROOT_FOLDER, rootFolder);
        searchInAllLoadedIssuesDialog.setArguments(args);
        return searchInAllLoadedIssuesDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so it is set before onCreateDialog checks it.
        rootFolder = (File) getArguments().getSerializable(KEY_ROOT_FOLDER);

        // Starts at the top on a first creation; after a configuration change it continues at the
        // saved row.
        listPosition = savedInstanceState != null ? savedInstanceState.getInt("listPosition") : 0;

        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(SearchInAllLoadedIssuesViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an existing root folder no views are created, and onStart then stops at its null
        // check on editSearch.
        if (rootFolder != null && rootFolder.exists()) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_search_field_and_list_view, null);
            labelSearchResultsHeading = (TextView) dialogView.findViewById(R.id.labelHeading);

            editSearch = (EditText) dialogView.findViewById(R.id.editSearch);
            editSearch.setHint(getResources().getString(R.string.labelSearchInAllLoadedIssues));
            editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action, as judged by UiHelper, starts a search; returning
                    // true consumes the event, and returning false leaves other actions to the
                    // system.
                    if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
                        // clear focus
                        UiHelper.hideKeyboard(SearchInAllLoadedIssuesDialog.this);

                        // start search action
                        startSearch();

                        return true;
                    }

                    return false;
                }
            });
            editSearch.addTextChangedListener(new TextChangedListener<EditText>(editSearch) {
                @Override
                public void onTextChanged(EditText target, Editable s) {
                    // Runs on every edit, so the clear button follows whether the field is empty.
                    showOrHideSearchFieldControls();
                }
            });
            buttonClearSearch = (ImageButton) dialogView.findViewById(R.id.buttonClearSearch);
            // Clearing the text already toggles the clear button through the text listener;
            // resetUi also removes the list and the heading.
            buttonClearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reset search term edit text
                    editSearch.setText("");

                    // reset UI
                    resetUi();
                }
            });
            listViewSearchResults = (ListView) dialogView.findViewById(R.id.listView);
            listViewSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The items are the Book objects from SearchResultAdapter.getItem for the last
                    // result.
                    Book book = (Book) parent.getItemAtPosition(position);

                    if (book != null) {
                        // The book is opened by its local and remote URL together with the current
                        // text of the search field.
                        DaisyPlayerActivity.loadBook(SearchInAllLoadedIssuesDialog.this.getContext(), book.getLocalURL(), book.getRemoteURL(), getSearchTerm());
                    }
                }
            });
            labelEmptyListView = (TextView) dialogView.findViewById(R.id.labelEmptyListView);
            // The empty view also carries the state messages: start search, please wait, and no
            // results.
            listViewSearchResults.setEmptyView(labelEmptyListView);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.searchInAllLoadedIssuesDialogTitle))
                    .setView(dialogView)
                    // Add action buttons
                    .setPositiveButton(getResources().getString(R.string.dialogClose), (dialog, which) -> {
                    })
                    .create();
        }

        // Without a dialog the fragment must not be shown as one, or the null dialog is used.
        setShowsDialog(false);
        return null;
    }

    private void showOrHideSearchFieldControls() {
        // Visibility only changes when it disagrees with the field: non-empty text shows a GONE
        // button and empty text hides a VISIBLE one, while any other state, such as INVISIBLE, is
        // left alone.
        if (!TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.GONE) {
            buttonClearSearch.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.VISIBLE) {
            buttonClearSearch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replaced once the dialog is shown, because the buttons only exist from then on; the new
        // listener dismisses the fragment itself.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchInAllLoadedIssuesDialog.this.dismiss();
                }
            });
        }

        // Null when onCreateDialog returned no dialog, in which case there is nothing to update.
        if (editSearch == null) {
            return;
        }

        // Text already in the field is searched again so the list gets filled; with an empty field
        // the start-search state is shown.
        if (hasSearchTerm()) {
            startSearch();
        } else {
            resetUi();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listPosition", listPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The library's cached search result is kept across configuration changes such as a
        // rotation and is only cleared when the dialog goes away for good.
        if (!getActivity().isChangingConfigurations()) {
            // clear search result cache
            LibraryInstance.getLibInstance().clearCachedSearchResult();
        }
    }

    private String getSearchTerm() {
        return editSearch.getText().toString();
    }

    private boolean hasSearchTerm() {
        return !TextUtils.isEmpty(getSearchTerm());
    }

    /**
     * Puts the dialog back into its pre-search state; startSearch also calls it to clear old
     * results before new ones arrive.
     */
    private void resetUi() {
        // update visibility of search field controls
        showOrHideSearchFieldControls();

        // hide heading
        labelSearchResultsHeading.setVisibility(View.GONE);

        // clear matching issues list
        listViewSearchResults.setAdapter(null);

        // show start search message
        labelEmptyListView.setText(getResources().getString(R.string.messageStartSearch));
    }

    private void startSearch() {
        // get search term
        String searchTerm = getSearchTerm();

        // An empty term is refused with a toast, and the current list stays as it is.
        if (TextUtils.isEmpty(searchTerm)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.messageSearchTermMissing), Toast.LENGTH_LONG).show();
        } else {
            resetUi();

            // show please wait message
            labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

            // Runs the search through the view model with this dialog as the listener; the outcome
            // arrives in searchInAllLoadedIssuesFinished.
            viewModel.calculate(this, rootFolder, searchTerm);
        }
    }

    /**
     * Called by the view model with the matching books; the heading uses the plural form for the
     * result count, e.g. three books give the form for 3, and the live region is only on while
     * that text changes so that just this update is announced.
     */
    @Override
    public void searchInAllLoadedIssuesFinished(ArrayList<Book> result) {
        // let screen reader announce the changes of this heading
        ViewCompat.setAccessibilityLiveRegion(labelSearchResultsHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        // set proper heading
        labelSearchResultsHeading.setText(
                LibraryInstance.getLibContext().getResources().getQuantityString(
                        R.plurals.book, result.size(), result.size()
                )
        );

        // stop announcing further changes of this heading
        ViewCompat.setAccessibilityLiveRegion(labelSearchResultsHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        // always display heading
        labelSearchResultsHeading.setVisibility(View.VISIBLE);

        // setup search results list
        listViewSearchResults.setAdapter(new SearchResultAdapter(getContext(), getSearchTerm(), result));
        // Jumps back to the row remembered in listPosition, e.g. row 12 after a rotation.
        listViewSearchResults.setSelection(listPosition);
        listViewSearchResults.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) { /* unused */ }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Only the first visible row is stored, because that is what setSelection
                        // restores.
                        if (listPosition != firstVisibleItem) {
                            listPosition = firstVisibleItem;
                        }
                    }
                }
        );

        // show "filtered" empty list view message
        labelEmptyListView.setText(String.format(getResources().getString(R.string.labelNoSearchResults), getSearchTerm()));
    }

    /**
     * Adapter over the result list that shows each book's title and how many of its navigation
     * elements match the term.
     */
    public static class SearchResultAdapter extends ArrayAdapter<Book> {
        private Context context;
        private String searchTerm;
        private ArrayList<Book> bookList;

        public SearchResultAdapter(Context context, String searchTerm, ArrayList<Book> bookList) {
            // The super constructor gets no list, so getCount and getItem are overridden to read
            // bookList instead.
            super(context, R.layout.layout_single_text_view);

            this.context = context;
            this.searchTerm = searchTerm;
            this.bookList = bookList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryHolder entryHolder;

            // Rows are recycled: a new row is inflated, with its label cached in an EntryHolder
            // tag, only when there is no view to reuse.
            if (convertView == null) {
                entryHolder = new EntryHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_single_text_view, parent, false);
                entryHolder.labelBook = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(entryHolder);
            } else {
                entryHolder = (EntryHolder) convertView.getTag();
            }

            Book book = getItem(position);
            // Matches are counted again for each displayed row; e.g. a book with 2 matching
            // elements shows its title and, on an indented second line, the plural text for 2.
            int countOfSearchResults = book.getRootNavigationElement().getMatchingNavigationElementListFor(searchTerm).size();
            entryHolder.labelBook.setText(
                    String.format(
                            "%1$s\n\t%2$s",
                            book.getTitle(),
                            context.getResources().getQuantityString(R.plurals.searchResult, countOfSearchResults, countOfSearchResults)
                    )
            );

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty; getItem has no such check and relies on positions below
            // getCount.
            if (bookList != null) {
                return bookList.size();
            }

            return 0;
        }

        @Override
        public Book getItem(int id) {
            return bookList.get(id);
        }

        /**
         * Holds the row's label so recycled rows skip findViewById.
         */
        private class EntryHolder {
            public TextView labelBook;
        }
    }
}
