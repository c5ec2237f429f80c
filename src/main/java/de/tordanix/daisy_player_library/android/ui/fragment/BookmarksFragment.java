/*
 * Shows the user-created bookmarks of the book loaded in the DTPlayer service as a list, and sends
 * the player to a bookmark when one is tapped. The fragment binds to the service in onResume and
 * unbinds in onPause. The adapter and the broadcast receiver are set up only when
 * onServiceConnected delivers the player instance and the fragment is still added. A tap starts
 * the service with the bookmark's navigation element id and time offset, then asks the host
 * activity to show the player fragment; a long tap opens the bookmark details dialog. On
 * "playbackpositionchanged" broadcasts the list is reloaded if the bookmark count changed.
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
import android.os.IBinder;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.activity.ActivityCommunicator;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.ui.dialog.BookmarkDetailsDialog;
import de.tordanix.daisy_player_library.android.util.DPLAndroidHelper;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.util.ArrayList;

/**
 * Fragment, welches die Sprungmarken anzeigt.
 */
public class BookmarksFragment extends Fragment implements ServiceConnection {

	// UI-Komponenten
	private ListView listViewBookmarks; // Liste mit Lesezeichen
	private TextView labelEmptyTOC;

	/** Instanz des DAISY-Players. */
	private DTPlayer dtPlayer;

	/** Bindung an den DAISY-Player. */
	private boolean dtPlayerServiceBound;

	/**
	 * Stays null unless the host is a DaisyPlayerActivity; the item click handler calls it
	 * unchecked, so the fragment needs that host.
	 */
	private ActivityCommunicator activityCommunicator;

	public BookmarksFragment() {
	}

