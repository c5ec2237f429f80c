package de.tordanix.dzb_app.ui.dialog.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.ApplicationInstance;

/**
 * This dialog shows the list of ebook reading apps which are allowed to access shared ebook files.
 */
public class AllowedEbookSharingAppsDialog extends DialogFragment {

    /** Bundle key for deciding if the warning label should be shown */
    private static final String KEY_show_warning = "showWarning";

    /** The list view holding the list of eBook reader apps */
    private ListView listViewApps;

    /** The link to the play store for an application */
    private static final String PLAY_STORE_LINK_TEMPLATE = "https://play.google.com/store/apps/details?id=%1$s";

    /**
     * Creates the dialog. showWarning controls whether the warning label is visible. It is passed
     * as an argument so it survives recreation.
     */
    public static AllowedEbookSharingAppsDialog newInstance(boolean showWarning) {
        AllowedEbookSharingAppsDialog dialog = new AllowedEbookSharingAppsDialog();

        // Supply the warning label state as an argument
        Bundle args = new Bundle();
        args.putBoolean(KEY_show_warning, showWarning);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_allowed_ebook_sharing_apps, null);

        // Set up the warning label
        TextView label = root.findViewById(R.id.labelWarning);
        // The default false hides the warning when the argument is absent.
        boolean showWarning = getArguments().getBoolean(KEY_show_warning, false);
        label.setVisibility(showWarning ? View.VISIBLE : View.GONE);

        // Setup the list view
        listViewApps = root.findViewById(R.id.listViewApps);
        // Opens the store page of the tapped app through ACTION_VIEW and then closes the dialog.
        listViewApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the eBook reader app of the selected item
                App app = (App) parent.getItemAtPosition(position);
                // Start an activity with the ACTION_VIEW intent containing the play store link
                // to the selected app
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(app.getPlayStoreLink()));
                getActivity().startActivity(linkIntent);

                // Close the dialog
                dismiss();
            }
        });

        // Create and return the dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.allowedEbookSharingAppsDialogTitle))
                .setView(root)
                // Close button (the listener will be overridden in onStart())
                .setNegativeButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create();
    }

    /**
     * The Close button is available only once the dialog has been shown, so its listener and the
     * list content are set here.
     */
    @Override
    public void onStart() {
        // Setup the action listeners which need the dialog reference
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Close button
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // The click simply dismisses the dialog. The override keeps the behaviour consistent
            // with the other dialogs that replace their button listeners.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close the dialog
                    dialog.dismiss();
                }
            });

            // Setup the list view content
            ArrayAdapter<App> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, App.values());
            // The list shows each App via toString(), which returns the localized appName.
            listViewApps.setAdapter(arrayAdapter);
        }
    }

    /**
     * List of eBook reader apps
     */
    public enum App {
        /**
         * Voice Aloud Reader
         */
        VOICE_ALOUD_READER("com.hyperionics.avar", ApplicationInstance.getResourceString(R.string.ebookAppVoiceAloudReader)),
        /**
         * Dolphin EasyReader
         */
        DOLPHIN_EASY_READER("com.yourdolphin.easyreader", ApplicationInstance.getResourceString(R.string.ebookAppDolphinEasyReader));

        /** The unique package name of the app */
        public String packageName;
        /** The name of the app which will be shown to the user */
        public String appName;

        App(String packageName, String appName) {
            this.packageName = packageName;
            this.appName = appName;
        }

        /**
         * @return The link to open the app on google play store
         */
        public String getPlayStoreLink() {
            return String.format(PLAY_STORE_LINK_TEMPLATE, packageName);
        }

        @NonNull
        @Override
        public String toString() {
            return appName;
        }
    }
}
