/*
 * Starts playback in onStart by creating a MediaPlayer and preparing the sample URL
 * asynchronously, then starts sound in onPrepared. Completion, an error or the dialog's own onStop
 * all go through stopAudioSample, which releases the player and clears the field. Errors show a
 * message chosen by connectivity before the dialog closes.
 */
package de.tordanix.dzb_app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import timber.log.Timber;

/**
 * Plays the audio sample of a work (see {@link de.tordanix.dzb_app.actions.list_actions.AudioSampleAction})
 * while it is shown. The sample stops when the user closes the dialog and the dialog closes when
 * the sample has finished.
 */
public class AudioSampleDialog extends DialogFragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Argument keys; the URL and title live in the arguments so they are available again after the
     * fragment is recreated.
     */
    private static final String KEY_AUDIO_SAMPLE_URL = "audioSampleUrl";
    private static final String KEY_WORK_TITLE = "workTitle";

    /**
     * Non-null only between playAudioSample and stopAudioSample. onStop clears it, so a dialog
     * that comes back to the foreground starts the sample again from the beginning.
     */
    private MediaPlayer mediaPlayer;

    public static AudioSampleDialog newInstance(String audioSampleUrl, String workTitle) {
        AudioSampleDialog dialog = new AudioSampleDialog();
        Bundle args = new Bundle();
        args.putString(KEY_AUDIO_SAMPLE_URL, audioSampleUrl);
        args.putString(KEY_WORK_TITLE, workTitle);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The work title is put into the message string through String.format, so that string
        // resource needs a placeholder for it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.audioSampleDialogTitle))
                .setMessage(String.format(getResources().getString(R.string.messagePlayAudioSample),
                        getArguments().getString(KEY_WORK_TITLE)))
                .setNegativeButton(getResources().getString(R.string.buttonStopAudioSample), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips a second start while a player already exists, so only one player plays at a time.
        if (mediaPlayer == null) {
            playAudioSample();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, including after dismiss, so the player is never left playing behind
        // a hidden dialog.
        stopAudioSample();
    }

    private void playAudioSample() {
        // A fresh player is built on each start, because a released player cannot be reused.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
        );
        // The listeners are set before prepareAsync so no prepared, completion or error callback
        // is missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            // setDataSource can throw for a bad or null URL. The catch covers any exception and
            // turns it into the error message.
            mediaPlayer.setDataSource(getArguments().getString(KEY_AUDIO_SAMPLE_URL));
            // Playback starts in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.w("audio sample could not be played: %1$s", e.getMessage());
            showErrorMessageAndDismiss();
        }
    }

    /**
     * Can be called more than once: after the first call the field is null and later calls do
     * nothing. stop is only called while playing; reset and release free the player in every
     * state.
     */
    private void stopAudioSample() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void showErrorMessageAndDismiss() {
        // Releases the player first, so no further callbacks reach a dialog that is closing.
        stopAudioSample();

        //Either the "no internet connection" message or the "audio sample failed" one.
        MessageDialogAction.create(!Helpers.isInternetAvailable() ?
                ApplicationInstance.getResourceString(R.string.errorNoInternetConnection) :
                ApplicationInstance.getResourceString(R.string.messagePlayAudioSampleFailed)).execute();

        // Player callbacks arrive asynchronously, possibly after the fragment state was saved;
        // dismissAllowingStateLoss closes the dialog without throwing in that case.
        dismissAllowingStateLoss();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The parameter hides the field, but it is the same player that was prepared.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Release before dismiss; the onStop that follows then finds the field null.
        stopAudioSample();
        dismissAllowingStateLoss();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled.
        showErrorMessageAndDismiss();

        // Handled here, so onCompletion is not called afterwards.
        return true;
    }
}
