/*
 * Drives the running app through a search to the series screen and to the works of one person,
 * checking what each screen shows. Each test starts the app through Host, then steps through
 * searches, list clicks, toolbar menu items and dialogs. It calls Host.settle after each user step
 * so queued work finishes before the next assertion. The helpers look up the fragment in the main
 * container afresh on every call, because each navigation replaces it. The activity and its
 * controller sit in fields that startApp sets and closeApp tears down after each test.
 */
package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.ui.RunningApp.clickBodyLabel;
import static de.tordanix.dzb_app.ui.RunningApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;
import de.tordanix.dzb_app.ui.fragment.WorkDetailsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SeriesFragment;

/**
 * Job 7: the series screen with its further results and "order series", and "everything by" a
 * person from the action dialog of a search result.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesAndEverythingByTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void closeApp() {
        // Takes the activity through the rest of its lifecycle so nothing from one test lingers
        // into the next; startApp must have run, since it sets the controller.
        controller.pause().stop().destroy();
    }

    @Test
    public void seriesScreenShowsAllEpisodesAndOrdersTheSeries() throws Exception {
        // The login happens before the app starts; the other test calls only Host.server() and
        // never logs in.
        Host.logIn(Host.ERIKA, Host.ERIKA_PASSWORD);
        startApp();

        search("Kutter");
        ListView results = current().requireView().findViewById(R.id.listView);
        // Opens the first search result, whose details must carry the series line clicked below.
        results.performItemClick(null, 0, 0);
        Host.settle();
        assertTrue(current() instanceof WorkDetailsFragment);
        clickBodyLabel(current(), "Folge 2 der Reihe „Die Leuchtturm-Detektive“");

        assertTrue(current() instanceof SeriesFragment);
        assertEquals("52 Ergebnisse\nReihe: Die Leuchtturm-Detektive", text(R.id.labelHeading));
        // The first page holds 50 works, and the list's next row, at position 50, is the
        // more-results entry; shownTitles skips that row because it is no Work, so 50 titles agree
        // with 52 in the heading.
        assertEquals(50, shownTitles().size());
        ListView list = current().requireView().findViewById(R.id.listView);
        TextView moreResults = (TextView) list.getAdapter().getView(50, null, list);
        assertEquals(activity.getString(R.string.labelMoreResults), moreResults.getText().toString());
        moreResults.performClick();
        Host.settle();
        List<String> titles = shownTitles();
        // After the second page loads, all 52 works are present in series order: the work opened
        // above is episode 2 and so sits at index 1.
        assertEquals(52, titles.size());
        assertEquals("Das Licht im Nebel", titles.get(0));
        assertEquals("Der verschwundene Kutter", titles.get(1));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the menu item as if the user chose it; the call returns true only when something
        // handled it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menuItemOrderSeries, 0));
        Host.settle();
        DialogFragment orderSeries = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("OrderSeriesDialog");
        ListView profiles = ((android.app.AlertDialog) orderSeries.getDialog()).getListView();
        assertEquals(2, profiles.getCount());
        assertTrue(profiles.getItemAtPosition(1).toString().startsWith("CD per Post"));
        // Picks the second of the two order profiles, the one whose label was checked above.
        profiles.performItemClick(null, 1, 1);
        // runEnqueuedJobs, not settle, lets the queued order work run, so the result message
        // exists before it is read.
        Host.runEnqueuedJobs();

        // The success message is shown under the same dialog tag as errors.
        SimpleMessageDialog message = (SimpleMessageDialog) activity.getSupportFragmentManager().findFragmentByTag("Error message dialog");
        assertEquals("Bestellung der Reihe „Die Leuchtturm-Detektive“ " + activity.getString(R.string.actionWasSuccessful) + ".",
                message.getMessage());
    }

    @Test
    public void everythingByFromTheActionDialogListsThePersonsWorks() throws Exception {
        Host.server();
        startApp();

        search("Kutter");
        ListView results = current().requireView().findViewById(R.id.listView);
        // Builds the first result's row straight from the adapter and clicks its action button,
        // which opens the action dialog found below.
        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.buttonAction).performClick();
        Host.settle();
        DialogFragment actionDialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("ActionDialog");
        ListView actions = find(actionDialog.getDialog().getWindow().getDecorView(), ListView.class);
        int everythingBy = -1;
        // Looks the entry up by its label instead of a fixed position; when several match, the
        // last one is used.
        for (int i = 0; i < actions.getCount(); i++) {
            if (activity.getString(R.string.actionEverythingByAutor).equals(actions.getItemAtPosition(i))) {
                everythingBy = i;
            }
        }
        actions.performItemClick(null, everythingBy, everythingBy);
        Host.settle();

        assertTrue(current() instanceof SearchResultsFragment);
        // The search field now holds the person's name, and the list shows only the first page of
        // 50 while the heading counts all 52.
        assertEquals("Jana Wellenreiter", ((TextView) current().requireView().findViewById(R.id.editSearch)).getText().toString());
        assertEquals(50, shownTitles().size());
        assertTrue(text(R.id.labelHeading).startsWith("52 Ergebnisse"));
    }

    private void startApp() throws Exception {
        controller = Host.startApp();
        activity = controller.get();
    }

    private void search(String term) throws Exception {
        TextView editSearch = activity.findViewById(R.id.editSearch);
        editSearch.setText(term);
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    private Fragment current() {
        // Returns whatever fragment the last navigation left in the main container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private String text(int id) {
        return ((TextView) current().requireView().findViewById(id)).getText().toString();
    }

    private List<String> shownTitles() {
        ListView list = current().requireView().findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only Work items count, which leaves out the more-results row at the end of a page.
            if (list.getItemAtPosition(i) instanceof Work) {
                titles.add(((Work) list.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }
}
