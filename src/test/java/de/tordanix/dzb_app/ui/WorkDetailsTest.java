package de.tordanix.dzb_app.ui;

import static de.tordanix.dzb_app.ui.RunningApp.clickBodyLabel;
import static de.tordanix.dzb_app.ui.RunningApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.AudioSampleAction;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.AudioSampleDialog;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.SimpleMessageDialog;
import de.tordanix.dzb_app.ui.fragment.WorkDetailsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SeriesFragment;

/**
 * Job 6: the details of a work opened from a search result, stepping through the results, the
 * links to person, series, genre and speaker, and the audio sample of the action dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkDetailsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = Host.startApp();
        activity = controller.get();
    }

    /** Closes the window, so its receivers leave the process-wide broadcast manager. */
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    @Test
    public void detailsStepThroughTheResultsAndLinkToPersonSeriesGenreAndSpeaker() throws Exception {
        // "Sommer" finds the two audio books Ina Sommer reads
        openDetailsOfFirstResult("Sommer");
        assertEquals("Titel: Die Salzhändlerin", text(R.id.labelTitle));

        click(R.id.buttonPrevious);
        assertEquals("Titel: Die Salzhändlerin", text(R.id.labelTitle));
        click(R.id.buttonNext);
        assertEquals("Titel: Wälder im Wandel", text(R.id.labelTitle));
        assertEquals("Autor: Marlene Grün", text(R.id.labelPerson));
        click(R.id.buttonNext);
        assertEquals("Titel: Wälder im Wandel", text(R.id.labelTitle));
        click(R.id.buttonPrevious);
        assertEquals("Titel: Die Salzhändlerin", text(R.id.labelTitle));
        assertEquals("Autor: Konrad Albers", text(R.id.labelPerson));

        click(R.id.labelPerson);
        assertTrue(current() instanceof SearchResultsFragment);
        assertEquals(List.of(10002), shownWorks());
        back();

        clickBodyLabel(current(), "Folge 1 der Reihe „Chroniken der Salzstadt“");
        assertTrue(current() instanceof SeriesFragment);
        assertEquals(List.of(10002), shownWorks());
        assertEquals("1 Ergebnis\nReihe: Chroniken der Salzstadt", text(R.id.labelHeading));
        back();

        clickBodyLabel(current(), "Genre: Romane und Erzählungen / Historische Romane");
        assertTrue(current() instanceof SearchResultsFragment);
        assertEquals(List.of(10002), shownWorks());
        back();

        clickBodyLabel(current(), "Sprecher: Ina Sommer");
        assertTrue(current() instanceof SearchResultsFragment);
        assertEquals(List.of(10002, 10004), shownWorks());
    }

    @Test
    public void audioSampleOfTheActionDialogPlaysUntilItEnds() throws Exception {
        Work work = openDetailsOfFirstResult("Moor");
        String url = AudioSampleAction.create(work).getAudioSampleUrl();
        // the app asks the stand-in for the sample, which serves it
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        DataSource sample = DataSource.toDataSource(url);
        ShadowMediaPlayer.addMediaInfo(sample, new ShadowMediaPlayer.MediaInfo(3000, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        pickInActionDialog(activity.getString(R.string.actionAudioSample));
        AudioSampleDialog dialog = (AudioSampleDialog) activity.getSupportFragmentManager().findFragmentByTag("AudioSampleDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Die Hörprobe von „Der Tote im Moor“ wird abgespielt.",
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());

        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) {
            assertEquals(sample, player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }

        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(3000));
        Host.settle();
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AudioSampleDialog"));
    }

    @Test
    public void audioSampleThatCannotBeLoadedShowsAMessage() throws Exception {
        Work work = openDetailsOfFirstResult("Moor");
        ShadowMediaPlayer.addException(DataSource.toDataSource(AudioSampleAction.create(work).getAudioSampleUrl()),
                new IOException("no sample"));

        pickInActionDialog(activity.getString(R.string.actionAudioSample));

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AudioSampleDialog"));
        SimpleMessageDialog message = (SimpleMessageDialog) activity.getSupportFragmentManager().findFragmentByTag("Error message dialog");
        assertEquals(activity.getString(R.string.messagePlayAudioSampleFailed), message.getMessage());
    }

    /** Searches the audio book catalogue from the start tab and opens the first result's details. */
    private Work openDetailsOfFirstResult(String term) throws Exception {
        TextView editSearch = activity.findViewById(R.id.editSearch);
        editSearch.setText(term);
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        ListView list = current().requireView().findViewById(R.id.listView);
        Work first = (Work) list.getItemAtPosition(0);
        list.performItemClick(null, 0, 0);
        Host.settle();
        assertTrue(current() instanceof WorkDetailsFragment);
        return first;
    }

    private void pickInActionDialog(String row) throws Exception {
        click(R.id.buttonAction);
        DialogFragment actionDialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("ActionDialog");
        ListView list = find(actionDialog.getDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (row.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private String text(int id) {
        return ((TextView) current().requireView().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        current().requireView().findViewById(id).performClick();
        Host.settle();
    }

    private void back() throws Exception {
        activity.onBackPressed();
        Host.settle();
        assertTrue(current() instanceof WorkDetailsFragment);
    }

    /** The catalogue numbers of the works the current list shows. */
    private List<Integer> shownWorks() {
        ListView list = current().requireView().findViewById(R.id.listView);
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Work) {
                numbers.add(((Work) list.getItemAtPosition(i)).getCatalogNr());
            }
        }
        return numbers;
    }
}
