package de.tordanix.dzb_app.ui.activity;

import androidx.fragment.app.Fragment;

/**
 * What the fragments shown in {@link MainActivity} may change on it: the toolbar, the mini player
 * and the fragment stack of the current tab.
 */
public interface MainActivityController {

    /**
     * Shows the button in the upper left corner of the toolbar with the given image and content
     * description.
     */
    void configureToolbarButtonInTheUpperLeftCorner(int imageResource, String contentDescription);

    /**
     * Hides the button in the upper left corner of the toolbar.
     */
    void resetToolbarButtonInTheUpperLeftCorner();

    /**
     * Sets the title shown in the toolbar.
     */
    void configureToolbarTitle(String title);

    /**
     * Shows or hides the divider below the toolbar.
     */
    void configureToolbarDivider(boolean show);

    /**
     * Shows the mini player only if a work of the DAISY player is the current one and the setting
     * allows it.
     */
    void showOrHideMiniPlayer();

    /**
     * Replaces the shown fragment and puts it on the back stack of the current tab.
     */
    void addFragment(Fragment fragment);
}
