/*
 * Exercises the media library tab against the test server after a login. setUp lends one braille
 * work and orders two more on the braille download profile with the app's own actions. Each test
 * then starts the app, runs the queued jobs and opens the tab. The tests choose that profile in
 * the profile dialog, refresh after an order is cancelled on the server, sort or cancel through
 * the filter dialog, and read the list with no active network. The helpers read the expandable
 * list's adapter into titles keyed by the names of their status groups, in the order shown.
 */
package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.Host.ERIKA;
import static de.tordanix.dzb_app.Host.ERIKA_PASSWORD;
import static de.tordanix.dzb_app.Host.logIn;
import static de.tordanix.dzb_app.Host.run;
import static de.tordanix.dzb_app.Host.startApp;
import static de.tordanix.dzb_app.ui.AppSteps.click;
import static de.tordanix.dzb_app.ui.AppSteps.profile;
import static de.tordanix.dzb_app.ui.AppSteps.selectTab;
import static de.tordanix.dzb_app.ui.AppSteps.shown;
import static de.tordanix.dzb_app.ui.AppSteps.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Job 9, the media library tab: the order profiles, the chosen profile's orders by status, their
 * filter and sorting, the refresh, and the downloaded titles when the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    /**
     * The profile returned by profile(MediaType.BRAILLE, true); setUp's actions and every test use
     * it.
     */
    private OrderProfile brailleDownloads;

    /** Erika's braille downloads: "Der Tote im Moor" lent, "Kleine Liederfibel" and "Der Salzbaron" ordered. */
    @Before
    public void setUp() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        brailleDownloads = profile(MediaType.BRAILLE, true);
        // Each action must answer with HTTP status 200, so setUp stops early if the server refuses
        // the lending or an order.
        assertEquals(200, run(LendAction.create(brailleDownloads, work(MediaType.BRAILLE, 20001))));
        assertEquals(200, run(OrderAction.create(brailleDownloads, work(MediaType.BRAILLE, 20004), false)));
        assertEquals(200, run(OrderAction.create(brailleDownloads, work(MediaType.BRAILLE, 20003), false)));
    }

    @Test
    public void theChosenProfilesOrdersByStatusAndTheirRefresh() throws Exception {
        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();
        Fragment mediaLibrary = selectTab(activity, MainActivity.Tab.MEDIA_LIBRARY);

        activity.findViewById(R.id.buttonUpperLeftCorner).performClick();
        DialogFragment selectProfile = shown(mediaLibrary.getChildFragmentManager(), "SelectOrderProfileDialog");
        ExpandableListView profiles = selectProfile.getDialog().findViewById(R.id.expandableListView);
        // The profiles are grouped by media type; the braille group's index is looked up, not
        // assumed.
        int braille = groupOf(profiles.getExpandableListAdapter(), MediaType.BRAILLE);
        List<?> brailleProfiles = children(profiles.getExpandableListAdapter(), braille);
        // The download profile must be the first braille child.
        assertEquals(brailleDownloads.getName(), ((OrderProfile) brailleProfiles.get(0)).getName());
        // performItemClick on an ExpandableListView takes a flat position, so the packed (group,
        // child) position is converted first; the view is null and the id 0.
        profiles.performItemClick(null, profiles.getFlatListPosition(ExpandableListView.getPackedPositionForChild(braille, brailleProfiles.indexOf(brailleDownloads))), 0);
        Host.settle();

        // Choosing a profile closes the dialog, stores the profile as selected and puts its name
        // in the toolbar.
        assertNull(mediaLibrary.getChildFragmentManager().findFragmentByTag("SelectOrderProfileDialog"));
        assertEquals(brailleDownloads, SettingsManager.getInstance().getSelectedOrderProfile());
        assertEquals(brailleDownloads.getName(), ((TextView) activity.findViewById(R.id.labelToolbarTitle)).getText().toString());
        LinkedHashMap<String, List<String>> shown = titlesByStatus(mediaLibrary);
        assertTrue(shown.toString(), shown.get("ausgeliehen").contains("Der Tote im Moor"));
        assertTrue(shown.toString(), shown.get("bestellt").containsAll(List.of("Kleine Liederfibel", "Der Salzbaron")));
        // The first status group starts expanded.
        assertTrue(((ExpandableListView) mediaLibrary.requireView().findViewById(R.id.expandableListView)).isGroupExpanded(0));

        // the order is cancelled elsewhere: the list keeps it until it is refreshed
        ServerUtilities.queryServer(DzbQuery.cancelOrder(brailleDownloads, 20003));
        selectTab(activity, MainActivity.Tab.START);
        selectTab(activity, MainActivity.Tab.MEDIA_LIBRARY);
        // The tab's fragment is looked up again, with the tab's name as the tag.
        mediaLibrary = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.MEDIA_LIBRARY.name());
        // Switching tabs does not reload: the cancelled order is still listed.
        assertTrue(titlesByStatus(mediaLibrary).get("bestellt").contains("Der Salzbaron"));
        shadowOf(activity).clickMenuItem(R.id.menuItemRefresh);
        Host.settle();
        // The refresh menu item reloads from the server: the cancelled title is gone, and the
        // other order remains.
        assertFalse(titlesByStatus(mediaLibrary).get("bestellt").contains("Der Salzbaron"));
        assertTrue(titlesByStatus(mediaLibrary).get("bestellt").contains("Kleine Liederfibel"));
    }

    @Test
    public void filterAndSortDialogSortsTheList() throws Exception {
        SettingsManager.getInstance().setSelectedOrderProfile(brailleDownloads);
        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();
        Fragment mediaLibrary = selectTab(activity, MainActivity.Tab.MEDIA_LIBRARY);
        List<String> ordered = titlesByStatus(mediaLibrary).get("bestellt");
        // by author first: Albers, then Lindner
        assertTrue(ordered.toString(), ordered.indexOf("Der Salzbaron") < ordered.indexOf("Kleine Liederfibel"));

        mediaLibrary.requireView().findViewById(R.id.buttonFilterAndSorting).performClick();
        DialogFragment filter = shown(mediaLibrary.getChildFragmentManager(), "MediaLibraryFilterParamsDialog");
        Spinner sortMethods = filter.getDialog().findViewById(R.id.spinnerSortMethod);
        // The spinner's positions follow the profile's sort method list, so the index of
        // TITLE_DESC in that list selects it.
        sortMethods.setSelection(brailleDownloads.getSortMethodList().indexOf(SortMethod.TITLE_DESC));
        Host.settle();
        click(filter, AlertDialog.BUTTON_POSITIVE);

        assertNull(mediaLibrary.getChildFragmentManager().findFragmentByTag("MediaLibraryFilterParamsDialog"));
        ordered = titlesByStatus(mediaLibrary).get("bestellt");
        // Title descending puts "Kleine Liederfibel" (K) before "Der Salzbaron" (D), the reverse
        // of the author order.
        assertTrue(ordered.toString(), ordered.indexOf("Kleine Liederfibel") < ordered.indexOf("Der Salzbaron"));
        // The heading ends with the "sorted by" label, a space and the method's name, and the
        // filter button is left selected.
        assertTrue(text(mediaLibrary, R.id.labelHeading).endsWith(activity.getString(R.string.labelSortedBy) + " " + SortMethod.TITLE_DESC.getName()));
        assertTrue(mediaLibrary.requireView().findViewById(R.id.buttonFilterAndSorting).isSelected());
    }

    @Test
    public void cancelledFilterAndSortDialogLeavesTheListAsItWas() throws Exception {
        SettingsManager.getInstance().setSelectedOrderProfile(brailleDownloads);
        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();
        Fragment mediaLibrary = selectTab(activity, MainActivity.Tab.MEDIA_LIBRARY);

        mediaLibrary.requireView().findViewById(R.id.buttonFilterAndSorting).performClick();
        DialogFragment filter = shown(mediaLibrary.getChildFragmentManager(), "MediaLibraryFilterParamsDialog");
        ((Spinner) filter.getDialog().findViewById(R.id.spinnerSortMethod)).setSelection(brailleDownloads.getSortMethodList().indexOf(SortMethod.TITLE_DESC));
        Host.settle();
        // Cancelled: the refresh below still uses the author order, and the heading names no sort
        // method.
        click(filter, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.menuItemRefresh);
        Host.settle();

        List<String> ordered = titlesByStatus(mediaLibrary).get("bestellt");
        assertTrue(ordered.toString(), ordered.indexOf("Der Salzbaron") < ordered.indexOf("Kleine Liederfibel"));
        assertFalse(text(mediaLibrary, R.id.labelHeading).contains(activity.getString(R.string.labelSortedBy)));
    }

    @Test
    public void withoutTheServerTheDownloadedTitlesAreShown() throws Exception {
        // read: the braille book is downloaded
        assertEquals(200, run(LendAction.createAndStartPlaybackIfSuccessful(brailleDownloads, work(MediaType.BRAILLE, 20001))));
        SettingsManager.getInstance().setSelectedOrderProfile(brailleDownloads);
        MainActivity activity = startApp().get();
        Host.runEnqueuedJobs();
        // The lending with playback leaves a BrailleDownloadOrder in the stored download list,
        // which is all there is to show once the network is gone.
        assertTrue(SettingsManager.getInstance().getDownloadOrderList().stream().anyMatch(order -> order instanceof BrailleDownloadOrder));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means no connection when the tab is opened.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Fragment mediaLibrary = selectTab(activity, MainActivity.Tab.MEDIA_LIBRARY);

        // When offline, the heading shows the offline label, the search field is hidden, and only
        // the lent group with the downloaded title is listed.
        assertEquals(activity.getString(R.string.labelOffline), text(mediaLibrary, R.id.labelHeading));
        assertEquals(View.GONE, mediaLibrary.requireView().findViewById(R.id.layoutSearchField).getVisibility());
        LinkedHashMap<String, List<String>> shown = titlesByStatus(mediaLibrary);
        assertEquals(List.of("ausgeliehen"), new ArrayList<>(shown.keySet()));
        assertEquals(List.of("Der Tote im Moor"), shown.get("ausgeliehen"));
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the index of the first group equal to the given one; if none matches, it throws an
     * AssertionError that names the group.
     */
    private static int groupOf(ExpandableListAdapter adapter, Object group) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).equals(group)) {
                return i;
            }
        }
        throw new AssertionError(group + " is not listed");
    }

    /**
     * The children in adapter order; a group without children gives an empty list.
     */
    private static List<Object> children(ExpandableListAdapter adapter, int group) {
        List<Object> children = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            children.add(adapter.getChild(group, i));
        }
        return children;
    }

    /** The list's titles under the names of their status groups, as shown. */
    private static LinkedHashMap<String, List<String>> titlesByStatus(Fragment mediaLibrary) {
        // The adapter is read directly, so groups that are not expanded are listed too.
        ExpandableListAdapter adapter = ((ExpandableListView) mediaLibrary.requireView().findViewById(R.id.expandableListView)).getExpandableListAdapter();
        LinkedHashMap<String, List<String>> titles = new LinkedHashMap<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            List<String> inGroup = new ArrayList<>();
            for (Object order : children(adapter, group)) {
                // Each child is cast to Order, and only its work's title is kept.
                inGroup.add(((Order) order).getWork().getTitle());
            }
            // Groups are keyed by their toString() in list order; a repeated name would replace
            // the earlier group's titles.
            titles.put(adapter.getGroup(group).toString(), inGroup);
        }
        return titles;
    }
}
