package de.tordanix.dzb_app.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;

/**
 * What the order, lend and bookmark job tests need beside ServerJobs: WorkManager as a device
 * starts it, a profile and an order picked as the dialogs and the media library show them, and
 * the actions the app executes.
 */
final class ServerSteps {

    private ServerSteps() {
    }

    /**
     * What the manifest's InitializationProvider does on a device, and Robolectric does not (it
     * installs no content providers): WorkManager for this application, with executors that run
     * the work at once (on the main thread, when the main looper is idled).
     */
    static void startWorkManager() {
        // Both executors run each task at once on the calling thread, so work runs inside whatever
        // drives it (the idled main looper) and not on a pool.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // The delegate becomes the instance WorkManager hands out. Each call replaces the previous
        // one, and stopWorkManager must pair with it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Drops this test's WorkManager, so that it does not outlive its application. */
    static void stopWorkManager() {
        // Clearing the delegate keeps the next test's application from receiving a WorkManager
        // bound to this one.
        WorkManagerImpl.setDelegate(null);
    }

    /** The order profile of the media type with the id, as OrderProfileLoader gives it to the dialogs. */
    static OrderProfile orderProfile(MediaType mediaType, int id) throws Exception {
        // A failed query leaves result null, and a media type without an entry makes get return
        // null; either ends in NullPointerException, not in the AssertionError below.
        for (OrderProfile profile : ServerJobs.orderProfiles().result.get(mediaType)) {
            if (profile.getId() == id) {
                return profile;
            }
        }
        // Reached only when the media type has profiles but none with this id.
        throw new AssertionError("no order profile " + id + " for " + mediaType);
    }

    /** The first page of the profile's media library, searched as the media library tab searches. */
    static MediaLibraryQueryResult mediaLibrary(OrderProfile orderProfile, SearchCategory category, String term) throws Exception {
        MediaLibraryQueryRequest request = new MediaLibraryQueryRequest(orderProfile);
        request.setSearchCategory(category);
        request.setSearchTerm(term);
        // Only page 1 is read, so a search must fit on its first page. A failure becomes an
        // AssertionError carrying the error code.
        ServerJobs.Outcome<MediaLibraryQueryResult> outcome = ServerJobs.orders(request, 1);
        if (outcome.result == null) {
            throw new AssertionError("media library: " + outcome.errorCode);
        }
        return outcome.result;
    }

    /** The orders of all statuses in the order the media library shows them. */
    static List<Order> orders(MediaLibraryQueryResult result) {
        List<Order> orders = new ArrayList<>();
        // The order follows the map's own iteration over statuses. Lists are concatenated as they
        // are, with no duplicates removed.
        for (List<Order> list : result.getOrderByOrderStatusMap().values()) {
            orders.addAll(list);
        }
        return orders;
    }

    /** The order of the work in the profile's media library (searched by its number), or null. */
    static Order order(OrderProfile orderProfile, int catalogNr) throws Exception {
        // The catalogue-number search must match at most one order. Zero matches give null, and
        // two or more fail the test.
        List<Order> orders = orders(mediaLibrary(orderProfile, SearchCategory.CATALOG_NR, String.valueOf(catalogNr)));
        if (orders.size() > 1) {
            throw new AssertionError("more than one order of " + catalogNr + ": " + orders);
        }
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** Records the actions the app executes from now on (what MainActivity would receive). */
    static List<Action> recordExecutedActions() {
        List<Action> actions = new ArrayList<>();
        // The receiver stays registered, so the list keeps growing with every Action.EXECUTE
        // broadcast. Callers read it only after the looper has run.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(Action.fromIntent(intent));
            }
        }, new IntentFilter(Action.EXECUTE));
        return actions;
    }

    /** The last executed action of the type (a reload may follow it). */
    static <T extends Action> T last(List<Action> actions, Class<T> type) {
        // Searches from the end, so the latest action of the type is returned even when other
        // actions, such as a reload, came after it.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (type.isInstance(actions.get(i))) {
                return type.cast(actions.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + actions);
    }
}