	public static BookmarksFragment newInstance() {
		BookmarksFragment fragment = new BookmarksFragment();
		return fragment;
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
		// Starts unbound; only onServiceConnected sets this to true, and onPause uses it to decide
		// whether to unbind and unregister the receiver.
		dtPlayerServiceBound = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_single_list_view, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// UI-Komponenten
		listViewBookmarks = (ListView) view.findViewById(R.id.listView);
		listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Items come from BookmarkListAdapter.getItem, so the cast matches the adapter's
				// element type.
				Bookmark selectedBookmark = (Bookmark) parent
						.getItemAtPosition(position);
				if (selectedBookmark != null) {
					Intent startPlayerWithNewIndex = new Intent(getActivity(),
							DTPlayer.class);
					// The player identifies the target by the id of the navigation element that
					// owns the bookmark's audio sequence, plus the bookmark's DODP time offset
					// within it.
					startPlayerWithNewIndex.setAction("action.newdodpbookmark");
					startPlayerWithNewIndex.putExtra("ncxref",
							selectedBookmark.getAudioSequence()
									.getParentNavigationElement().getId());
					startPlayerWithNewIndex.putExtra("timeOffset",
							selectedBookmark.getDODPTimeOffset());
					getActivity().startService(startPlayerWithNewIndex);
					// Switches to the player view only after the jump request has been sent to the
					// service.
					activityCommunicator.showPlayerFragment();
				}
			}
		});
		listViewBookmarks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bookmark selectedBookmark = (Bookmark) parent
						.getItemAtPosition(position);
				// Shown through the child fragment manager; returning true consumes the long
				// press, so the normal item click does not also fire.
				BookmarkDetailsDialog
						.newInstance(selectedBookmark)
						.show(getChildFragmentManager(),
								"BookmarkDetails");
				return true;
			}
		});
		labelEmptyTOC = (TextView) view.findViewById(R.id.labelEmptyListView); // Statusmeldung
		// While no adapter is set or the list is empty, the label is shown instead of the list, so
		// its text doubles as the status message.
		listViewBookmarks.setEmptyView(labelEmptyTOC);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding a connection that is not bound throws IllegalArgumentException. The receiver
		// is registered in the same step that sets the flag, so both are undone together.
		if (dtPlayerServiceBound) {
			// Must use the same context that onResume bound with.
			LibraryInstance.getLibContext().unbindService(this);
			dtPlayer = null;
			dtPlayerServiceBound = false;

			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mMessageReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Liste und Statusmeldung löschen
		listViewBookmarks.setAdapter(null);
		labelEmptyTOC.setText("");
		// Verbindung zum DAISY-Player aufbauen
		LibraryInstance.getLibContext().bindService(
				new Intent(LibraryInstance.getLibContext(), DTPlayer.class),
				this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Eine Verbindung zum DAISY-Player wurde erstellt. Die Instanz des
	 * DAISY-Players wird abgeholt und die Anzeige der Sprungmarken gestartet.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The callback arrives later and the fragment may no longer be attached; getResources and
		// getActivity need an attached fragment.
		if(isAdded()) {
			dtPlayer = ((DTPlayer.MyBinder) service).getService();
			dtPlayerServiceBound = true;

			// With no book loaded no adapter is set, so the empty view shows the "player empty"
			// message, and the receiver below does nothing until a later resume.
			if (dtPlayer.isBookLoaded()) {
				listViewBookmarks.setAdapter(new BookmarkListAdapter(getContext(),
						dtPlayer, dtPlayer.getDTBook().getUserCreatedBookmarkList()));
				labelEmptyTOC.setText(getResources().getString(
						R.string.labelEmptyBookmarkList)); // Statusmeldung anpassen
				Bookmark selBookmark = dtPlayer.getDTBook().getCurrentBookmark();
				// Scrolls to the bookmark at the current playback position; indexOf yields -1 when
				// that position is not one of the user-created bookmarks.
				listViewBookmarks.setSelection(dtPlayer.getDTBook().getUserCreatedBookmarkList().indexOf(selBookmark));
			} else {
				labelEmptyTOC.setText(getResources().getString(
						R.string.labelDTPlayerEmpty)); // Statusmeldung anpassen
			}

			// Registered whether or not a book is loaded; onPause unregisters it together with the
			// unbind.
			IntentFilter intFil = new IntentFilter();
			intFil.addAction("playbackpositionchanged");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mMessageReceiver, intFil);
		}
	}

	/**
	 * Die Verbindung zum DAISY-Player wurde getrennt.
	 */
	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		dtPlayer = null;
		dtPlayerServiceBound = false;
	}

	/**
	 * Uses dtPlayer without a null check, so it relies on being unregistered in onPause before
	 * dtPlayer is cleared.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dtPlayer.isBookLoaded()) {
				BookmarkListAdapter adapter = (BookmarkListAdapter) listViewBookmarks
						.getAdapter();
				if (adapter != null) {
					intent.getBooleanExtra("boolean.adbookmark", false);
					// Bookmark nur dann aktualisieren, wenn sich die
					// Anzahl der Bookmarks geändert hat
					ArrayList<Bookmark> bookmarks = dtPlayer.getDTBook().getUserCreatedBookmarkList();
					// Example: the adapter holds 3 bookmarks and the player now reports 4, so the
					// list and highlight are reloaded; with equal counts nothing is redrawn.
					if (bookmarks.size() != adapter.getBookmarkList().size()) {
						adapter.updateBookmarkList();
					}
				}
			}
		}
	};

	/**
	 * Adapter für die Anzeige der Sprungmarken.
	 */
	public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {

		/**
		 * Passes no list to ArrayAdapter; getCount and getItem are overridden to read bookmarkList
		 * instead. currentPosition is taken once here and again in updateBookmarkList, and it
		 * decides which row is highlighted.
		 */
		public BookmarkListAdapter(Context context, DTPlayer player,
				ArrayList<Bookmark> bookmarkList) {
			super(context, R.layout.layout_bookmark_with_button);
			this.context = context;
			this.dtPlayer = player;
			this.bookmarkList = bookmarkList;
			this.currentPosition = player.getDTBook().getCurrentBookmark();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder Pattern Implementierung
			EntryHolder holder = null;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// A new row is inflated only when no recycled view is given; the holder saves
			// findViewById calls on reuse.
			if (convertView == null) {
				holder = new EntryHolder();
				convertView = layoutInflater.inflate(
						R.layout.layout_bookmark_with_button, parent, false);
				holder.labelBookmark = (TextView) convertView
						.findViewById(R.id.labelBookmark);
				holder.buttonBookmarkAction = (ImageButton) convertView
						.findViewById(R.id.buttonBookmarkAction);
				convertView.setTag(holder);
			} else {
				holder = (EntryHolder) convertView.getTag();
			}
			// Position
			Bookmark bookmark = getItem(position);
			NavigationElement node = bookmark.getAudioSequence()
					.getParentNavigationElement();
			// Readable form for screen-reader descriptions: bookmark position and total book
			// length, taken as the duration of the root navigation element.
			String posReadableTime = String
					.format(context.getResources().getString(
							R.string.labelPlaybackTime),
							DPLCoreHelper
									.milliSecondsToReadableTimeFormat(
											bookmark.getPositionInBook(), true),
							DPLCoreHelper
							.milliSecondsToReadableTimeFormat(
									dtPlayer.getDTBook().getRootNavigationElement().getDuration(), true));
			// Clock-style form of the same two values, used for the visible text.
			String posClockTime = String.format(context.getResources()
					.getString(R.string.labelPlaybackTime),
					DPLCoreHelper.milliSecondsToClockStyleTimeFormat(
							bookmark.getPositionInBook(), true), DPLCoreHelper
							.milliSecondsToClockStyleTimeFormat(dtPlayer.getDTBook().getRootNavigationElement().getDuration(), true));
			// Visuelle Markierung der Sprungmarke, an der sich das Hörbuch
			// befindet
			if (bookmark.equals(currentPosition)) {
				// The bookmark equal to the playback position gets the "selected" description and
				// bold red text; all other rows get plain text, so recycled rows lose an old
				// highlight.
				holder.labelBookmark.setContentDescription(String.format(
						context.getResources().getString(
								R.string.labelBookmarkSelected),
						node.getTitle(), posReadableTime));
				holder.labelBookmark
						.setText(DPLAndroidHelper.boldAndRed(
								context,
								String.format(
										context.getResources().getString(
												R.string.labelBookmark),
										node.getTitle(), posClockTime)));
			} else {
				holder.labelBookmark.setContentDescription(String.format(
						context.getResources()
								.getString(R.string.labelBookmark),
						node.getTitle(), posReadableTime));
				holder.labelBookmark.setText(new SpannableString(String.format(
						context.getResources()
								.getString(R.string.labelBookmark),
						node.getTitle(), posClockTime)));
			}
			// Button für Aktionen
			if (holder.buttonBookmarkAction != null) {
				// The null check allows a row layout without the action button.
				holder.buttonBookmarkAction.setContentDescription(String
						.format(context.getResources().getString(
								R.string.buttonDetailsForBookmark),
								node.getTitle()));
				// The tag stores the row index so the listener, set again on each reuse, opens the
				// bookmark this row shows now.
				holder.buttonBookmarkAction.setTag(position);
				holder.buttonBookmarkAction
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog uses the activity instance kept by LibraryInstance;
								// with no instance the click does nothing.
								AppCompatActivity activity = ((LibraryInstance) LibraryInstance.getLibContext())
										.getDaisyPlayerActivityInstance();
								if (activity != null) {
									BookmarkDetailsDialog
											.newInstance(
													bookmarkList
															.get((Integer) v
																	.getTag()))
											.show(activity
													.getSupportFragmentManager(),
													"BookmarkDetails");
								}
							}
						});
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, which brings up the empty view.
			if (bookmarkList != null) {
				return bookmarkList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Bookmark getItem(int position) {
			return bookmarkList.get(position);
		}

		public ArrayList<Bookmark> getBookmarkList() {
			return bookmarkList;
		}

		private class EntryHolder {
			public TextView labelBookmark;
			public ImageButton buttonBookmarkAction;
		}

		public boolean isAtBookmark() {
			// True when the bookmark at the playback position is one of the listed bookmarks,
			// compared with equals.
			return bookmarkList.contains(currentPosition);
		}

		public void updateBookmarkList() {
			// Fetches both list and current bookmark again, then notifyDataSetChanged makes the
			// ListView redraw rows with the new highlight.
			bookmarkList = dtPlayer.getDTBook().getUserCreatedBookmarkList();
			currentPosition = dtPlayer.getDTBook().getCurrentBookmark();
			notifyDataSetChanged();
		}

		private DTPlayer dtPlayer;
		private Context context;
		private ArrayList<Bookmark> bookmarkList;
		private Bookmark currentPosition;
	}

}
