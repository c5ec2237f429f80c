/*
 * Helpers for the account and media library tests. Three of them query the server directly through
 * ServerUtilities for a profile, a lent order or a work to compare against the UI. The rest select
 * a tab of MainActivity and read, fill and close its dialog fragments. The steps that select or
 * click call Host.settle afterwards, so that a later fragment lookup sees the new state.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.OrderLoader;
import de.tordanix.dzb_app.server.loader.OrderProfileLoader;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;

/**
 * What a user of the account and media library tests does: picks a tab, reads and closes the
 * dialogs the app shows.
 */
final class AppSteps {

    private AppSteps() {
    }

    /** The logged-in account's order profile of that media type, the download one or another. */
    static OrderProfile profile(MediaType mediaType, boolean download) throws Exception {
        // Returns the first profile of the media type whose download flag matches and which is not
        // an archive; matching archive profiles are skipped.
        for (OrderProfile profile : OrderProfile.fromJsonArray(ServerUtilities.queryServer(DzbQuery.orderProfileList())
                .getJSONArray(OrderProfileLoader.KEY_ORDER_PROFILE_LIST)).get(mediaType)) {
            if (profile.isDownload() == download && !profile.isArchive()) {
                return profile;
            }
        }
        // An AssertionError, so a missing profile fails the test rather than erroring.
        throw new AssertionError("no such profile");
    }

    /** The account's lent order of that work in the profile, as the media library lists it. */
    static Order lentOrder(OrderProfile profile, int catalogNr) throws Exception {
        // Asks for page 1 of the profile's lent entries in its default sort, filtered by catalogue
        // number, and builds the order from the first entry; an empty list makes getJSONObject(0)
        // throw.
        JSONArray lent = ServerUtilities.queryServer(DzbQuery.queryOrderProfileForLentEntries(profile, profile.getDefaultSortMethod(), 1),
                SearchCategory.CATALOG_NR.getCommand() + "=" + catalogNr).getJSONArray(OrderLoader.KEY_ORDER_LIST);
        return Order.create(profile, lent.getJSONObject(0));
    }

    /** The work with that catalogue number, as the catalogue search gives it. */
    static Work work(MediaType mediaType, int catalogNr) throws Exception {
        JSONObject answer = ServerUtilities.queryServer(DzbQuery.queryCatalog(mediaType, SortMethod.NAME_ASC, 1),
                SearchCategory.CATALOG_NR.getCommand() + "=" + catalogNr);
        // The hits lie under a key that starts with "treffer", so the loop scans the answer's
        // names for it and takes that array's first work.
        for (int i = 0; i < answer.names().length(); i++) {
            if (answer.names().getString(i).startsWith("treffer")) {
                return Work.create(answer.getJSONArray(answer.names().getString(i)).getJSONObject(0));
            }
        }
        throw new AssertionError("no such work");
    }

    static Fragment selectTab(MainActivity activity, MainActivity.Tab tab) throws Exception {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // Selecting by position triggers the tab listener; after settling, the tab's fragment is
        // found under the enum constant's name.
        tabLayout.getTabAt(tab.position).select();
        Host.settle();
        return activity.getSupportFragmentManager().findFragmentByTag(tab.name());
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T shown(FragmentManager fragmentManager, String tag) throws Exception {
        Host.settle();
        T dialog = (T) fragmentManager.findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", dialog);
        return dialog;
    }

    static AlertDialog alert(DialogFragment dialog) {
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Only sets the text and does not settle; the click that follows does.
     */
    static void type(DialogFragment dialog, int editId, String text) {
        ((EditText) alert(dialog).findViewById(editId)).setText(text);
    }

    static void click(DialogFragment dialog, int button) throws Exception {
        alert(dialog).getButton(button).performClick();
        Host.settle();
    }

    /** The text of the app's message dialog, which is then closed with its OK button. */
    static String closeMessage(MainActivity activity) throws Exception {
        // The message dialog is looked up by the fixed tag "Error message dialog"; its text is
        // read before the OK button closes it.
        SimpleMessageDialog message = shown(activity.getSupportFragmentManager(), "Error message dialog");
        String text = message.getMessage();
        click(message, AlertDialog.BUTTON_POSITIVE);
        return text;
    }
}
