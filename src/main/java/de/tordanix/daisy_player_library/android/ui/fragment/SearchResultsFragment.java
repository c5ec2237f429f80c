/*
 * Lets the user search the table of contents of the book loaded in the DTPlayer service and jump
 * to a result. onResume resets the views and binds the service. onServiceConnected stores the
 * player, restores the activity's search term, searches and registers a local receiver for
 * "playbackpositionchanged"; onPause unbinds and unregisters. startSearch matches on a background
 * thread and posts the list to searchFinished on the main thread, which installs a
 * SearchResultListAdapter that marks the element now playing. Clicking a row sends a bookmark
 * intent to the player service.
 */
package de.tordanix.daisy_player_library.android.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.TextChangedListener;
import de.tordanix.daisy_player_library.android.ui.UiHelper;
import de.tordanix.daisy_player_library.android.ui.activity.ActivityCommunicator;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.util.DPLAndroidHelper;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is its own ServiceConnection, so the same instance given to bindService in onResume
 * is given to unbindService in onPause.
 */
public class SearchResultsFragment extends Fragment implements ServiceConnection {

    /**
     * Set only in onServiceConnected while the fragment is added, and cleared in onPause or
     * onServiceDisconnected; startSearch and searchFinished check it for null before use.
     */
    private DTPlayer dtPlayer;
    /**
     * True only between a connection made while added and the next onPause or disconnect; onPause
     * uses it to decide whether the receiver was registered and must be unregistered.
     */
    private boolean dtPlayerServiceBound;

    /**
     * Supplies the search term restored when the service connects; assigned only when the host is
     * a DaisyPlayerActivity.
     */
    private ActivityCommunicator activityCommunicator;

    private LinearLayout layoutSearch;
    private TextView labelSearchResultsHeading;
    private EditText editSearch;
    private ImageButton buttonClearSearch;
    private ListView listViewSearchResults;
    private TextView labelEmptySearchResults;

