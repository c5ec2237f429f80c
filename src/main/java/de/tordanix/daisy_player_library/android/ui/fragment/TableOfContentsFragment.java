/*
 * Shows a book's table of contents as an indented, collapsible list and lets the user move
 * playback to a chosen entry. On each resume the fragment binds to the DTPlayer service through
 * the library context. When the connection arrives and a book is loaded, it collapses the whole
 * tree, expands the entry that holds the current bookmark and fills the list from the root's
 * visible children. A local "playbackpositionchanged" broadcast refreshes the list when the
 * current entry changes, and onPause unbinds and unregisters. Tapping an entry sends a bookmark
 * command to the service and asks the host activity to show the player.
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
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.util.ArrayList;

/**
 * Acts as its own ServiceConnection, so the same instance is passed to bindService in onResume and
 * to unbindService in onPause.
 */
public class TableOfContentsFragment extends Fragment implements ServiceConnection {

    /**
     * The list and its empty-state label are looked up in onViewCreated and reused by onResume,
     * the service callback and the broadcast receiver.
     */
    private ListView listViewTOC;
    private TextView labelEmptyTOC;

    /**
     * Set only while connected; onPause and onServiceDisconnected clear it together with the bound
     * flag.
     */
    private DTPlayer dtPlayer;
    private boolean dtPlayerServiceBound;

    /**
     * Assigned only when the hosting activity is a DaisyPlayerActivity.
     */
    private ActivityCommunicator activityCommunicator;

