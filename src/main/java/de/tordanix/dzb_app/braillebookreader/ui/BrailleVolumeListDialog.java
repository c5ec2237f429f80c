/*
 * Shows the volume text files of a Braille book folder in a list, with the volume currently being
 * read already checked, and reports the volume the user taps back to the caller through the
 * fragment result API. newInstance puts the folder path and the current volume into the arguments.
 * onCreateDialog reads them back and builds an AlertDialog that holds a single placeholder row.
 * onStart then fills the list with the folder's text files and installs the click handler.
 * onDestroy publishes newVolumeNumber under REQUEST_VOLUME_SELECTED unless the activity is only
 * being recreated for a configuration change, so closing with Cancel reports NO_SELECTION.
 */
package de.tordanix.dzb_app.braillebookreader.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.braillebookreader.adapter.BrailleVolumeListAdapter;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;

import java.io.File;

// is used to navigate between volumes

public class BrailleVolumeListDialog extends DialogFragment
{
    // data
    private File brailleBookFolder;
    /**
     * Zero-based list position of the volume that onStart marks as checked.
     */
    private int selectedVolumeNumber;
    /**
     * Position of the tapped row, or NO_SELECTION until a row is tapped.
     */
    private int newVolumeNumber;

    // intent
    private static final String KEY_BRAILLE_BOOK_FOLDER = "brailleBookFolder";
    private static final String KEY_SELECTED_VOLUME_NUMBER = "selectedVolumeNumber";
    public static final String REQUEST_VOLUME_SELECTED = "BrailleVolumeListDialog.volumeSelected";
    public static final String EXTRA_NEW_VOLUME_NUMBER = "newVolumeNumber";
    public static final int NO_SELECTION = -1;

    /**
     * The folder is stored as an absolute path string because a Bundle cannot hold a File, and
     * arguments survive fragment recreation.
     */
    public static BrailleVolumeListDialog newInstance(File brailleBookFolder, int selectedVolumeNumber)
    {
        BrailleVolumeListDialog volumeListDialog = new BrailleVolumeListDialog();

        Bundle args = new Bundle();
        args.putString(KEY_BRAILLE_BOOK_FOLDER, brailleBookFolder.getAbsolutePath());
        args.putInt(KEY_SELECTED_VOLUME_NUMBER, selectedVolumeNumber);
        volumeListDialog.setArguments(args);

        return volumeListDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        brailleBookFolder = new File(getArguments().getString(KEY_BRAILLE_BOOK_FOLDER));
        // If the key is missing, Bundle.getInt returns 0, so the first volume would be checked.
        selectedVolumeNumber = getArguments().getInt(KEY_SELECTED_VOLUME_NUMBER);
        // Reset here so that closing without a tap reports -1 to the caller.
        newVolumeNumber = NO_SELECTION;

        // The placeholder item makes the AlertDialog contain a ListView; onStart relies on this
        // when it calls getListView and replaces the adapter. The placeholder's own click handler
        // does nothing.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.menuItemBrailleVolumeListDialog))
                .setItems(new String[]{getResources().getString(R.string.messagePleaseWait)}, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            ListView listView = dialog.getListView();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The result is the row position, not a value read from the file, so the
                    // volume number is the index in the order that textFiles returns. For example,
                    // tapping the third row yields 2.
                    File currentVolumeFile = (File)parent.getItemAtPosition(position); // get selected item

                    if (currentVolumeFile != null)
                    {
                        // return result
                        newVolumeNumber = position;

                        // close dialog
                        dismiss();
                    }
                }
            });

            // The listener is installed before the adapter, and both are set again on every
            // onStart.
            listView.setAdapter(new BrailleVolumeListAdapter(getContext(), BrailleDownloadOrder.textFiles(brailleBookFolder)));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Checking an item only shows a highlight once a choice mode is set, which is why this
            // call comes after setChoiceMode.
            listView.setItemChecked(selectedVolumeNumber, true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // During a rotation the dialog is rebuilt and onCreateDialog resets the selection, so
        // sending a result at that point would report a false NO_SELECTION.
        if (!getActivity().isChangingConfigurations() /* activity is ending for good */ )
        {
            // return result to caller
            Bundle result = new Bundle();
            result.putSerializable(EXTRA_NEW_VOLUME_NUMBER, newVolumeNumber);
            getParentFragmentManager().setFragmentResult(REQUEST_VOLUME_SELECTED, result);
        }
    }
}
