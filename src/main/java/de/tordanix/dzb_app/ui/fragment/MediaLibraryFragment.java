/*
 * Shows the media library for the selected order profile as an expandable list of orders grouped
 * by order status, with search, voice search, filter and sort dialogs, paging and an offline
 * fallback. One MediaLibraryQueryRequest holds the profile, search term, filter, sort and scroll
 * position; it is saved with the instance state and is the cache key for results kept in
 * ApplicationInstance. Every change of the request goes through prepareMediaLibraryRequest, which
 * resets the list and then either shows a cached result or asks the OrderLoader for page 1. The
 * loader answers through mediaLibraryQuerySuccessful or mediaLibraryQueryFailed, and both end in
 * showResults, which builds the header, the adapter and the "more results" footer. A local
 * broadcast receiver, registered only between onResume and onPause, redraws rows or reloads the
 * list when a ReloadAction arrives.
 */
package de.tordanix.dzb_app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.actions.list_actions.ShowDetailsAction;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.OrderStatus;
import de.tordanix.dzb_app.data.order.download.DownloadStatus;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.OrderLoader;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.TextChangedListener;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.ActionDialog;
import de.tordanix.dzb_app.ui.dialog.filter.MediaLibraryFilterParamsDialog;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectOrderProfileDialog;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.CoverDownloadService;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import timber.log.Timber;

/**
 * Listens for fragment results from its dialogs and for the loader's query callbacks, so results
 * arrive here both from dialogs and from the server.
 */
public class MediaLibraryFragment extends RootFragment implements FragmentResultListener, OrderLoader.MediaLibraryQueryListener {
	/**
	 * Used both as the saved instance state key and as the key for reading the changed request out
	 * of the filter dialog's result bundle.
	 */
	private static final String KEY_MEDIA_LIBRARY_QUERY_REQUEST = "mediaLibraryQueryRequest";
	/**
	 * Request code for the speech recognizer. onActivityResult matches it to tell voice search
	 * results apart from other results.
	 */
	private static final int REQUEST_VOICE_SEARCH = 7757;

	private ApplicationInstance applicationInstance;
	private OrderLoader orderLoaderInstance;
	private SettingsManager settingsManagerInstance;
	/**
	 * The single mutable query state. The filter dialog result replaces the whole object, and the
	 * scroll listener keeps writing the first visible position into it.
	 */
	private MediaLibraryQueryRequest request;
	private LinearLayout layoutSearchField;
	private AutoCompleteTextView editSearch;
	private TextView labelHeading;
	private TextView labelEmptyListView;
	private TextView labelMoreResultsFooter;
	private ImageButton buttonClearSearch;
	private ImageButton buttonFilterAndSorting;
	/**
	 * Its adapter is null from the start of prepareMediaLibraryRequest until showResults runs, so
	 * every handler checks the adapter for null before using it.
	 */
	private ExpandableListView listViewOrder;

	public static MediaLibraryFragment newInstance() {
		return new MediaLibraryFragment();
	}

