package de.tordanix.dzb_app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.actions.list_actions.AudioSampleAction;
import de.tordanix.dzb_app.actions.list_actions.EverythingByAction;
import de.tordanix.dzb_app.actions.list_actions.ManageDaisyDownloadAction;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.actions.list_actions.SeriesAction;
import de.tordanix.dzb_app.actions.list_actions.ShowDetailsAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelOrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.PriorityAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.OrderStatus;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.work.Person;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.OrderProfileLoader;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.util.SettingsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import timber.log.Timber;

/**
 * Lists the {@link ListAction}s that fit a work of the catalogue or an order of the media library
 * and executes the one the user picks. For a work, the order and lend actions need the user's
 * order profiles, which are loaded with the {@link OrderProfileLoader}.
 */
public class ActionDialog extends DialogFragment implements OrderProfileLoader.OrderProfileQueryListener {

    /**
     * Argument keys. An instance carries either a work or an order; the details action may be
     * stored as null.
     */
    private static final String KEY_WORK = "work";
    private static final String KEY_ORDER = "order";
    private static final String KEY_SHOW_DETAILS_ACTION = "showDetailsAction";

    private Work work;
    private Order order;
    private ShowDetailsAction showDetailsAction;

    /**
     * Actions in the order of the list rows; null stands for a row that only shows text (the
     * "please wait" row while the order profiles load).
     */
    private final ArrayList<ListAction> actionList = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Taken from a ViewModelProvider, so a pending profile query outlives a configuration change
     * (see onDestroy).
     */
    private OrderProfileLoader orderProfileLoaderInstance;

    public static ActionDialog newInstance(Work work) {
        return newInstance(work, null);
    }