    public static TableOfContentsFragment newInstance() {
        return new TableOfContentsFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Only a DaisyPlayerActivity host gets a communicator; for any other context the field
        // keeps its previous value.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity instanceof DaisyPlayerActivity) {
                activityCommunicator = (DaisyPlayerActivity) activity;
            }
        }
        // Starts unbound on every attach, so onPause does not unbind a connection that
        // onServiceConnected never confirmed.
        dtPlayerServiceBound = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_single_list_view, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listViewTOC = view.findViewById(R.id.listView);
        listViewTOC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item is the NavigationElement supplied by the adapter's getItem for the
                // tapped row.
                NavigationElement navigationElement = (NavigationElement) parent.getItemAtPosition(position);

                if (navigationElement != null) {
                    AudioSequence firstAudioSequenceFromNavigationElement = navigationElement.getFirstAudioSequence();
                    // Entries without audio are ignored, because the bookmark needs the time
                    // offset of the first audio sequence.
                    if (firstAudioSequenceFromNavigationElement != null) {
                        Intent gotoTOCItemIntent = new Intent(getActivity(), DTPlayer.class);
                        // Uses startService rather than the bound instance, so the jump reaches
                        // the service as a command intent carrying the entry id and time offset.
                        gotoTOCItemIntent.setAction("action.newdodpbookmark");
                        gotoTOCItemIntent.putExtra("ncxref", navigationElement.getId());
                        gotoTOCItemIntent.putExtra("timeOffset", firstAudioSequenceFromNavigationElement.getDODPTimeOffset());
                        getActivity().startService(gotoTOCItemIntent);
                        // The player fragment is shown right after the service is started, without
                        // waiting for the jump to finish.
                        activityCommunicator.showPlayerFragment();
                    }
                }
            }
        });

        labelEmptyTOC = view.findViewById(R.id.labelEmptyListView);
        // The label appears automatically whenever the adapter is null or reports zero rows.
        listViewTOC.setEmptyView(labelEmptyTOC);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbinding, clearing the service and unregistering the receiver happen together, because
        // the receiver was registered only after a confirmed connection.
        if (dtPlayerServiceBound) {
            LibraryInstance.getLibContext().unbindService(this);
            dtPlayer = null;
            dtPlayerServiceBound = false;
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the previous adapter and label text, so stale entries and messages stay hidden
        // until the service connection rebuilds them.
        listViewTOC.setAdapter(null);
        labelEmptyTOC.setText("");

        // Bind to the DTPlayer service
        Intent intent = new Intent(LibraryInstance.getLibContext(), DTPlayer.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // onServiceConnected.
        LibraryInstance.getLibContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The connection can arrive after the fragment is detached; the guard skips getResources
        // and getActivity in that case and leaves the bound flag false.
        if (isAdded()) {
            DTPlayer.MyBinder myBinder = (DTPlayer.MyBinder) service;
            dtPlayer = myBinder.getService();
            dtPlayerServiceBound = true;
            if (dtPlayer.isBookLoaded()) {
                NavigationElement rootNavigationElement = dtPlayer.getDTBook().getRootNavigationElement();
                // Collapsing everything first means only the entry holding the current bookmark is
                // expanded afterwards, whatever the user opened during earlier visits.
                rootNavigationElement.collapseThisNavigationElementAndAllOfItsChildren();

                NavigationElement currentNavigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
                if (currentNavigationElement != null) {
                    currentNavigationElement.expandThisNavigationElement();
                }

                // The adapter works on the root's visible child list at this moment; later expand
                // or collapse actions replace it through updateTOCItemList.
                TableOfContentsListAdapter tableOfContentsListAdapter = new TableOfContentsListAdapter(getContext(), dtPlayer, rootNavigationElement.getVisibleChildNavigationElementList());
                listViewTOC.setAdapter(tableOfContentsListAdapter);

                // The empty text is only set after the adapter exists, so it is shown only when a
                // loaded book has no visible entries.
                labelEmptyTOC.setText(getResources().getString(R.string.labelEmptyTOCList));

                // Moves the list to the current entry's index in the visible list; if the entry is
                // not in that list, indexOf yields -1.
                int selectedTOCPosition = rootNavigationElement.getVisibleChildNavigationElementList().indexOf(currentNavigationElement);
                listViewTOC.setSelection(selectedTOCPosition);
            } else {
                labelEmptyTOC.setText(getResources().getString(R.string.labelDTPlayerEmpty));
            }
            // The receiver is registered only here, after dtPlayer has been set, so onReceive can
            // use it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("playbackpositionchanged");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        dtPlayer = null;
        dtPlayerServiceBound = false;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reacts to playback position changes but rebuilds rows only when the entry holding
            // the current bookmark differs from the one the adapter highlights.
            if (dtPlayer.isBookLoaded()) {
                TableOfContentsListAdapter adapter = (TableOfContentsListAdapter) listViewTOC.getAdapter();
                if (adapter != null) {
                    NavigationElement currentNavigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
                    // Example: moving within the same chapter leaves the element equal and nothing
                    // is redrawn; crossing into the next chapter expands it and reloads the list,
                    // which moves the highlight.
                    if (currentNavigationElement != null && !currentNavigationElement.equals(adapter.getCurrentNavigationElement())) {
                        currentNavigationElement.expandThisNavigationElement();
                        adapter.updateTOCItemList();
                    }
                }
            }
        }
    };

    /**
     * Keeps its own list instead of ArrayAdapter's internal storage, so getCount and getItem are
     * overridden to read tocItemList.
     */
    public class TableOfContentsListAdapter extends ArrayAdapter<NavigationElement> {

        private Context context;
        private DTPlayer dtPlayer;
        private ArrayList<NavigationElement> tocItemList;
        /**
         * Remembered so getView can highlight the playing entry and the receiver can detect when
         * it changes.
         */
        private NavigationElement currentNavigationElement;
        /**
         * The button whose accessibility focus event is sent 50 ms after an expand or collapse.
         */
        private View viewToFocus;

        public TableOfContentsListAdapter(final Context context, final DTPlayer dtPlayer, final ArrayList<NavigationElement> tocItemList) {
            // Only the context and row layout go to ArrayAdapter; no items are added to its
            // internal list.
            super(context, R.layout.layout_navigation_element_with_button);
            this.context = context;
            this.dtPlayer = dtPlayer;
            this.tocItemList = tocItemList;

            currentNavigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
            View rowView;
            EntryHolder entryHolder;
            // Row views are recycled. A new row is inflated once and its child views are cached in
            // an EntryHolder stored as the view tag.
            if (convertView == null) {
                entryHolder = new EntryHolder();
                rowView = LayoutInflater.from(context).inflate(R.layout.layout_navigation_element_with_button, viewGroup, false);
                entryHolder.layoutNavigationElement = rowView.findViewById(R.id.layoutNavigationElement);
                entryHolder.buttonCollapseExpand = rowView.findViewById(R.id.buttonCollapseExpand);
                entryHolder.labelNavigationElement = rowView.findViewById(R.id.labelNavigationElement);
                rowView.setTag(entryHolder);
            } else {
                rowView = convertView;
                entryHolder = (EntryHolder) rowView.getTag();
            }

            final NavigationElement navigationElement = getItem(position);

            int paddingLeft = 0;
            // Levels 1 to 6 map to their own indentation dimensions; any other level gets no
            // indentation.
            switch (navigationElement.getNavigationLevel().getLevel()) {
                case 1: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel1); break;
                case 2: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel2); break;
                case 3: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel3); break;
                case 4: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel4); break;
                case 5: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel5); break;
                case 6: paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftLevel6); break;
                default: paddingLeft = 0;
            }
            entryHolder.layoutNavigationElement.setPadding(paddingLeft, 0, 0, 0);

            // Non-expandable entries hide the button with INVISIBLE rather than GONE, so the
            // button keeps its space and labels stay aligned across rows.
            if (navigationElement.isExpandable()) {
                if (navigationElement.isExpanded()) {
                    // The content description names the action the button will perform, with the
                    // entry title filled into the format string.
                    entryHolder.buttonCollapseExpand.setContentDescription(String.format(context.getResources().getString(R.string.buttonCollapse), navigationElement.getTitle()));
                    entryHolder.buttonCollapseExpand.setImageResource(R.drawable.toc_expanded);
                } else {
                    entryHolder.buttonCollapseExpand.setContentDescription(String.format(context.getResources().getString(R.string.buttonExpand), navigationElement.getTitle()));
                    entryHolder.buttonCollapseExpand.setImageResource(R.drawable.toc_collapsed);
                }
                // The position is stored on the button and read back in the listeners, because a
                // recycled button is rebound to a different row.
                entryHolder.buttonCollapseExpand.setTag(position);
                entryHolder.buttonCollapseExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Toggles only this entry; updateTOCItemList then rereads the visible
                        // list, since expanding or collapsing changes which children are in it.
                        NavigationElement navigationElement = tocItemList.get((Integer) view.getTag());
                        if (navigationElement.isExpanded()) {
                            navigationElement.collapseThisNavigationElement();
                        } else {
                            navigationElement.expandThisNavigationElement();
                        }
                        updateTOCItemList();

                        viewToFocus = view;
                        // After the list is rebuilt, a focus accessibility event is sent from the
                        // tapped button 50 ms later, posted on the handler's thread and then run
                        // on the activity's UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (viewToFocus != null) {
                                            viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        }
                                    }
                                });
                            }
                        }, 50L);
                    }
                });
                // A long press applies the toggle to the entry and its whole subtree instead of
                // just the entry itself.
                entryHolder.buttonCollapseExpand.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        NavigationElement navigationElement = tocItemList.get((Integer) view.getTag());
                        if (navigationElement.isExpanded()) {
                            navigationElement.collapseThisNavigationElementAndAllOfItsChildren();
                        } else {
                            navigationElement.expandThisNavigationElementAndAllOfItsChildren();
                        }
                        updateTOCItemList();

                        viewToFocus = view;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (viewToFocus != null) {
                                            viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        }
                                    }
                                });
                            }
                        }, 50L);
                        // Returning true consumes the long press, so the normal click listener
                        // does not also toggle the entry.
                        return true;
                    }
                });
                entryHolder.buttonCollapseExpand.setVisibility(View.VISIBLE);
            } else {
                entryHolder.buttonCollapseExpand.setVisibility(View.INVISIBLE);
            }

            // The playing entry's text is shown bold and red, and its description uses the
            // "selected" string. The format arguments are title, level and duration.
            if (navigationElement.equals(currentNavigationElement)) {
                // Descriptions use the readable time format for speech, while the visible text
                // uses the clock-style format.
                entryHolder.labelNavigationElement.setContentDescription(String.format(
                        context.getResources().getString(R.string.labelNavigationElementSelected),
                        navigationElement.getTitle(),
                        navigationElement.getNavigationLevel().getLevel(),
                        DPLCoreHelper.milliSecondsToReadableTimeFormat(navigationElement.getDuration(), true)));
                entryHolder.labelNavigationElement.setText(DPLAndroidHelper.boldAndRed(context, String.format(
                        context.getResources().getString(R.string.labelNavigationElement),
                        navigationElement.getTitle(),
                        navigationElement.getNavigationLevel().getLevel(),
                        DPLCoreHelper.milliSecondsToClockStyleTimeFormat(navigationElement.getDuration(), true))));
            } else {
                entryHolder.labelNavigationElement.setContentDescription(String.format(
                        context.getResources().getString(R.string.labelNavigationElement),
                        navigationElement.getTitle(),
                        navigationElement.getNavigationLevel().getLevel(),
                        DPLCoreHelper.milliSecondsToReadableTimeFormat(navigationElement.getDuration(), true)));
                entryHolder.labelNavigationElement.setText(new SpannableString(String.format(
                        context.getResources().getString(R.string.labelNavigationElement),
                        navigationElement.getTitle(),
                        navigationElement.getNavigationLevel().getLevel(),
                        DPLCoreHelper.milliSecondsToClockStyleTimeFormat(navigationElement.getDuration(), true))));
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which lets the empty-view label show.
            if (tocItemList != null) {
                return tocItemList.size();
            }
            return 0;
        }

        @Override
        public NavigationElement getItem(final int position) {
            return tocItemList.get(position);
        }

        public NavigationElement getCurrentNavigationElement() {
            return currentNavigationElement;
        }

        public void updateTOCItemList() {
            // Rereads the visible entries from the book's root rather than editing the old list,
            // then refreshes the highlighted entry before asking the list to redraw.
            tocItemList = dtPlayer.getDTBook().getRootNavigationElement().getVisibleChildNavigationElementList();
            currentNavigationElement = dtPlayer.getDTBook().getCurrentBookmark().getAudioSequence().getParentNavigationElement();
            notifyDataSetChanged();
        }

        /**
         * Holds the three child views of a row so getView can skip findViewById on recycled rows.
         */
        private class EntryHolder {
            public LinearLayout layoutNavigationElement;
            public ImageButton buttonCollapseExpand;
            public TextView labelNavigationElement;
        }
    }
}
