package de.tordanix.dzb_app.ui.dialog.selectors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.server.loader.OrderProfileLoader;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.SettingsManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A dialog window for selecting an order profile.
 */

public class SelectOrderProfileDialog extends DialogFragment implements OrderProfileLoader.OrderProfileQueryListener {
    private TextView labelEmptyListView;
    private TextView labelHeading;
    private ExpandableListView listViewOrderProfile;
    private int listPosition;
    private OrderProfile selectedOrderProfile;
    private OrderProfileLoader orderProfileLoaderInstance;

    public static final String REQUEST_NEW_ORDER_PROFILE = "requestNewOrderProfile";
    public static final String EXTRA_ORDER_PROFILE = "orderProfile";

    /**
     * Use this function to get a new instance of this class.
     *
     * @param selectedOrderProfile The {@link OrderProfile OrderProfile} to select in the list of order profiles.
     * @return A new instance of this class.
     */

    public static SelectOrderProfileDialog newInstance(OrderProfile selectedOrderProfile) {
        SelectOrderProfileDialog fragment = new SelectOrderProfileDialog();
        Bundle args = new Bundle();
        args.putSerializable("selectedOrderProfile", selectedOrderProfile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Obtains the {@link OrderProfileLoader OrderProfileLoader} as the loader instance.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderProfileLoaderInstance = new ViewModelProvider(this).get(OrderProfileLoader.class);
    }

    /**
     * Creates a new dialog window and initializes all fields.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     * @return A new dialog window.
     */

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The profile to highlight is read on every dialog creation, so the check mark comes back
        // after rotation without being saved in the state bundle.
        selectedOrderProfile = (OrderProfile) getArguments().getSerializable("selectedOrderProfile");
        if(savedInstanceState != null) {
            // Restores the scroll position saved in onSaveInstanceState; a fresh dialog starts at
            // the top.
            listPosition = savedInstanceState.getInt("listPosition");
        } else {
            listPosition = 0;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_heading_and_expandable_list_view, null);
        ((TextView) view.findViewById(R.id.labelHeading)).setVisibility(View.GONE);
        listViewOrderProfile = view.findViewById(R.id.expandableListView);
        // A tap on a profile publishes it under REQUEST_NEW_ORDER_PROFILE and closes the dialog; a
        // null child closes the dialog without sending a result.
        listViewOrderProfile.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                OrderProfile orderProfile = ((OrderProfileAdapter) parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
                if(orderProfile != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(EXTRA_ORDER_PROFILE, orderProfile);
                    getParentFragmentManager().setFragmentResult(REQUEST_NEW_ORDER_PROFILE, bundle);
                }
                dismiss();
                return true;
            }
        });
        labelEmptyListView = view.findViewById(R.id.labelEmptyListView);
        // The empty view first shows the wait message set in onStart and, after a failed query,
        // the error text.
        listViewOrderProfile.setEmptyView(labelEmptyListView);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.selectOrderProfileDialogTitle))
                .setView(view)
                .setNeutralButton(getResources().getString(R.string.dialogLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
    }

    /**
     * Shows the neutral login button only if no login credentials are stored and lets the negative
     * button dismiss the dialog. Gets a new list of order profiles from the
     * {@link OrderProfileLoader orderProfileLoaderInstance} to populate the list.
     */

    @Override
    public void onStart() {
        super.onStart();
        // Buttons of an AlertDialog exist only after it is shown, which is why they are configured
        // here and not in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            // The login button is hidden once credentials are stored, so it reappears on every
            // start for as long as none are.
            int visibility = SettingsManager.getInstance().hasLoginCredentials() ? View.GONE : View.VISIBLE;
            neutralButton.setVisibility(visibility);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLoginDialogAction.create().execute();
                }
            });
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));
            // The query runs on every start, so returning to the dialog, for example after logging
            // in, reloads the list.
            orderProfileLoaderInstance.calculate(this);
        }
    }

    /**
     * Saves the current list position.
     *
     * @param outState A mapping from String keys to various Parcelable values.
     */

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listPosition", listPosition);
    }

    /**
     * Attempts to cancel the order profile loader when the fragment is destroyed and the activity
     * is not in the process of being reconfigured.
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is a ViewModel that survives rotation, so it is cancelled only when the
        // dialog is really going away.
        if(!getActivity().isChangingConfigurations()) {
            orderProfileLoaderInstance.cancel();
        }
    }

    /**
     * When the query returned from the order profile loader, new items will be added to the list of
     * order profiles.
     *
     * @param orderProfileByType A list with all known order profiles grouped by media type.
     */

    @Override
    public void orderProfileQuerySuccessful(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileByType) {
        OrderProfileAdapter adapter = new OrderProfileAdapter(getContext(), orderProfileByType);
        // Every successful query replaces the adapter, so the list reflects only the latest
        // result.
        listViewOrderProfile.setAdapter(adapter);
        for(int i = 0; i < adapter.getGroupCount(); ++i) {
            listViewOrderProfile.expandGroup(i);
        }
        listViewOrderProfile.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The value is -1 when the stored profile is not in the list, and then no item is checked.
        int index = adapter.getIndexOfOrderProfile(selectedOrderProfile);
        listViewOrderProfile.setItemChecked(index, true);
        // Restores the first visible row that the scroll listener below keeps up to date.
        listViewOrderProfile.setSelection(listPosition);
        listViewOrderProfile.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(listPosition != firstVisibleItem) {
                    listPosition = firstVisibleItem;
                }
            }
        });
    }

    /**
     * Handles a failed list of order profiles query and displays an error message in the empty list
     * view.
     *
     * @param errorReturnCode The error return code.
     */

    @Override
    public void orderProfileQueryFailed(int errorReturnCode) {
        labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(errorReturnCode));
        // An HTTP 401 opens the login dialog at once, on top of the error message.
        if(errorReturnCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            OpenLoginDialogAction.create().execute();
        }
    }

    /**
     * Manages the list of all known order profiles and initializes all view widgets using the
     * order profiles by type.
     */

    public class OrderProfileAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileByMediaType;

        public OrderProfileAdapter(Context context, LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileByMediaType) {
            this.context = context;
            this.orderProfileByMediaType = orderProfileByMediaType;
        }

        @Override

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            EntryHolderParent entryHolderParent;
            if (convertView == null) {
                entryHolderParent = new EntryHolderParent();
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_single_text_view_heading, parent, false);
                entryHolderParent.labelMediaType = convertView.findViewById(R.id.labelHeading);
                convertView.setTag(entryHolderParent);
            } else {
                entryHolderParent = (EntryHolderParent) convertView.getTag();
            }
            entryHolderParent.labelMediaType.setText(getGroup(groupPosition).toString());
            return convertView;
        }

        @Override
        public MediaType getGroup(int groupPosition) {
            // Group order follows the insertion order of the LinkedHashMap; the key list is
            // rebuilt on each call.
            List<MediaType> keyList = new ArrayList<MediaType>(orderProfileByMediaType.keySet());
            return keyList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return orderProfileByMediaType.keySet().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, so they stay stable only while the map is not changed after the
            // adapter is set.
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            EntryHolderChild entryHolderChild;
            if (convertView == null) {
                entryHolderChild = new EntryHolderChild();
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_single_text_view_checkbox, parent, false);
                entryHolderChild.labelOrderProfile = convertView.findViewById(R.id.text1);
                convertView.setTag(entryHolderChild);
            } else {
                entryHolderChild = (EntryHolderChild) convertView.getTag();
            }
            entryHolderChild.labelOrderProfile.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.expandableListViewChildMargin), 0, 0, 0);
            entryHolderChild.labelOrderProfile.setText(getChild(groupPosition, childPosition).toString());
            return convertView;
        }

        @Override
        public OrderProfile getChild(int groupPosition, int childPosition) {
            return orderProfileByMediaType.get(getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return orderProfileByMediaType.get(getGroup(groupPosition)).size();
        }

        /**
         * Finds the position of the order profile and returns it.
         *
         * @param selectedOrderProfile The order profile object to look for.
         * @return The position of the order profile object or {@code -1}, if the selected order
         *         profile was not found.
         */

        public int getIndexOfOrderProfile(OrderProfile selectedOrderProfile) {
            int position = 0;
            for(MediaType mediaType : orderProfileByMediaType.keySet()) {
                ++position;
                ArrayList<OrderProfile> relatedOrderProfiles = orderProfileByMediaType.get(mediaType);
                Iterator iterator = relatedOrderProfiles.iterator();
                while(iterator.hasNext()) {
                    OrderProfile orderProfile = (OrderProfile) iterator.next();
                    // Matching relies on OrderProfile.equals, and a null selection matches only if
                    // a stored profile equals null.
                    if(orderProfile.equals(selectedOrderProfile)) {
                        return position;
                    }
                    ++position;
                }
            }
            return -1;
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
            public TextView labelMediaType;
        }

        private class EntryHolderChild {
            public CheckedTextView labelOrderProfile;
        }
    }
}