    /**
     * With a null showDetailsAction the list has no details row.
     */
    public static ActionDialog newInstance(Work work, ShowDetailsAction showDetailsAction) {
        ActionDialog dialog = new ActionDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_WORK, work);
        args.putSerializable(KEY_SHOW_DETAILS_ACTION, showDetailsAction);
        dialog.setArguments(args);
        return dialog;
    }

    public static ActionDialog newInstance(Order order) {
        return newInstance(order, null);
    }

    public static ActionDialog newInstance(Order order, ShowDetailsAction showDetailsAction) {
        ActionDialog dialog = new ActionDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ORDER, order);
        args.putSerializable(KEY_SHOW_DETAILS_ACTION, showDetailsAction);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment through ViewModelProvider, so a recreated dialog gets the same
        // loader and its running query back.
        orderProfileLoaderInstance = new ViewModelProvider(this).get(OrderProfileLoader.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // An order wins over a work: for an order the work is taken from it and KEY_WORK is not
        // read.
        order = (Order) getArguments().getSerializable(KEY_ORDER);
        work = order != null ? order.getWork() : (Work) getArguments().getSerializable(KEY_WORK);
        showDetailsAction = (ShowDetailsAction) getArguments().getSerializable(KEY_SHOW_DETAILS_ACTION);

        // The adapter rows mirror actionList index by index, because the click listener looks up
        // actionList by the row position. Only showActions changes both, and always together.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "please wait" row carries no action and does nothing.
                ListAction action = actionList.get(position);
                if (action != null) {
                    action.execute();
                    dismiss();
                }
            }
        });

        // Three cases: an order gets its actions at once, without login data only the login row is
        // shown, otherwise a "please wait" row stands until the profiles arrive.
        if (order != null) {
            showActions(buildOrderActions());
        } else if (!SettingsManager.getInstance().hasLoginCredentials()) {
            ArrayList<ListAction> loginActions = new ArrayList<>();
            loginActions.add(OpenLoginDialogAction.create());
            showActions(loginActions);
        } else {
            // Order and lend actions follow once the order profiles are known.
            showActions(null);
            // The answer comes back through orderProfileQuerySuccessful or
            // orderProfileQueryFailed, and each one rebuilds the list.
            orderProfileLoaderInstance.calculate(this);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.actionDialogTitle))
                .setView(listView)
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel a pending profile query, unless only the configuration changes
        if (!getActivity().isChangingConfigurations()) {
            orderProfileLoaderInstance.cancel();
        }
    }

    @Override
    public void orderProfileQuerySuccessful(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap) {
        // Only profiles of the work's media type count. With no entry for that type the main
        // actions are empty, so only the work rows remain.
        showActions(buildWorkActions(orderProfileMap.get(work.getMediaType())));
    }

    @Override
    public void orderProfileQueryFailed(int errorCode) {
        Timber.w("order profiles could not be loaded: %1$d", errorCode);

        // Without order profiles nothing can be ordered; a missing session is offered as login.
        ArrayList<ListAction> mainActions = new ArrayList<>();
        // For any other error code the list is empty, which still replaces the "please wait" row.
        if (errorCode == ServerUtilities.RC_LOGIN_FAILED) {
            mainActions.add(OpenLoginDialogAction.create());
        }
        showActions(mainActions);
    }

    /**
     * Fills the list: the details action first, then the given main actions (or a "please wait"
     * row when they are still null), then the actions about the work itself.
     */
    private void showActions(ArrayList<ListAction> mainActions) {
        // Called once with the placeholder and again with the result, so the old rows must go
        // first or they would be listed twice.
        actionList.clear();

        if (showDetailsAction != null) {
            actionList.add(showDetailsAction);
        }

        if (mainActions != null) {
            actionList.addAll(mainActions);
        } else {
            // Null marks the "please wait" row, which the click listener ignores.
            actionList.add(null);
        }

        // The audio sample exists for audio books and videos only.
        if (work.getMediaType() == MediaType.AUDIO_BOOK || work.getMediaType() == MediaType.VIDEO) {
            actionList.add(AudioSampleAction.create(work));
        }

        if (work.getSeries() != null) {
            actionList.add(SeriesAction.create(Catalog.fromMediaType(work.getMediaType()), work.getSeries()));
        }

        // Everything by the persons of the first role, as shown at the top of the work details.
        if (work.getPersonList() != null && !work.getPersonList().isEmpty()) {
            LinkedHashMap<String, ArrayList<Person>> personByRoleMap = Person.getPersonByRoleMap(work.getPersonList());
            // The LinkedHashMap keeps the roles in insertion order, so the first key is the first
            // role; hasNext guards an empty map.
            Iterator<String> roles = personByRoleMap.keySet().iterator();
            if (roles.hasNext()) {
                actionList.add(EverythingByAction.create(Catalog.fromMediaType(work.getMediaType()), personByRoleMap.get(roles.next())));
            }
        }

        // Filled in actionList order so that row positions match.
        adapter.clear();
        for (ListAction action : actionList) {
            adapter.add(action != null ? action.getName() : adapter.getContext().getString(R.string.messagePleaseWait));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Actions for a work of the catalogue: lend it directly through the download profile (if the
     * work may be downloaded) and order it through each of the user's order profiles of its media
     * type, archives left out.
     */
    private ArrayList<ListAction> buildWorkActions(ArrayList<OrderProfile> orderProfiles) {
        ArrayList<ListAction> actions = new ArrayList<>();
        if (orderProfiles == null) {
            return actions;
        }

        // Archives are dropped before counting, so the size passed to OrderAction counts orderable
        // profiles only.
        ArrayList<OrderProfile> orderableProfiles = new ArrayList<>();
        for (OrderProfile orderProfile : orderProfiles) {
            if (!orderProfile.isArchive()) {
                orderableProfiles.add(orderProfile);
            }
        }

        for (OrderProfile orderProfile : orderableProfiles) {
            // Only download profiles lend directly, and only for downloadable works.
            if (orderProfile.isDownload() && work.getIsDownloadable()) {
                // Ebooks cannot be opened in the app, they can only be saved or shared.
                if (work.getMediaType() != MediaType.EBOOK) {
                    actions.add(LendAction.createAndStartPlaybackIfSuccessful(orderProfile, work));
                }
                actions.add(LendAction.createAndStartDownloadIfSuccessful(orderProfile, work));
            }
        }

        for (OrderProfile orderProfile : orderableProfiles) {
            // The flag is true whenever more than one orderable profile exists. Two profiles give
            // two order actions, both with true.
            actions.add(OrderAction.create(orderProfile, work, orderableProfiles.size() > 1));
        }

        return actions;
    }

    /**
     * Actions for an order of the media library, depending on its status and, for lent
     * downloads, on what is already on the device.
     */
    private ArrayList<ListAction> buildOrderActions() {
        ArrayList<ListAction> actions = new ArrayList<>();
        OrderStatus orderStatus = order.getOrderStatus();
        OrderProfile orderProfile = order.getOrderProfile();

        // Lent orders get open, download and return actions; ordered or queued ones get priority
        // and cancel. Any other status adds no main actions.
        if (orderStatus.isLent()) {

            if (order instanceof DaisyDownloadOrder) {
                DaisyDownloadOrder daisyDownloadOrder = (DaisyDownloadOrder) order;

                // A complete download is played from the device, otherwise the book is lent
                // again and streamed.
                if (daisyDownloadOrder.isReadyToPlayOrRead()) {
                    actions.add(OpenViewerAction.daisyPlayer(daisyDownloadOrder.getDataFolder().getAbsolutePath(),
                            daisyDownloadOrder.getStreamURL(), work.getTitle()));
                } else {
                    actions.add(LendAction.createAndStartPlaybackIfSuccessful(orderProfile, work));
                }

                // NONE offers starting the download, QUEUED or DOWNLOADING offer cancelling,
                // STOPPED offers resuming or deleting, COMPLETE offers deleting. Statuses not
                // listed add nothing.
                switch (daisyDownloadOrder.getDownloadStatus()) {
                    case NONE:
                        actions.add(LendAction.createAndStartDownloadIfSuccessful(orderProfile, work));
                        break;
                    case QUEUED:
                    case DOWNLOADING:
                        actions.add(ManageDaisyDownloadAction.cancel(daisyDownloadOrder));
                        break;
                    case STOPPED:
                        actions.add(LendAction.createAndResumeDownloadIfSuccessful(orderProfile, work));
                        actions.add(ManageDaisyDownloadAction.delete(daisyDownloadOrder));
                        break;
                    case COMPLETE:
                        actions.add(ManageDaisyDownloadAction.delete(daisyDownloadOrder));
                        break;
                }

            } else if (order instanceof BrailleDownloadOrder) {
                BrailleDownloadOrder brailleDownloadOrder = (BrailleDownloadOrder) order;

                if (brailleDownloadOrder.isReadyToPlayOrRead()) {
                    actions.add(OpenViewerAction.brailleBookReader(brailleDownloadOrder.getDataFolder().getAbsolutePath(),
                            work.getTitle()));
                } else {
                    actions.add(LendAction.createAndStartPlaybackIfSuccessful(orderProfile, work));
                }
                // Saving or sharing fetches the braille files again.
                actions.add(LendAction.createAndStartDownloadIfSuccessful(orderProfile, work));

            } else if (orderProfile.isDownload()) {
                // Lent ebooks are saved or shared.
                actions.add(LendAction.createAndStartDownloadIfSuccessful(orderProfile, work));
            }

            // Only downloads can be returned online.
            if (orderProfile.isDownload()) {
                actions.add(CancelLendAction.create(order));
            }

        } else if (orderStatus.isOrdered() || orderStatus.isQueued()) {
            // Both priority actions are offered, one created with true and one with false.
            actions.add(PriorityAction.create(order, true));
            actions.add(PriorityAction.create(order, false));
            actions.add(CancelOrderAction.create(order));
        }

        return actions;
    }
}
