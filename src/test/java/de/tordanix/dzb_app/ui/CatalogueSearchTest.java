/*
 * Starts a fresh MainActivity before each test and enters terms into the search field of whichever
 * fragment fills the container, firing the search action as the keyboard would. Results are read
 * from the shown fragment's heading, list and empty label. Voice search is followed from the
 * recogniser intent the app starts to the result handed back through receiveResult. Each helper
 * looks up the shown fragment again, since a search replaces it with SearchResultsFragment.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;

/**
 * Catalogue search from the start tab's field, as a user types a term and presses the search key.
 * The stand-in's audio book catalogue holds 57 works: five single titles and a series of 52.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSearchTest {

    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = Host.startApp().get();
    }

    @Test
    public void searchFromTheStartTab() throws Exception {
        search("Moor");

        assertTrue(shown() instanceof SearchResultsFragment);
        assertEquals("1 Ergebnis für „Moor“", text(R.id.labelHeading));
        assertEquals("Moor", text(R.id.editSearch));
        ListView list = list();
        assertEquals(1, list.getCount());
        assertEquals("Der Tote im Moor", ((Work) list.getItemAtPosition(0)).getTitle());
        // The term is kept in the application's search history.
        assertTrue(ApplicationInstance.getInstance().getSearchTermHistory().contains("Moor"));
    }

    @Test
    public void emptyTermPagesThroughTheCatalogue() throws Exception {
        search("");

        assertEquals("57 Ergebnisse", text(R.id.labelHeading));
        ListView list = list();
        // The first page holds 50 works plus one footer row for loading more, so the adapter count
        // minus the footers gives the works.
        assertEquals(50, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // Position 50, just after the last work, is the footer.
        TextView more = (TextView) list.getAdapter().getView(50, null, list);
        assertEquals("Weitere Ergebnisse laden", more.getText().toString());

        // The click loads the remaining 7 works; with all 57 shown, the footer is removed.
        more.performClick();
        Host.settle();
        assertEquals(57, list.getCount());
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("57 Ergebnisse", text(R.id.labelHeading));
    }

    @Test
    public void termWithoutHitsThenANewTermInTheResults() throws Exception {
        search("Xylophon");

        assertEquals("0 Ergebnisse für „Xylophon“", text(R.id.labelHeading));
        assertEquals(0, list().getCount());
        // With no hits the list is empty and the empty label is shown instead.
        TextView empty = shown().requireView().findViewById(R.id.labelEmptyListView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Keine Ergebnisse gefunden.", empty.getText().toString());

        // The results fragment has its own search field, and a new term from it replaces the
        // results.
        TextView field = shown().requireView().findViewById(R.id.editSearch);
        field.setText("Salz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        assertEquals("1 Ergebnis für „Salz“", text(R.id.labelHeading));
        assertEquals("Die Salzhändlerin", ((Work) list().getItemAtPosition(0)).getTitle());
    }

    @Test
    public void voiceSearchFromTheStartTab() throws Exception {
        Intent asked = askByVoice();
        // The recogniser's answer is a list of hits; the app searches with "Moor" from it.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Moor"))));
        Host.settle();

        assertTrue(shown() instanceof SearchResultsFragment);
        assertEquals("1 Ergebnis für „Moor“", text(R.id.labelHeading));
    }

    @Test
    public void unrecognisedSpeechIsReported() throws Exception {
        // A cancelled recognition comes back with no data and yields the app's message dialog.
        shadowOf(activity).receiveResult(askByVoice(), Activity.RESULT_CANCELED, null);
        Host.settle();

        SimpleMessageDialog message = (SimpleMessageDialog) activity.getSupportFragmentManager().findFragmentByTag("Error message dialog");
        assertEquals("Die Spracheingabe wurde nicht erkannt.", message.getMessage());
    }

    private Intent askByVoice() throws Exception {
        shown().requireView().findViewById(R.id.buttonVoiceSearch).performClick();
        Host.settle();
        // The first activity started for a result must be the recogniser, or the action check
        // fails.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        return asked;
    }

    private void search(String term) throws Exception {
        TextView field = shown().requireView().findViewById(R.id.editSearch);
        field.setText(term);
        // IME_ACTION_SEARCH stands for the keyboard's search key; settling lets the app finish the
        // search before the shown fragment is read.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private ListView list() {
        return shown().requireView().findViewById(R.id.listView);
    }

    private String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }
}
