/*
 * Shows the details of one bookmark in a dialog and lets the user play it or remove it. The
 * bookmark enters the dialog as a JSON string in the fragment arguments. It only becomes an object
 * again once onStart has bound to the DTPlayer service and onServiceConnected asks the service's
 * current book to load it. The labels and the remove button are filled in that callback, while the
 * play button checks for the loaded bookmark at click time. Play and remove both go to the service
 * as start intents, and the binding is released when the dialog is dismissed.
 */
package de.tordanix.daisy_player_library.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.ui.activity.ActivityCommunicator;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.NavigationElement;
import de.tordanix.daisy_player_library.core.data.ParElement;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDetailsDialog extends DialogFragment implements ServiceConnection {
    /**
     * True while a successful bindService call has not yet been undone; onStart binds only when it
     * is false and onDismiss unbinds only when it is true, so binds and unbinds stay paired.
     */
    private boolean dtPlayerServiceBound;
    private ActivityCommunicator activityCommunicator;
    /**
     * Null until onServiceConnected parses the serialized bookmark, and it stays null if parsing
     * fails; while it is null the play button does nothing.
     */
    private Bookmark selectedBookmark;
    private String selectedBookmarkSerialized;
    private TextView labelBookmarkTitle;
    private TextView labelBookmarkLocalPlaybackTime;
    private TextView labelBookmarkGlobalPlaybackTime;
    private TextView labelBookmarkNote;
    private Button buttonRemoveBookmark;

    public static BookmarkDetailsDialog newInstance(Bookmark bookmark) {
        BookmarkDetailsDialog bookmarkDetailsDialog = new BookmarkDetailsDialog();
        Bundle args = new Bundle();
        try {
            // The bookmark is stored as its JSON text, because the arguments bundle holds it as a
            // string; on a JSONException an empty string is stored so that creating the dialog
            // does not fail.
            args.putString("string.bookmarkserialized", bookmark.dodpBookmarkToJson().toString());
        } catch (JSONException e) {
            args.putString("string.bookmarkserialized", "");
        }
        bookmarkDetailsDialog.setArguments(args);
        return bookmarkDetailsDialog;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a DaisyPlayerActivity host supplies the communicator; with any other host it stays
        // null and the play button skips showing the player fragment.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (activity instanceof DaisyPlayerActivity) {
                activityCommunicator = (DaisyPlayerActivity) activity;
            }
        }

        // Reset on every attach so that a fresh attachment starts unbound and onStart does the
        // binding.
        dtPlayerServiceBound = false;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read here so the string is ready before onServiceConnected needs it, because the service
        // is only bound later, in onStart.
        selectedBookmarkSerialized = getArguments().getString("string.bookmarkserialized");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_bookmark_details, null);
        labelBookmarkTitle = (TextView) dialogView.findViewById(R.id.labelBookmarkTitle);
        labelBookmarkLocalPlaybackTime = (TextView) dialogView.findViewById(R.id.labelBookmarkLocalPlaybackTime);
        labelBookmarkGlobalPlaybackTime = (TextView) dialogView.findViewById(R.id.labelBookmarkGlobalPlaybackTime);
        labelBookmarkNote = (TextView) dialogView.findViewById(R.id.labelBookmarkNote);
        buttonRemoveBookmark = (Button) dialogView.findViewById(R.id.buttonRemoveBookmark);

        // Both buttons get empty listeners here and their real handlers in onStart, since
        // AlertDialog buttons only exist once the dialog is shown; setting the listener on the
        // button view also stops the builder's automatic dismiss on click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.bookmarkDetailsDialogTitle))
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(getResources().getString(R.string.buttonPlay), (dialog, which) -> {
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), (dialog, which) -> {
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has already shown the dialog, so getButton returns the real buttons.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that come before the service has connected and loaded the bookmark
                    // are ignored, and the dialog stays open.
                    if (selectedBookmark != null) {
                        Intent playerIntent = new Intent(getActivity(), DTPlayer.class);
                        playerIntent.setAction("action.newdodpbookmark");
                        // The player is given the id of the bookmark's parent navigation element
                        // plus the bookmark's time offset, which is how the service locates the
                        // playback position.
                        playerIntent.putExtra("ncxref", selectedBookmark.getAudioSequence().getParentNavigationElement().getId());
                        playerIntent.putExtra("timeOffset", selectedBookmark.getDODPTimeOffset());

                        getActivity().startService(playerIntent);

                        if (activityCommunicator != null) {
                            activityCommunicator.showPlayerFragment();
                        }

                        // Dismissing leads to onDismiss, which releases the service binding.
                        close();
                    }
                }
            });

            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    }
            );
        }

        // Binds through the library context, which must match the unbind in onDismiss; if
        // bindService returns false the flag stays false, so the next onStart tries again.
        if (!dtPlayerServiceBound) {
            dtPlayerServiceBound = LibraryInstance.getLibContext().bindService(
                    new Intent(LibraryInstance.getLibContext(), DTPlayer.class),
                    this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is taken to be DTPlayer.MyBinder, which gives direct access to the running
        // service object.
        DTPlayer.MyBinder myBinder = (DTPlayer.MyBinder) service;
        DTPlayer dtPlayer = myBinder.getService();

        try {
            // The bookmark is rebuilt against the book that the service currently holds, so its
            // audio sequence and positions refer to that book; invalid JSON leaves it null and the
            // labels keep their layout defaults.
            selectedBookmark = dtPlayer.getDTBook().loadBookmark(new JSONObject(selectedBookmarkSerialized));
        } catch (JSONException e) {
            selectedBookmark = null;
        }

        if (selectedBookmark != null) {
            NavigationElement parentNavigationElement = selectedBookmark.getAudioSequence().getParentNavigationElement();

            labelBookmarkTitle.setText(String.format(getResources().getString(R.string.labelNavigationElementTitle), parentNavigationElement.getTitle()));

            // The section's length is the sum of the durations of the parent element's par
            // elements, e.g. pars of 1000 and 2500 ms give 3500 ms.
            long localPlaybackDuration = 0L;
            for (ParElement parElement : parentNavigationElement.getParElementList()) {
                localPlaybackDuration += parElement.getDuration();
            }

            // The position inside the section is the bookmark's book position minus the section's
            // book position, e.g. 61200 - 60000 = 1200 ms of 3500 ms; the content description uses
            // the readable format for screen readers, while the visible text below uses clock
            // style.
            labelBookmarkLocalPlaybackTime.setContentDescription(
                    String.format(
                            getResources().getString(R.string.labelBookmarkLocalPlaybackTime),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(selectedBookmark.getPositionInBook() - parentNavigationElement.getPositionInBook(), true),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(localPlaybackDuration, true)
                    )
            );
            labelBookmarkLocalPlaybackTime.setText(
                    String.format(
                            getResources().getString(R.string.labelBookmarkLocalPlaybackTime),
                            DPLCoreHelper.milliSecondsToClockStyleTimeFormat(selectedBookmark.getPositionInBook() - parentNavigationElement.getPositionInBook(), true),
                            DPLCoreHelper.milliSecondsToClockStyleTimeFormat(localPlaybackDuration, true)
                    )
            );

            // The global time pairs the bookmark's position in the whole book with the root
            // navigation element's duration; again the spoken form is readable and the shown form
            // is clock style.
            labelBookmarkGlobalPlaybackTime.setContentDescription(
                    String.format(
                            getResources().getString(R.string.labelBookmarkGlobalPlaybackTime),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(selectedBookmark.getPositionInBook(), true),
                            DPLCoreHelper.milliSecondsToReadableTimeFormat(dtPlayer.getDTBook().getRootNavigationElement().getDuration(), true)
                    )
            );
            labelBookmarkGlobalPlaybackTime.setText(
                    String.format(
                            getResources().getString(R.string.labelBookmarkGlobalPlaybackTime),
                            DPLCoreHelper.milliSecondsToClockStyleTimeFormat(selectedBookmark.getPositionInBook(), true),
                            DPLCoreHelper.milliSecondsToClockStyleTimeFormat(dtPlayer.getDTBook().getRootNavigationElement().getDuration(), true)
                    ));

            // An empty note hides the label completely rather than showing the note format with
            // nothing in it.
            if (selectedBookmark.getNote().equals("")) {
                labelBookmarkNote.setVisibility(View.GONE);
            } else {
                labelBookmarkNote.setText(String.format(getResources().getString(R.string.labelBookmarkNote), selectedBookmark.getNote()));
                labelBookmarkNote.setVisibility(View.VISIBLE);
            }

            // This listener is only attached once the bookmark has loaded, so the remove button
            // does nothing before that.
            buttonRemoveBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent removeBookmarkIntent = new Intent(getActivity(), DTPlayer.class);
                    removeBookmarkIntent.setAction("action.removebookmark");
                    try {
                        // The service gets the bookmark in the same JSON string form used for the
                        // fragment arguments, or an empty string if serializing fails.
                        removeBookmarkIntent.putExtra("string.bookmarkserialized", selectedBookmark.dodpBookmarkToJson().toString());
                    } catch (JSONException e) {
                        removeBookmarkIntent.putExtra("string.bookmarkserialized", "");
                    }

                    getActivity().startService(removeBookmarkIntent);

                    close();
                }
            });
        }
    }

    /**
     * A lost connection needs no cleanup here; the bound flag stays true, so onDismiss still calls
     * unbindService.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // The flag prevents unbinding twice and unbinding after a failed bind, because
        // unbindService throws for a connection that is not registered.
        if (dtPlayerServiceBound) {
            LibraryInstance.getLibContext().unbindService(this);
            dtPlayerServiceBound = false;
        }
    }

    private void close() {
        dismiss();
    }
}
