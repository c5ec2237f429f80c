/*
 * Shows the details of one catalogue work, and optionally of the user's order for it, in a
 * scrollable body that is rebuilt from scratch on each update. The work, the order and the list
 * being browsed come from the factory arguments, or from saved state after recreation. The
 * previous and next buttons move through that list and call updateUI again. The audio sample for
 * audio books and videos is played with MediaPlayer, a MediaSession and audio focus handling. A
 * local broadcast receiver, registered in onResume and unregistered in onPause, updates the
 * download progress label and leaves or trims the list when an order is cancelled.
 */
package de.tordanix.dzb_app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.actions.list_actions.AudioSampleAction;
import de.tordanix.dzb_app.actions.list_actions.EverythingByAction;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelOrderAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.download.DownloadProgress;
import de.tordanix.dzb_app.data.order.download.DownloadStatus;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.work.Person;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.data.work.works.Book;
import de.tordanix.dzb_app.data.work.works.Journal;
import de.tordanix.dzb_app.data.work.works.Video;
import de.tordanix.dzb_app.data.work.works.books.AudioBook;
import de.tordanix.dzb_app.data.work.works.books.Braille;
import de.tordanix.dzb_app.data.work.works.books.Ebook;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.UiHelper;
import de.tordanix.dzb_app.ui.dialog.ActionDialog;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SearchResultsFragment;
import de.tordanix.dzb_app.ui.fragment.work_list_fragments.SeriesFragment;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import timber.log.Timber;

/**
 * This fragment shows work details.
 */
