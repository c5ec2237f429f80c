/*
 * Lists the pages of the book loaded in the DTPlayer service, highlights the page at the current
 * playback position, and jumps the player to a page when one is tapped. The fragment binds to the
 * service in onResume and unbinds in onPause. The adapter and broadcast receiver are set up only
 * when onServiceConnected delivers the player and the fragment is still added. A tap sends the
 * page's navigation element id and the offset of its first audio sequence to the service, then
 * shows the player fragment. On "playbackpositionchanged" broadcasts the list is rebuilt only when
 * playback has moved to a different page.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.activity.ActivityCommunicator;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.util.DPLAndroidHelper;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.Page;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Fragment, welches die Seiten anzeigt.
 */
public class PagesFragment extends Fragment implements ServiceConnection{
	// UI-Komponenten
	private TextView labelEmptyTOC;
	private ListView listViewPages;

	/** Instanz des DAISY-Players. */
	private DTPlayer dtPlayer;

	/** Bindung an den DAISY-Player. */
	private boolean dtPlayerServiceBound;

	/**
	 * Stays null unless the host is a DaisyPlayerActivity; the click handler calls it unchecked.
	 */
	private ActivityCommunicator activityCommunicator;

	public PagesFragment() {
	}

	public static PagesFragment newInstance() {
		PagesFragment fragment = new PagesFragment();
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
		// Only onServiceConnected sets the flag to true; onPause reads it to decide whether to
		// unbind and unregister.
		dtPlayerServiceBound = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.layout_single_list_view, container,
								  false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// UI-Komponenten
		listViewPages = (ListView) view.findViewById(R.id.listView); // Liste
		listViewPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Page selectedPage = (Page) parent
						.getItemAtPosition(position);
				if (selectedPage != null) {
					AudioSequence selectedAudioSequence = selectedPage.getFirstAudioSequence();
					Timber.d("firstAudioSequence: %1$s", selectedAudioSequence);
					// A page with no audio sequence is ignored: the service is not started and the
					// view does not switch.
					if (selectedAudioSequence != null) {
						Intent startPlayerWithNewIndex = new Intent(
								getActivity(), DTPlayer.class);
						startPlayerWithNewIndex
								.setAction("action.newdodpbookmark");
						// The target is the page's own navigation element, with the time offset of
						// the page's first audio sequence.
						startPlayerWithNewIndex.putExtra(
								"ncxref",
								selectedPage.getNavigationElement().getId());
						startPlayerWithNewIndex.putExtra(
								"timeOffset",
								selectedAudioSequence.getDODPTimeOffset());
						getActivity().startService(startPlayerWithNewIndex);
						activityCommunicator.showPlayerFragment();
					}
				}
			}
		});
		labelEmptyTOC = (TextView) view.findViewById(R.id.labelEmptyListView); // Hinweis,
		// wenn
		// Liste
		// leer
		// ist
		listViewPages.setEmptyView(labelEmptyTOC);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding a connection that is not bound throws IllegalArgumentException; the receiver
		// is unregistered in the same step it was registered with.
		if (dtPlayerServiceBound) {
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
		listViewPages.setAdapter(null);
		labelEmptyTOC.setText("");
		// Verbindung zum DAISY-Player aufbauen
		LibraryInstance.getLibContext().bindService(
				new Intent(LibraryInstance.getLibContext(), DTPlayer.class),
					this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Eine Verbindung zum DAISY-Player wurde erstellt. Die Instanz des
	 * DAISY-Players wird abgeholt und die Anzeige der Seiten gestartet.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The fragment may have been detached before the callback arrived; getResources and
		// getActivity need it attached.
		if(isAdded()) {
			dtPlayer = ((DTPlayer.MyBinder) service).getService();
			dtPlayerServiceBound = true;

			if (dtPlayer.isBookLoaded()) {
				PageListAdapter adapter = new PageListAdapter(getContext(), dtPlayer,
						dtPlayer.getDTBook().getPageList());
				listViewPages.setAdapter(adapter);
				labelEmptyTOC.setText(getResources().getString(
						R.string.labelEmptyPageList)); // Statusmeldung anpassen
				// Needs a current bookmark; its audio sequence's parent page may be null or
				// missing from the list, and indexOf then yields -1.
				Page selPage = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentPage();
				// The page list may be null; the adapter handles that by showing no rows.
				if (dtPlayer.getDTBook().getPageList() != null) {
					listViewPages.setSelection(dtPlayer.getDTBook().getPageList().indexOf(selPage));
				}
			} else {
				labelEmptyTOC.setText(getResources().getString(
						R.string.labelDTPlayerEmpty)); // Statusmeldung anpassen
			}

			// Registered even when no book is loaded; with no adapter set the receiver then does
			// nothing.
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

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dtPlayer.isBookLoaded()) {
				PageListAdapter adapter = (PageListAdapter) listViewPages.getAdapter();
				if (adapter != null) {
					Bookmark currentPlaybackPosition = dtPlayer.getDTBook().getCurrentBookmark();
					AudioSequence seq = currentPlaybackPosition.getAudioSequence();
					Page currentPage = seq.getParentPage();
					// Only the next line is guarded. Example: the adapter highlights page 5 and
					// playback reaches page 6, so the list is reloaded; still on page 5, or on a
					// sequence with no page, nothing happens.
					if(currentPage != null && !currentPage.equals(adapter.getCurrentPage()))
					adapter.updatePageList();
				}
			}
		}
	};

	/**
	 * Adapter für die Anzeige der Seiten.
	 */
	public class PageListAdapter extends ArrayAdapter<Page> {
		public PageListAdapter(Context context, DTPlayer player,
				ArrayList<Page> pageList) {
			// The layout goes to ArrayAdapter without a list; getCount and getItem read pageList
			// instead. Like the list, currentPage is fixed at construction until updatePageList
			// runs, and it requires a current bookmark.
			super(context, R.layout.layout_single_text_view);
			this.context = context;
			this.dtPlayer = player;
			this.pageList = pageList;

			AudioSequence currentAudioSequence = player.getDTBook().getCurrentBookmark().getAudioSequence();
			this.currentPage = currentAudioSequence.getParentPage();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder Pattern Implementierung
			EntryHolder holder = null;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Inflates only when no recycled view is given; the holder keeps the label for reuse.
			if (convertView == null) {
				holder = new EntryHolder();
				convertView = layoutInflater.inflate(
					 R.layout.layout_single_text_view,
					 parent, false);
				holder.labelPage = (TextView) convertView
						.findViewById(R.id.label);
				convertView.setTag(holder);
			} else {
				holder = (EntryHolder) convertView.getTag();
			}
			// Position
			Page page = getItem(position);
			// Visuelle Markierung der aktuell ausgewählten Seite.
			if (page.equals(this.currentPage)) {
				// The current page gets the "selected" description and bold red text; every other
				// row gets plain text, so recycled rows lose an old highlight.
				holder.labelPage.setContentDescription(String.format(context.getResources().getString(R.string.labelSelectedPage),page.toString()));
				holder.labelPage.setText(DPLAndroidHelper.boldAndRed(
						context, page.toString()));
			} else {
				holder.labelPage.setContentDescription(String.format(context.getResources().getString(R.string.labelUnselectedPage),page.toString()));
				holder.labelPage.setText(new SpannableString(page.toString()));
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// A null page list gives zero rows, which brings up the empty view.
			if (pageList != null) {
				return pageList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Page getItem(int position) {
			return pageList.get(position);
		}

		private class EntryHolder {
			public TextView labelPage;
		}

		private DTPlayer dtPlayer;
		private Context context;
		private ArrayList<Page> pageList;
		private Page currentPage;

		public void updatePageList() {
			// Reloads the list and the current page from the player, then notifyDataSetChanged
			// redraws the rows.
			pageList = dtPlayer.getDTBook().getPageList();
			AudioSequence currentAudioSequence = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence();
			this.currentPage = currentAudioSequence.getParentPage();
			notifyDataSetChanged();
		}

		/**
		 * The receiver compares this value with the playback page to decide whether to update.
		 */
		public Page getCurrentPage() {
			return this.currentPage;
		}
	}

}
