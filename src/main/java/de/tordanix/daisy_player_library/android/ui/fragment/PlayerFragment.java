/*
 * Shows the player screen of an audio book player and sends user commands to the DTPlayer service
 * as Intents with action strings through startService, while it reads state back over a bound
 * service connection and local broadcasts. onResume resets every view to blank defaults and binds
 * the service. onServiceConnected then fills in the title and cover, registers the broadcast
 * receiver for five actions and asks the service for a UI update; the broadcasts that follow
 * refresh the times, seek bar, bookmark, rate, play state and sleep timer. onPause undoes the
 * binding and the receiver registration together. Three nested dialog fragments let the user pick
 * a navigation level, sleep timer or playback rate; each reads its preselected value from its
 * arguments bundle and sends the choice to the service the same way.
 */
package de.tordanix.daisy_player_library.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.data.ShakeIntensity;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.ui.dialog.SelectShakeIntensityDialog;
import de.tordanix.daisy_player_library.android.util.DPLAndroidConstants;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.NavigationLevel;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import timber.log.Timber;

/**
 * A fragment representing the player UI
 * Use the {@link PlayerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayerFragment extends Fragment implements ServiceConnection {
    /**
     * Set to true in onServiceConnected in the same step that registers the broadcast receiver, so
     * onPause can use this one flag to pair unbindService with unregisterReceiver.
     */
    private boolean dtPlayerServiceBound;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while set, onProgressChanged sends
     * no jumps and position broadcasts leave the seek bar's max, progress, tag and description
     * untouched.
     */
    private boolean seekbarChangeInProgress;

    private TextView labelTitleAndAuthor;
    private TextView labelGlobalPlaybackTime;
    private TextView labelLocalCurrentPlaybackTime;
    private TextView labelLocalMaxPlaybackTime;
    private TextView labelNavigationElementTitle;

    private ImageView imageWerkCover;

    private ImageButton buttonSleepTimer;
    private ImageButton buttonBookmark;
    private Button buttonPlaybackRate;
    private ImageButton buttonBackwards;
    private Button buttonSelectNavigationLevel;
    private ImageButton buttonForwards;
    private ImageButton buttonBackward30Seconds;
    private ImageButton buttonPlayPause;
    private ImageButton buttonForward30Seconds;

    private SeekBar seekBarLocalPlaybackTime;

    /**
     * Service instance taken from the binder; null before the connection and after onPause or a
     * lost connection, so handlers that read book data check it before use.
     */
    private DTPlayer dtPlayer;



    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay public and empty.
     */
    public PlayerFragment() {

    }

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // Resetting on attach makes a re-attached instance start unbound and with no drag in
        // progress; onResume then binds anew.
        this.dtPlayerServiceBound = false;
        this.seekbarChangeInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Store all important UI Elements to local references for later use
        this.labelTitleAndAuthor = (TextView) view.findViewById(R.id.labelTitleAndAuthor);
        this.labelGlobalPlaybackTime = (TextView) view.findViewById(R.id.labelGlobalPlaybackTime);
        this.labelNavigationElementTitle = (TextView) view.findViewById(R.id.labelNavigationElementTitle);
        this.labelLocalCurrentPlaybackTime = (TextView) view.findViewById(R.id.labelLocalCurrentPlaybackTime);
        this.labelLocalMaxPlaybackTime = (TextView) view.findViewById(R.id.labelLocalMaxPlaybackTime);

        this.imageWerkCover = (ImageView) view.findViewById(R.id.imageWerkCover);

        this.buttonBookmark = (ImageButton) view.findViewById(R.id.buttonBookmark);
        this.buttonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bookmark commands need a loaded book, because removing one serializes the book's
                // current bookmark.
                if (dtPlayer != null && dtPlayer.isBookLoaded()) {
                    Intent bookmarkIntent = new Intent(getActivity(), DTPlayer.class);

                    // isAtBookmark chooses between remove and create; only the remove request
                    // carries the current bookmark, as JSON text in the string extra.
                    if (dtPlayer.isAtBookmark()) {
                        bookmarkIntent.setAction("action.removebookmark");
                        try {
                            bookmarkIntent.putExtra("string.bookmarkserialized",
                                    dtPlayer.getDTBook().getCurrentBookmark().dodpBookmarkToJson().toString());
                        } catch (JSONException e) {
                            // If serialization fails, the remove request still goes out, with an
                            // empty string in place of the JSON.
                            bookmarkIntent.putExtra("string.bookmarkserialized", "");
                        }
                    } else {
                        bookmarkIntent.setAction("action.createbookmark");
                    }

                    // The button icon is not changed here; it flips only when a later
                    // playbackpositionchanged broadcast reports a different bookmark flag.
                    getActivity().startService(bookmarkIntent);
                }
            }
        });

        this.buttonSleepTimer = (ImageButton) view.findViewById(R.id.buttonSleepTimer);
        this.buttonSleepTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dtPlayer != null && dtPlayer.isBookLoaded()) {
                    // The book's current sleep timer value goes into the dialog arguments so the
                    // matching row can be preselected.
                    SelectSleepTimerValueDialog.newInstance(dtPlayer.getDTBook().getSleepTimer())
                            .show(getChildFragmentManager(), "Sleep timer");
                }
            }
        });

        this.buttonPlaybackRate = (Button) view.findViewById(R.id.buttonPlaybackRate);
        this.buttonPlaybackRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dtPlayer != null && dtPlayer.isBookLoaded()) {
                    //Dialog requires API 23, older versions do not have the option
                    //to change the playback rate
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The book's current rate preselects a row only if it equals an entry of
                        // the rate array exactly.
                        SelectPlaybackRateDialog.newInstance(dtPlayer.getDTBook().getPlaybackRate())
                                .show(getChildFragmentManager(), "Choose playback rate");
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.messageFeatureNotAvailableForThisAndroidVersion), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        this.seekBarLocalPlaybackTime = (SeekBar) view.findViewById(R.id.seekBarLocalPlaybackTime);
        this.seekBarLocalPlaybackTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Only change the playback position here if the change event has been triggered by the
                //user and another change is currently not in progress
                if (fromUser && ! seekbarChangeInProgress) {
                    // While a drag is in progress, only the stop-touch handler sends a jump.
                    jumpToSeekBarPosition((Integer) seekBar.getTag(), seekBar.getProgress(), seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is set first so that neither onProgressChanged nor incoming position
                // broadcasts act on the bar until the finger is lifted.
                seekbarChangeInProgress = true;
                // The spoken position would go stale while dragging, so it is cleared here; the
                // first position broadcast after release sets it again.
                seekBar.setContentDescription(null);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Called when the user lifts the finger
                seekbarChangeInProgress = false;
                // Sends the final drag position once. For example, dragging from 10000 to 45000 on
                // a bar with max 120000 sends a single jump to 45000 ms rather than one jump per
                // intermediate step.
                jumpToSeekBarPosition((Integer) seekBar.getTag(), seekBar.getProgress(), seekBar.getMax());
            }

            // Sends the seek bar position as the absolute position in the current navigation
            // element; the service turns it into a relative wind. The elapsed and max values are
            // passed in but not used here.
            private void jumpToSeekBarPosition(final int elapsed, final int newPosition, final int max) {
                Intent seekbarIntent = new Intent(getActivity(), DTPlayer.class);
                seekbarIntent.setAction("action.windtonewposition");
                // Progress is in milliseconds because the broadcasts set max and progress from
                // millisecond values, so the int widens to the long extra unchanged.
                seekbarIntent.putExtra("long.milliseconds", (long) newPosition);
                getActivity().startService(seekbarIntent);
            }
        });

        this.buttonBackward30Seconds = (ImageButton) view.findViewById(R.id.buttonBackward30Seconds);
        this.buttonBackward30Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rewind, play/pause, fast forward, previous and next buttons send their
                // action without checking dtPlayer; startService reaches the service whether or
                // not this fragment is bound.
                Intent rewindIntent = new Intent(getActivity(), DTPlayer.class);
                rewindIntent.setAction("action.rewind");
                getActivity().startService(rewindIntent);
            }
        });

        this.buttonPlayPause = (ImageButton) view.findViewById(R.id.buttonPlayPause);
        this.buttonPlayPause.setTag(0); // initialize the tag to 0 for play/pause
        this.buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent playPauseIntent = new Intent(getActivity(), DTPlayer.class);
                playPauseIntent.setAction("action.playpause");
                // The icon is not toggled here; it changes only when a playbackstatechanged
                // broadcast arrives.
                getActivity().startService(playPauseIntent);
            }
        });

        this.buttonForward30Seconds = (ImageButton) view.findViewById(R.id.buttonForward30Seconds);
        this.buttonForward30Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fastForwardIntent = new Intent(getActivity(), DTPlayer.class);
                fastForwardIntent.setAction("action.fastforward");
                getActivity().startService(fastForwardIntent);
            }
        });

        this.buttonBackwards = (ImageButton) view.findViewById(R.id.buttonBackwards);
        this.buttonBackwards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent previousIntent = new Intent(getActivity(), DTPlayer.class);
                previousIntent.setAction("action.previous");
                getActivity().startService(previousIntent);
            }
        });

        this.buttonSelectNavigationLevel = (Button) view.findViewById(R.id.buttonSelectNavigationLevel);
        this.buttonSelectNavigationLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the level list and the current level come from the book, so the dialog
                // opens only when a book is loaded.
                if (dtPlayer != null && dtPlayer.isBookLoaded()) {
                    SelectNavigationLevelDialog.newInstance(
                                    dtPlayer.getDTBook().getNavigationLevelList(),
                                    dtPlayer.getDTBook().getSelectedNavigationLevel()
                            ).show(getChildFragmentManager(), "navigation level");
                }
            }
        });

        this.buttonForwards = (ImageButton) view.findViewById(R.id.buttonForwards);
        this.buttonForwards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(getActivity(), DTPlayer.class);
                nextIntent.setAction("action.next");
                getActivity().startService(nextIntent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        //When the Fragment is no longer active, the ServiceConnection is released
        if (this.dtPlayerServiceBound) {
            // bindService was called on the library context in onResume, and unbinding must use
            // the same context that bound.
            LibraryInstance.getLibContext().unbindService(this);
            // Clearing the reference makes click handlers see no book until the next connection.
            this.dtPlayer = null;
            this.dtPlayerServiceBound = false;

            // Unregistering together with the unbind stops broadcasts from updating views while
            // the fragment is paused.
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

        /*
         * Reset all Elements to their initial state, so that no old data from any previous run (for
         * example if the Fragment has been in the backstack) is ever visible to the user.
         */
        this.labelTitleAndAuthor.setText("");

        // The template cover stays until onServiceConnected finds a cover bitmap in a loaded book.
        this.imageWerkCover.setImageResource(R.drawable.cover_template);

        this.buttonBookmark.setContentDescription(getResources().getString(R.string.buttonCreateBookmark));
        this.buttonBookmark.setImageResource(R.drawable.bookmarks_inactive);
        // The live region is off during the reset, so the reset itself is not announced;
        // onServiceConnected sets it to polite once a book is loaded, and later bookmark changes
        // are then announced.
        ViewCompat.setAccessibilityLiveRegion(buttonBookmark,ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        this.buttonSleepTimer.setContentDescription(getResources().getString(R.string.buttonSleepTimerCDDisabled));
        this.buttonSleepTimer.setImageResource(R.drawable.sleep_timer_inactive);

        this.buttonPlaybackRate.setContentDescription(getResources().getString(R.string.buttonPlaybackRate));
        // This placeholder remains until a playbackratechanged broadcast brings a positive rate.
        this.buttonPlaybackRate.setText("0.0x");

        // The description fills the seconds format with 0 for both elapsed and total time, while
        // the visible text uses clock style; this mirrors the pair that the position broadcast
        // writes later.
        this.labelGlobalPlaybackTime.setContentDescription(
                String.format(getResources().getString(R.string.labelPlaybackTime),
                        String.format(getResources().getString(R.string.labelWerkSpielzeitSekunden), 0),
                        String.format(getResources().getString(R.string.labelWerkSpielzeitSekunden), 0))
        );
        this.labelGlobalPlaybackTime.setText(
                String.format(getResources().getString(R.string.labelPlaybackTime),
                        "00:00:00",
                        "00:00:00")
        );

        this.labelNavigationElementTitle.setText("");
        this.labelNavigationElementTitle.setVisibility(View.GONE);

        this.labelLocalCurrentPlaybackTime.setContentDescription(String.format(getResources().getString(R.string.labelWerkSpielzeitSekunden), 0));
        this.labelLocalCurrentPlaybackTime.setText("00:00:00");

        this.labelLocalMaxPlaybackTime.setContentDescription(String.format(getResources().getString(R.string.labelWerkSpielzeitSekunden), 0));
        this.labelLocalMaxPlaybackTime.setText("00:00:00");

        // The tag goes back to 0 elapsed, and the bar stays disabled until the connection finds a
        // loaded book.
        this.seekBarLocalPlaybackTime.setTag(0);
        this.seekBarLocalPlaybackTime.setEnabled(false);

        this.buttonBackwards.setContentDescription(getResources().getString(R.string.buttonBackwards));

        this.buttonPlayPause.setContentDescription(getResources().getString(R.string.buttonPlay));
        this.buttonPlayPause.setImageResource(R.drawable.play);

        this.buttonForwards.setContentDescription(getResources().getString(R.string.buttonForwards));

        this.buttonSelectNavigationLevel.setContentDescription(getResources().getString(R.string.buttonSelectNavigationLevel));
        this.buttonSelectNavigationLevel.setText(getResources().getString(R.string.buttonSelectNavigationLevel));

        Intent dtPlayerIntent = new Intent(LibraryInstance.getLibContext(), DTPlayer.class);
        // BIND_AUTO_CREATE starts the service if it is not running; all further setup waits for
        // onServiceConnected.
        LibraryInstance.getLibContext().bindService(dtPlayerIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Timber.d("onServiceConnected: isAdded: %1$s", this.isAdded());
        // getResources and getActivity below need an attached fragment, so the callback does
        // nothing when the fragment is no longer added.
        if (this.isAdded()) {
            // Bound to the DTPlayer service, cast the IBinder and get the DTPlayer instance
            DTPlayer.MyBinder binder = (DTPlayer.MyBinder) iBinder;
            this.dtPlayer = binder.getService();
            this.dtPlayerServiceBound = true;

            Timber.d("onServiceConnected: book loaded: %1$s, state: %2$d", dtPlayer.isBookLoaded(), dtPlayer.getPlaybackState());
            // There are three title cases. A loaded book shows its toString text and its cover and
            // enables the seek bar; the PARSING state shows the initializing label; any other
            // state shows the empty-player label.
            if (dtPlayer.isBookLoaded()) {
                this.labelTitleAndAuthor.setText(dtPlayer.getDTBook().toString());
                ViewCompat.setAccessibilityLiveRegion(buttonBookmark,ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

                Bitmap cover = dtPlayer.getDTBook().getCover();
                // Without a cover bitmap, the template set in onResume stays.
                if (cover != null) {
                    this.imageWerkCover.setImageBitmap(cover);
                }

                this.seekBarLocalPlaybackTime.setEnabled(true);
            } else if (dtPlayer.getPlaybackState() == DPLAndroidConstants.CUSTOM_PLAYBACK_STATE.PARSING) {
                this.labelTitleAndAuthor.setText(getResources().getString(R.string.labelDTPlayerInitialize));
            } else {
                this.labelTitleAndAuthor.setText(getResources().getString(R.string.labelDTPlayerEmpty));
            }

            // These five actions match the branches in mMessageReceiver, so a new broadcast type
            // needs both an entry here and a branch there.
            IntentFilter messageFilters = new IntentFilter();
            messageFilters.addAction("navigationlevelchanged");
            messageFilters.addAction("playbackpositionchanged");
            messageFilters.addAction("playbackratechanged");
            messageFilters.addAction("playbackstatechanged");
            messageFilters.addAction("sleeptimerchanged");

            // LocalBroadcastManager delivers these broadcasts only within the app process and on
            // the main thread, so the receiver can update views directly.
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver, messageFilters);

            Intent dtPlayerIntent = new Intent(getActivity(), DTPlayer.class);
            dtPlayerIntent.setAction("action.requestuiupdate");
            // The service is asked to resend its state only after the receiver is registered, so
            // the broadcasts that answer this request are not missed.
            getActivity().startService(dtPlayerIntent);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Called when the connection to the service is lost, not on unbindService; it clears the
        // reference so handlers stop using it.
        this.dtPlayer = null;
        this.dtPlayerServiceBound = false;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested in its own if, so an intent runs only the branch whose action
            // it carries.
            if (intent.getAction().equals("navigationlevelchanged")) {
                String navigationlevelname = intent.getStringExtra("string.navlevelname");
                // A null or empty level name leaves all three texts unchanged.
                if (navigationlevelname != null && ! navigationlevelname.equals("")) {
                    // Each description joins the button label and the level name with a colon, so
                    // a screen reader hears which unit the back, forward and selector buttons act
                    // on.
                    buttonBackwards.setContentDescription(
                            String.format("%1$s: %2$s", context.getResources().getString(R.string.buttonBackwards), navigationlevelname)
                    );
                    buttonForwards.setContentDescription(
                            String.format("%1$s: %2$s", context.getResources().getString(R.string.buttonForwards), navigationlevelname)
                    );
                    buttonSelectNavigationLevel.setContentDescription(
                            String.format("%1$s: %2$s", context.getResources().getString(R.string.buttonSelectNavigationLevel), navigationlevelname)
                    );

                    buttonSelectNavigationLevel.setText(navigationlevelname);
                }
            }
            // A position broadcast carries four millisecond values: totalelapsed and totalduration
            // for the global label, and elapsed and duration for the current navigation element; a
            // missing extra reads as 0.
            if (intent.getAction().equals("playbackpositionchanged")) {
                /*
                 * The contentDescription of the playback time elements gets a readable time format
                 * for screen readers, while the displayed text uses the clock style format.
                 */
                labelGlobalPlaybackTime.setContentDescription(
                        String.format(context.getResources().getString(R.string.labelPlaybackTime),
                                DPLCoreHelper.milliSecondsToReadableTimeFormat(intent.getLongExtra("long.totalelapsed", 0L), true),
                                DPLCoreHelper.milliSecondsToReadableTimeFormat(intent.getLongExtra("long.totalduration", 0L), true))
                );
                labelGlobalPlaybackTime.setText(
                        String.format(context.getResources().getString(R.string.labelPlaybackTime),
                                DPLCoreHelper.milliSecondsToClockStyleTimeFormat(intent.getLongExtra("long.totalelapsed", 0L), true),
                                DPLCoreHelper.milliSecondsToClockStyleTimeFormat(intent.getLongExtra("long.totalduration", 0L), true))
                );

                // The local elapsed time feeds both the current-time label and the seek bar
                // progress below.
                long elapsedInNavigationElement = intent.getLongExtra("long.elapsed", 0L);
                labelLocalCurrentPlaybackTime.setContentDescription(DPLCoreHelper.milliSecondsToReadableTimeFormat(elapsedInNavigationElement, true));
                labelLocalCurrentPlaybackTime.setText(DPLCoreHelper.milliSecondsToClockStyleTimeFormat(elapsedInNavigationElement, true));

                long durationOfNavigationElement = intent.getLongExtra("long.duration", 0L);
                labelLocalMaxPlaybackTime.setContentDescription(DPLCoreHelper.milliSecondsToReadableTimeFormat(durationOfNavigationElement, true));
                labelLocalMaxPlaybackTime.setText(DPLCoreHelper.milliSecondsToClockStyleTimeFormat(durationOfNavigationElement, true));
                // Progress, max and tag are left alone while the user is dragging. Otherwise the
                // thumb would jump back under the finger, and the tag would shift during the drag.
                if (! seekbarChangeInProgress) {
                    // Max is set before progress because setProgress clamps to the current max.
                    // For example, with an old max of 60000 and a new element of 120000 at 90000
                    // elapsed, setting progress first would clamp it to 60000.
                    seekBarLocalPlaybackTime.setMax((int) durationOfNavigationElement);
                    seekBarLocalPlaybackTime.setProgress((int) elapsedInNavigationElement);
                    // The tag holds the elapsed time that goes with the progress set just above.
                    seekBarLocalPlaybackTime.setTag((int) elapsedInNavigationElement);
                    // This restores the description that onStartTrackingTouch cleared, using the
                    // labelPlaybackTime pattern with the element's elapsed time and duration.
                    seekBarLocalPlaybackTime.setContentDescription(String.format(context.getResources().getString(R.string.labelPlaybackTime),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(elapsedInNavigationElement, true),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(durationOfNavigationElement, true))
                    );
                }

                boolean isAtBookmark = intent.getBooleanExtra("boolean.adbookmark", false);

                // The content description serves as the bookmark button's state. A description
                // showing the create text plus a true flag switches the button to the remove text
                // and the active icon; a second true broadcast then finds the remove text and
                // changes nothing.
                if (isAtBookmark && buttonBookmark.getContentDescription().toString().equals(context.getResources().getString(R.string.buttonCreateBookmark))) {
                    buttonBookmark.setContentDescription(context.getResources().getString(R.string.buttonRemoveBookmark));
                    buttonBookmark.setImageResource(R.drawable.bookmarks_active);
                } else if (!isAtBookmark && buttonBookmark.getContentDescription().toString().equals(context.getResources().getString(R.string.buttonRemoveBookmark))) {
                    buttonBookmark.setContentDescription(context.getResources().getString(R.string.buttonCreateBookmark));
                    buttonBookmark.setImageResource(R.drawable.bookmarks_inactive);
                }
            }
            if (intent.getAction().equals("playbackratechanged")) {
                float newPlaybackRate = intent.getFloatExtra("float.playbackrate", 0f);
                // A missing extra reads as 0 and is skipped, so the placeholder or the last rate
                // stays.
                if (newPlaybackRate > 0f) {
                    buttonPlaybackRate.setContentDescription(
                            String.format(Locale.getDefault(), "%1$s: %2$.1fx", context.getResources().getString(R.string.buttonPlaybackRate), newPlaybackRate)
                    );
                    // Uses the default locale, so a rate of 1.5 shows as "1.5x", or as "1,5x" in a
                    // locale with a decimal comma.
                    buttonPlaybackRate.setText(String.format(Locale.getDefault(), "%1$.1fx", newPlaybackRate));
                }
            }
            if (intent.getAction().equals("playbackstatechanged")) {
                String chapter = intent.getStringExtra("string.chaptername");
                // A missing or empty chapter hides the title label with GONE, so it takes no space
                // in the layout.
                if (chapter == null || chapter.equals("")) {
                    labelNavigationElementTitle.setText("");
                    labelNavigationElementTitle.setVisibility(View.GONE);
                } else {
                    labelNavigationElementTitle.setText(String.format(context.getResources().getString(R.string.labelNavigationElementTitle), chapter));
                    labelNavigationElementTitle.setVisibility(View.VISIBLE);
                }

                // A missing state reads as 0, which is PlaybackStateCompat.STATE_NONE, and shows
                // the play icon.
                int newPlayerState = intent.getIntExtra("int.newstate", 0);
                // buffering, connecting and playing count as active playback
                if ((newPlayerState == PlaybackStateCompat.STATE_BUFFERING)
                        || (newPlayerState == PlaybackStateCompat.STATE_CONNECTING)
                        || (newPlayerState == PlaybackStateCompat.STATE_PLAYING)) {

                    // set the action accordingly
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPause));
                    // change the icon of the button
                    buttonPlayPause.setImageResource(R.drawable.pause);
                } else {
                    // set the action accordingly
                    buttonPlayPause.setContentDescription(context.getResources().getString(R.string.buttonPlay));
                    // change the icon of the button
                    buttonPlayPause.setImageResource(R.drawable.play);
                }
            }
            if (intent.getAction().equals("sleeptimerchanged")) {
                // A missing timer reads as -1; a value that is neither the disabled constant nor
                // positive leaves the button unchanged.
                int sleepTimerValue = intent.getIntExtra("int.timer", -1);
                if (sleepTimerValue == DPLAndroidConstants.SLEEP_TIMER.DISABLED) {
                    buttonSleepTimer.setContentDescription(context.getResources().getString(R.string.buttonSleepTimerCDDisabled));
                    buttonSleepTimer.setImageResource(R.drawable.sleep_timer_inactive);
                } else if (sleepTimerValue > 0) {
                    // A positive value is inserted into the enabled description format, so the
                    // spoken text names the chosen timer value.
                    buttonSleepTimer.setContentDescription(
                            String.format(context.getResources().getString(R.string.buttonSleepTimerCDEnabled), sleepTimerValue)
                    );
                    buttonSleepTimer.setImageResource(R.drawable.sleep_timer_active);
                }
            }
        }
    };

    /**
     * Single-choice list of the book's navigation levels; picking a row sends
     * action.newnavigationlevel with that level to the service and closes the dialog.
     */
    public static class SelectNavigationLevelDialog extends DialogFragment {
        /**
         * Rebuilt from the argument ints in onCreateDialog; the click listener indexes it by row,
         * so its order must match the names array.
         */
        private ArrayList<NavigationLevel> navigationLevelList;

        public static SelectNavigationLevelDialog newInstance(ArrayList<NavigationLevel> list, NavigationLevel selectedLevel) {
            SelectNavigationLevelDialog frag = new SelectNavigationLevelDialog();
            Bundle args = new Bundle();

            // Only the level numbers go into the bundle, and onCreateDialog rebuilds
            // NavigationLevel objects from them; arguments are kept when the fragment manager
            // recreates the dialog.
            int[] navigationLevels = new int[list.size()];

            for (int i = 0; i < navigationLevels.length; i++) {
                navigationLevels[i] = list.get(i).getLevel();
            }

            args.putIntArray("navigationLevelArray", navigationLevels);
            // selectedLevel must not be null, because its level is read here.
            args.putInt("selectedNavigationLevel", selectedLevel.getLevel());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int[] navLevelArr = getArguments().getIntArray("navigationLevelArray");

            this.navigationLevelList = new ArrayList<>();
            for (int navLevelNumber : navLevelArr) {
                this.navigationLevelList.add(new NavigationLevel(navLevelNumber));
            }

            String[] navigationLevelNames = new String[this.navigationLevelList.size()];

            // -1 tells AlertDialog to check no row, which happens when the selected level is not
            // in the list. For example, levels [1, 2, 3] with selected level 2 give index 1.
            int selectedNavigationLevel = -1;
            for (int i = 0; i < this.navigationLevelList.size(); i++) {
                navigationLevelNames[i] = this.navigationLevelList.get(i).getName();
                if (this.navigationLevelList.get(i).getLevel() == this.getArguments().getInt("selectedNavigationLevel")) {
                    selectedNavigationLevel = i;
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.selectNavigationLevelDialogTitle))
                    .setSingleChoiceItems(navigationLevelNames, selectedNavigationLevel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // which is the clicked row index, in the same order as
                                // navigationLevelList and the names array.
                                NavigationLevel selectedNavigationLevel = navigationLevelList.get(which);
                                if (selectedNavigationLevel != null) {
                                    Intent dtPlayerIntent = new Intent(getActivity(), DTPlayer.class);
                                    dtPlayerIntent.setAction("action.newnavigationlevel");
                                    dtPlayerIntent.putExtra("ing.navlevellevel", selectedNavigationLevel.getLevel());
                                    getActivity().startService(dtPlayerIntent);
                                }
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                                //do nothing, just dismiss the dialog if the element has not been found
                            }
                            // The dialog closes after every row click, whether or not a request
                            // was sent.
                            dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Sleep timer list built from DPLAndroidConstants.SleepTimerValueArray, with a neutral button
     * that opens SelectShakeIntensityDialog as a child while this dialog stays open.
     */
    public static class SelectSleepTimerValueDialog extends DialogFragment implements FragmentResultListener {

        public static SelectSleepTimerValueDialog newInstance(int selectedTimerValue) {
            SelectSleepTimerValueDialog frag = new SelectSleepTimerValueDialog();
            Bundle args = new Bundle();

            args.putInt("selectedSleepTimerValue", selectedTimerValue);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered on the child manager, the same one onStart shows the shake intensity
            // dialog in, so results posted there under "selectShakeIntensity" reach
            // onFragmentResult; passing this as lifecycle owner removes the listener when the
            // dialog is destroyed.
            getChildFragmentManager().setFragmentResultListener("selectShakeIntensity", this, this);
        }

        @Override
        public void onFragmentResult(String requestKey, Bundle result) {
            // The returned ShakeIntensity is written into the instance from
            // DTPlayerSettings.getInstance; nothing is sent to the service.
            if (requestKey.equals("selectShakeIntensity")) {
                ShakeIntensity selectedIntensity = (ShakeIntensity) result.getSerializable("shakeIntensity");
                DTPlayerSettings playerSettings = DTPlayerSettings.getInstance();

                playerSettings.setSelectedShakeIntensity(
                        (ShakeIntensity) result.getSerializable("shakeIntensity")
                );
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The names array runs parallel to SleepTimerValueArray index by index, so the clicked
            // row maps straight back to a timer value.
            String[] sleepTimerNames = new String[DPLAndroidConstants.SleepTimerValueArray.length];

            int selectedTimer = -1;
            for (int i = 0; i < DPLAndroidConstants.SleepTimerValueArray.length; i++) {
                // The disabled entry gets its own label; every other entry has its value inserted
                // into the minutes format.
                if (DPLAndroidConstants.SleepTimerValueArray[i] == DPLAndroidConstants.SLEEP_TIMER.DISABLED) {
                    sleepTimerNames[i] = getResources().getString(R.string.selectSleepTimerValueDialogDisabled);
                } else {
                    sleepTimerNames[i] = String.format(getResources().getString(R.string.selectSleepTimerValueDialogMinutes), DPLAndroidConstants.SleepTimerValueArray[i]);
                }
                // The last matching index wins; with no match, -1 leaves no row checked.
                if (this.getArguments().getInt("selectedSleepTimerValue") == DPLAndroidConstants.SleepTimerValueArray[i]) {
                    selectedTimer = i;
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.selectSleepTimerValueDialogTitle))
                    .setSingleChoiceItems(sleepTimerNames, selectedTimer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only values above -1 are sent, and the finally block dismisses
                                // in every case, including an out-of-range index.
                                int timerValue = DPLAndroidConstants.SleepTimerValueArray[which];
                                if (timerValue > -1) {
                                    Intent dtPlayerIntent = new Intent(getActivity(), DTPlayer.class);
                                    dtPlayerIntent.setAction("action.newsleeptimer");
                                    dtPlayerIntent.putExtra("int.timer", timerValue);
                                    getActivity().startService(dtPlayerIntent);
                                }
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                                //do nothing, just dismiss the dialog if the element has not been found
                            } finally {
                                dismiss();
                            }
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.dialogShakeIntensity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //this empty listener gets overwritten, but should nevertheless exist
                            //and to keep the dialog open after the click and also wipe the original
                            //click listener, the custom view listener is added via the onStart method
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //this empty listener gets overwritten, but should nevertheless exist
                            //and to keep the dialog open after the click and also wipe the original
                            //click listener, the custom view listener is added via the onStart method
                        }
                    })
            .create();
        }

        @Override
        public void onStart() {
            super.onStart();

            //Custom listeners for neutral and negative button
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                // Buttons exist only after the dialog has been shown, which super.onStart does, so
                // these lookups must come after that call.
                Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DTPlayerSettings playerSettings = DTPlayerSettings.getInstance();

                        // Shown in this dialog's child manager so that its result reaches the
                        // listener registered in onCreate; the stored setting preselects its
                        // entry.
                        SelectShakeIntensityDialog.newInstance(playerSettings.getSelectedShakeIntensity())
                                .show(getChildFragmentManager(), "SelectShakeIntensityDialog");
                    }
                });
                Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button has to dismiss the dialog itself, because its
                        // replaced listener no longer does so automatically.
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Playback rate list built from DPLAndroidConstants.PlaybackRateValueArray; the player
     * fragment opens it only on API 23 and above.
     */
    public static class SelectPlaybackRateDialog extends DialogFragment {

        public static SelectPlaybackRateDialog newInstance(float selectedPlaybackRate) {
            SelectPlaybackRateDialog frag = new SelectPlaybackRateDialog();
            Bundle args = new Bundle();

            args.putFloat("selectedPlaybackRate", selectedPlaybackRate);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] playbackRateNames = new String[DPLAndroidConstants.PlaybackRateValueArray.length];

            int selectedPlaybackRate = -1;
            for (int i = 0; i < DPLAndroidConstants.PlaybackRateValueArray.length; i++) {
                // Rows are formatted like the rate button, with one decimal in the default locale,
                // so 0.8 shows as "0.8x".
                playbackRateNames[i] = String.format(Locale.getDefault(), "%1$.1fx", DPLAndroidConstants.PlaybackRateValueArray[i]);
                // Uses exact float equality, so the current rate checks a row only if it equals an
                // array entry exactly; otherwise -1 leaves no row checked.
                if (this.getArguments().getFloat("selectedPlaybackRate") == DPLAndroidConstants.PlaybackRateValueArray[i]) {
                    selectedPlaybackRate = i;
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.selectPlaybackRateDialogTitle))
                    .setSingleChoiceItems(playbackRateNames, selectedPlaybackRate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starting at 0 means an out-of-range index reaches the finally block
                            // with nothing to send.
                            float playbackRate = 0f;
                            try {
                                playbackRate = DPLAndroidConstants.PlaybackRateValueArray[which];
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                                //do nothing, just dismiss the dialog if the element has not been found
                            } finally {
                                // Only positive rates are sent, and dismiss runs in every case.
                                if (playbackRate > 0) {
                                    Intent dtPlayerIntent = new Intent(getActivity(), DTPlayer.class);
                                    dtPlayerIntent.setAction("action.newnplaybackrate");
                                    dtPlayerIntent.putExtra("float.playbackrate", playbackRate);
                                    getActivity().startService(dtPlayerIntent);
                                }
                                dismiss();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the dialog without sending any rate.
                            dismiss();
                        }
                    })
                    .create();
        }
    }
}
