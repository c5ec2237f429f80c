package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * The app as a user drives it in the tests: MainActivity started from its launcher intent, the
 * login as the app sends it, searches typed into the start tab, the media library opened on a
 * profile, and the rows of the app's dialogs picked by their text.
 */
final class RunningApp {

    /**
     * Tests use the controller directly for lifecycle steps and new intents.
     */
    final ActivityController<MainActivity> controller;

    private RunningApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    /** Starts the app with the given catalogue chosen and logs in with the password account. */
    static RunningApp startAndLogIn(Catalog catalog) throws Exception {
        RunningApp app = start(catalog);
        // The login runs like the app's own. Its queued jobs must finish before the stored
        // credentials are checked.
        LoginWithPasswordAction.create(Host.ERIKA, Host.ERIKA_PASSWORD).execute();
        Host.runEnqueuedJobs();
        assertTrue(SettingsManager.getInstance().hasLoginCredentials());
        return app;
    }

    /** Starts the app from its launcher intent with the given catalogue chosen. */
    static RunningApp start(Catalog catalog) throws Exception {
        Host.server();
        // The catalogue must be chosen before the start, because the start tab reads it then.
        SettingsManager.getInstance().setSelectedCatalog(catalog);
        return new RunningApp(Host.startApp());
    }

    /** Closes the app, so that its receivers leave the process-wide broadcast manager. */
    void close() {
        controller.pause().stop().destroy();
    }

    MainActivity activity() {
        return controller.get();
    }

    /** Types the term into the start tab's search field and sends it. */
    void search(String term) throws Exception {
        // Looks up the start tab by its tag, whichever fragment is shown. getView is null if that
        // tab was never created.
        TextView editSearch = activity().getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.START.name())
                .getView().findViewById(R.id.editSearch);
        editSearch.setText(term);
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    /** Long-clicks the row of the shown work list (search results, series) that holds the titled work. */
    Dialog longClickWork(String title) throws Exception {
        // Searches only the shown fragment's list. The first work with that title wins.
        ListView list = currentFragmentView().findViewById(R.id.listView);
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof Work && ((Work) item).getTitle().equals(title)) {
                return longClick(list, position);
            }
        }
        throw new AssertionError("no work " + title);
    }

    /** Opens the media library on a profile, the way the app's media library notification and button do. */
    void showMediaLibrary(MediaType mediaType, int profileId) throws Exception {
        // If several profiles share the id, the last one wins. The assertion fails when none
        // matches.
        OrderProfile profile = null;
        for (OrderProfile candidate : SettingsManager.getInstance().getOrderProfileMap().get(mediaType)) {
            if (candidate.getId() == profileId) {
                profile = candidate;
            }
        }
        assertNotNull(profile);
        SettingsManager.getInstance().setSelectedOrderProfile(profile);
        // The two extras ask for the media library tab and an emptied back stack, as a
        // notification would.
        controller.newIntent(new Intent(activity(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NEW_TAB, MainActivity.Tab.MEDIA_LIBRARY)
                .putExtra(MainActivity.EXTRA_CLEAR_BACK_STACK, true));
        Host.settle();
    }

    /** The media library's order of that title, or null. */
    Order order(String title) {
        ExpandableListView list = currentFragmentView().findViewById(R.id.expandableListView);
        // An empty list returns null without searching. Otherwise the search also returns null if
        // no row has that title.
        return list.getCount() == 0 ? null : (Order) findOrderRow(list, title, false);
    }

    /** The text the media library shows for the order of that title. */
    String orderRowText(String title) {
        ExpandableListView list = currentFragmentView().findViewById(R.id.expandableListView);
        // With the position flag set, the search throws rather than return null, so the cast
        // always gets an Integer.
        int position = (Integer) findOrderRow(list, title, true);
        // The position is the flat list position, the same one that getItemAtPosition uses.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.labelAuthorAndTitle)).getText().toString();
    }

    Dialog longClickOrder(String title) throws Exception {
        ExpandableListView list = currentFragmentView().findViewById(R.id.expandableListView);
        return longClick(list, (Integer) findOrderRow(list, title, true));
    }

    /**
     * The flag picks the result: the flat position as an Integer, or the Order itself. A missing
     * title throws in the first case and returns null in the second. Orders in collapsed groups
     * are not in the flat list and are not found.
     */
    private static Object findOrderRow(ExpandableListView list, String title, boolean position) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Order && ((Order) item).getWork().getTitle().equals(title)) {
                return position ? Integer.valueOf(i) : item;
            }
        }
        if (position) {
            throw new AssertionError("no order " + title);
        }
        return null;
    }

    private Dialog longClick(AdapterView<?> list, int position) throws Exception {
        // Calls the listener directly with no row view. If the long click opens no dialog, the
        // dialog shown last before it is returned.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    View currentFragmentView() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView).getView();
    }

    /** Clicks the label of the fragment's body (a details screen's line) that shows the text. */
    static void clickBodyLabel(Fragment fragment, String label) throws Exception {
        ViewGroup body = fragment.requireView().findViewById(R.id.layoutBody);
        for (int i = 0; i < body.getChildCount(); i++) {
            // Every child of the body must be a TextView, or the cast throws.
            TextView child = (TextView) body.getChildAt(i);
            if (label.equals(child.getText().toString())) {
                child.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no label " + label);
    }

    /** The titles of the works the fragment's list shows, without its footer. */
    static List<String> titles(Fragment fragment) {
        ListView list = fragment.requireView().findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        // Footer rows come after the works and are left out. Every other row must hold a Work.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((Work) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The next activity that the app started of that class, skipping others (e.g. the permission request). */
    Intent nextStartedActivity(Class<?> activityClass) {
        // Takes intents off the queue until one matches. Skipped intents are gone for later calls,
        // and intents without a component are skipped.
        for (Intent intent = shadowOf(activity()).getNextStartedActivity(); intent != null; intent = shadowOf(activity()).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits (running the main thread's work meanwhile) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds of wall time. The condition is checked first, then the app
        // runs on after each 100 ms pause.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            Host.settle();
        }
    }

    // Dialogs

    /** The texts shown in the rows of the dialog's list. */
    static List<String> rows(Dialog dialog) {
        ListView list = listOf(dialog);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The row's text is that of the first TextView found in its view.
            rows.add(find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString());
        }
        return rows;
    }

    /** Picks the first row of the dialog's list whose text starts with the given text. */
    static void pick(Dialog dialog, String rowText) throws Exception {
        ListView list = listOf(dialog);
        List<String> rows = rows(dialog);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(rowText)) {
                // The first prefix match wins, so a short text that starts several rows picks the
                // topmost of them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " in " + rows);
    }

    /** The view of the given row of the dialog's list. */
    static View row(Dialog dialog, int position) {
        ListView list = listOf(dialog);
        return list.getAdapter().getView(position, null, list);
    }

    static String message(Dialog dialog) {
        // A dialog without a message gives the string "null".
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    static void press(Dialog dialog, int whichButton) throws Exception {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(whichButton)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(whichButton)).performClick();
        Host.settle();
    }

    private static ListView listOf(Dialog dialog) {
        // A platform AlertDialog with its own list uses that list. Otherwise the first ListView in
        // the window is used.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        return list != null ? list : find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first in child order, the view itself included. Returns null if no view of that type
     * exists.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
