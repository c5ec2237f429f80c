/*
 * Hosts the player screen, with a toolbar over a ViewPager2 of five fragments linked to a
 * TabLayout. A book arrives as intent extras in onCreate or onNewIntent. loadBookFromIntent stores
 * it as the last played book in DTPlayerSettings, asks DTPlayer to load it, and switches to the
 * search tab when a search term is set. While the activity is resumed, a local broadcast receiver
 * either shows player messages in a dialog or makes the pager adapter build fresh fragments. The
 * activity registers itself with LibraryInstance on create and clears that reference on destroy.
 */
package de.tordanix.daisy_player_library.android.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.fragment.BookmarksFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.PagesFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.PlayerFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.SearchResultsFragment;
import de.tordanix.daisy_player_library.android.ui.fragment.TableOfContentsFragment;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;

import timber.log.Timber;

/**
 * The player screen: a toolbar and tabs with the player, the table of contents, the pages, the
 * bookmarks and the search in the book. Started without extras it loads the last played book.
 */
public class DaisyPlayerActivity extends AppCompatActivity implements ActivityCommunicator {

    /**
     * The search term key is also the key under which onSaveInstanceState stores the term, and
     * onCreate reads it back under the same key.
     */
    private static final String EXTRA_LOCAL_FOLDER = "string.localfolder";
    private static final String EXTRA_REMOTE_URL = "string.remoteurl";
    private static final String EXTRA_SEARCH_TERM = "string.searchterm";

    /**
     * The adapter, the tab mediator and setTabIcon all switch on these positions. They must stay 0
     * to TAB_COUNT - 1, and TAB_COUNT must equal the number of tabs, because getItemId and
     * containsItem compute item ids with it.
     */
    private static final int TAB_PLAYER = 0;
    private static final int TAB_TABLE_OF_CONTENTS = 1;
    private static final int TAB_PAGES = 2;
    private static final int TAB_BOOKMARKS = 3;
    private static final int TAB_SEARCH_RESULTS = 4;
    private static final int TAB_COUNT = 5;

    private ViewPager2 pager;
    private PlayerPagerAdapter pagerAdapter;

    /** term passed in by {@link #loadBook}; the search tab starts its search with it */
    private String searchTerm = "";

    /**
     * Opens the player on the given book. The book becomes the last played book, so the player
     * loads it; a search term opens the search tab with that term.
     */
    public static void loadBook(Context context, String localFolder, String remoteUrl, String searchTerm) {
        Intent intent = new Intent(context, DaisyPlayerActivity.class);
        intent.putExtra(EXTRA_LOCAL_FOLDER, localFolder);
        intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);
        intent.putExtra(EXTRA_SEARCH_TERM, searchTerm);
        // If the system delivers this intent to an existing instance, onNewIntent handles it;
        // otherwise onCreate does. Both paths end in loadBookFromIntent.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daisy_player);

