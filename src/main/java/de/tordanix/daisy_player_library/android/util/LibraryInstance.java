/*
 * Application base class that keeps a static reference to itself, set in its constructor. Code
 * without a Context can then reach the app context and shared state through getLibContext and
 * getLibInstance. It holds the current player activity and a single cached search result, which
 * SearchInAllLoadedIssuesViewModel checks before it searches and replaces after each search. One
 * second after construction it registers the player notification channel on Android 8 and later.
 * Subclasses supply the AppVariant, whose notification channel id names that channel.
 */
package de.tordanix.daisy_player_library.android.util;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.data.AppVariant;
import de.tordanix.daisy_player_library.android.ui.view_model.SearchInAllLoadedIssuesViewModel;

public abstract class LibraryInstance extends Application {
    private static final String TAG = "LibraryInstance";

    // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////////

    /** the singleton library instance which gives access to the host appVariant definitions */
    private static LibraryInstance libraryInstance;

    private AppCompatActivity daisyPlayerActivityInstance;
    /**
     * Holds one result at a time. A new search replaces it, and clearCachedSearchResult drops it,
     * so the next search for the same term parses the files again.
     */
    private SearchInAllLoadedIssuesViewModel.CachedSearchResult cachedSearchResult = null;

    // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////
    public LibraryInstance() {
        // The static field is set only here and is never cleared, so the static getters return
        // null only until this constructor has run.
        libraryInstance = this;
        daisyPlayerActivityInstance = null;

        // create notification channel for Android 8+
        Handler handler = new Handler();
        // The 1000 ms delay runs the channel creation after the constructor has returned.
        // getResources and getSystemService need the base context, which Android attaches to an
        // Application only after it is constructed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createPlayerNotificationChannel();
            }
        }, 1000);
    }

    // METHODS /////////////////////////////////////////////////////////////////////////////////////
    public static Context getLibContext() {
        // Returns the same object as getLibInstance, typed as a plain Context.
        return libraryInstance;
    }

    public static LibraryInstance getLibInstance() {
        return libraryInstance;
    }

    public AppCompatActivity getDaisyPlayerActivityInstance() {
        return daisyPlayerActivityInstance;
    }

    public void setDaisyPlayerActivityInstance(AppCompatActivity daisyPlayerActivityInstance) {
        this.daisyPlayerActivityInstance = daisyPlayerActivityInstance;
    }

    /** create the notification channel to be later used by the player service for showing a notification */
    private void createPlayerNotificationChannel() {
        // NotificationChannel exists only from API 26, so on older versions nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // register channel at system
            NotificationChannel mChannel = new NotificationChannel(getAppVariant().getNotificationChannelId(), getResources().getString(R.string.playerNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes notifications on this channel silent.
            mChannel.setSound(null, null);
            mChannel.setDescription(getResources().getString(R.string.playerNotificationChannelDescription));
            mChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If a channel with this id already exists, the system updates its name and
            // description instead of adding a second channel.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public SearchInAllLoadedIssuesViewModel.CachedSearchResult getCachedSearchResult() {
        return this.cachedSearchResult;
    }

    public void setCachedSearchResult(SearchInAllLoadedIssuesViewModel.CachedSearchResult cachedSearchResult) {
        this.cachedSearchResult = cachedSearchResult;
    }

    public void clearCachedSearchResult() {
        this.cachedSearchResult = null;
    }

    // ABSTRACT METHODS ////////////////////////////////////////////////////////////////////////////
    public abstract AppVariant getAppVariant(); // defines the appVariant
}
