/*
 * Shows the start screen for the selected catalog: a search field with history suggestions and
 * voice input, a list of genres with recent novelties, and a footer with links to all downloadable
 * books and to genre browsing. One GenreQueryRequest holds the catalog, query level, minimum lend
 * date and scroll position; every handler reads it, and it is saved across recreation. Each
 * onResume, catalog change or refresh runs prepareGenreRequest, which resets the list and footer
 * and starts the GenreLoader; the loader answers through genreQuerySuccessful or genreQueryFailed.
 * Catalog and genre dialogs send their choices back as child fragment results.
 */
package de.tordanix.dzb_app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.loader.GenreLoader;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectCatalogDialog;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectGenreDialog;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows a start screen within the application.
 */
public class StartFragment extends RootFragment implements FragmentResultListener,
        GenreLoader.GenreQueryListener {

    /**
     * Bundle key for the query request; written in onSaveInstanceState and read back in onCreate.
     */
    private final static String KEY_NOVELTIES_GENRE_QUERY_REQUEST = "noveltiesGenreQueryRequest";

    /**
     * List of entries to display.
     */
    private ListView listViewGenre;

    /**
     * View that appears in the list if no entries can be viewed.
     */
    private TextView labelEmptyListView;

    /**
     * Layout that contains all views of the list footer.
     */
    private LinearLayout layoutListFooter;

    /**
     * Placeholder layout that lies directly below the list view and contains the footer of the list.
     * This layout is used as long as the footer is visible on screen in this position.
     * Otherwise the placeholder layout aligned to the bottom of the parent is used.
     */
    private LinearLayout layoutListFooterPlaceholderDirectlyBelowListView;

    /**
     * Placeholder layout that is aligned to the bottom of the parent and contains the footer of the list.
     *
     * This layout is only used if the footer would not be visible on screen
     * directly below the list.
     */
    private LinearLayout layoutListFooterPlaceholderAlignParentBottom;

    /**
     * Footer row that opens all downloadable books; resetListFooterLayouts shows it only for
     * braille or ebook catalogs.
     */
    private LinearLayout layoutAllDownloadableBooks;

    /**
     * Search field whose dropdown suggests earlier search terms; the IME search action opens the
     * results for the typed text.
     */
    private AutoCompleteTextView editSearch;

    /**
     * Clears the search field; showOrHideClearSearchButton keeps it visible only while the field
     * holds text.
     */
    private ImageButton buttonClearSearch;

    /**
     * ID for the request to the voice search.
     */
    private static final int REQUEST_VOICE_SEARCH = 7755;

    private SettingsManager settingsManagerInstance;

    /**
     * Loader scoped to this fragment by ViewModelProvider. Only one query is kept running: any
     * running query is cancelled before a new one starts and when the fragment pauses.
     */
    private GenreLoader genreLoaderInstance;

    /**
     * Shared query state for the whole screen. It is created or restored in onCreate, then changed
     * by catalog selection, refresh and scrolling, and read to open search results in the current
     * catalog.
     */
    private GenreQueryRequest noveltiesGenreQueryRequest;

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    /**
     * Opens the catalog selector with the current catalog preselected, or does nothing before
     * onCreate has set the request. The choice comes back under "requestNewCatalog" to
     * onFragmentResult.
     */
    public void openSelectCatalogDialog() {
        if (noveltiesGenreQueryRequest != null) {
            DialogFragment newDialogFragment = SelectCatalogDialog.newInstance(noveltiesGenreQueryRequest.getCatalog());
            newDialogFragment.show(getChildFragmentManager(), "SelectCatalogDialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Provider bound to this fragment, so the same loader instance is returned after a
        // configuration change.
        genreLoaderInstance = new ViewModelProvider(this).get(GenreLoader.class);

        // A restored request keeps its catalog and scroll position. A new one starts from the
        // catalog stored in settings, at level 1, limited to lend dates from midnight one month
        // ago.
        if (savedInstanceState != null) {
            noveltiesGenreQueryRequest = (GenreQueryRequest) savedInstanceState.getSerializable(KEY_NOVELTIES_GENRE_QUERY_REQUEST);
        } else {
            noveltiesGenreQueryRequest = new GenreQueryRequest(SettingsManager.getInstance().getSelectedCatalog());

            noveltiesGenreQueryRequest.setLevel(1);
            noveltiesGenreQueryRequest.setMinLendDate(Helpers.getMidnightOneMonthBefore());
        }

        // Listeners sit on the child fragment manager because both dialogs are shown through it.
        // The keys must match the ones the dialogs send their results under.
        getChildFragmentManager().setFragmentResultListener("requestNewCatalog", this, this);
        getChildFragmentManager().setFragmentResultListener("requestNewGenre", this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        Timber.d("onFragmentResult");

        if (requestKey.equals("requestNewCatalog")) {
            // Resets the scroll position to 0 because a position in the old catalog's list means
            // nothing in the new one. The catalog is also stored in settings so a fresh start of
            // this fragment begins with it. The list then reloads.
            noveltiesGenreQueryRequest.setCatalog((Catalog) bundle.getSerializable("catalog"));
            noveltiesGenreQueryRequest.setListPosition(0);

            SettingsManager.getInstance().setSelectedCatalog(noveltiesGenreQueryRequest.getCatalog());

            prepareGenreRequest();
        } else if (requestKey.equals("requestNewGenre")) {
            // A genre picked in the browse dialog opens its search results with false as the last
            // flag; a tap on a list row passes true.
            mainActivityController.addFragment(SearchResultsFragment.withGenre(noveltiesGenreQueryRequest.getCatalog(), (Genre) bundle.getSerializable("genre"), false));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_toolbar_work_list_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("onOptionsItemSelected");

        final int itemId = item.getItemId();

        // Refresh empties the genre cache held by ApplicationInstance, returns the list to its top
        // and queries again.
        if (itemId == R.id.menuItemRefresh) {
            ApplicationInstance.getInstance().clearGenreCache();
            noveltiesGenreQueryRequest.setListPosition(0);
            prepareGenreRequest();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the refresh item appears.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsManagerInstance = SettingsManager.getInstance();

        final ImageButton buttonVoiceSearch = view.findViewById(R.id.buttonVoiceSearch);

        buttonVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recognizer's answer arrives in onActivityResult under REQUEST_VOICE_SEARCH.
                Helpers.startSpeechRecognition(StartFragment.this, REQUEST_VOICE_SEARCH, ApplicationInstance.getResourceString(R.string.labelVoiceSearchCatalog));
            }
        });

        editSearch = view.findViewById(R.id.editSearch);
        editSearch.setHint(getResources().getString(R.string.hintSearchCatalog));
        editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Also returns true for the key event that UiHelper treats as a search action, so
                // hardware Enter can trigger the search too.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, keyEvent)) {
                    UiHelper.hideKeyboard(StartFragment.this);

                    // The text is passed on as typed.
                    final String searchTerm = editSearch.getText().toString();

                    // The term is added to history before leaving, so it can be suggested later.
                    ApplicationInstance.getInstance().addToSearchTermHistory(searchTerm);

                    mainActivityController.addFragment(SearchResultsFragment.withSearchTerm(noveltiesGenreQueryRequest.getCatalog(), searchTerm));

                    return true;
                }

                return false;
            }
        });

        editSearch.addTextChangedListener(new TextChangedListener<AutoCompleteTextView>(editSearch) {
            @Override
            public void onTextChanged(AutoCompleteTextView target, Editable s) {
                showOrHideClearSearchButton();
            }
        });

        // Suggestions come from the history list as it stands when the view is created.
        editSearch.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, ApplicationInstance.getInstance().getSearchTermHistory()));

        buttonClearSearch = view.findViewById(R.id.buttonClearSearch);

        buttonClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSearch.setText("");
            }
        });

        // Filtering and sorting are not offered on this screen.
        view.findViewById(R.id.buttonFilterAndSorting).setVisibility(View.GONE);

        listViewGenre = view.findViewById(R.id.listView);
        listViewGenre.setDivider(getResources().getDrawable(android.R.color.transparent));
        // COMPLEX_UNIT_PX converts without density scaling, so the gap between rows is always 10
        // physical pixels.
        listViewGenre.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, getResources().getDisplayMetrics()));

        listViewGenre.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The item can be null, because NoveltiesGenreAdapter.getItem returns null
                        // when it has no list.
                        final Genre selectedGenre = (Genre) adapterView.getItemAtPosition(position);

                        if (selectedGenre != null) {
                            mainActivityController.addFragment(SearchResultsFragment.withGenre(noveltiesGenreQueryRequest.getCatalog(), selectedGenre, true));
                        }
                    }
                }
        );

        labelEmptyListView = view.findViewById(R.id.labelEmptyListView);
        // The empty view shows the wait, no-novelties or failure text while the list holds no
        // rows.
        listViewGenre.setEmptyView(labelEmptyListView);

        layoutListFooterPlaceholderDirectlyBelowListView = view.findViewById(R.id.layoutListFooterPlaceholderDirectlyBelowListView);
        layoutListFooterPlaceholderAlignParentBottom = view.findViewById(R.id.layoutListFooterPlaceholderAlignParentBottom);

        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once, without a parent, and later moved between the two placeholders. A view
        // can have only one parent, so it must be removed from one placeholder before it is added
        // to the other.
        layoutListFooter = (LinearLayout) layoutInflater.inflate(R.layout.layout_list_footer_start_fragment, null, false);

        layoutAllDownloadableBooks = layoutListFooter.findViewById(R.id.layoutAllDownloadableBooks);

        final ImageView imageAllDownloadableBooksIcon = layoutListFooter.findViewById(R.id.imageAllDownloadableBooksIcon);
        imageAllDownloadableBooksIcon.setImageResource(R.drawable.half_circle_multi_colored);

        final TextView labelAllDownloadableBooksName = layoutListFooter.findViewById(R.id.labelAllDownloadableBooksName);
        labelAllDownloadableBooksName.setText(getResources().getString(R.string.buttonAllDownloadableBooks));
        ViewCompat.setAccessibilityDelegate(labelAllDownloadableBooksName, UiHelper.getAccessibilityDelegateViewClassButton());

        labelAllDownloadableBooksName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivityController.addFragment(SearchResultsFragment.withAllDownloadableBooks(noveltiesGenreQueryRequest.getCatalog()));
            }
        });

        final ImageView imageBrowseGenres = layoutListFooter.findViewById(R.id.imageBrowseGenres);
        imageBrowseGenres.setImageResource(R.drawable.half_circle_multi_colored);

        final TextView labelBrowseGenres = layoutListFooter.findViewById(R.id.labelBrowseGenres);
        labelBrowseGenres.setText(getResources().getString(R.string.buttonBrowseGenres));
        ViewCompat.setAccessibilityDelegate(labelBrowseGenres, UiHelper.getAccessibilityDelegateViewClassButton());

        labelBrowseGenres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newDialogFragment = SelectGenreDialog.newInstance(noveltiesGenreQueryRequest.getCatalog(), null, true);
                newDialogFragment.show(getChildFragmentManager(), "SelectGenreDialog");
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, even though the search field can
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the request keeps the chosen catalog and scroll position across recreation; this
        // requires GenreQueryRequest to be Serializable.
        outState.putSerializable(KEY_NOVELTIES_GENRE_QUERY_REQUEST, noveltiesGenreQueryRequest);
    }

    /**
     * Changes visibility only on a real transition: text appears while hidden, or the field
     * empties while visible.
     */
    private void showOrHideClearSearchButton() {
        if (!TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.GONE) {
            buttonClearSearch.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.VISIBLE) {
            buttonClearSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Empties both placeholders so the footer has no parent afterwards and can be added to either
     * one.
     */
    private void resetListFooterLayouts() {
        layoutListFooterPlaceholderDirectlyBelowListView.removeAllViews();
        layoutListFooterPlaceholderDirectlyBelowListView.setVisibility(View.GONE);

        layoutListFooterPlaceholderAlignParentBottom.removeAllViews();
        layoutListFooterPlaceholderAlignParentBottom.setVisibility(View.GONE);

        // Null request, null catalog or any other media type hides the row.
        layoutAllDownloadableBooks.setVisibility((noveltiesGenreQueryRequest != null && noveltiesGenreQueryRequest.getCatalog() != null && (noveltiesGenreQueryRequest.getCatalog().getMediaType() == MediaType.BRAILLE || noveltiesGenreQueryRequest.getCatalog().getMediaType() == MediaType.EBOOK)) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        UiHelper.hideKeyboard(this);


        // Stops a running query when the fragment leaves the foreground; onResume starts a fresh
        // one.
        if (genreLoaderInstance.isRunning()) {
            genreLoaderInstance.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivityController.configureToolbarDivider(false);

        showOrHideClearSearchButton();

        // Reloads on every resume; the stored list position is applied again once results arrive.
        prepareGenreRequest();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null term means recognition gave no usable text and a failure message is shown. Other
        // request codes go to the superclass.
        if (requestCode == REQUEST_VOICE_SEARCH) {
            final String voiceSearchTerm = Helpers.extractSpeechRecognitionResult(resultCode, data);

            if (voiceSearchTerm != null) {
                ApplicationInstance.getInstance().addToSearchTermHistory(voiceSearchTerm);

                mainActivityController.addFragment(SearchResultsFragment.withSearchTerm(noveltiesGenreQueryRequest.getCatalog(), voiceSearchTerm));
            } else {
                MessageDialogAction.create(getResources().getString(R.string.messageVoiceRecognitionFailed)).execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resets the screen to a waiting state and starts a genre query for the current request. The
     * upper-left toolbar button lets the user switch catalogs only when more than one catalog
     * exists.
     */
    private void prepareGenreRequest() {
        UiHelper.hideKeyboard(this);

        if (Catalog.getCatalogList().size() > 1) {
            // With two catalogs, the button label becomes the select-catalog text, a colon and the
            // current catalog name.
            mainActivityController.configureToolbarButtonInTheUpperLeftCorner(R.drawable.toolbar_select_catalog, String.format("%1$s: %2$s", getResources().getString(R.string.buttonSelectCatalog), noveltiesGenreQueryRequest.getCatalog().getName()));
        } else {
            mainActivityController.resetToolbarButtonInTheUpperLeftCorner();
        }

        mainActivityController.configureToolbarTitle(noveltiesGenreQueryRequest.getCatalog().getName());

        // Clearing the adapter makes the empty view appear with the wait message.
        listViewGenre.setAdapter(null);
        listViewGenre.setOnScrollListener(null);

        // The live region is turned off so the wait text is not announced; a failure turns it back
        // on.
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

        resetListFooterLayouts();

        // The footer starts directly below the list. genreQuerySuccessful moves it to the bottom
        // placeholder if the filled list pushes it off screen.
        layoutListFooterPlaceholderDirectlyBelowListView.addView(layoutListFooter);
        layoutListFooterPlaceholderDirectlyBelowListView.setVisibility(View.VISIBLE);

        if (genreLoaderInstance.isRunning()) {
            genreLoaderInstance.cancel();
        }

        // The loader answers through this fragment's GenreQueryListener methods.
        genreLoaderInstance.calculate(this, noveltiesGenreQueryRequest);
    }

    @Override
    public void genreQuerySuccessful(ArrayList<Genre> noveltiesGenreList) {
        // Rows are built by NoveltiesGenreAdapter from the loaded list and the catalog's media
        // type.
        listViewGenre.setAdapter(new NoveltiesGenreAdapter(getContext(), noveltiesGenreQueryRequest.getCatalog().getMediaType(), noveltiesGenreList));

        listViewGenre.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Keeps the first visible row in the request so it is saved and restored.
                        // Scrolling until row 5 is at the top sets the position to 5.
                        if (noveltiesGenreQueryRequest.getListPosition() != firstVisibleItem) {
                            noveltiesGenreQueryRequest.setListPosition(firstVisibleItem);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                }
        );

        // Shown only if the returned list is empty.
        labelEmptyListView.setText(ApplicationInstance.getResourceString(R.string.messageNoNovelties));

        // Posted so it runs after the list has laid out the new rows. Only then can the saved
        // selection be applied and the footer's screen position be measured.
        listViewGenre.post(new Runnable() {
            @Override
            public void run() {
                listViewGenre.setSelection(noveltiesGenreQueryRequest.getListPosition());

                // A long list pushes the footer below the screen, so it is moved into the
                // placeholder aligned to the parent's bottom to keep the links reachable.
                if (!isViewOnScreen(layoutListFooter)) {
                    Timber.d("switch to layoutListFooterPlaceholderAlignParentBottom");

                    resetListFooterLayouts();

                    layoutListFooterPlaceholderAlignParentBottom.addView(layoutListFooter);
                    layoutListFooterPlaceholderAlignParentBottom.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void genreQueryFailed(int returnCode) {
        // Polite live region so screen readers announce the failure. The text is the failure
        // message, a line break, and the server's message for the return code.
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        labelEmptyListView.setText(String.format("%1$s\n%2$s", ApplicationInstance.getResourceString(R.string.messageRequestNoveltiesFailed), ServerUtilities.getErrorMessageForReturnCode(returnCode)));
    }

    /**
     * Returns false if the view or an ancestor is not shown. Otherwise it needs a visible global
     * rectangle that intersects the full display, measured from the system's display metrics.
     */
    private boolean isViewOnScreen(View genericView) {
        if (!genericView.isShown()) {
            return false;
        }

        final Rect actualPosition = new Rect();
        final boolean globalVisibleRect = genericView.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);

        return (globalVisibleRect && Rect.intersects(actualPosition, screen));
    }

    /**
     * Adapter over its own genre list. getCount and getItem are overridden, so the base class's
     * internal array, left empty by the constructor, is never used; a null list gives zero rows.
     */
    public class NoveltiesGenreAdapter extends ArrayAdapter<Genre> {

        private Context context;

        private MediaType mediaType;

        private ArrayList<Genre> noveltiesGenreList;

        public NoveltiesGenreAdapter(Context context, MediaType mediaType, ArrayList<Genre> noveltiesGenreList) {
            super(context, R.layout.list_item_novelties_genre);

            this.context = context;
            this.mediaType = mediaType;
            this.noveltiesGenreList = noveltiesGenreList;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled: a new view gets an EntryHolder stored as its tag, and a reused
            // view gets its holder back from the tag instead of looking up child views again.
            final Genre genre = getItem(position);

            final EntryHolder entryHolder;

            if (view == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(context);

                view = layoutInflater.inflate(R.layout.list_item_novelties_genre, parent, false);

                entryHolder = new EntryHolder();

                entryHolder.imageGenreIcon = view.findViewById(R.id.imageGenreIcon);
                entryHolder.labelGenreName = view.findViewById(R.id.labelGenreName);

                view.setTag(entryHolder);
            } else {
                entryHolder = (EntryHolder) view.getTag();
            }

            // Each icon is tinted with the color Genre.getColor gives for the row's genre.
            ImageViewCompat.setImageTintList(entryHolder.imageGenreIcon, ColorStateList.valueOf(Genre.getColor(genre)));

            if (entryHolder.labelGenreName != null) {
                // The label is the novelties prefix string, a space, and the genre's toString
                // text.
                entryHolder.labelGenreName.setText(String.format("%1$s %2$s", context.getResources().getString(R.string.noveltiesGenreNamePrefix), genre.toString()));
            }

            return view;
        }

        @Override
        public int getCount() {
            if (noveltiesGenreList != null) {
                return noveltiesGenreList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Genre getItem(int position) {
            if (noveltiesGenreList != null) {
                return noveltiesGenreList.get(position);
            } else {
                return null;
            }
        }

        /**
         * Caches a row's icon and label views, kept as the row view's tag.
         */
        private class EntryHolder {
            public ImageView imageGenreIcon;

            public TextView labelGenreName;
        }
    }
}