	/**
	 * Does nothing before onCreate has built a request. The dialog is shown on the child fragment
	 * manager, where onCreate registers this fragment for results.
	 */
	public void openSelectOrderProfileDialog() {
		if (request != null) {
			SelectOrderProfileDialog.newInstance(request.getOrderProfile()).show(getChildFragmentManager(), "SelectOrderProfileDialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is cast to ApplicationInstance, which holds the query result
		// cache and the search term history.
		applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();
		// The loader is a ViewModel scoped to this fragment, so the same instance is returned
		// across configuration changes.
		orderLoaderInstance = new ViewModelProvider(this).get(OrderLoader.class);
		settingsManagerInstance = SettingsManager.getInstance();

		// Set up retained variables
		if (savedInstanceState != null) {
			// Restores the request, with its search term, filters and list position, after
			// recreation. A fresh start builds a new request from the profile stored in the
			// settings.
			request = (MediaLibraryQueryRequest) savedInstanceState.getSerializable(KEY_MEDIA_LIBRARY_QUERY_REQUEST);
		} else {
			request = new MediaLibraryQueryRequest(SettingsManager.getInstance().getSelectedOrderProfile());
		}

		// Listens for dialogClosed on the activity's fragment manager and for the other two keys
		// on the child fragment manager. All three lead into onFragmentResult.
		getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
		getChildFragmentManager().setFragmentResultListener("requestNewOrderProfile", this, this);
		getChildFragmentManager().setFragmentResultListener("requestParamsChanged", this, this);
	}

	@Override
	public void onFragmentResult(final String requestKey, final Bundle result) {
		// Every branch, including dialogClosed, falls through to a full reload that resets the
		// list position.
		if (requestKey.equals("dialogClosed")) {
			// Do nothing
		} else if (requestKey.equals("requestNewOrderProfile")) {
			// The new profile is read from the "orderProfile" entry of the result bundle and then
			// written back to the settings, so it stays selected for the next new request.
			request.setOrderProfile((OrderProfile) result.getSerializable("orderProfile"));

			// Update the order profile stored in settings
			settingsManagerInstance.setSelectedOrderProfile(request.getOrderProfile());
		} else if (requestKey.equals("requestParamsChanged")) {
			// The dialog returns a complete request. Its search term is overwritten with the
			// current text of the field, so text that was typed but not yet submitted still
			// applies.
			request = (MediaLibraryQueryRequest) result.getSerializable(KEY_MEDIA_LIBRARY_QUERY_REQUEST);
			request.setSearchTerm(editSearch.getText().toString());
			request.setListPosition(0);
		}

		prepareMediaLibraryRequest(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu toolbarMenu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_toolbar_media_library_fragment, toolbarMenu);
		super.onCreateOptionsMenu(toolbarMenu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The whole cache is cleared first, so prepareMediaLibraryRequest cannot find a cached
		// result and must query the server.
		if (menuItem.getItemId() == R.id.menuItemRefresh) {
			applicationInstance.clearMediaLibraryQueryResultCache();
			prepareMediaLibraryRequest(true);

			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this the options menu callbacks above are never called for this fragment.
		setHasOptionsMenu(true);

		return layoutInflater.inflate(R.layout.fragment_media_library, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		layoutSearchField = view.findViewById(R.id.layoutSearchField);

		ImageButton buttonVoiceSearch = view.findViewById(R.id.buttonVoiceSearch);
		buttonVoiceSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recognizer's answer comes back through onActivityResult with
				// REQUEST_VOICE_SEARCH.
				Helpers.startSpeechRecognition(MediaLibraryFragment.this, REQUEST_VOICE_SEARCH, ApplicationInstance.getResourceString(R.string.labelVoiceSearchMediaLibrary));
			}
		});

		editSearch = view.findViewById(R.id.editSearch);
		editSearch.setHint(getResources().getString(R.string.hintSearchMediaLibrary));
		editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// When UiHelper treats the action or key event as the search action, the term is
				// added to the history, put into the request and the list reloads from the top.
				// Returning true consumes the event.
				if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
					String searchTerm = editSearch.getText().toString();
					applicationInstance.addToSearchTermHistory(searchTerm);

					request.setSearchTerm(searchTerm);
					prepareMediaLibraryRequest(true);

					return true;
				}

				return false;
			}
		});
		// Typing only toggles the clear button. A query starts only from the search action, the
		// clear button or voice search.
		editSearch.addTextChangedListener(new TextChangedListener<AutoCompleteTextView>(editSearch) {
			@Override
			public void onTextChanged(AutoCompleteTextView editSearch, Editable text) {
				showOrHideClearSearchButton();
			}
		});
		// The suggestion list is built from the search history as it stands when the view is
		// created.
		editSearch.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, applicationInstance.getSearchTermHistory()));

		buttonClearSearch = view.findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null term makes hasSearchTerm false, so prepareMediaLibraryRequest empties the
				// field and queries without a term.
				request.setSearchTerm(null);
				prepareMediaLibraryRequest(true);
			}
		});

		buttonFilterAndSorting = view.findViewById(R.id.buttonFilterAndSorting);
		buttonFilterAndSorting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the current request. Its changes come back as the
				// requestParamsChanged result.
				MediaLibraryFilterParamsDialog.newInstance(request).show(getChildFragmentManager(), "MediaLibraryFilterParamsDialog");
			}
		});

		listViewOrder = view.findViewById(R.id.expandableListView);
		listViewOrder.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
				// While a query is loading the list has no adapter, so the click is not consumed
				// and false is returned.
				OrderAdapter expandableListViewAdapter = (OrderAdapter) listView.getExpandableListAdapter();

				if (expandableListViewAdapter != null) {
					Order currentOrder = expandableListViewAdapter.getChild(groupPosition, childPosition);

					if (currentOrder != null) {
						// The details action receives the flattened list of all loaded orders
						// together with the clicked one.
						ShowDetailsAction.create(expandableListViewAdapter.getOrderList(), currentOrder).execute();

						return true;
					}
				}

				return false;
			}
		});
		listViewOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Here the id is a packed position. Only child rows open the action dialog, and
				// group headers return false.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					// For a child row, the flat position maps to the Order that getChild returns.
					Order currentOrder = (Order) parent.getItemAtPosition(position);
					ExpandableListView parentView = ((ExpandableListView) parent);
					OrderAdapter expandableListViewAdapter = (OrderAdapter) parentView.getExpandableListAdapter();

					if (currentOrder != null && expandableListViewAdapter != null) {
						ActionDialog.newInstance(currentOrder, ShowDetailsAction.create(expandableListViewAdapter.getOrderList(), currentOrder)).show(getChildFragmentManager(), "ActionDialog");

						return true;
					}
				}
				return false;
			}
		});

		labelHeading = view.findViewById(R.id.labelHeading);
		labelEmptyListView = view.findViewById(R.id.labelEmptyListView);
		// The empty view shows a wait message, an error or a no-results message depending on the
		// state set elsewhere in this class.
		listViewOrder.setEmptyView(labelEmptyListView);

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once without a parent and reused. It is added and removed as the
		// result size requires.
		labelMoreResultsFooter = layoutInflater.inflate(R.layout.layout_single_text_view, null, false).findViewById(R.id.label);
		labelMoreResultsFooter.setText(getResources().getString(R.string.labelMoreResults));
		labelMoreResultsFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OrderAdapter expandableListViewAdapter = (OrderAdapter) listViewOrder.getExpandableListAdapter();

				if (expandableListViewAdapter != null) {
					// Taps are ignored while any load is running, so the same page is not
					// requested twice.
					if (!orderLoaderInstance.isRunning()) {
						// Heading announcements are turned off and the scroll listener is removed
						// until showResults installs a new one for the merged result.
						ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
						listViewOrder.setOnScrollListener(null);
						labelEmptyListView.setText(MediaLibraryFragment.this.getResources().getString(R.string.messagePleaseWait));
						// The next page number is the count of non-lent entries divided by the
						// page size, plus one. For example, with 50 entries per page and 100
						// loaded entries, page 3 is requested. Lent entries are left out of the
						// count.
						listViewOrder.removeFooterView(labelMoreResultsFooter);

						// Load the next page of 50 entries
						orderLoaderInstance.calculate(MediaLibraryFragment.this, request, expandableListViewAdapter.getNumberOfEntriesExceptLent() / DzbQuery.NUMBER_OF_ENTRIES_PER_PAGE + 1);
					}
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saving the request keeps the profile, term, filters and scroll position across
		// recreation.
		savedInstanceState.putSerializable(KEY_MEDIA_LIBRARY_QUERY_REQUEST, request);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hide the keyboard
		UiHelper.hideKeyboard(this);

		// Pairs with the registration in onResume, so no reload broadcast reaches a paused
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		// Cancel running tasks, if any
		if (orderLoaderInstance.isRunning()) {
			// Cancels the load so that no callback arrives while the fragment is paused.
			orderLoaderInstance.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mainActivityController.configureToolbarDivider(false);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.execute");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

		// Passing false keeps the saved list position, so returning to the fragment restores the
		// scroll. A cached result is shown without a server query.
		prepareMediaLibraryRequest(false);
	}

	/**
	 * Reacts only to action.execute broadcasts that carry a ReloadAction. Other actions are
	 * ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("action.execute")) {
				Action theAction = Action.fromIntent(intent);

				if (theAction != null && theAction instanceof ReloadAction) {
					ReloadAction reloadAction = (ReloadAction) theAction;

					// A cover change or a finished download redraws the whole list.
					if (reloadAction.reloadCover() || reloadAction.reloadDownloadFinished()) {
						OrderAdapter expandableListViewAdapter = (OrderAdapter) listViewOrder.getExpandableListAdapter();

						if (expandableListViewAdapter != null) {
							// Refresh the expandable list view
							expandableListViewAdapter.notifyDataSetChanged();
						}
					} else if (reloadAction.reloadDownloadInProgress()) {
						// Only update the visible rows
						int firstVisiblePosition = listViewOrder.getFirstVisiblePosition();
						int lastVisiblePosition = listViewOrder.getLastVisiblePosition();

						// Only the rows on screen are rebound. getChildAt counts from the first
						// visible row, so if positions 10 to 20 are visible, position 12 is view
						// 2. Calling getView with that existing view redraws it in place.
						for (int position = firstVisiblePosition; position <= lastVisiblePosition; ++position) {
							Object child = listViewOrder.getItemAtPosition(position);

							// Only Daisy download orders that are still downloading are redrawn,
							// to show their progress.
							if (child instanceof DaisyDownloadOrder) {
								DownloadStatus downloadStatus = ((DaisyDownloadOrder) child).getDownloadStatus();

								if (downloadStatus == DownloadStatus.DOWNLOADING) {
									View row = listViewOrder.getChildAt(position - firstVisiblePosition);
									listViewOrder.getAdapter().getView(position, row, listViewOrder);
								}
							}
						}
					} else if (reloadAction.reloadMediaLibraryUi()) {
						((ApplicationInstance) ApplicationInstance.getContext()).clearMediaLibraryQueryResultCache();

						// The cache is cleared first, so the reload must query the server again.
						prepareMediaLibraryRequest(true);
					}
				}
			}
		}
	};

	/**
	 * Always makes the search field visible, then changes the clear button only when its
	 * visibility no longer matches whether the field has text.
	 */
	private void showOrHideClearSearchButton() {
		layoutSearchField.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.GONE) {
			buttonClearSearch.setVisibility(View.VISIBLE);
		} else if (TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.VISIBLE) {
			buttonClearSearch.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int returnCode, Intent intent) {
		// Stays false when the voice result has no text. Then a failure message is shown for the
		// voice request code, and any other request code goes to the superclass.
		boolean recognizedResult = false;

		if (requestCode == REQUEST_VOICE_SEARCH) {
			// A null value means no text was recognized, for example after a failure or
			// cancellation.
			String spokenText = Helpers.extractSpeechRecognitionResult(returnCode, intent);

			if (spokenText != null) {
				recognizedResult = true;

				ApplicationInstance.getInstance().addToSearchTermHistory(spokenText);

				request.setSearchTerm(spokenText);
				prepareMediaLibraryRequest(true);
			}
		}

		if (!recognizedResult) {
			if (requestCode == REQUEST_VOICE_SEARCH) {
				MessageDialogAction.create(getResources().getString(R.string.messageVoiceRecognitionFailed)).execute();
			} else {
				super.onActivityResult(requestCode, returnCode, intent);
			}
		}
	}

	/**
	 * The central reload path: updates the toolbar, syncs the search field and filter icon, clears
	 * the adapter and footer, cancels any running load, then shows the cached result for the
	 * request or loads page 1. Passing true also resets the scroll position to the top.
	 */
	private void prepareMediaLibraryRequest(final boolean resetListPosition) {
		// Update the toolbar
		mainActivityController.configureToolbarButtonInTheUpperLeftCorner(R.drawable.toolbar_select_order_list, request.hasOrderProfile() ?
				String.format("%1$s: %2$s", getResources().getString(R.string.buttonSelectOrderProfile), request.getOrderProfile().getName()) :
				getResources().getString(R.string.buttonSelectOrderProfile));
		// The title is the profile name, or the fragment name when no profile is selected.
		mainActivityController.configureToolbarTitle(request.hasOrderProfile() ? request.getOrderProfile().getName() :
				getResources().getString(R.string.mediaLibraryFragmentName));

		// Search and filter controls appear only with a profile. Without one the whole search
		// field is hidden.
		if (request.hasOrderProfile()) {
			UiHelper.hideKeyboard(this);
			showOrHideClearSearchButton();

			if (request.hasSearchTerm()) {
				editSearch.setText(request.getSearchTerm());
			} else {
				editSearch.setText("");
			}

			// The filter counts as active when either the search category or the sort method
			// differs from its default. The icon and the selected state both show this.
			boolean filterActive = !request.hasDefaultSearchCategory() || !request.hasDefaultSortMethod();

			buttonFilterAndSorting.setImageResource(filterActive ? R.drawable.filter_and_sorting_active : R.drawable.filter_and_sorting);
			buttonFilterAndSorting.setSelected(filterActive);
		} else {
			layoutSearchField.setVisibility(View.GONE);
		}

		// Reset the header
		ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
		// While loading, the header shows the plural text for zero results.
		labelHeading.setText(getResources().getQuantityString(R.plurals.result, 0, 0));

		// Removing the adapter makes a later successful load start fresh:
		// mediaLibraryQuerySuccessful merges previous orders only while an adapter exists.
		listViewOrder.setAdapter((ExpandableListAdapter) null);
		listViewOrder.setOnScrollListener(null);

		if (resetListPosition) {
			// With false, the position restored from the request is kept and applied again by
			// showResults.
			request.setListPosition(0);
		}

		// Prepare the empty list view
		ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
		labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

		// The footer is removed only when it is present.
		if (listViewOrder.getFooterViewsCount() > 0) {
			listViewOrder.removeFooterView(labelMoreResultsFooter);
		}

		// Cancel running tasks, if any
		if (orderLoaderInstance.isRunning()) {
			// Cancels any older query, so its result cannot replace the one for the current
			// request.
			orderLoaderInstance.cancel();
		}

		// Use a cached query result, if any
		MediaLibraryQueryResult mediaLibraryQueryResult = applicationInstance.getCachedMediaLibraryQueryResult(request);

		// A cache hit is shown at once. On a miss the first page is requested from the loader.
		if (mediaLibraryQueryResult != null) {
			showResults(mediaLibraryQueryResult);
		} else {
			orderLoaderInstance.calculate(this, request, 1);
		}
	}

	@Override
	public void mediaLibraryQuerySuccessful(MediaLibraryQueryResult mediaLibraryQueryResult) {
		// In this class an adapter exists here only after a "more results" load, because
		// prepareMediaLibraryRequest clears it before each page-1 load. The orders already shown
		// are then merged into the new page's result.
		OrderAdapter expandableListViewAdapter = (OrderAdapter) listViewOrder.getExpandableListAdapter();

		if (expandableListViewAdapter != null) {
			mediaLibraryQueryResult.addOrdersFromPreviousRequest(expandableListViewAdapter.getOrderByOrderStatusMap());
		}

		// The merged result is cached under the current request, so the next
		// prepareMediaLibraryRequest with an equal request shows it without a query.
		applicationInstance.cacheMediaLibraryQueryResult(request, mediaLibraryQueryResult);
		showResults(mediaLibraryQueryResult);
	}

	@Override
	public void mediaLibraryQueryFailed(int returnCode) {
		// Let's see if we need to show downloads as fallback, if this is a download order profile
		if (returnCode == ServerUtilities.RC_NO_INTERNET_CONNECTION && request.getOrderProfile().isDownload()) {
			// Used only without an internet connection and for a download profile. It builds a
			// result from the stored download orders of this same profile that are ready to play
			// or read, counts each of them as lent, and marks the result offline.
			MediaLibraryQueryResult mediaLibraryQueryResult = new MediaLibraryQueryResult();

			int numberOfLentOrders = 0;

			for (DownloadOrder downloadOrder : settingsManagerInstance.getDownloadOrderList()) {
				if (downloadOrder.getOrderProfile().equals(request.getOrderProfile())) {
					// Only add downloads that are ready to play or read

					if (downloadOrder.isReadyToPlayOrRead()) {
						mediaLibraryQueryResult.addOrder(downloadOrder);
						++numberOfLentOrders;
					}
				}
			}

			mediaLibraryQueryResult.setOverallNumberOfLentOrders(numberOfLentOrders);
			mediaLibraryQueryResult.setOffline(true);

			showResults(mediaLibraryQueryResult);
		} else {
			// The polite live region makes screen readers announce the error text when it is set.
			ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
			labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(returnCode));

			if (returnCode == ServerUtilities.RC_LOGIN_FAILED) {
				// A failed login also opens the login dialog, besides showing the error text.
				OpenLoginDialogAction.create().execute();
			}
		}
	}

	/**
	 * Builds the heading, binds the grouped orders, restores the scroll position and adds the
	 * footer when more non-lent entries remain. It serves cached, fresh, merged and offline
	 * results.
	 */
	private void showResults(MediaLibraryQueryResult mediaLibraryQueryResult) {
		// Update the header
		ArrayList<String> lines = new ArrayList<>();

		// An offline result shows a single "offline" line, and the search field is hidden because
		// searching needs the server.
		if (mediaLibraryQueryResult.isOffline()) {
			// Hide the search field
			layoutSearchField.setVisibility(View.GONE);

			lines.add(getResources().getString(R.string.labelOffline));
		} else {
			ArrayList<String> pieces = new ArrayList<>();
			// The first line holds the plural count of all orders, then, when a term is set, the
			// search-term phrase, joined by a space.
			pieces.add(getResources().getQuantityString(R.plurals.result, mediaLibraryQueryResult.getOverallNumberOfAllOrders(), mediaLibraryQueryResult.getOverallNumberOfAllOrders()));

			if (request.hasSearchTerm()) {
				pieces.add(String.format(getResources().getString(R.string.labelForSearchTerm), request.getSearchTerm()));
			}

			lines.add(TextUtils.join(" ", pieces));

			// Line 2: Sorted by...
			if (!request.hasDefaultSortMethod()) {
				// A second line names the sort method only when it is not the default.
				lines.add(String.format("%1$s %2$s", getResources().getString(R.string.labelSortedBy), request.getSortMethod().getName()));
			}
		}

		// Heading announcements were turned off while loading and are turned back on here, so the
		// new heading is read out.
		ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
		labelHeading.setText(TextUtils.join("\n", lines));

		// Expand all groups
		OrderAdapter expandableListViewAdapter = (OrderAdapter) listViewOrder.getExpandableListAdapter();

		// After a "more results" load the existing adapter receives the merged map and is
		// notified. Otherwise a new adapter is attached.
		if (expandableListViewAdapter != null) {
			expandableListViewAdapter.setOrderByOrderStatusMap(mediaLibraryQueryResult.getOrderByOrderStatusMap());
		} else {
			expandableListViewAdapter = new OrderAdapter(getContext(), mediaLibraryQueryResult.getOrderByOrderStatusMap());
			listViewOrder.setAdapter(expandableListViewAdapter);
		}

		// Every group is expanded each time, so all orders are visible without tapping a header.
		for (int groupIndex = 0; groupIndex < expandableListViewAdapter.getGroupCount(); ++groupIndex) {
			listViewOrder.expandGroup(groupIndex);
		}

		// Load previous list position
		listViewOrder.setSelection(request.getListPosition());
		// Keeps the request's list position equal to the first visible flat position. That value
		// is saved in the instance state and restored by setSelection above.
		listViewOrder.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (request.getListPosition() != firstVisibleItem) {
					request.setListPosition(firstVisibleItem);
				}
			}
		});

		// Show footer view ("more results") if we still haven't loaded all entries (except those in the lent category)
		Timber.d("%1$d > 0 && %2$d < %3$d", expandableListViewAdapter.getNumberOfEntriesExceptLent(), expandableListViewAdapter.getNumberOfEntriesExceptLent(), mediaLibraryQueryResult.getOverallNumberOfNonLentOrders());

		// The footer appears only when at least one non-lent entry is loaded and fewer than the
		// overall non-lent count. For example, 50 of 120 shows it, 120 of 120 does not, and an
		// empty list never does.
		if (expandableListViewAdapter.getNumberOfEntriesExceptLent() > 0 && expandableListViewAdapter.getNumberOfEntriesExceptLent() < mediaLibraryQueryResult.getOverallNumberOfNonLentOrders()) {
			listViewOrder.addFooterView(labelMoreResultsFooter, null, true);
		}

		// The empty view text now depends on whether a search term produced no hits or the profile
		// itself has no orders.
		labelEmptyListView.setText(request.hasSearchTerm() ? getResources().getString(R.string.messageNoSearchResults) : getResources().getString(R.string.messageOrderProfileIsEmpty));
	}

	/**
	 * Groups are the keys of the status map in insertion order, and each group's children are that
	 * key's list of orders. The fragment swaps the map when more pages arrive.
	 */
	public class OrderAdapter extends BaseExpandableListAdapter {
		private Context context;
		private SettingsManager settingsManagerInstance;
		/**
		 * A LinkedHashMap keeps the groups in the order the result put them in, and getGroup
		 * relies on that order.
		 */
		private LinkedHashMap<OrderStatus, ArrayList<Order>> orderByOrderStatusMap;

		public OrderAdapter(Context context, LinkedHashMap<OrderStatus, ArrayList<Order>> orderByOrderStatusMap) {
			this.context = context;
			this.settingsManagerInstance = SettingsManager.getInstance();
			this.orderByOrderStatusMap = orderByOrderStatusMap;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final EntryHolderParent holder;

			if (convertView == null) {
				holder = new EntryHolderParent();

				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.layout_single_text_view_heading, parent, false);

				holder.labelOrderStatus = (TextView) convertView.findViewById(R.id.labelHeading);

				convertView.setTag(holder);
			} else {
				holder = (EntryHolderParent) convertView.getTag();
			}

			// The group header shows the status text followed by the number of its children in
			// parentheses.
			holder.labelOrderStatus.setText(String.format(Locale.getDefault(), "%1$s (%2$d)",
					getGroup(groupPosition).toString(), getChildrenCount(groupPosition)));

			return convertView;
		}

		@Override
		public OrderStatus getGroup(int groupPosition) {
			// Copies the key set into a list on each call and indexes it, so group positions
			// follow insertion order.
			return new ArrayList<>(orderByOrderStatusMap.keySet()).get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return orderByOrderStatusMap.keySet().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Order order = getChild(groupPosition, childPosition);
			final Work work = order.getWork();

			EntryHolderChild holder;

			if (convertView == null) {
				holder = new EntryHolderChild();

				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.list_item_work, parent, false);

				holder.labelWorkIndex = (TextView) convertView.findViewById(R.id.labelWorkIndex);
				holder.imageCover = (ImageView) convertView.findViewById(R.id.imageCover);
				holder.labelAuthorAndTitle = (TextView) convertView.findViewById(R.id.labelAuthorAndTitle);
				holder.buttonAction = (ImageButton) convertView.findViewById(R.id.buttonAction);

				convertView.setTag(holder);
			} else {
				holder = (EntryHolderChild) convertView.getTag();
			}

			// Initialize the layout elements if not null
			if (holder.labelWorkIndex != null) {
				// The number shown is the order's position within its own group plus one, so the
				// third child shows 3. indexOf finds the first equal entry.
				holder.labelWorkIndex.setText(String.format(Locale.getDefault(), "%1$d",
						orderByOrderStatusMap.get(getGroup(groupPosition)).indexOf(order) + 1));
				// Whether screen readers announce this number depends on a user setting.
				holder.labelWorkIndex.setImportantForAccessibility(SettingsManager.getInstance().getTalkbackAnnouncesWorkIndex() ?
						View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}

			if (holder.imageCover != null) {
				// With covers enabled, an existing cover file is decoded and shown. A missing file
				// starts a cover download and the image is made INVISIBLE, which keeps its space.
				// The receiver redraws the list when a ReloadAction reports a cover reload.
				if (settingsManagerInstance.getShowCover()) {
					File coverFile = work.getCoverFile();

					if (coverFile.exists()) {
						holder.imageCover.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()));
						holder.imageCover.setVisibility(View.VISIBLE);
					} else {
						CoverDownloadService.downloadCover(work);

						holder.imageCover.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.imageCover.setVisibility(View.GONE);
				}
			}

			if (holder.labelAuthorAndTitle != null) {
				// The span indices come from the work's text but are applied to the order's text.
				// When the work text has a line break after its first character, everything from
				// that break to the work text's length is bold. For example, "Author\nTitle" makes
				// indices 6 to 12 bold.
				SpannableString spannableString = new SpannableString(order.toString());

				if (work.toString().indexOf("\n") > 0) {
					spannableString.setSpan(new StyleSpan(Typeface.BOLD), work.toString().indexOf("\n"), work.toString().length(), 0);
				}

				holder.labelAuthorAndTitle.setText(spannableString);
				// The content description adds a comma before each line break in the shown text.
				holder.labelAuthorAndTitle.setContentDescription(spannableString.toString().replace("\n", "," + "\n"));
			}

			if (holder.buttonAction != null) {
				if (settingsManagerInstance.getShowActionButton()) {
					holder.buttonAction.setContentDescription(String.format(context.getResources().getString(R.string.buttonActionFor), work.getTitle()));
					// The click handler reads the order from the button's tag, which is set again
					// on every bind of a reused row.
					holder.buttonAction.setTag(order);
					holder.buttonAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Order currentOrder = (Order) v.getTag();

							if (currentOrder != null) {
								// getOrderList here is the adapter's flattened list of all loaded
								// orders.
								ActionDialog.newInstance(currentOrder, ShowDetailsAction.create(getOrderList(), currentOrder)).show(getChildFragmentManager(), "ActionDialog");
							}
						}
					});
					holder.buttonAction.setVisibility(View.VISIBLE);
				} else {
					holder.buttonAction.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public Order getChild(int groupPosition, int childPosition) {
			// Finds the group's status key by position, then the child by its index in that
			// status's list.
			return orderByOrderStatusMap.get(getGroup(groupPosition)).get(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return orderByOrderStatusMap.get(getGroup(groupPosition)).size();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class EntryHolderParent {
			public TextView labelOrderStatus;
		}

		private class EntryHolderChild {
			public TextView labelWorkIndex;
			public ImageView imageCover;
			public TextView labelAuthorAndTitle;
			public ImageButton buttonAction;
		}

		/**
		 * Counts only children in groups whose status is not lent. The fragment uses this count
		 * both for the next page number and for the footer test.
		 */
		public int getNumberOfEntriesExceptLent() {
			int numberOfEntries = 0;

			for (OrderStatus orderStatus : orderByOrderStatusMap.keySet()) {
				if (!orderStatus.isLent()) {
					numberOfEntries += orderByOrderStatusMap.get(orderStatus).size();
				}
			}

			return numberOfEntries;
		}

		/**
		 * Returns a new list on each call, in group order and then child order, matching the
		 * grouped view.
		 */
		public ArrayList<Order> getOrderList() {
			ArrayList<Order> orderList = new ArrayList<>();

			for (OrderStatus orderStatus : orderByOrderStatusMap.keySet()) {
				orderList.addAll(orderByOrderStatusMap.get(orderStatus));
			}

			return orderList;
		}

		public LinkedHashMap<OrderStatus, ArrayList<Order>> getOrderByOrderStatusMap() {
			return orderByOrderStatusMap;
		}

		/**
		 * Replaces the data and notifies the list view, so the rows redraw from the new map.
		 */
		public void setOrderByOrderStatusMap(LinkedHashMap<OrderStatus, ArrayList<Order>> orderByOrderStatusMap) {
			this.orderByOrderStatusMap = orderByOrderStatusMap;

			notifyDataSetChanged();
		}
	}
}
