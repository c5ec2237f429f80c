/*
 * Catalog search screen built around one SearchQueryRequest, which one of four static factories
 * creates and stores in the fragment arguments, and which is restored from saved state after
 * recreation. Pressing search in the text box, voice input, the clear button and a result from the
 * filter dialog each change that request in place, reset its list position to 0 and call
 * prepareCatalogRequest. prepareCatalogRequest syncs the search box and the filter icon from the
 * request before handing over to the base class. executeCatalogQueryRequest serves an
 * application-wide cached result for the request when one exists and otherwise asks the loader for
 * page 1, while cacheResults stores results under the same request. showResults builds the heading
 * text, restores the stored scroll position and keeps recording it into the request, so
 * onSaveInstanceState saves it too.
 */
package de.tordanix.dzb_app.ui.fragment.work_list_fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentResultListener;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SearchQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.filter.CatalogFilterParamsDialog;
import de.tordanix.dzb_app.ui.fragment.WorkListFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.util.ArrayList;

import timber.log.Timber;

public class SearchResultsFragment extends WorkListFragment implements FragmentResultListener {

    /**
     * Same key for the arguments bundle and the saved-state bundle, so onCreate can read the
     * request from either.
     */
    private static final String KEY_REQUEST = "request";
    // Request Codes
    private static final int REQUEST_VOICE_SEARCH = 7756;
    /**
     * The only copy of the query state; handlers mutate it directly and every new query starts
     * from it.
     */
    private SearchQueryRequest request;

    private SettingsManager settingsManagerInstance;
    private AutoCompleteTextView editSearch;
    private ImageButton buttonClearSearch;
    private ImageButton buttonFilterAndSorting;
    private ApplicationInstance applicationInstance;

    public SearchResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Plain free-text search: the request carries only the catalog and the term.
     */
    public static SearchResultsFragment withSearchTerm(Catalog catalog, String searchTerm) {
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        request.setSearchTerm(searchTerm);
        return newInstance(request);
    }

    /**
     * The person name becomes the search term, and the category narrows it: speaker true selects
     * SPEAKER, false selects PERSON.
     */
    public static SearchResultsFragment withPerson(Catalog catalog, String person, boolean speaker) {
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        request.setSearchTerm(person);
        request.setSearchCategory((speaker) ? SearchCategory.SPEAKER : SearchCategory.PERSON);
        return newInstance(request);
    }

    /**
     * With onlyRecentLendings the list is sorted newest lending first and restricted by a minimum
     * lend date taken from Helpers.getMidnightOneMonthBefore; without it only the genre is set.
     */
    public static SearchResultsFragment withGenre(Catalog catalog, Genre genre,
                                                  boolean onlyRecentLendings) {
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        request.setGenre(genre);
        if (onlyRecentLendings) {
            request.setSortMethod(SortMethod.LEND_DATE_DESC);
            AdvancedCatalogQueryParams advancedParams = AdvancedCatalogQueryParams.create();
            advancedParams.setMinLendDate(Helpers.getMidnightOneMonthBefore());
            request.setAdvancedParams(advancedParams);
        }
        return newInstance(request);
    }

    /**
     * No search term is set; the only restriction is the downloadable flag in a fresh
     * advanced-params object.
     */
    public static SearchResultsFragment withAllDownloadableBooks(Catalog catalog) {
        SearchQueryRequest request = new SearchQueryRequest(catalog);
        AdvancedCatalogQueryParams advancedParams = AdvancedCatalogQueryParams.create();
        advancedParams.setMustBeDownloadable(true);
        request.setAdvancedParams(advancedParams);
        return newInstance(request);
    }

    /**
     * The request travels as a Serializable argument because the framework can recreate the
     * fragment through the empty constructor, which has no other way to receive it.
     */
    private static SearchResultsFragment newInstance(SearchQueryRequest request) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    // Lifecycle-Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ApplicationInstance
        this.applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();
        this.settingsManagerInstance = SettingsManager.getInstance();

        // Saved state is preferred because the request changes after creation (term, filters, list
        // position), while the arguments still hold the request the factory built.
        if (savedInstanceState != null) {
            this.request = (SearchQueryRequest) savedInstanceState.getSerializable(KEY_REQUEST);
        } else {
            this.request = (SearchQueryRequest) getArguments().getSerializable(KEY_REQUEST);
        }

