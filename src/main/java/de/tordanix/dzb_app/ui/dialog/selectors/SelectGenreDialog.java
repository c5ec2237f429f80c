/*
 * Lets the user pick a genre by walking down a genre tree that arrives as one flat list from the
 * GenreLoader view model. The code treats that list as ordered so that each genre is followed by
 * its descendants, which carry higher levels. GenreAdapter shows only the direct children of its
 * current parentGenre, or the level-1 genres with an "all genres" entry on top when there is no
 * parent. A row button steps into a genre that has children, and the back key or the neutral
 * button steps one level up. onCreateDialog builds the views and restores the saved level and
 * scroll position. onStart wires the buttons and starts the query. genreQuerySuccessful installs
 * the adapter, and a tapped row is posted under REQUEST_NEW_GENRE before the dialog closes.
 */
package de.tordanix.dzb_app.ui.dialog.selectors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.loader.GenreLoader;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.util.ServerUtilities;

import java.util.ArrayList;

public class SelectGenreDialog extends DialogFragment implements GenreLoader.GenreQueryListener {
    /** Schlüssel, um das Ergebnis abzuholen */
    public static final String REQUEST_NEW_GENRE = "requestNewGenre";
    public static final String EXTRA_GENRE = "genre";

    private TextView labelHeading;
    private ListView listViewGenre;
    private TextView labelEmptyListView;

    private GenreQueryRequest request;
    private Genre selectedGenre;
    /**
     * When true, rows show Genre.toString() instead of the name and the check mark drawable is
     * removed.
     */
    private boolean showNumbersAndHideCheckMark;

    /**
     * Index of the first visible row. The scroll listener keeps it current, onSaveInstanceState
     * stores it, and genreQuerySuccessful scrolls back to it.
     */
    private int listPosition;
    /** Handling der Parameter, die geändert wurden.
     *  Das müssen wir wissen, um beim Laden ihre evtl. vorhandenen Argumente zu verwenden.
     *  Das Attribut "savedInstanceBundleContainsParentGenre" gibt an, ob der "parentGenre"
     *  im Bundle gültig ist.
     */
    private GenreLoader genreLoaderInstance; // wegen Updates gesichert
    private Genre parentGenreFromSavedInstanceBundle; // wegen Updates gesichert
    /**
     * True whenever a saved state existed. The saved parent then wins even when it is null, since
     * null stands for the top level.
     */
    private boolean savedInstanceBundleContainsParentGenre; // wichtig für Updates

