package de.tordanix.dzb_app.ui.dialog.user_management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadWorker;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.File;

/**
 * Confirms logout and then wipes local state. It reports REQUEST_LOGGED_OUT to the parent fragment
 * manager, which is the child manager of LoginDialogUserData.
 */
public class LogoutDialog extends DialogFragment
{
    public static final String REQUEST_LOGGED_OUT = "loggedOut";  // request key for FragmentResultListener

    public LogoutDialog()
    {
        // empty constructor required for DialogFragment
    }

    public static LogoutDialog newInstance()
    {
        return new LogoutDialog();
    }

    private SettingsManager settingsManagerInstance;  // reference to SettingsManager

    //------------------------------------------------
    // Callbacks
    //------------------------------------------------

    // Dialog method
    // The method creates and returns a Dialog object.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Dialog can only be canceled by clicking on the buttons
        setCancelable(false);

        // Get SettingsManager instance
        settingsManagerInstance = SettingsManager.getInstance();

        // In the "onClickListener"s for the buttons, we close the dialog based on the choices.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.logoutDialogTitle))
                .setMessage(getResources().getString(R.string.labelLogout))
                .setPositiveButton(getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Execute logout process
                        logout();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Close the Dialog
                        dismiss();
                    }
                }).create();
    }

    //------------------------------------------------
    // Helper methods
    //------------------------------------------------

    //
    // Method that removes login data and local files and notifies the parent fragment
    //
    private void logout()
    {
        // Reset all ongoing attempts to execute ServerActions
        ServerActionHandler.cancelAllServerActionRequests();

        // Reset login credentials in SettingsManager
        settingsManagerInstance.resetLoginCredentials();

        // Clear cached media library query results
        ApplicationInstance.getInstance().clearMediaLibraryQueryResultCache();

        // Kill the whole playback management
        DTPlayer.killPlayback(getActivity());

        // Cancel all ongoing downloads and clear download queue
        DaisyBookDownloadWorker.cancelAllDownloadsAndClearQueue();

        // Delete all contents of the app's external files directory when logging out
        File assetsFolderPath = ApplicationInstance.getContext().getExternalFilesDir(null);
        // getExternalFilesDir(null) can return null when external storage is unavailable, and
        // listFiles() returns null on I/O error. Either case skips the deletion here.
        File[] listedFilesInFolder = assetsFolderPath != null ? assetsFolderPath.listFiles() : null;
        if (listedFilesInFolder != null)
        {
            for (File fileAssetsFolder : listedFilesInFolder)
            {
                DPLCoreHelper.deleteFolder(fileAssetsFolder);
            }
        }

        // Set FragmentResult and close dialog
        Bundle result = new Bundle();
        // The result goes out before dismiss(), so the parent is told while this fragment is still
        // attached.
        getParentFragmentManager().setFragmentResult(REQUEST_LOGGED_OUT, result);
        dismiss();
    }
}
