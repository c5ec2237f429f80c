package de.tordanix.dzb_app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.ShowDetailsAction;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.WorkLoader;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.dialog.ActionDialog;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.CoverDownloadService;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public abstract class WorkListFragment extends RootFragment implements WorkLoader.CatalogQueryListener, FragmentResultListener {

	protected ListView listViewWork;
	protected TextView labelHeading;
	protected TextView labelEmptyListView;
	protected TextView labelMoreResultsFooter;
	protected WorkLoader workLoaderInstance;
	protected int listPosition;
	

	/********************
	 * Fragment methods *
	 ********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		workLoaderInstance = new ViewModelProvider(this).get(WorkLoader.class);

		// Did the user previously store a position in the list?
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt("listPosition");
		} else {
			listPosition = 0;
		}

		// The listener is registered on the activity's fragment manager with this fragment as
		// lifecycle owner, so it is removed automatically when the fragment is destroyed. A closed
		// dialog triggers a full reload of the list.
		getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle result) {
		if (requestKey.equals("dialogClosed")) {
			prepareCatalogRequest();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Add menu items for the toolbar
		inflater.inflate(R.menu.menu_toolbar_work_list_fragment, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==R.id.menuItemRefresh) {
			((ApplicationInstance) ApplicationInstance.getContext()).clearCatalogQueryResultCache();
			prepareCatalogRequest();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		return inflater.inflate(R.layout.layout_heading_and_list_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		/*****************************
		 * Toolbar in the upper left corner *
		 *****************************/

		// Replace the drawer icon with a back arrow
		mainActivityController.configureToolbarButtonInTheUpperLeftCorner(R.drawable.image_chevron_left, getResources().getString(R.string.buttonBack));

		listViewWork = (ListView) view.findViewById(R.id.listView);
		listViewWork.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final Work selectedWork = (Work) parent.getItemAtPosition(position);
				WorkAdapter workAdapter = getWorkAdapterFromListView();
				if (selectedWork!=null && workAdapter!=null) {
					ShowDetailsAction.create(workAdapter.getWorkList(), selectedWork).execute();
				}
			}
		});
		listViewWork.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Work selectedWork = (Work) parent.getItemAtPosition(position);
				WorkAdapter workAdapter = getWorkAdapterFromListView();
 				if (selectedWork!=null && workAdapter!=null) {
					ActionDialog dialog = ActionDialog.newInstance(selectedWork, ShowDetailsAction.create(workAdapter.getWorkList(), selectedWork));
					dialog.show(getChildFragmentManager(), "ActionDialog");
					return true;
				} else {
					return false;
				}
			}
		});

		labelHeading = (TextView) view.findViewById(R.id.labelHeading);
		labelEmptyListView = view.findViewById(R.id.labelEmptyListView);
		listViewWork.setEmptyView(labelEmptyListView);

		// Create footer "More results"
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = layoutInflater.inflate(R.layout.layout_single_text_view, null, false);
		labelMoreResultsFooter = (TextView) footerView.findViewById(R.id.label);
		labelMoreResultsFooter.setText(getResources().getString(R.string.labelMoreResults));
		labelMoreResultsFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				WorkAdapter workAdapter = getWorkAdapterFromListView();
				// Ignore clicks while a request is running; otherwise the same page could be
				// requested twice and its works appended twice.
				if (workAdapter!=null && !workLoaderInstance.isRunning()) {
					// When sending a new request, we don't need the a11y feature
					// "label changed".
					// If we want to use the label as work index, the user would
					// be confused.
					ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

					// Disable onScrollListener
					listViewWork.setOnScrollListener(null);

					// Prompt user
					labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

					// Remove "More results" from the footer
					listViewWork.removeFooterView(labelMoreResultsFooter);

					// Trigger next more results request
					int pageNumber = workAdapter.getCount()/DzbQuery.NUMBER_OF_ENTRIES_PER_PAGE+1;
					executeMoreResultsCatalogQueryRequest(pageNumber);
				}
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store the position in work list for later use
		super.onSaveInstanceState(outState);
		outState.putInt("listPosition", listPosition);
	}

	/******************
	 * Helper methods *
	 ******************/

	private WorkAdapter getWorkAdapterFromListView() {
		// Only return a WorkAdapter if it's not null
		
		if (listViewWork.getAdapter()!=null) {
			// Once a footer view has been added, ListView wraps the adapter in a
			// HeaderViewListAdapter, so the WorkAdapter has to be unwrapped; casting getAdapter()
			// directly would fail in that state.
			if (listViewWork.getAdapter() instanceof HeaderViewListAdapter) {
				// Our work adapter is part of a HeaderViewListAdapter
				return (WorkAdapter) ((HeaderViewListAdapter) listViewWork.getAdapter()).getWrappedAdapter();
			} else {
				// Our work adapter is not part of a HeaderViewListAdapter
				return (WorkAdapter) listViewWork.getAdapter();
			}
		} else {
			return null;
		}
	}

	/***************************
	 * Event handling (server) *
	 ***************************/

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If necessary, update the list
			if (intent.getAction().equals("action.execute")) {
				Action action = Action.fromIntent(intent);
				if (action!=null && action instanceof ReloadAction) {
					// Only reload actions that concern covers redraw the list, so rows whose cover
					// file has been downloaded in the meantime now show it.
					if (((ReloadAction) action).reloadCover()) {
						WorkAdapter workAdapter = getWorkAdapterFromListView();
						if (workAdapter!=null) {
							workAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the action broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

		// Is there still a catalog query in progress?
		if (workLoaderInstance.isRunning()) {
			// Stop it
			workLoaderInstance.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the action broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.execute");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

		// Initiate a new catalog query request
		prepareCatalogRequest();
	}

	/*********************************
	 * Client side (catalog requests) *
	 *********************************/

	public void prepareCatalogRequest() {
		Timber.d("prepareCatalogRequest");

		// No live region announcements while the label is reset
		ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

		// Clear the label
		labelHeading.setText(getResources().getQuantityString(R.plurals.result, 0, 0));

		// Clear the work list
		listViewWork.setAdapter(null);

		// Disable onScrollListener
		listViewWork.setOnScrollListener(null);

		// Prompt user
		// No live region announcements while the label is reset
		ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
		labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

		// Remove "More results" from the footer
		if (listViewWork.getFooterViewsCount()>0) {
			// removeFooterView is only attempted when a footer exists; the footer is re-added by
			// showResults when more results remain.
			listViewWork.removeFooterView(labelMoreResultsFooter);
		}

		// If there is a request in progress right now, stop it.
		if (workLoaderInstance.isRunning()) {
			workLoaderInstance.cancel();
		}
		
		executeCatalogQueryRequest();
	}
	
	@Override
	public void catalogQuerySuccessful(CatalogQueryResult result) {
		if (getWorkAdapterFromListView() != null) {
			// Results of a "more results" request only hold the new page, so the works already
			// shown are handed over to be combined before caching and display. After
			// prepareCatalogRequest the adapter is null, so a fresh request starts from an empty
			// list.
			result.addWorksFromPreviousRequest(getWorkAdapterFromListView().getWorkList());
		}
		cacheResults(result);
		showResults(result);
	}

	@Override
	public void catalogQueryFailed(int returnCode) {
		ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
		labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(returnCode));
	}

	/**************************************
	 * Offer results to the user (UI) *
	 **************************************/

	public void showResults(CatalogQueryResult result) {
		
		// Get current workAdapter
		WorkAdapter workAdapter = getWorkAdapterFromListView();
		
		if (workAdapter != null) {

			// Set new dataset
			workAdapter.setWorkList(result.getWorkList());
		} else {
			// Set adapter for list of works
			workAdapter = new WorkAdapter(getContext(), result.getWorkList());
			listViewWork.setAdapter(workAdapter);
		}

		// listPosition is restored here after every result set, so a reload or a "more results"
		// page returns to the first visible row saved by the scroll listener or by
		// onSaveInstanceState.
		listViewWork.setSelection(listPosition);
		
		// Create a new onScrollListener for the list view that keeps
		// track of the first visible position
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (listPosition!=firstVisibleItem) {
					listPosition = firstVisibleItem;
				}
			}
		};
		// Enable onScrollListener
		listViewWork.setOnScrollListener(onScrollListener);
		
		// The footer is only added while fewer works are loaded than the server reports in total;
		// an empty result never gets a footer, so the empty view shows the "no results" text
		// alone.
		if (workAdapter.getCount()>0 && workAdapter.getCount() < result.getOverallNumberOfResults()) {
			// Show "More results"-footer
			listViewWork.addFooterView(labelMoreResultsFooter, null, true);
		}
		// This text only becomes visible when the list is empty, so it is safe to set after a
		// successful request even when works were found.
		labelEmptyListView.setText(getResources().getString(R.string.messageNoSearchResults));
	}

	/**************************************
	 * Universal functionality of subclasses *
	 **************************************/

	public abstract void cacheResults(CatalogQueryResult result);
	public abstract void executeCatalogQueryRequest();
	public abstract void executeMoreResultsCatalogQueryRequest(int pageNumber);
	
	/**********************************************************************************
	 * Inner custom class that implements an ArrayAdapter for our list
	 ***********************************************************************************/

	public class WorkAdapter extends ArrayAdapter<Work> {

		private ArrayList<Work> workList;
		private Context context;
		private SettingsManager settingsManagerInstance;

		public WorkAdapter(Context context, ArrayList<Work> workList) {
			super(context, R.layout.list_item_work);
			this.context = context;
			settingsManagerInstance = SettingsManager.getInstance();
			this.workList = workList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Work work = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the
			// view
			EntryHolder viewHolder;
			if (convertView == null) {

				convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_work, parent, false);
				
				viewHolder = new EntryHolder();
				viewHolder.labelWorkIndex = (TextView) convertView.findViewById(R.id.labelWorkIndex);
				viewHolder.imageCover = (ImageView) convertView.findViewById(R.id.imageCover);
				viewHolder.labelAuthorAndTitle = (TextView) convertView.findViewById(R.id.labelAuthorAndTitle);
				viewHolder.buttonAction = (ImageButton) convertView.findViewById(R.id.buttonAction);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EntryHolder) convertView.getTag();	
			}

			// Show the current index where the work is positioned in the work
			// list
			if (viewHolder.labelWorkIndex != null) {
				// The index is looked up with indexOf rather than taken from position, so a work
				// that appears twice shows the number of its first occurrence, and each call scans
				// the list.
				viewHolder.labelWorkIndex.setText(String.format(Locale.getDefault(), "%1$d", workList.indexOf(work) + 1));
				viewHolder.labelWorkIndex.setImportantForAccessibility(SettingsManager.getInstance().getTalkbackAnnouncesWorkIndex() ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}

			// Get the appropriate work cover image
			if (viewHolder.imageCover != null) {
				if (settingsManagerInstance.getShowCover()) {
					File coverFile = work.getCoverFile();
					// When the file is missing the download is started and the image slot is kept
					// INVISIBLE rather than GONE, so the row layout does not shift once the cover
					// arrives.
					if (coverFile.exists()) {
						// Use cover image if file exists in cache
						viewHolder.imageCover.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()));
						viewHolder.imageCover.setVisibility(View.VISIBLE);
					} else {
						// Download cover image
						CoverDownloadService.downloadCover(work);
						viewHolder.imageCover.setVisibility(View.INVISIBLE);
					}
				} else {
					viewHolder.imageCover.setVisibility(View.GONE);
				}
			}

			// Set the author and title to be displayed by the list item
			if (viewHolder.labelAuthorAndTitle != null) {
				SpannableString authorAndHeading = new SpannableString(work.toString());
				// A line break at position 0 or none at all leaves the text plain; otherwise
				// everything from the first line break to the end is set bold.
				if (work.toString().indexOf("\n") > 0) {
					authorAndHeading.setSpan(new StyleSpan(Typeface.BOLD), work.toString().indexOf("\n"), work.toString().length(), 0);
				}
				viewHolder.labelAuthorAndTitle.setText(authorAndHeading);
				// A comma is put before each line break so screen readers pause between the parts
				// of the text.
				viewHolder.labelAuthorAndTitle.setContentDescription(authorAndHeading.toString().replace("\n", ",\n"));
			}
			
			if (viewHolder.buttonAction != null) {
				if (settingsManagerInstance.getShowActionButton()) {
					
					viewHolder.buttonAction.setContentDescription(String.format(context.getResources().getString(R.string.buttonActionFor), work.getTitle()));
					
					// Pass a reference to the work so we can retrieve it later
					viewHolder.buttonAction.setTag(work);
					
					// Add listener for clicks
					viewHolder.buttonAction.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							Work work = (Work) view.getTag();
							
							if (work!=null) {
								// Show action dialog
								ActionDialog dialog = ActionDialog.newInstance(work, ShowDetailsAction.create(getWorkList(), work));
								dialog.show(getChildFragmentManager(), "ActionDialog");
							}
						}
					});
					
					viewHolder.buttonAction.setVisibility(View.VISIBLE);
				} else {
					viewHolder.buttonAction.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// If there is no list the length is zero
			return workList != null ? workList.size() : 0;
		}

		@Override
		public Work getItem(int position) {
			// With no list this returns null; the click handlers check the selected work for null
			// for this reason.
			return workList != null ? workList.get(position) : null;
		}

		/**
		 * @return the workList
		 */
		public ArrayList<Work> getWorkList() {
			return workList;
		}

		/**
		 * @param workList the workList to set
		 */
		public void setWorkList(ArrayList<Work> workList) {
			// The list is replaced by reference, not copied, so later changes to the passed list
			// show up in the adapter after the next notify.
			this.workList = workList;

			// Notify the adapter that the dataset has changed
			notifyDataSetChanged();
		}

		// View lookup cache
		private class EntryHolder {
			public TextView labelWorkIndex;
			public ImageView imageCover;
			public TextView labelAuthorAndTitle;
			public ImageButton buttonAction;
		}
	}
}