        // Registered on each creation, so the newest instance is the one LibraryInstance holds;
        // onDestroy clears the reference only if it still points here.
        LibraryInstance.getLibInstance().setDaisyPlayerActivityInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_parent_activity);

        pager = findViewById(R.id.pager);
        pagerAdapter = new PlayerPagerAdapter();
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Swaps a tab's icon between its active and inactive drawable whenever the selection
        // changes; a reselected tab already shows its active icon.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabIcon(tab, tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabIcon(tab, tab.getPosition(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The mediator calls this for every position when attached and again when the adapter's
        // data changes. The selection listener fires only on changes, so the first icon is chosen
        // by comparing the position with the pager's current item.
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
            switch (position) {
                case TAB_PLAYER:
                    tab.setText(R.string.playerFragmentNameShort);
                    tab.setContentDescription(R.string.playerFragmentName);
                    break;
                case TAB_TABLE_OF_CONTENTS:
                    tab.setText(R.string.tableOfContentsFragmentNameShort);
                    tab.setContentDescription(R.string.tableOfContentsFragmentName);
                    break;
                case TAB_PAGES:
                    tab.setText(R.string.pagesFragmentName);
                    break;
                case TAB_BOOKMARKS:
                    tab.setText(R.string.bookmarksFragmentName);
                    break;
                case TAB_SEARCH_RESULTS:
                    tab.setText(R.string.searchResultsFragmentName);
                    break;
            }
            setTabIcon(tab, position, position == pager.getCurrentItem());
        }).attach();

        // On recreation the term comes from the saved state, and the intent is not handled again.
        // A rotation therefore neither reloads the book nor jumps back to the search tab.
        if (savedInstanceState != null) {
            searchTerm = savedInstanceState.getString(EXTRA_SEARCH_TERM);
        } else {
            loadBookFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest request instead of the one that created the
        // activity.
        setIntent(intent);
        loadBookFromIntent(intent);
    }

    /**
     * A book given in the extras becomes the last played book; then the last played book is
     * loaded. Playback starts once a newly loaded book is parsed, a book already loaded stays as
     * it is.
     */
    private void loadBookFromIntent(Intent intent) {
        String localFolder = intent.getStringExtra(EXTRA_LOCAL_FOLDER);
        // Without a local folder, the search term from an earlier call stays. Example: a first
        // call with the term "moon" followed by a plain reopen loads the last book and opens the
        // search tab again.
        if (localFolder != null) {
            DTPlayerSettings.getInstance().setLastPlayedBook(localFolder, intent.getStringExtra(EXTRA_REMOTE_URL));
            searchTerm = intent.getStringExtra(EXTRA_SEARCH_TERM);
        }
        Timber.d("loadBookFromIntent: %1$s, searchTerm=%2$s", localFolder, searchTerm);

        DTPlayer.loadLastBook(this, true);

        // TextUtils.isEmpty is true both for a missing extra (null) and for an empty term, so only
        // a real term switches tabs. The switch happens without a scroll animation.
        if (!TextUtils.isEmpty(searchTerm)) {
            pager.setCurrentItem(TAB_SEARCH_RESULTS, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause. Messages and reload
        // requests broadcast while the screen is in the background are therefore lost.
        IntentFilter filter = new IntentFilter();
        filter.addAction("showPlayerMessage");
        filter.addAction("reloadPlayerUI");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SEARCH_TERM, searchTerm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A newer instance may register itself in its onCreate before this one is destroyed.
        // Clearing the reference without this check would drop the newer one.
        if (LibraryInstance.getLibInstance().getDaisyPlayerActivityInstance() == this) {
            LibraryInstance.getLibInstance().setDaisyPlayerActivityInstance(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_daisy_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menuItemStopPlayback) {
            // quits the player service, which also forgets the last played book
            DTPlayer.killPlayback(this);
            // Closes the screen after quitting playback, because there is nothing left to show.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getSearchTerm() {
        return searchTerm;
    }

    @Override
    public void showPlayerFragment() {
        pager.setCurrentItem(TAB_PLAYER);
    }

    /** The position is passed in, because a tab being configured is not yet in the TabLayout. */
    private void setTabIcon(TabLayout.Tab tab, int position, boolean selected) {
        // The search results tab has no case here, so it shows text only and no icon.
        switch (position) {
            case TAB_PLAYER:
                tab.setIcon(selected ? R.drawable.tab_player_active : R.drawable.tab_player);
                break;
            case TAB_TABLE_OF_CONTENTS:
                tab.setIcon(selected ? R.drawable.tab_toc_active : R.drawable.tab_toc);
                break;
            case TAB_PAGES:
                tab.setIcon(selected ? R.drawable.tab_pages_active : R.drawable.tab_pages);
                break;
            case TAB_BOOKMARKS:
                tab.setIcon(selected ? R.drawable.tab_bookmarks_active : R.drawable.tab_bookmarks);
                break;
        }
    }

    private void showPlayerMessage(String message) {
        // Inflated without a parent, because the dialog supplies the window. The OK button has no
        // listener and only dismisses the dialog.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_simple_message, null);
        ((TextView) dialogView.findViewById(R.id.labelSimpleMessage)).setText(message);
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.dialogOK), null)
                .show();
    }

    /**
     * The fragments read the book from the player service only when they are resumed, so a book
     * that was loaded or quit meanwhile makes the pages be built again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in onResume reach this receiver, so getAction() is not
            // null.
            if (intent.getAction().equals("showPlayerMessage")) {
                showPlayerMessage(intent.getStringExtra("string.returnMessage"));
            } else if (intent.getAction().equals("reloadPlayerUI")) {
                pagerAdapter.reload();
            }
        }
    };

    /**
     * The item ids carry a generation number: {@link #reload()} changes it, so every page gets a
     * new fragment.
     */
    private class PlayerPagerAdapter extends FragmentStateAdapter {
        /**
         * Counts the reloads. Each new value moves all five item ids into a fresh range.
         */
        private long generation = 0;

        PlayerPagerAdapter() {
            super(DaisyPlayerActivity.this);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // TAB_PLAYER falls through to the default case, which builds the player fragment.
            switch (position) {
                case TAB_TABLE_OF_CONTENTS:
                    return TableOfContentsFragment.newInstance();
                case TAB_PAGES:
                    return PagesFragment.newInstance();
                case TAB_BOOKMARKS:
                    return BookmarksFragment.newInstance();
                case TAB_SEARCH_RESULTS:
                    return SearchResultsFragment.newInstance();
                default:
                    return PlayerFragment.newInstance();
            }
        }

        @Override
        public int getItemCount() {
            return TAB_COUNT;
        }

        @Override
        public long getItemId(int position) {
            // With TAB_COUNT 5, generation 0 gives ids 0 to 4 and generation 1 gives ids 5 to 9.
            // Old ids then fail containsItem, so FragmentStateAdapter drops the old fragments and
            // calls createFragment for every position again.
            return generation * TAB_COUNT + position;
        }

        @Override
        public boolean containsItem(long itemId) {
            // Integer division recovers the generation from an id: 7 / 5 = 1, so id 7 counts as
            // present only while generation is 1.
            return itemId / TAB_COUNT == generation;
        }

        void reload() {
            generation++;
            // Makes ViewPager2 ask for the item ids again. They have all changed, so every page is
            // rebuilt.
            notifyDataSetChanged();
        }
    }
}
