/*
 * Drives the search results' filter and sorting dialog through a running MainActivity: each test
 * chooses a catalogue, sends an empty search, and opens the dialog from the shown fragment. It
 * then changes the dialog's controls and checks the results heading and the listed titles. The
 * helpers reach the nested dialogs through fragment managers. The shown fragment's child manager
 * holds the filter dialog under the tag CatalogFilterParamsDialog, and that dialog's own child
 * manager holds the genre, date and number pickers. Every click is followed by Host.settle()
 * before the next lookup or assert.
 */
package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.ui.RunningApp.find;
import static de.tordanix.dzb_app.ui.RunningApp.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * The filter and sorting dialog of the search results, with its genre, date and number pickers
 * and Reset, applied to a search of a whole catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterAndSortingTest {

    /**
     * Set by searchAll, and shown() reads this activity's fragment container, so every test must
     * call searchAll before using any other helper.
     */
    private MainActivity activity;

    @Before
    public void startServer() {
        // Runs before each test, ahead of searchAll starting the app.
        Host.server();
    }

    @Test
    public void genreAndSorting() throws Exception {
        searchAll(Catalog.audioBooks());
        AlertDialog filter = openFilterDialog();
        pickGenre("Sachbuch");
        assertEquals("Genre: Sachbuch", ((Button) filter.findViewById(R.id.buttonSelectGenre)).getText().toString());
        Spinner sort = filter.findViewById(R.id.spinnerSortMethod);
        // The entry is found by its shown text, not by a fixed index; if no entry reads "Titel (Z
        // bis A)", the selection stays as it was and only the asserts below fail.
        for (int i = 0; i < sort.getCount(); i++) {
            if (sort.getItemAtPosition(i).toString().equals("Titel (Z bis A)")) {
                sort.setSelection(i);
            }
        }
        Host.settle();

        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The heading puts the count, the genre and the sort method each on its own line; two
        // Sachbuch titles give the plural "Ergebnisse".
        assertEquals("2 Ergebnisse\nGenre: Sachbuch\nsortiert nach Titel (Z bis A)", heading());
        // Z to A puts "Wälder im Wandel" before "Eine kurze Geschichte der Uhr", because W sorts
        // after E.
        assertEquals(Arrays.asList("Wälder im Wandel", "Eine kurze Geschichte der Uhr"), titles(shown()));
    }

    @Test
    public void cancelKeepsTheRequestOfTheResults() throws Exception {
        searchAll(Catalog.audioBooks());
        String allResults = heading();
        AlertDialog filter = openFilterDialog();
        pickGenre("Sachbuch");
        assertEquals("Genre: Sachbuch", ((Button) filter.findViewById(R.id.buttonSelectGenre)).getText().toString());
        // The negative button drops the genre picked in this dialog without applying it.
        filter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();

        filter = openFilterDialog();
        // The reopened dialog shows the genre of the applied request again, and that request has
        // none.
        assertEquals("Alle Genres", ((Button) filter.findViewById(R.id.buttonSelectGenre)).getText().toString());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Applying the untouched dialog must give the same heading as the unfiltered search
        // captured at the start.
        assertEquals(allResults, heading());
    }

    @Test
    public void pickersAfterReset() throws Exception {
        searchAll(Catalog.audioBooks());
        AlertDialog filter = openFilterDialog();
        pickGenre("Sachbuch");
        // The neutral button resets the controls while the dialog stays open, so the same filter
        // reference is still used below.
        filter.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals("Alle Genres", ((Button) filter.findViewById(R.id.buttonSelectGenre)).getText().toString());

        filter.findViewById(R.id.buttonMinLendDate).performClick();
        Host.settle();
        // The date picker is a child of the filter dialog, found by its tag through selector().
        DatePickerDialog date = (DatePickerDialog) selector("SelectDateDialog").getDialog();
        // Calendar months count from zero, so JANUARY with day 1 is shown on the button as
        // 01.01.2021.
        date.updateDate(2021, Calendar.JANUARY, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("01.01.2021", ((Button) filter.findViewById(R.id.buttonMinLendDate)).getText().toString());

        // pickNumber sets the picker's value directly and confirms it; the button then shows the
        // value with its unit, here 6 as "6 Stunden".
        pickNumber(filter, R.id.buttonMaxRunTime, 6);
        assertEquals("6 Stunden", ((Button) filter.findViewById(R.id.buttonMaxRunTime)).getText().toString());
        pickNumber(filter, R.id.buttonMaxPublicationYear, 2023);
        assertEquals("2023", ((Button) filter.findViewById(R.id.buttonMaxPublicationYear)).getText().toString());

        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // lendable since 2021 leaves out the series and 10004, at most six hours 10001 and 10002,
        // published until 2023 leaves out 10003 of 2024
        assertEquals("1 Ergebnis", heading());
        assertEquals(Arrays.asList("Das Gold der Zwerge"), titles(shown()));
    }

    @Test
    public void catalogueNumberMustBeDigits() throws Exception {
        searchAll(Catalog.audioBooks());
        // The term is typed into the field without sending it; the error that appears after the
        // dialog is applied shows that the new category is checked against this text.
        TextView field = shown().requireView().findViewById(R.id.editSearch);
        field.setText("abc");
        AlertDialog filter = openFilterDialog();
        Spinner category = filter.findViewById(R.id.spinnerSearchCategory);
        for (int i = 0; i < category.getCount(); i++) {
            if (category.getItemAtPosition(i).toString().equals("Katalognummer")) {
                category.setSelection(i);
            }
        }
        Host.settle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        TextView empty = shown().requireView().findViewById(R.id.labelEmptyListView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // "abc" is not made of digits, so the list stays empty and its empty label shows this
        // message instead of results.
        assertEquals("Die Katalognummer ist ungültig.", empty.getText().toString());
    }

    @Test
    public void brailleVolumesFontAndDownload() throws Exception {
        searchAll(Catalog.brailleBooks());
        AlertDialog filter = openFilterDialog();
        // In the braille catalogue the dialog shows the volume filter and hides the run time
        // filter.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.layoutNumberOfVolumes).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.layoutRunTime).getVisibility());

        pickNumber(filter, R.id.buttonMaxNumberOfVolumes, 4);
        assertEquals("4 Bände", ((Button) filter.findViewById(R.id.buttonMaxNumberOfVolumes)).getText().toString());
        // all fonts start checked: only short braille stays
        ViewGroup fonts = filter.findViewById(R.id.layoutBrailleFontCheckBoxes);
        // Exactly three font boxes are expected, each checked at first; the loop unchecks every
        // one except Kurzschrift.
        assertEquals(3, fonts.getChildCount());
        for (int i = 0; i < fonts.getChildCount(); i++) {
            CheckBox font = (CheckBox) fonts.getChildAt(i);
            assertTrue(font.isChecked());
            if (!font.getText().toString().equals("Kurzschrift")) {
                font.performClick();
            }
        }
        // One click toggles the downloadable box from whatever state the dialog gave it.
        filter.findViewById(R.id.checkBoxMustBeDownloadable).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // at most four volumes leaves 20001 and the songbook in music braille, short braille 20001
        assertEquals("1 Ergebnis", heading());
        assertEquals(Arrays.asList("Der Tote im Moor"), titles(shown()));
    }

    /**
     * Stores the catalogue before the app starts, then sends an empty term from the start
     * fragment's search field.
     */
    private void searchAll(Catalog catalog) throws Exception {
        SettingsManager.getInstance().setSelectedCatalog(catalog);
        // Host.startApp() gives an ActivityController; get() yields the activity that shown() and
        // the other helpers read.
        activity = Host.startApp().get();
        TextView field = shown().requireView().findViewById(R.id.editSearch);
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    private AlertDialog openFilterDialog() throws Exception {
        shown().requireView().findViewById(R.id.buttonFilterAndSorting).performClick();
        Host.settle();
        // Cast to the framework AlertDialog so that its buttons can be fetched with the
        // DialogInterface constants.
        return (AlertDialog) filterFragment().getDialog();
    }

    /**
     * Opens the genre list from the filter dialog and clicks every row whose Genre name matches;
     * each row's view is built from the adapter for performItemClick, with the position also
     * passed as the id.
     */
    private void pickGenre(String name) throws Exception {
        ((AlertDialog) filterFragment().getDialog()).findViewById(R.id.buttonSelectGenre).performClick();
        Host.settle();
        ListView genres = selector("SelectGenreDialog").getDialog().findViewById(R.id.listView);
        for (int i = 0; i < genres.getCount(); i++) {
            if (((Genre) genres.getItemAtPosition(i)).getName().equals(name)) {
                genres.performItemClick(genres.getAdapter().getView(i, null, genres), i, i);
            }
        }
        Host.settle();
    }

    private void pickNumber(AlertDialog filter, int button, int value) throws Exception {
        filter.findViewById(button).performClick();
        Host.settle();
        AlertDialog picker = (AlertDialog) selector("SelectIntegerDialog").getDialog();
        // Sets the first NumberPicker found in the picker window's view tree.
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /**
     * The fragment on top of the activity's container; which one depends on the current tab and
     * its back stack.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private DialogFragment filterFragment() {
        // The filter dialog belongs to the shown fragment's child manager, not to the activity's
        // manager.
        return (DialogFragment) shown().getChildFragmentManager().findFragmentByTag("CatalogFilterParamsDialog");
    }

    private DialogFragment selector(String tag) {
        // The sub-dialogs sit one level deeper, in the filter dialog's child manager, so they
        // cannot be found through shown() directly.
        return (DialogFragment) filterFragment().getChildFragmentManager().findFragmentByTag(tag);
    }

    private String heading() {
        return ((TextView) shown().requireView().findViewById(R.id.labelHeading)).getText().toString();
    }
}
