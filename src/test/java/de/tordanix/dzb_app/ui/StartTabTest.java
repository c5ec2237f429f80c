package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.ui.RunningApp.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.fragment.StartFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * The start tab: switching the catalogue from the toolbar, the novelties of the last month and
 * browsing the genres. In the stand-in's data the audio books new this month are one in
 * "Sachbuch" and one in "Kinder- und Jugendbuch", the braille book new this month a historical
 * novel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTabTest {

    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = Host.startApp().get();
    }

    @Test
    public void switchCatalogueFromTheToolbar() throws Exception {
        activity.findViewById(R.id.buttonUpperLeftCorner).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) shown().getChildFragmentManager()
                .findFragmentByTag("SelectCatalogDialog")).getDialog();
        ListView catalogues = dialog.getListView();
        assertEquals(Arrays.asList("Hörbücher", "Braillebücher", "E-Books"), rows(catalogues, android.R.id.text1));
        assertEquals(0, catalogues.getCheckedItemPosition());

        clickRow(catalogues, 1);
        assertEquals("Braillebücher", ((TextView) activity.findViewById(R.id.labelToolbarTitle)).getText().toString());
        assertEquals("Katalog auswählen: Braillebücher", activity.findViewById(R.id.buttonUpperLeftCorner).getContentDescription());
        assertEquals(MediaType.BRAILLE, SettingsManager.getInstance().getSelectedCatalog().getMediaType());
        assertEquals(Arrays.asList("Neu in Romane und Erzählungen (1)"), rows(startList(), R.id.labelGenreName));
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.layoutAllDownloadableBooks).getVisibility());

        // a search now runs in the braille catalogue
        TextView field = shown().requireView().findViewById(R.id.editSearch);
        field.setText("Salz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        assertEquals("2 Ergebnisse für „Salz“", heading());
        assertEquals(Arrays.asList("Die Salzhändlerin", "Der Salzbaron"), titles(shown()));
        assertEquals(MediaType.BRAILLE, ((Work) ((ListView) shown().requireView().findViewById(R.id.listView))
                .getItemAtPosition(0)).getMediaType());
    }

    @Test
    public void noveltiesOfTheLastMonth() throws Exception {
        ListView novelties = startList();
        assertEquals(Arrays.asList("Neu in Sachbuch (1)", "Neu in Kinder- und Jugendbuch (1)"), rows(novelties, R.id.labelGenreName));
        assertEquals(View.GONE, shown().requireView().findViewById(R.id.layoutAllDownloadableBooks).getVisibility());

        clickRow(novelties, 0);
        assertTrue(shown() instanceof SearchResultsFragment);
        assertEquals("1 Ergebnis\nGenre: Sachbuch\nsortiert nach Im Katalog seit, neueste zuerst", heading());
        assertEquals(Arrays.asList("Eine kurze Geschichte der Uhr"), titles(shown()));
    }

    @Test
    public void browseGenres() throws Exception {
        shown().requireView().findViewById(R.id.labelBrowseGenres).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) shown().getChildFragmentManager()
                .findFragmentByTag("SelectGenreDialog")).getDialog();
        ListView genres = dialog.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Alle Genres", "Romane und Erzählungen (2)", "Sachbuch (2)", "Kinder- und Jugendbuch (53)"),
                rows(genres, R.id.text1));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // into the sub-genres and back up
        genres.getAdapter().getView(3, null, genres).findViewById(R.id.buttonAction).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Abenteuer (52)", "Märchen und Sagen (1)"), rows(genres, R.id.text1));
        assertEquals("Genre: Kinder- und Jugendbuch", ((TextView) dialog.findViewById(R.id.labelHeading)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(4, genres.getCount());
        genres.getAdapter().getView(3, null, genres).findViewById(R.id.buttonAction).performClick();
        Host.settle();

        clickRow(genres, 1);
        assertTrue(shown() instanceof SearchResultsFragment);
        assertEquals("1 Ergebnis\nGenre: Märchen und Sagen", heading());
        assertEquals(Arrays.asList("Das Gold der Zwerge"), titles(shown()));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private ListView startList() {
        assertTrue(shown() instanceof StartFragment);
        return shown().requireView().findViewById(R.id.listView);
    }

    private static List<String> rows(ListView list, int label) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(label)).getText().toString());
        }
        return rows;
    }

    private static void clickRow(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    private String heading() {
        return ((TextView) shown().requireView().findViewById(R.id.labelHeading)).getText().toString();
    }
}
