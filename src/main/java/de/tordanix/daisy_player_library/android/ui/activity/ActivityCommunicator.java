/*
 * Callbacks an activity implements for its fragments: giving the search term and showing the
 * player fragment.
 */
package de.tordanix.daisy_player_library.android.ui.activity;

public interface ActivityCommunicator {

    String getSearchTerm();

    void showPlayerFragment();

}