    public static SelectGenreDialog newInstance(Catalog catalog, Genre selectedGenre, boolean showNumbersAndHideCheckMark) {
        SelectGenreDialog selectGenreDialog = new SelectGenreDialog();
        Bundle args = new Bundle();
        args.putSerializable("request", new GenreQueryRequest(catalog));
        args.putSerializable("selectedGenre", selectedGenre);
        args.putBoolean("showNumbersAndHideCheckMark", showNumbersAndHideCheckMark);
        selectGenreDialog.setArguments(args);
        return selectGenreDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is scoped to this fragment, so a re-created dialog after rotation gets the
        // same loader instance.
        genreLoaderInstance = new ViewModelProvider(this).get(GenreLoader.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        request = (GenreQueryRequest) getArguments().getSerializable("request");
        selectedGenre = (Genre) getArguments().getSerializable("selectedGenre");
        showNumbersAndHideCheckMark = getArguments().getBoolean("showNumbersAndHideCheckMark");

        // Gespeicherten Zustand nach einer Konfigurationsänderung wiederherstellen
        if (savedInstanceState != null) {
            parentGenreFromSavedInstanceBundle = (Genre) savedInstanceState.getSerializable("parentGenre");
            savedInstanceBundleContainsParentGenre = true;
            listPosition = savedInstanceState.getInt("listPosition");
        } else {
            parentGenreFromSavedInstanceBundle = null;
            savedInstanceBundleContainsParentGenre = false;
            listPosition = 0;
        }

        // Ansicht vorbereiten
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_heading_and_list_view, null);
        labelHeading = dialogView.findViewById(R.id.labelHeading);
        labelHeading.setText(getResources().getString(R.string.selectGenreDialogTitle));

        listViewGenre = dialogView.findViewById(R.id.listView);
        listViewGenre.setDivider(getResources().getDrawable(android.R.color.transparent));
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the gap is 10
        // pixels on any screen density.
        listViewGenre.setDividerHeight( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10f, getResources().getDisplayMetrics()) );
        listViewGenre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // At the top level, position 0 is the object from Genre.createAllGenresObject()
                // and is posted like any other genre. The dialog closes whether or not a result
                // was posted.
                Genre genre = (Genre) parent.getItemAtPosition(position);
                if (genre != null) {
                    String genreRequest = SelectGenreDialog.REQUEST_NEW_GENRE;
                    Bundle result = new Bundle();
                    result.putSerializable(EXTRA_GENRE, genre);
                    getParentFragmentManager().setFragmentResult(genreRequest, result);
                }
                dismiss();
            }
        });

        labelEmptyListView = dialogView.findViewById(R.id.labelEmptyListView);
        listViewGenre.setEmptyView(labelEmptyListView);

        // Dialog erzeugen
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialog)
                .setView(dialogView)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Before the first successful query there is no adapter, so the key is not
                        // consumed and the dialog keeps its default back handling.
                        if (getGenreAdapter() != null) {
                            // Back delivers both a down and an up event. Acting only on ACTION_UP
                            // handles each press once.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                if (getGenreAdapter().getParentGenre() != null) {
                                    oneLevelUp();
                                } else {
                                    dialog.dismiss();
                                }
                                // Consuming the event stops the default cancel, so back inside a
                                // subgenre only moves up a level.
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .setNeutralButton(getResources().getString(R.string.dialogOneLevelUp), new DialogInterface.OnClickListener() {
                    // The empty handlers only make the builder create these buttons. onStart
                    // replaces their click listeners so that a click no longer closes the dialog
                    // on its own.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Button-Listener hier setzen, damit der Dialog beim Klick auf "eine Ebene höher" nicht automatisch geschlossen wird
        AlertDialog dialog = (AlertDialog) getDialog();
        // The buttons exist only once the dialog is shown, which super.onStart() does for a
        // DialogFragment.
        if (dialog != null) {
            Button oneLevelUpButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            // Hidden until a parent genre is shown. configureDialogTitleAndOneLevelUpButton
            // switches it on and off after that.
            oneLevelUpButton.setVisibility(View.GONE);
            oneLevelUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    oneLevelUp();
                }
            });
            Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Wenn das Gerät gedreht werden sollte, muss die ursprünglich festgelegte Ansage gelöscht werden
            ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
            // Every onStart shows the wait text and calls the loader's calculate again, so the
            // adapter is rebuilt each time the fragment starts.
            labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));
            // GenreQuery starten
            genreLoaderInstance.calculate(this, request);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no adapter exists yet or when the top level is shown. After re-creation
        // both cases open the top level, not the parent of selectedGenre.
        outState.putSerializable("parentGenre", getGenreAdapter() != null ? getGenreAdapter().getParentGenre() : null);
        outState.putInt("listPosition", listPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the loader stays alive for the next instance. Only a final
        // destroy cancels it.
        if (!getActivity().isChangingConfigurations()) {
            genreLoaderInstance.cancel();
        }
    }

    /**
     * Returns null until the first successful query has set an adapter.
     */
    private GenreAdapter getGenreAdapter() {
        if (listViewGenre.getAdapter() != null) {
            return (GenreAdapter) listViewGenre.getAdapter();
        } else {
            return null;
        }
    }

    private void oneLevelUp() {
        GenreAdapter adapter = getGenreAdapter();
        if (adapter != null) {
            // Finds the parent of the current parent. For a level-1 parent no earlier entry has a
            // lower level, so null comes back and the top level is shown.
            adapter.setParentGenre(findParentGenreFor(adapter.getGenreList(), adapter.getParentGenre()));
            jumpToTopOfListAndSetFocusToDialogHeading();
        }
    }

    /**
     * The heading reads "prefix: parent name" below the top level and the plain dialog title at
     * the top level. The neutral button is visible only below the top level.
     */
    private void configureDialogTitleAndOneLevelUpButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        GenreAdapter adapter = getGenreAdapter();
        if (dialog != null && adapter != null) {
            labelHeading.setText(adapter.getParentGenre() != null
                    ? String.format("%1$s: %2$s", getResources().getString(R.string.buttonSelectGenre), adapter.getParentGenre().getName())
                    : getResources().getString(R.string.selectGenreDialogTitle));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(adapter.getParentGenre() != null ? View.VISIBLE : View.GONE);
        }
    }

    private void jumpToTopOfListAndSetFocusToDialogHeading() {
        // Scrolls to the first row and moves screen-reader focus to the heading, so a level change
        // is announced.
        listViewGenre.setSelection(0);
        labelHeading.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    // GenreQuery implementieren
    @Override
    public void genreQuerySuccessful(ArrayList<Genre> genreList) {
        Genre parentGenre;
        if (savedInstanceBundleContainsParentGenre) {
            parentGenre = parentGenreFromSavedInstanceBundle;
        } else {
            // With no saved state, the list opens at the level that contains the preselected
            // genre.
            parentGenre = findParentGenreFor(genreList, selectedGenre);
        }

        // A new adapter is built on each successful query and reads the shared
        // showNumbersAndHideCheckMark and selectedGenre.
        listViewGenre.setAdapter(new GenreAdapter(getContext(), genreList, parentGenre, selectedGenre, showNumbersAndHideCheckMark));
        labelEmptyListView.setText(getResources().getString(R.string.messageEmptyGenreList));

        configureDialogTitleAndOneLevelUpButton();

        // The saved scroll position is restored before the scroll listener is attached, and the
        // listener then keeps listPosition in step.
        listViewGenre.setSelection(listPosition);
        listViewGenre.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listPosition != firstVisibleItem) {
                    listPosition = firstVisibleItem;
                }
            }
        });
    }

    @Override
    public void genreQueryFailed(int errorCode) {
        // POLITE makes screen readers announce the error text. onStart resets the region to NONE
        // before showing the wait text again.
        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(errorCode));
    }

    /**
     * Walks backwards from the genre's index to the first entry with a lower level. Example list
     * [A(1), A1(2), A1a(3), B(1)]: for A1a at index 2, A1 has level 2 < 3 and is returned, and for
     * A at index 0 the loop does not run, so null. A genre missing from the list, including null,
     * gives index -1, the loop is skipped and null is returned.
     */
    public static Genre findParentGenreFor(ArrayList<Genre> genreList, Genre parameterGenre) {
        int selectedIndex = genreList.indexOf(parameterGenre);
        // von dem gefundenen Index aus gesehen suchen wir jetzt
        // rückwärts nach dem ersten Genre mit einem kleineren
        // Level, das ist der Elternteil
        for (int i = selectedIndex-1; i >= 0; i--) {
            if (genreList.get(i).getLevel() < parameterGenre.getLevel()) {
                return genreList.get(i);
            }
        }
        return null;
    }

    // Adapter, der jeweils die Genres unterhalb des aktuellen Eltern-Genres anzeigt
    public class GenreAdapter extends ArrayAdapter<Genre> {
        private Context context;
        private ArrayList<Genre> genreList;
        /**
         * Current level of the tree. null means top level. setParentGenre changes it and refreshes
         * the list and the heading.
         */
        private Genre parentGenre;
        private Genre selectedGenre;
        private boolean showNumbersAndHideCheckMark;

        public GenreAdapter(Context context, ArrayList<Genre> genreList,
                            Genre parentGenre, Genre selectedGenre, boolean showNumbersAndHideCheckMark) {
            super(context, R.layout.list_item_catalog_genre);
            this.context = context;
            this.genreList = genreList;
            this.parentGenre = parentGenre;
            this.selectedGenre = selectedGenre;
            this.showNumbersAndHideCheckMark = showNumbersAndHideCheckMark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The position refers to the filtered list for the current parent, not to genreList.
            Genre currentGenre = getItem(position);

            EntryHolder holder;
            // Inflated rows keep their child views in an EntryHolder tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_catalog_genre, parent, false);
                holder = new EntryHolder();
                holder.imageGenreIcon = convertView.findViewById(R.id.imageGenreIcon);
                holder.labelGenre = convertView.findViewById(R.id.text1);
                if (showNumbersAndHideCheckMark) {
                    // Done only at inflation. The flag is fixed per adapter, so recycled rows keep
                    // the same setting.
                    holder.labelGenre.setCheckMarkDrawable(null);
                }
                holder.buttonAction = convertView.findViewById(R.id.buttonAction);
                convertView.setTag(holder);
            } else {
                holder = (EntryHolder) convertView.getTag();
            }
            ImageViewCompat.setImageTintList(holder.imageGenreIcon, ColorStateList.valueOf(Genre.getColor(currentGenre)));
            holder.labelGenre.setText(showNumbersAndHideCheckMark ? currentGenre.toString() : currentGenre.getName());
            // Only the row equal to selectedGenre is checked, and recycled rows are reset here.
            holder.labelGenre.setChecked(currentGenre.equals(selectedGenre));
            if (hasSubGenres(currentGenre)) {
                holder.buttonAction.setContentDescription(String.format(context.getResources().getString(R.string.buttonSubGenre), currentGenre.getName()));
                // The genre rides on the button's tag because rows are recycled. The listener
                // reads the tag at click time, so it always acts on the genre bound last.
                holder.buttonAction.setTag(currentGenre);
                holder.buttonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Genre genre = (Genre) v.getTag();
                        if (genre != null) {
                            setParentGenre(genre);
                            jumpToTopOfListAndSetFocusToDialogHeading();
                        }
                    }
                });
                holder.buttonAction.setVisibility(View.VISIBLE);
            } else {
                holder.buttonAction.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Each call rebuilds the filtered list, so the count reflects a new parentGenre as
            // soon as setParentGenre notifies the list.
            return getFilteredGenreList().size();
        }

        @Override
        public Genre getItem(int position) {
            return getFilteredGenreList().get(position);
        }

        public ArrayList<Genre> getGenreList() {
            return genreList;
        }

        public Genre getParentGenre() {
            return parentGenre;
        }
        /**
         * Notifying first redraws the rows, and the heading and neutral button then follow the new
         * level.
         */
        public void setParentGenre(Genre parentGenre) {
            this.parentGenre = parentGenre;
            this.notifyDataSetChanged();
            configureDialogTitleAndOneLevelUpButton();
        }

        /**
         * A genre has children when the entry right after its first occurrence has a higher level.
         * In [A(1), A1(2), B(1)], A is true and A1 is false. The last entry has no successor, so
         * the caught exception leaves false, and a genre not in the list also gives false.
         */
        private boolean hasSubGenres(Genre genre) {
            boolean containsGenre = genreList.contains(genre);
            boolean hasSubGenres = false;
            if (containsGenre) {
                Genre nextGenre = null;
                try {
                    nextGenre = genreList.get(genreList.indexOf(genre) + 1);
                } catch (IndexOutOfBoundsException exception) {
                    // letztes Element der Liste, kein Nachfolger
                }
                if (nextGenre != null) {
                    hasSubGenres = genre.getLevel() < nextGenre.getLevel();
                }
            }
            return hasSubGenres;
        }

        /**
         * Example list [A(1), A1(2), A1a(3), A2(2), B(1)] with parent A: A1 is added, A1a is
         * skipped as level 3, A2 is added, and B stops the loop at level 1, giving [A1, A2]. With
         * no parent the result is [all genres, A, B]. A parent missing from genreList gives an
         * empty list, and the empty label then shows.
         */
        private ArrayList<Genre> getFilteredGenreList() {
            ArrayList<Genre> filteredList = new ArrayList<>();
            if (parentGenre == null) { // wir suchen jetzt die Genres der Ebene 1
                // Setze "Alle Genres" an den Anfang der Liste
                filteredList.add(Genre.createAllGenresObject());
                for (int i = 0; i < genreList.size(); i++) {
                    if (genreList.get(i).getLevel() == 1) {
                        filteredList.add(genreList.get(i));
                    }
                }
            } else {
                if (genreList.contains(parentGenre)) {
                    int selectedIndex = genreList.indexOf(this.parentGenre);
                    for (int i = selectedIndex+1; i < genreList.size(); i++) {
                        // alle Einträge mit genau einer Ebene tiefer
                        if (genreList.get(i).getLevel() == parentGenre.getLevel() + 1) {
                            filteredList.add(genreList.get(i));

                            // Sobald wir das Feld mit einem Genre der gleichen oder eine höheren Ebene erreichen, wird abgebrochen
                        } else if (genreList.get(i).getLevel() <= parentGenre.getLevel()) {
                            break;
                        }
                    }
                }
            }
            return filteredList;
        }

        /**
         * Row views cached on each inflated row through setTag, so recycled rows reuse them.
         */
        private class EntryHolder {
            public ImageView imageGenreIcon;
            public CheckedTextView labelGenre;
            public ImageButton buttonAction;
        }
    }
}