public class WorkDetailsFragment extends RootFragment implements FragmentResultListener, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * List browsed with previous/next when plain works are shown. It is null when the fragment was
     * created for an order, because that factory never puts this key.
     */
    private ArrayList<Work> workList;
    /**
     * List browsed when an order is shown. Navigation checks it before workList, so it takes
     * precedence whenever it contains the current order.
     */
    private ArrayList<Order> orderList;
    /**
     * Work currently displayed. When an order is set, this is always that order's getWork().
     */
    private Work work;
    /**
     * Order currently displayed, or null when a plain work is browsed. Its presence adds the order
     * details section and routes the action dialog to the order.
     */
    private Order order;
    private ImageView imageCover;
    private TextView labelTitle, labelPerson, labelPublisher, labelPublicationYear;
    private ImageButton buttonAction;
    private Button buttonPlayAudioSample;
    private LinearLayout layoutBody;
    /**
     * Set on each playAudioSample call and read by the focus request and abandon methods.
     */
    private AudioManager mAudioManager = null;
    /**
     * Non-null from playAudioSample until stopAudioSample, including while preparing or paused.
     * audioSampleIsPlaying and the button icon depend only on this.
     */
    private MediaPlayer mediaPlayer = null;
    private MediaController mediaController = null;
    private MediaSession mediaSession = null;
    /**
     * Guards the two focus flags below, which the focus callbacks and tryToGetAudioFocus change.
     */
    private final Object mFocusLock = new Object();
    /**
     * Set when a focus request on API 26+ is answered as delayed. A later AUDIOFOCUS_GAIN then
     * starts the prepared player.
     */
    private boolean mPlaybackDelayed = false;
    /**
     * Set on a transient focus loss after pausing, so the next AUDIOFOCUS_GAIN resumes playback.
     */
    private boolean mResumeOnFocusGain = false;

    /**
     * Creates the fragment for browsing plain works. The order is stored as null and no orderList
     * is stored, so previous/next walk workList.
     */
    public static WorkDetailsFragment newInstance(@NonNull ArrayList<Work> workList, @NonNull Work work) {
        WorkDetailsFragment fragment = new WorkDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("workList", workList);
        arguments.putSerializable("work", work);
        arguments.putSerializable("order", null);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Creates the fragment for browsing orders. The work is taken from the order and no workList
     * is stored, so previous/next walk orderList.
     */
    public static WorkDetailsFragment newInstance(@NonNull ArrayList<Order> orderList, @NonNull Order order) {
        WorkDetailsFragment fragment = new WorkDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("orderList", orderList);
        arguments.putSerializable("work", order.getWork());
        arguments.putSerializable("order", order);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, because previous/next may have moved to another
        // work or order after creation. onSaveInstanceState writes the current values under the
        // same keys.
        if(savedInstanceState != null) {
            workList = (ArrayList<Work>)savedInstanceState.getSerializable("workList");
            orderList = (ArrayList<Order>)savedInstanceState.getSerializable("orderList");
            work = (Work)savedInstanceState.getSerializable("work");
            order = (Order)savedInstanceState.getSerializable("order");
        } else {
            workList = (ArrayList)getArguments().getSerializable("workList");
            orderList = (ArrayList) getArguments().getSerializable("orderList");
            work = (Work)getArguments().getSerializable("work");
            order = (Order)getArguments().getSerializable("order");
        }

        // Listens on the activity's fragment manager, with this fragment as lifecycle owner, so a
        // "dialogClosed" result refreshes the screen once a dialog has finished.
        getActivity().getSupportFragmentManager().setFragmentResultListener("dialogClosed", this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // An action from the dialog may have changed the work or order, so the whole screen is
        // rebuilt.
        if(requestKey.equals("dialogClosed")) {
            updateUI();
        }
    }

    /**
     * Reacts to local broadcasts only while the fragment is resumed, between the registration in
     * onResume and the unregistration in onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("serverActionFinished")) {
                ServerAction serverAction = (ServerAction) intent.getSerializableExtra("serverAction");
                // Defaults to 0 when the extra is missing; only ServerUtilities.RC_OK leads to any
                // change.
                int returnCode = intent.getIntExtra("returnCode", 0);

                // Cancelled orders matter only when an order is on screen; in plain work browsing
                // the broadcast is ignored.
                if(order != null) {
                    if(returnCode == ServerUtilities.RC_OK) {
                        // Stays null for server actions other than the two cancel actions.
                        Order cancelledOrder = null;

                        if(serverAction instanceof CancelLendAction)
                            cancelledOrder = ((CancelLendAction)serverAction).getOrder();
                        else if(serverAction instanceof CancelOrderAction)
                            cancelledOrder = ((CancelOrderAction)serverAction).getOrder();

                        // If the cancelled order is the one on screen, the screen is left.
                        // Otherwise the order is only dropped from the list so next/previous skip
                        // it.
                        if(WorkDetailsFragment.this.order.equals(cancelledOrder)) {
                            getActivity().onBackPressed();
                        } else if(orderList != null && orderList.contains(cancelledOrder)) {
                            // Previous/next look up the current order with indexOf each time, so
                            // removing another entry does not break the current position.
                            orderList.remove(cancelledOrder);
                        }
                    }
                }
            } else if(intent.getAction().equals("action.execute")) {
                Action action = Action.fromIntent(intent);

                // Only reload actions matter, and only when a DAISY download order is shown.
                if(action instanceof ReloadAction) {
                    ReloadAction reloadAction = (ReloadAction) action;
                    if(order instanceof DaisyDownloadOrder) {
                        DaisyDownloadOrder daisyDownloadOrder = (DaisyDownloadOrder) order;

                        // && binds tighter than ||, so this reads (an in-progress reload while
                        // this order is downloading) or any finished-download reload.
                        if(reloadAction.reloadDownloadInProgress() && daisyDownloadOrder.getDownloadStatus() == DownloadStatus.DOWNLOADING
                                || reloadAction.reloadDownloadFinished()) {
                            DownloadProgress downloadProgress = daisyDownloadOrder.getDownloadProgress();

                            // Finds the label by the fixed id that updateUI assigns with addId. It
                            // is null when the body holds no progress label, for example for an
                            // order without known progress.
                            TextView labelDownloadProgress = layoutBody.findViewById(TextViewBuilder.ID_DOWNLOAD_PROGRESS_LABEL);
                            if(downloadProgress != null && labelDownloadProgress != null)
                                labelDownloadProgress.setText(downloadProgress.toString());
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_work_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Turns the upper-left toolbar button into a back chevron with an accessible label.
        mainActivityController.configureToolbarButtonInTheUpperLeftCorner(R.drawable.image_chevron_left, getResources().getString(R.string.buttonBack));
        mainActivityController.configureToolbarTitle(getResources().getString(R.string.workDetailsFragmentName));

        imageCover = view.findViewById(R.id.imageCover);
        labelTitle = view.findViewById(R.id.labelTitle);
        labelPerson = view.findViewById(R.id.labelPerson);
        // labelPerson is clickable and starts a search, so screen readers announce it as a button.
        ViewCompat.setAccessibilityDelegate(labelPerson, UiHelper.getAccessibilityDelegateViewClassButton());
        labelPublisher = view.findViewById(R.id.labelPublisher);
        labelPublicationYear = view.findViewById(R.id.labelPublicationYear);
        buttonAction = view.findViewById(R.id.buttonAction);

        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order takes precedence, so an order on screen gets order actions rather than
                // work actions.
                if(order != null) {
                    ActionDialog actionDialog = ActionDialog.newInstance(order);
                    actionDialog.show(getChildFragmentManager(), "ActionDialog");
                } else if(work != null) {
                    ActionDialog actionDialog = ActionDialog.newInstance(work);
                    actionDialog.show(getChildFragmentManager(), "ActionDialog");
                }
            }
        });

        View parentView = view.findViewById(R.id.layoutPlayAudioSample);
        buttonPlayAudioSample = view.findViewById(R.id.buttonPlayAudioSample);
        buttonPlayAudioSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback. A sample that is still preparing already counts as playing, so
                // a second tap stops it.
                if(work != null) {
                    if(audioSampleIsPlaying())
                        stopAudioSample();
                    else
                        playAudioSample();
                }
            }
        });
        //Put a TouchDelegate on this button so its hit area spreads the whole width, for better usability with TalkBack.
        if(ApplicationInstance.isScreenReaderRunning()) {
            // Posted so it runs after layout, when the parent's width is known; before layout
            // getWidth returns 0.
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    buttonPlayAudioSample.getHitRect(delegateArea);
                    // Only the right edge is widened to the parent's width. For example, a hit
                    // rect of 0..200 inside a 1080 px wide parent becomes 0..1080, with top,
                    // bottom and left unchanged.
                    delegateArea.right = parentView.getWidth();

                    TouchDelegate touchDelegate = new TouchDelegate(delegateArea, buttonPlayAudioSample);
                    // getHitRect is in parent coordinates, so the delegate is installed on the
                    // button's direct parent.
                    if(View.class.isInstance(buttonPlayAudioSample.getParent()))
                        ((View) buttonPlayAudioSample.getParent()).setTouchDelegate(touchDelegate);
                }
            });
        }

        layoutBody = view.findViewById(R.id.layoutBody);

        ImageButton buttonPrevious = view.findViewById(R.id.buttonPrevious);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index;

                // The contains check keeps indexOf from returning -1. The order list is tried
                // before the work list.
                if(orderList != null && orderList.contains(order)) {
                    index = orderList.indexOf(order);
                    // On the first entry (index 0) nothing changes and the screen is not rebuilt.
                    if(index > 0) {
                        order = orderList.get(index - 1);
                        work = order.getWork();

                        updateUI();
                    }
                } else if(workList != null && workList.contains(work)) {
                    index = workList.indexOf(work);
                    if(index > 0) {
                        work = workList.get(index - 1);
                        // Works from workList carry no order, so the order section disappears.
                        order = null;

                        updateUI();
                    }
                }
            }
        });

        ImageButton buttonNext = view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index;

                if(orderList != null && orderList.contains(order)) {
                    index = orderList.indexOf(order);
                    // With 5 orders and the current one at index 4, the check fails and the screen
                    // stays on the last order.
                    if(index < (orderList.size() - 1)) {
                        order = orderList.get(index + 1);
                        work = order.getWork();

                        updateUI();
                    }
                } else if(workList != null && workList.contains(work)) {
                    index = workList.indexOf(work);
                    if(index < (workList.size() - 1)) {
                        work = workList.get(index + 1);
                        order = null;

                        updateUI();
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These four values are read back in onCreate, so navigation survives recreation.
        bundle.putSerializable("workList", workList);
        bundle.putSerializable("orderList", orderList);
        bundle.putSerializable("work", work);
        bundle.putSerializable("order", order);
    }

    /**
     * This method plays the audio sample for the current work.
     */
    private void playAudioSample() {
        // Kept in a field for tryToGetAudioFocus in onPrepared and giveUpAudioFocus in
        // stopAudioSample.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
        // Uses the same usage and content type as buildAudioFocusRequest, so the focus request
        // matches the stream.
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
        );
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // mediaPlayer is already non-null here, so the button switches to the pause icon and
        // "stop" description before preparation ends.
        updateAudioSampleButtonTextAndImage();

        // The session advertises only ACTION_STOP once playing. onStop stops the sample; onPlay
        // and onPause only log.
        mediaSession = new MediaSession(getActivity(), "PlayerService");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                Timber.d("onPlay");
            }

            @Override
            public void onPause() {
                super.onPause();
                Timber.d("onPause");
            }

            @Override
            public void onStop() {
                super.onStop();
                Timber.d("onStop");

                stopAudioSample();
            }
        });
        mediaController = new MediaController(getActivity(), mediaSession.getSessionToken());

        // Preparation runs asynchronously and onPrepared starts playback. Any exception from
        // building the URL or setting the source shows the error dialog, which also stops and
        // releases the player.
        try {
            AudioSampleAction audioSampleAction = AudioSampleAction.create(work);

            mediaPlayer.setDataSource(audioSampleAction.getAudioSampleUrl());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            showErrorMessageDialog();
        }
    }

    /**
     * This method stops the audio sample for the current work.
     */
    private void stopAudioSample() {
        // The order of steps is: abandon focus, stop if playing, reset, release, then null the
        // field so audioSampleIsPlaying reports false. Both blocks check for null, so updateUI and
        // onPause can call this when nothing plays.
        if(mediaPlayer != null) {
            giveUpAudioFocus();

            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(mediaSession != null) {
            if(mediaSession.isActive())
                mediaSession.setActive(false);

            mediaSession.release();
            mediaSession = null;
        }

        // Runs after the fields are cleared, so the button shows the play icon again.
        updateAudioSampleButtonTextAndImage();
    }

    /**
     * Does this fragment currently play an audio sample?
     *
     * @return True, if this fragment currently plays an audio sample.
     */
    private boolean audioSampleIsPlaying() {
        // Playing here means a player exists, whether it is preparing, running or paused for a
        // transient focus loss.
        return mediaPlayer != null;
    }

    /**
     * Updates the text and image of the "Play/Stop audio sample" button.
     */
    private void updateAudioSampleButtonTextAndImage() {
        // The pause icon and "stop" description are shown while a player exists; otherwise the
        // play icon and "play" description are shown.
        buttonPlayAudioSample.setCompoundDrawablesWithIntrinsicBounds(audioSampleIsPlaying() ? R.drawable.image_pause : R.drawable.image_play, 0, 0, 0);
        buttonPlayAudioSample.setContentDescription(audioSampleIsPlaying() ? getResources().getString(R.string.buttonStopAudioSample) : getResources().getString(R.string.buttonPlayAudioSample));
    }

    /**
     * Shows the error message dialog.
     */
    private void showErrorMessageDialog() {
        // Stops first so the player is released and the button is reset before the message
        // appears.
        stopAudioSample();

        //Either the "no internet connection" message or the "audio sample failed" one.
        MessageDialogAction.create(!Helpers.isInternetAvailable() ? getResources().getString(R.string.errorNoInternetConnection) : getResources().getString(R.string.messagePlayAudioSampleFailed)).execute();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Timber.d("onPrepared");

        // Without granted focus the player stays prepared but not started. In the delayed case
        // mPlaybackDelayed is set, and a later AUDIOFOCUS_GAIN starts it.
        if(tryToGetAudioFocus()) {
            Timber.d("got audio focus");

            // Reports playing at position 0 with speed 1, timestamped with elapsedRealtime as
            // PlaybackState expects.
            mediaSession.setPlaybackState(
                new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1f, SystemClock.elapsedRealtime())
                    .build()
            );
            // The session is activated only once focus is held; stopAudioSample deactivates and
            // releases it.
            mediaSession.setActive(true);
            mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of the sample releases everything and resets the button, so the next tap creates
        // a new player.
        stopAudioSample();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        showErrorMessageDialog();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED. A delayed grant returns false but sets
     * mPlaybackDelayed.
     */
    private boolean tryToGetAudioFocus() {
        boolean acquisitionSuccessful = false;

        // stream and focusType are passed only on the pre-API-26 path; newer devices take these
        // values from the AudioFocusRequest.
        int stream = AudioManager.STREAM_MUSIC;
        int focusType = AudioManager.AUDIOFOCUS_GAIN;
        int focusAcquisitionStatus;

        // API 26+ uses an AudioFocusRequest that accepts delayed gain. Older versions use the
        // listener-based request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusAcquisitionStatus = mAudioManager.requestAudioFocus(buildAudioFocusRequest());
        } else {
            focusAcquisitionStatus = mAudioManager.requestAudioFocus(this, stream, focusType);
        }

        synchronized (mFocusLock) {
            if(focusAcquisitionStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                acquisitionSuccessful = true;
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusAcquisitionStatus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                mPlaybackDelayed = true;
            }
        }

        return acquisitionSuccessful;
    }

    /**
     * Abandons focus in the way that matches how it was requested, and returns true when the
     * system answers AUDIOFOCUS_REQUEST_GRANTED.
     */
    private boolean giveUpAudioFocus() {
        boolean giveUpSuccessful = false;

        int focusGiveUpStatus;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            focusGiveUpStatus = mAudioManager.abandonAudioFocusRequest(buildAudioFocusRequest());
        else
            focusGiveUpStatus = mAudioManager.abandonAudioFocus(this);

        synchronized (mFocusLock) {
            if(focusGiveUpStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                giveUpSuccessful = true;
        }

        return giveUpSuccessful;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private AudioFocusRequest buildAudioFocusRequest() {
        // Media usage with speech content, matching the attributes set on the player in
        // playAudioSample.
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // Requests full gain, accepts a delayed grant and reports focus changes to
        // onAudioFocusChange.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain restarts the player only if playback was delayed or paused by a transient loss.
        // Both flags are cleared first, so a repeated gain does not start it again.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized(mFocusLock) {
                        mPlaybackDelayed = false;
                        mResumeOnFocusGain = false;
                    }
                    mediaPlayer.start();
                }
                break;
            // A permanent loss releases the player and session, like a user stop.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized(mFocusLock) {
                    stopAudioSample();
                }
                break;
            // Ducking is handled like a transient loss: the player pauses rather than lowering its
            // volume, and resumes on the next gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized(mFocusLock) {
                    mResumeOnFocusGain = true;
                    mPlaybackDelayed = false;
                }
                mediaPlayer.pause();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sample must not keep playing once the fragment leaves the screen. Unregistering here
        // pairs with the registration in onResume.
        stopAudioSample();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the divider line under the toolbar.
        mainActivityController.configureToolbarDivider(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.execute");
        intentFilter.addAction("serverActionFinished");
        // Registered for both the action and the server result broadcasts, and paired with the
        // unregistration in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

        // Rebuilds on every resume so changes made while the fragment was hidden appear.
        updateUI();
    }

    /**
     * This method updates the UI.
     */
    private void updateUI() {
        // The title line is always shown; without a work it carries the "no work" text instead.
        labelTitle.setText(work != null ? String.format("%1$s: %2$s", getResources().getString(R.string.labelTitle), work.getTitle()) : getResources().getString(R.string.labelNoWork));

        //Hide almost all labels as we do not know yet if they really have content.
        imageCover.setVisibility(View.GONE);
        // The tag is cleared because the click handler reads the person list from it, and it is
        // set again only when a role is shown.
        labelPerson.setTag(null);
        labelPerson.setVisibility(View.GONE);
        labelPublisher.setVisibility(View.GONE);
        labelPublicationYear.setVisibility(View.GONE);
        buttonAction.setVisibility(View.GONE);
        // Any sample belongs to the previous work, because previous/next call this method, so it
        // is stopped before rebuilding.
        stopAudioSample();

        // The body is cleared each time, so repeated calls never duplicate views.
        layoutBody.removeAllViews();

        // Without a work only the title remains; the cover, people, publisher, year and action
        // button stay hidden.
        if(work == null) {
            return;
        }

        //Show the work details.
        File coverFile = work.getCoverFile();
        // The cover is shown only when its file exists on disk.
        if(coverFile.exists()) {
            imageCover.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()));
            imageCover.setVisibility(View.VISIBLE);
        }

        if(work.getPersonList() != null && !work.getPersonList().isEmpty()) {
            //Group the persons by their roles.
            LinkedHashMap<String, ArrayList<Person>> personByRoleMap = Person.getPersonByRoleMap(work.getPersonList());

            //Show the persons with the first role.
            Iterator<String> roles = personByRoleMap.keySet().iterator();

            // Only the first role in the map's iteration order is shown in labelPerson.
            if(roles.hasNext()) {
                String role = roles.next();

                //Show all persons with a certain role.
                ArrayList<String> personNames = new ArrayList<String>();
                for(Person person : personByRoleMap.get(role)) {
                    personNames.add(person.getName());
                }
                // Produces for example "Role: Name A, Name B", styled like a link.
                labelPerson.setText(UiHelper.urlStyle(String.format("%1$s: %2$s", role, TextUtils.join(", ", personNames))));

                // The view carries its own person list, so the click handler needs no reference to
                // the current work's data.
                labelPerson.setTag(personByRoleMap.get(role));

                //Allow the user to search for works of a certain person.
                labelPerson.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EverythingByAction everythingByAction = EverythingByAction.create(Catalog.fromMediaType(work.getMediaType()), (ArrayList<Person>)v.getTag());
                        everythingByAction.execute();
                    }
                });
                labelPerson.setVisibility(View.VISIBLE);
            }
        }

        // Publishers exist only on Book works.
        if(work instanceof Book && ((Book)work).getPublisher() != null) {
            labelPublisher.setText(String.format("%1$s: %2$s", getResources().getString(R.string.labelPublisher), ((Book)work).getPublisher()));
            labelPublisher.setVisibility(View.VISIBLE);
        }

        if(work.getPublicationYear() != null) {
            // The year is formatted with %d in the default locale.
            labelPublicationYear.setText(String.format(Locale.getDefault(), "%1$s: %2$d", getResources().getString(R.string.labelPublicationYear), work.getPublicationYear()));
            labelPublicationYear.setVisibility(View.VISIBLE);
        }

        // Visible whenever a work is shown, whether the dialog will be built for the order or the
        // work.
        buttonAction.setVisibility(View.VISIBLE);

        // Only audio books and videos have a sample button; for other media types it is hidden.
        switch(work.getMediaType()) {
            case AUDIO_BOOK:
            case VIDEO:
                updateAudioSampleButtonTextAndImage();
                buttonPlayAudioSample.setVisibility(View.VISIBLE);
                break;
            default:
                buttonPlayAudioSample.setVisibility(View.GONE);
                break;
        }

        //Is this work part of a series?
        if(work.getSeries() != null) {
            // The format resource takes the episode number and then the series name.
            String labelSeriesLabel = String.format(getResources().getString(R.string.labelPartOfSeries), work.getEpisodeNr(), work.getSeries().getName());
            TextView labelSeries = new TextViewBuilder(labelSeriesLabel).styleAsButton().create();
            labelSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivityController.addFragment(SeriesFragment.newInstance(Catalog.fromMediaType(work.getMediaType()), work.getSeries()));
                }
            });
            layoutBody.addView(labelSeries);
        }

        //Do we have an annotation?
        if(!TextUtils.isEmpty(work.getAnnotation())) {
            layoutBody.addView(new TextViewBuilder(getResources().getString(R.string.headingWorkAnnotation), true).create());
            layoutBody.addView(new TextViewBuilder(work.getAnnotation()).create());
        }

        //Was this work ordered by the user?
        if(order != null) {
            // Adds a 5 dp top margin; at density 2.0 that is 10 px.
            layoutBody.addView(new TextViewBuilder(getResources().getString(R.string.headingOrderDetails), true).addTopMargin(5).create());

            DownloadProgress downloadProgress = null;

            // A DAISY download order supplies real progress. Other orders fall back to the size
            // estimate below.
            if(order instanceof DaisyDownloadOrder)
                downloadProgress = ((DaisyDownloadOrder) order).getDownloadProgress();

            // Without progress, a known size is shown as 0 of the total. For example 250 MB gives
            // 250 * 1024 * 1024 = 262,144,000 bytes; the 1024L factors make the product long so
            // large sizes do not overflow int.
            if(downloadProgress == null && work.getDownloadSizeInMb() != null) {
                if(work instanceof AudioBook || work instanceof Video || work instanceof  Journal) {
                    long downloadSizeInBytes = work.getDownloadSizeInMb().intValue() * 1024L * 1024L;
                    downloadProgress = new DownloadProgress(0L, downloadSizeInBytes);
                }
            }

            if(downloadProgress != null) {
                // The fixed id lets the broadcast receiver find this label, and the polite live
                // region makes screen readers announce the updates.
                layoutBody.addView(new TextViewBuilder(downloadProgress.toString()).addId(TextViewBuilder.ID_DOWNLOAD_PROGRESS_LABEL).announceChanges().create());
            }

            // The order date is left out when it equals the lend date, so the same date is not
            // listed twice.
            if(order.getOrderDate() != null && !order.getOrderDate().equals(order.getLendDate()))
                layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelOrderDate), order.getOrderDate())).create());

            if(order.getLendDate() != null) {
                // Journals use their own wording for the lend date.
                switch(work.getMediaType()) {
                    case JOURNAL:
                        layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelLendDateJournal), order.getLendDate())).create());
                        break;
                    default:
                        layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelLendDate), order.getLendDate())).create());
                        break;
                }
            }

            if(order.getOverdueDate() != null)
                layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelOverdueDate), order.getOverdueDate())).create());

            if(order.getReturnDate() != null) {
                switch(work.getMediaType()) {
                    case JOURNAL:
                        layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelReturnDateJournal), order.getReturnDate())).create());
                        break;
                    default:
                        layoutBody.addView(new TextViewBuilder(String.format(getResources().getString(R.string.labelReturnDate), order.getReturnDate())).create());
                        break;
                }
            }

            String orderProfileName;
            // Archived orders show an archive note instead of the order profile name.
            if(order.getOrderProfile().isArchive())
                orderProfileName = getResources().getString(R.string.labelIsArchived);
            else
                orderProfileName = String.format(getResources().getString(R.string.labelOnOrderProfile), order.getOrderProfile().getName());
            layoutBody.addView(new TextViewBuilder(orderProfileName).addTopMargin(5).create());
        }

        // The production heading is always added, even when no production lines follow.
        layoutBody.addView(new TextViewBuilder(getResources().getString(R.string.headingProductionDetails), true).addTopMargin(5).create());

        if(work.getGenreList() != null && !work.getGenreList().isEmpty()) {
            ArrayList<String> genreNames = new ArrayList<String>();

            // The visible text joins the names with " / ", while the content description puts each
            // name on its own line ending in a period, so screen readers pause between them.
            // Genres X and Y give "Genre: X / Y".
            for(int i = 0; i < work.getGenreList().size(); i++)
                genreNames.add(work.getGenreList().get(i).getName());

            String genreLabel = String.format("%1$s: %2$s", getResources().getString(R.string.labelGenre), TextUtils.join(" / ", genreNames));
            String genreLabelContentDescription = String.format("%1$s:\n%2$s", getResources().getString(R.string.labelGenre), TextUtils.join(".\n", genreNames));
            TextView labelGenre = new TextViewBuilder(genreLabel)
                    .addContentDescription(genreLabelContentDescription)
                    .styleAsButton().create();
            labelGenre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Searches by the last genre in the list only.
                    mainActivityController.addFragment(SearchResultsFragment.withGenre(Catalog.fromMediaType(work.getMediaType()), work.getGenreList().get(work.getGenreList().size()-1), false));
                }
            });
            layoutBody.addView(labelGenre);
        }

        if(work instanceof AudioBook) {
            AudioBook audioBook = (AudioBook)work;

            // Tapping the speaker opens a search for that person in the work's catalogue.
            if(audioBook.getSpeaker() != null) {
                TextView labelSpeaker = new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelSpeaker), audioBook.getSpeaker())).styleAsButton().create();
                labelSpeaker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivityController.addFragment(SearchResultsFragment.withPerson(Catalog.fromMediaType(work.getMediaType()), audioBook.getSpeaker(), true));
                    }
                });
                layoutBody.addView(labelSpeaker);
            }

            if(audioBook.getDurationInMinutes() != null) {
                String time;
                // Minutes are cast to long before multiplying into milliseconds; 90 minutes gives
                // 5,400,000 ms.
                time = DPLCoreHelper.milliSecondsToReadableTimeFormat((long)audioBook.getDurationInMinutes() * 60 * 1000, false);
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelRunTime), time)).create());
            }

            if(audioBook.getProduction() != null)
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelAudioBookProduction), audioBook.getProduction())).create());
        } else if(work instanceof Braille) {
            Braille braille = (Braille) work;

            if(braille.getBrailleBookDetails() != null)
                layoutBody.addView(new TextViewBuilder(braille.getBrailleBookDetails()).create());

            if(braille.getProduction() != null)
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelBrailleProduction), braille.getProduction())).create());

            if(braille.getPurchasePrice() != null)
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelBraillePurchasePrice), braille.getPurchasePrice())).create());
        } else if(work instanceof Video) {
            Video video = (Video)work;

            if(work.getPersonList() != null && !work.getPersonList().isEmpty()) {
                // Looks this role up separately from the first role shown at the top. The result
                // is null when no person has it, and then no label is added.
                ArrayList<Person> hoerfilmSprecherList = Person.getPersonByRoleMap(work.getPersonList()).get("H\u00f6rfilm-Sprecher");

                if(hoerfilmSprecherList != null) {
                    //Show all persons with a certain role.
                    ArrayList<String> personNames = new ArrayList<String>();
                    for(Person person : hoerfilmSprecherList) {
                        personNames.add(person.getName());
                    }

                    TextView labelAudioDescriptionSpeaker = new TextViewBuilder(String.format("%1$s: %2$s", "H\u00f6rfilm-Sprecher", TextUtils.join(", ", personNames))).styleAsButton().create();
                    labelAudioDescriptionSpeaker.setTag(hoerfilmSprecherList);

                    //Allow the user to search for works of a certain person.
                    labelAudioDescriptionSpeaker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EverythingByAction everythingByAction = EverythingByAction.create(Catalog.fromMediaType(work.getMediaType()), (ArrayList<Person>)v.getTag());
                            everythingByAction.execute();
                        }
                    });
                    layoutBody.addView(labelAudioDescriptionSpeaker);
                }
            }

            if(video.getDurationInMinutes() != null) {
                String time;
                time = DPLCoreHelper.milliSecondsToReadableTimeFormat((long)video.getDurationInMinutes() * 60 * 1000, false);
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelRunTime), time)).create());
            }

            if(video.getProduction() != null)
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelVideoProduction), video.getProduction())).create());
        } else if(work instanceof Journal) {
            Journal journal = (Journal) work;

            if(journal.getDurationInMinutes() != null) {
                String time;
                time = DPLCoreHelper.milliSecondsToReadableTimeFormat((long)journal.getDurationInMinutes() * 60 * 1000, false);
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelRunTime), time)).create());
            }
        } else if(work instanceof Ebook) {
            Ebook ebook = (Ebook)work;

            // The page count is both the plural quantity and the format argument.
            if(ebook.getNumberOfPagesInOriginalBook() != null)
                layoutBody.addView(new TextViewBuilder(getResources().getQuantityString(R.plurals.page, ebook.getNumberOfPagesInOriginalBook(), ebook.getNumberOfPagesInOriginalBook())).create());

            if(ebook.getProducedBy() != null)
                layoutBody.addView(new TextViewBuilder(String.format("%1$s: %2$s", getResources().getString(R.string.labelEbookProduction), ebook.getProducedBy())).create());
        }

        // The catalogue number always closes the body.
        layoutBody.addView(new TextViewBuilder(String.format(Locale.getDefault(), "%1$s: %2$d", getResources().getString(R.string.labelCatalogNr), work.getCatalogNr())).create());
    }

    /**
     * Builds body TextViews with chained setters. As an inner class it uses the fragment's context
     * and resources, so it works only while the fragment is attached. create returns the same
     * label that the setters changed.
     */
    private class TextViewBuilder {
        /**
         * Assigned only to the download progress label, and looked up by the broadcast receiver.
         */
        public static final int ID_DOWNLOAD_PROGRESS_LABEL = 1;

        private TextView label;

        public TextViewBuilder(@NonNull String text) {
            init(text, false);
        }

        public TextViewBuilder(@NonNull String text, boolean isHeading) {
            init(text, isHeading);
        }

        /**
         * Headings take their style from a themed context; other lines use the plain fragment
         * context.
         */
        private void init(String text, boolean isHeading) {
            if(isHeading)
                label = new TextView(new ContextThemeWrapper(getContext(), R.style.HeadingTextViewWorkDetails));
            else
                label = new TextView(getContext());

            label.setText(text);
            // Each line is focusable, so a screen reader can step through the details line by
            // line.
            label.setFocusable(true);

            // LinearLayout params are used because addTopMargin casts them to MarginLayoutParams,
            // and the labels are added to layoutBody.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(layoutParams);
        }

        public TextViewBuilder addContentDescription(String description) {
            label.setContentDescription(description);
            return this;
        }

        public TextViewBuilder addId(int id) {
            label.setId(id);
            return this;
        }

        /**
         * Converts dp to px with the screen density. Zero or negative values leave the margin
         * unchanged.
         */
        public TextViewBuilder addTopMargin(int topMargin) {
            if(topMargin > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
                layoutParams.topMargin = (int)(topMargin * getResources().getDisplayMetrics().density);
                label.setLayoutParams(layoutParams);
            }

            return this;
        }

        public TextViewBuilder announceChanges() {
            // Screen readers announce text changes to this view without interrupting current
            // speech.
            label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            return this;
        }

        /**
         * Rewraps whatever text is already set, so it must be called after the constructor. It
         * also makes screen readers announce the view as a button.
         */
        public TextViewBuilder styleAsButton() {
            label.setText(UiHelper.urlStyle(label.getText().toString()));
            ViewCompat.setAccessibilityDelegate(label, UiHelper.getAccessibilityDelegateViewClassButton());

            return this;
        }

        public TextView create() {
            return label;
        }
    }
}
