package de.tordanix.dzb_app.ui.dialog.simple_message_dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type.HoerbuechereiPlayStoreButton;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type.MediaLibraryButton;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type.NeutralButtonType;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * A dialog window with a message and dialog buttons. Dependent on how the dialog is created the
 * neutral button will lead to an action or will be invisible. If the dialog is closed with the
 * positive button, the media library button or with the back button, the fragment result listener
 * will be triggered.
 */

public class SimpleMessageDialog extends DialogFragment {
    private String message;
    private NeutralButtonType neutralButtonType;

    public static final String REQUEST_DIALOG_CLOSED = "dialogClosed";

    /**
     * Use this function to get a new instance of this class.
     *
     * @param message           The message that will be displayed in the dialog window.
     * @param neutralButtonType The type of the neutral button.
     * @return A new instance of this class.
     * @see NeutralButtonType
     */

    public static SimpleMessageDialog newInstance(String message, NeutralButtonType neutralButtonType) {
        SimpleMessageDialog fragment = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putSerializable("neutralButtonType", neutralButtonType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Getter function for the message field.
     *
     * @return The message that is shown to the user.
     */

    public String getMessage() {
        return message;
    }

    /**
     * Creates a new dialog window and initializes all fields.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     * @return A new dialog window.
     */

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getString("message");
        neutralButtonType = (NeutralButtonType) getArguments().getSerializable("neutralButtonType");
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }

                )
                .setNeutralButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is intercepted so that closing with the back key also sends the
                        // closed result instead of just cancelling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            close();
                            return true;
                        }
                        return false;
                    }
                })
                .create();
    }

    /**
     * Initialises the button behaviour dependent on the nature of the neutral button.
     *
     * @see NeutralButtonType
     */

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the listener on the button itself lets close() send the fragment result
            // before dismissing.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            // The kind of neutral button decides both its text and its action; any other type,
            // including null, hides it.
            if (neutralButtonType instanceof MediaLibraryButton) {
                MediaLibraryButton mediaLibraryButton = (MediaLibraryButton) neutralButtonType;
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen profile is stored before the media library tab is opened, so
                        // the tab shows that profile.
                        SettingsManager.getInstance().setSelectedOrderProfile(mediaLibraryButton.getOrderProfile());
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra(MainActivity.EXTRA_NEW_TAB, MainActivity.Tab.MEDIA_LIBRARY);
                        intent.putExtra(MainActivity.EXTRA_CLEAR_BACK_STACK, true);
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the
                        // front and delivers the extras to it instead of starting a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getActivity().startActivity(intent);
                        close();
                    }
                });
                neutralButton.setText(getResources().getString(R.string.dialogMediaLibrary));
                neutralButton.setVisibility(View.VISIBLE);
            } else if (neutralButtonType instanceof HoerbuechereiPlayStoreButton) {
                HoerbuechereiPlayStoreButton playStoreButton = (HoerbuechereiPlayStoreButton) neutralButtonType;
                // Opening the store link does not call close(), so the dialog stays open and no
                // closed result is sent.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(playStoreButton.getUrl()));
                        getActivity().startActivity(intent);
                    }
                });
                neutralButton.setText(getResources().getString(R.string.dialogPlayStore));
                neutralButton.setVisibility(View.VISIBLE);
            } else {
                neutralButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dismisses the fragment and sends a fragment result that the dialog is closed.
     */

    private void close() {
        Bundle bundle = new Bundle();
        // Listeners receive an empty bundle; only the request key tells them that the dialog was
        // closed.
        getParentFragmentManager().setFragmentResult(REQUEST_DIALOG_CLOSED, bundle);
        dismiss();
    }
}