    public static SearchResultsFragment newInstance() {
        SearchResultsFragment myFragment = new SearchResultsFragment();
        return myFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof DaisyPlayerActivity) {
                activityCommunicator = (DaisyPlayerActivity) activity;
            }
        }
        // Reset on every attach so a reattached fragment does not assume it still holds a binding
        // from an earlier attach.
        dtPlayerServiceBound = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_search_field_and_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);
        labelSearchResultsHeading = (TextView) view.findViewById(R.id.labelHeading);
        editSearch = (EditText) view.findViewById(R.id.editSearch);
        editSearch.setHint(getResources().getString(R.string.labelSearchInTOC));
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Events that UiHelper does not accept as a search action return false, so the
                // editor's default handling still runs.
                if (!UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
                    return false;
                }
                // An empty field gives a toast instead of a search; both branches return true to
                // consume the action.
                if (TextUtils.isEmpty(editSearch.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.messageSearchTermMissing), Toast.LENGTH_LONG).show();
                } else {
                    UiHelper.hideKeyboard(SearchResultsFragment.this); // Hide keyboard before searching
                    startSearch();
                }
                return true;
            }
        });
        // The watcher only toggles the clear button; no search runs on each keystroke, only on the
        // search action or clear.
        editSearch.addTextChangedListener(new TextChangedListener<EditText>(editSearch) {
            @Override
            public void onTextChanged(EditText target, Editable s) {
                showOrHideSearchFieldControls();
            }
        });
        buttonClearSearch = (ImageButton) view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing then searching makes startSearch drop the adapter and show the
                // start-search prompt instead of old results.
                editSearch.setText("");
                startSearch();
            }
        });

        listViewSearchResults = (ListView) view.findViewById(R.id.listView);
        listViewSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> a, final View v, int position, long id) {
                // getItemAtPosition reads through the adapter's getItem, so the item is a
                // NavigationElement from the current result list.
                final NavigationElement navigationElement = (NavigationElement) a.getItemAtPosition(position);
                if (navigationElement != null) {
                    AudioSequence audioSequence = navigationElement.getFirstAudioSequence();
                    if (audioSequence != null) {
                        // Elements without an audio sequence are ignored; otherwise the service
                        // receives the element id as ncxref and the first sequence's time offset,
                        // and the new position comes back through the playbackpositionchanged
                        // broadcast.
                        Intent intent = new Intent(getActivity(), DTPlayer.class);
                        intent.setAction("action.newdodpbookmark");
                        intent.putExtra("ncxref", navigationElement.getId());
                        intent.putExtra("timeOffset", audioSequence.getDODPTimeOffset());
                        getActivity().startService(intent);
                    }
                }
            }
        });

        labelEmptySearchResults = (TextView) view.findViewById(R.id.labelEmptyListView);
        // The list shows this label whenever the adapter is null or has no rows, so its text
        // serves as the status line: please wait, no results, start search or player empty.
        listViewSearchResults.setEmptyView(labelEmptySearchResults);
    }

    private void showOrHideSearchFieldControls() {
        // Visibility is checked first so it changes only on a transition: text present with the
        // button GONE shows it, empty text with it VISIBLE hides it.
        if (!TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.GONE) {
            buttonClearSearch.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.VISIBLE) {
            buttonClearSearch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The binding made in onResume is always released. Unregistering happens only if
        // onServiceConnected ran with the fragment added. Otherwise nothing was registered, and
        // unregistering would not match.
        LibraryInstance.getLibContext().unbindService(this);
        if (dtPlayerServiceBound) {
            dtPlayer = null;
            dtPlayerServiceBound = false;

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Search area and heading stay hidden, and the list empty, until the service connects with
        // a book loaded.
        layoutSearch.setVisibility(View.GONE);
        labelSearchResultsHeading.setVisibility(View.GONE);
        listViewSearchResults.setAdapter(null);
        labelEmptySearchResults.setText("");

        Intent intent = new Intent(LibraryInstance.getLibContext(), DTPlayer.class);
        // Binding goes through the library context, not the activity, and onPause unbinds through
        // that same context.
        LibraryInstance.getLibContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The callback can arrive after the fragment was removed; then no player is stored and no
        // receiver is registered, which is what the flag check in onPause relies on.
        if (isAdded()) {
            DTPlayer.MyBinder binder = (DTPlayer.MyBinder) service;
            dtPlayer = binder.getService();
            dtPlayerServiceBound = true;
            if (dtPlayer.isBookLoaded()) {
                layoutSearch.setVisibility(View.VISIBLE);
                // Setting the text fires the watcher, which shows the clear button before
                // startSearch runs.
                editSearch.setText(activityCommunicator.getSearchTerm());
                startSearch();
            } else {
                // Without a book the search layout stays hidden and only the empty-view label
                // explains why.
                labelEmptySearchResults.setText(getResources().getString(R.string.labelDTPlayerEmpty));
            }

            // Register for changed playback position:
            IntentFilter filter = new IntentFilter();
            // The receiver is registered even with no book loaded; onReceive checks isBookLoaded
            // itself.
            filter.addAction("playbackpositionchanged");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the player makes startSearch skip searching and searchFinished discard late
        // results.
        dtPlayer = null;
        dtPlayerServiceBound = false;
    }

    /**
     * Redraws the list when the playing navigation element changes, so the bold red marker follows
     * playback.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // Remembers the last element seen so repeated broadcasts inside one element redraw once;
        // three position updates within the same chapter cause a single notifyDataSetChanged.
        private NavigationElement lastSelectedNavigationElement = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (dtPlayer.isBookLoaded()) {
                SearchResultListAdapter adapter = (SearchResultListAdapter) listViewSearchResults.getAdapter();
                NavigationElement selectedNavigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
                // With no adapter yet, nothing is redrawn and the remembered element is not
                // updated, so the first broadcast after results appear still redraws.
                if (adapter != null) {
                    if (selectedNavigationElement != null && !selectedNavigationElement.equals(lastSelectedNavigationElement)) {
                        lastSelectedNavigationElement = selectedNavigationElement;
                        adapter.notifyDataSetChanged(); // Redraw UI
                    }
                }
            }
        }
    };

    private void startSearch() {
        showOrHideSearchFieldControls();
        // Dropping the adapter discards previous results and shows the empty-view label while the
        // search runs.
        listViewSearchResults.setAdapter(null);
        // Without a player or book the list stays empty under whatever label text was already set.
        if (dtPlayer != null && dtPlayer.isBookLoaded()) {
            final String searchTerm = editSearch.getText().toString();
            if (TextUtils.isEmpty(searchTerm)) {
                labelEmptySearchResults.setText(getResources().getString(R.string.messageStartSearch));
                return;
            }

            // The heading shows a count of zero until results arrive.
            labelSearchResultsHeading.setText(LibraryInstance.getLibContext().getResources().getQuantityString(R.plurals.searchResult, 0, 0));
            labelSearchResultsHeading.setVisibility(View.VISIBLE);
            labelEmptySearchResults.setText(getResources().getString(R.string.messagePleaseWait));

            ExecutorService executor = Executors.newSingleThreadExecutor();
            final DTPlayer player = dtPlayer;
            // Each search creates its own single-thread executor, which is never shut down. The
            // lambda uses the player held at submit time, so clearing the field later does not
            // affect the background thread.
            executor.execute(() -> {
                // Matching runs on the worker thread from the root navigation element; the result
                // is posted to the main looper because views may be touched only there.
                ArrayList<NavigationElement> searchResultList = player.getDTBook().getRootNavigationElement().getMatchingNavigationElementListFor(searchTerm);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    searchFinished(searchResultList);
                });
            });
        }
    }

    private void searchFinished(ArrayList<NavigationElement> searchResultList) {
        // Results that arrive after the fragment is removed or the player is released are dropped.
        if (!isAdded() || dtPlayer == null) {
            return;
        }
        final int searchResultsSize = searchResultList.size();
        // The size is passed twice: once to choose the plural form, once as the format argument,
        // so 1 yields the singular text showing 1.
        labelSearchResultsHeading.setText(LibraryInstance.getLibContext().getResources().getQuantityString(R.plurals.searchResult, searchResultsSize, searchResultsSize));
        SearchResultListAdapter adapter = new SearchResultListAdapter(getContext(), dtPlayer, searchResultList);
        listViewSearchResults.setAdapter(adapter);
        // This label appears only when the adapter has no rows, that is, zero results.
        labelEmptySearchResults.setText(getResources().getString(R.string.labelNoSearchResults));

        if (dtPlayer.getDTBook().getCurrentBookmark() != null) {
            NavigationElement navigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
            // Scrolls to the result that is playing; indexOf gives -1 when that element is not
            // among the results.
            listViewSearchResults.setSelection(searchResultList.indexOf(navigationElement));
        }
    }

    /**
     * Keeps its own list instead of handing it to ArrayAdapter, so getCount and getItem are
     * overridden to read that list.
     */
    public class SearchResultListAdapter extends ArrayAdapter<NavigationElement> {

        private Context context;
        private DTPlayer dtPlayer;
        private ArrayList<NavigationElement> searchResultList;

        public SearchResultListAdapter(Context context, DTPlayer dtPlayer, ArrayList<NavigationElement> searchResultList) {
            // Only the layout id goes to the superclass; its internal list stays empty and is
            // never used.
            super(context, R.layout.layout_single_text_view);
            this.context = context;
            this.dtPlayer = dtPlayer;
            this.searchResultList = searchResultList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            EntryHolder holder;
            // A new row is inflated and its TextView cached in the view tag; recycled rows reuse
            // the cached holder instead of calling findViewById again.
            if (convertView == null) {
                holder = new EntryHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_single_text_view, parent, false);
                holder.labelSearchResult = (TextView) view.findViewById(R.id.label);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (EntryHolder) view.getTag();
            }

            NavigationElement navigationElement = getItem(position);
            // Without a current bookmark no row is marked. The row matching the
            // element now playing gets bold red text and a separate spoken description.
            if (dtPlayer.getDTBook().getCurrentBookmark() != null && navigationElement.equals(dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement())) {
                // Spoken and visible text use the same arguments, title, navigation level and
                // duration, but the description uses the readable time format and the visible text
                // the clock-style format.
                holder.labelSearchResult.setContentDescription(String.format(context.getResources().getString(R.string.labelNavigationElementSelected), navigationElement.getTitle(), navigationElement.getNavigationLevel().getLevel(), DPLCoreHelper.milliSecondsToReadableTimeFormat(navigationElement.getDuration(), true)));
                holder.labelSearchResult.setText(DPLAndroidHelper.boldAndRed(context, String.format(context.getResources().getString(R.string.labelNavigationElement), navigationElement.getTitle(), navigationElement.getNavigationLevel().getLevel(), DPLCoreHelper.milliSecondsToClockStyleTimeFormat(navigationElement.getDuration(), true))));
            } else {
                holder.labelSearchResult.setContentDescription(String.format(context.getResources().getString(R.string.labelNavigationElement), navigationElement.getTitle(), navigationElement.getNavigationLevel().getLevel(), DPLCoreHelper.milliSecondsToReadableTimeFormat(navigationElement.getDuration(), true)));
                // A plain SpannableString replaces any bold red styling left on a recycled row.
                holder.labelSearchResult.setText(new SpannableString(String.format(context.getResources().getString(R.string.labelNavigationElement), navigationElement.getTitle(), navigationElement.getNavigationLevel().getLevel(), DPLCoreHelper.milliSecondsToClockStyleTimeFormat(navigationElement.getDuration(), true))));
            }

            return view;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list shows its empty view.
            if (searchResultList != null) {
                return searchResultList.size();
            }
            return 0;
        }

        @Override
        public NavigationElement getItem(int position) {
            return searchResultList.get(position);
        }

        /**
         * Caches the row's TextView in the view tag for reuse by getView.
         */
        private class EntryHolder {
            public TextView labelSearchResult;
        }
    }
}