        // Registered on the child fragment manager because the filter dialog is shown there; a
        // result key other than this one goes to the base class.
        getChildFragmentManager().setFragmentResultListener("requestParamsChanged", this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals("requestParamsChanged")) {
            // CatalogFilterParamsDialog
            this.request = (SearchQueryRequest) result.getSerializable("searchQueryRequest");

            // The editSearch contains the search term displayed in results label at top, so it is
            // important to copy the current text (which might have been changed, but not been
            // committed to request yet) to request, before it is replaced by the applied changes.
            this.request.setSearchTerm(editSearch.getText().toString());
            // A changed request starts a new result list, so the old scroll position must not be
            // reapplied in showResults.
            this.request.setListPosition(0);
            prepareCatalogRequest();
        } else {
            super.onFragmentResult(requestKey, result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment take part in the toolbar options menu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_search_results, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MainActivity controller
        mainActivityController.configureToolbarTitle(
                getResources().getString(R.string.searchResultsFragmentName));

        // View references
        ImageButton buttonVoiceSearch = view.findViewById(R.id.buttonVoiceSearch);
        buttonVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.startSpeechRecognition(SearchResultsFragment.this, REQUEST_VOICE_SEARCH,
                        ApplicationInstance.getResourceString(R.string.labelVoiceSearchCatalog));
            }
        });

        editSearch = view.findViewById(R.id.editSearch);
        editSearch.setHint(getResources().getString(R.string.hintSearchCatalog));
        editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a search action (or the matching key event, as judged by UiHelper) starts a
                // query; returning false leaves every other action to default handling.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
                    String searchTerm = editSearch.getText().toString();
                    // The term is saved to history before the query runs; the history also feeds
                    // the autocomplete adapter set up below.
                    applicationInstance.addToSearchTermHistory(searchTerm);
                    request.setSearchTerm(searchTerm);
                    request.setListPosition(0);
                    prepareCatalogRequest();

                    return true;
                }
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextChangedListener<AutoCompleteTextView>(editSearch) {
            @Override
            public void onTextChanged(AutoCompleteTextView target, Editable s) {
                // Runs on every text change, so the clear button follows typing without waiting
                // for a query.
                showOrHideClearSearchButton();
            }
        });
        // The dropdown suggestions come from the search-term history as it stands when the view is
        // created.
        editSearch.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                applicationInstance.getSearchTermHistory()));

        this.buttonClearSearch = view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No need to update editSearch, as it is updated in prepareCatalogRequest
                request.setSearchTerm(null);
                request.setListPosition(0);
                prepareCatalogRequest();
            }
        });

        this.buttonFilterAndSorting = view.findViewById(R.id.buttonFilterAndSorting);
        buttonFilterAndSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits the current request and returns it under
                // "requestParamsChanged", which onFragmentResult picks up.
                CatalogFilterParamsDialog.newInstance(request)
                        .show(getChildFragmentManager(), "CatalogFilterParamsDialog");
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live request, including the list position the scroll listener keeps updating,
        // so a recreated fragment resumes where the user was.
        outState.putSerializable(KEY_REQUEST, request);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the soft keyboard from staying open over whatever screen comes next.
        UiHelper.hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen shows no toolbar divider, unlike the series screen.
        mainActivityController.configureToolbarDivider(false);
    }

    /**
     * Visibility changes only on a transition: non-empty text with a GONE button shows it, empty
     * text with a VISIBLE button hides it, and any other state is left as it is.
     */
    private void showOrHideClearSearchButton() {
        if (!TextUtils.isEmpty(editSearch.getText()) &&
                buttonClearSearch.getVisibility() == View.GONE) {
            buttonClearSearch.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(editSearch.getText()) &&
                buttonClearSearch.getVisibility() == View.VISIBLE) {
            buttonClearSearch.setVisibility(View.GONE);
        }
    }

    // Function-Result-Handling
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VOICE_SEARCH) {
            // A null term means recognition gave no usable text; the user then gets a message and
            // the request stays unchanged.
            String searchTerm = Helpers.extractSpeechRecognitionResult(resultCode, data);

            if (searchTerm != null) {
                ApplicationInstance.getInstance().addToSearchTermHistory(searchTerm);
                request.setSearchTerm(searchTerm);
                request.setListPosition(0);
                prepareCatalogRequest();
            } else {
                MessageDialogAction.create(getResources()
                        .getString(R.string.messageVoiceRecognitionFailed)).execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Work list logic
    @Override
    public void prepareCatalogRequest() {
        // To prevent input changes from being overwritten, the request will not be updated in
        // individual EditText:s OnFocusChangeListeners or TextWatchers. Instead the request is
        // always updated here, or, in case of some more complex request params (filter), by the
        // dialog or with specific methods.
        UiHelper.hideKeyboard(this);
        // This call sees the box text from before the setText below; the text watcher updates the
        // button again once setText changes the text.
        showOrHideClearSearchButton();

        // The box is overwritten from the request, so any uncommitted edit is lost here; this is
        // why onFragmentResult copies the box text into the request first.
        if (request.hasSearchTerm()) {
            this.editSearch.setText(request.getSearchTerm());
        } else {
            this.editSearch.setText("");
        }

        // The filter icon turns active as soon as any one of these differs from its default, for
        // example a request whose sort method was set to LEND_DATE_DESC by withGenre.
        boolean hasAdvancedCatalogQueryParams = request.hasAdvancedParams() ||
                !request.hasDefaultSearchCategory() || !request.hasDefaultGenre() ||
                !request.hasDefaultSortMethod();
        buttonFilterAndSorting.setImageResource(hasAdvancedCatalogQueryParams ?
                R.drawable.filter_and_sorting_active : R.drawable.filter_and_sorting);
        // The selected state exposes the active filter to state drawables and accessibility
        // services, not only through the icon image.
        buttonFilterAndSorting.setSelected(hasAdvancedCatalogQueryParams);

        super.prepareCatalogRequest();
    }

    @Override
    public void executeCatalogQueryRequest() {
        // The cache is looked up by the request itself, so a request with different parameters
        // misses and goes to the loader.
        CatalogQueryResult catalogQueryResult =
                this.applicationInstance.getCachedCatalogQueryResult(request);

        if (catalogQueryResult != null) {
            Timber.d("from cache");
            this.showResults(catalogQueryResult);
        } else {
            // A fresh query always starts at page 1; later pages arrive through
            // executeMoreResultsCatalogQueryRequest.
            workLoaderInstance.calculate(this, request, 1);
        }
    }

    @Override
    public void executeMoreResultsCatalogQueryRequest(int pageNumber) {
        workLoaderInstance.calculate(this, request, pageNumber);
    }

    @Override
    public void cacheResults(CatalogQueryResult catalogQueryResult) {
        Timber.d("cacheResults");
        // Stored under the current request, the same key executeCatalogQueryRequest looks up.
        this.applicationInstance.cacheCatalogQueryResult(request, catalogQueryResult);
    }

    @Override
    public void showResults(CatalogQueryResult catalogQueryResult) {
        super.showResults(catalogQueryResult);

        ArrayList<String> headingLines = new ArrayList<>();
        ArrayList<String> explanationParts = new ArrayList<>();
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so 1 result and 5 results get their own wording with the number filled in.
        explanationParts.add(getResources().getQuantityString(R.plurals.result,
                catalogQueryResult.getOverallNumberOfResults(),
                catalogQueryResult.getOverallNumberOfResults()));
        if (request.hasSearchTerm()) {
            explanationParts.add(String.format(getResources().getString(R.string.labelForSearchTerm),
                    request.getSearchTerm()));
        }
        // Count and search term share the first heading line, joined by a space; genre and sort
        // method each get their own line only when they differ from the default.
        headingLines.add(TextUtils.join(" ", explanationParts));

        if (!request.hasDefaultGenre()) {
            headingLines.add(String.format("%1$s: %2$s",
                    getResources().getString(R.string.buttonSelectGenre), request.getGenre().getName()));
        }

        if (!request.hasDefaultSortMethod()) {
            headingLines.add(String.format("%1$s %2$s",
                    getResources().getString(R.string.labelSortedBy),
                    request.getSortMethod().getName()));
        }

        // A polite live region makes screen readers announce the new heading text without
        // interrupting current speech.
        ViewCompat.setAccessibilityLiveRegion(this.labelHeading,
                ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.labelHeading.setText(TextUtils.join("\n", headingLines));

        // Return to old scroll position
        this.listViewWork.setSelection(this.request.getListPosition());
        this.listViewWork.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll position of show results has changed and will be stored.
                if (request.getListPosition() != firstVisibleItem) {
                    request.setListPosition(firstVisibleItem);
                }
            }
        });

        // Moves accessibility focus to the heading so the result summary is read first.
        this.labelHeading.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

    }
}
