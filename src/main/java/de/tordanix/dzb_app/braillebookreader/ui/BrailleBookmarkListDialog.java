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
import de.tordanix.dzb_app.braillebookreader.BrailleBookmark;
import de.tordanix.dzb_app.braillebookreader.adapter.BrailleBookmarkListAdapter;

import java.io.File;

/**
 * Dieser Dialog stellt die Liste der Lesezeichen eines Braille-Buchs dar, zwischen denen der Benutzer wählen kann.
 *
 * In den Dialog wird nur das Verzeichnis des Braille-Buchs gegeben.
 *
 * Beim Schließen werden Band- und Zeilennummer des gewählten Lesezeichens als Fragment-Ergebnis zurückgegeben.
 */
public class BrailleBookmarkListDialog extends DialogFragment
{
    // data
    private File brailleBookFolder;
    /**
     * Both stay NO_SELECTION unless a bookmark row is tapped, so closing via the button or back
     * reports -1 for volume and line.
     */
    private int newVolumeNumber;
    private int newLineNumber;

    // intent
    private static final String KEY_BRAILLE_BOOK_FOLDER = "brailleBookFolder";

    /**
     * Der Request Key für den Resultkanal.
     */
    public static final String REQUEST_DIALOG_CLOSED = "BrailleBookmarkListDialog.closed";

    /**
     * Die Schlüssel für die erwartete Antwort.
     * Kann dann in einem ResultListener verwendet werden.
     */
    public static final String EXTRA_NEW_VOLUME_NUMBER = "newVolumeNumber";
    public static final String EXTRA_NEW_LINE_NUMBER = "newLineNumber";

    /**
     * Konstante für keine Auswahl
     */
    public static final int NO_SELECTION = -1;

    /**
     * Only the absolute path goes into the arguments, so the folder survives recreation of the
     * fragment; a null folder throws here.
     */
    public static BrailleBookmarkListDialog newInstance(File brailleBookFolder)
    {
        BrailleBookmarkListDialog bookmarkListDialog = new BrailleBookmarkListDialog();

        Bundle args = new Bundle();
        args.putString(KEY_BRAILLE_BOOK_FOLDER, brailleBookFolder.getAbsolutePath());
        bookmarkListDialog.setArguments(args);

        return bookmarkListDialog;
    }

    /**
     * Erzeugt den Dialog mit einem Platzhalter-Eintrag. Die Liste der Lesezeichen wird in onStart gesetzt.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // State is rebuilt from the arguments each time the dialog is created, which also resets
        // any earlier selection to NO_SELECTION.
        brailleBookFolder = new File(getArguments().getString(KEY_BRAILLE_BOOK_FOLDER));
        newVolumeNumber = NO_SELECTION;
        newLineNumber = NO_SELECTION;

        return new AlertDialog.Builder(getActivity())
            .setTitle(getResources().getString(R.string.menuItemBrailleBookmarkListDialog))
            .setItems(new String[]{getResources().getString(R.string.messagePleaseWait)}, new DialogInterface.OnClickListener()
            {
                // Intentionally empty: clicks are handled by the item listener installed in
                // onStart, which replaces this one.
                public void onClick(DialogInterface dialog, int which)
                {
                }
            })
            .setNegativeButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener()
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

        // getDialog can be null when the fragment is used without a dialog, hence the guard.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            ListView listView = dialog.getListView();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The placeholder row is a String, but by the time it can be clicked the
                    // adapter has been replaced, so items are BrailleBookmark here.
                    BrailleBookmark currentBookmark = (BrailleBookmark)parent.getItemAtPosition(position); // get selected item

                    if (currentBookmark != null)
                    {
                        // return result
                        newVolumeNumber = currentBookmark.getVolumeNumber();
                        newLineNumber = currentBookmark.getLineNumber();

                        // close dialog
                        dismiss();
                    }
                }
            });

            listView.setAdapter(new BrailleBookmarkListAdapter(getContext(), brailleBookFolder));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // During a configuration change the fragment is rebuilt, so no result is sent; otherwise a
        // result is always sent, even with no selection.
        if (!getActivity().isChangingConfigurations() /* activity is ending for good */ )
        {
            // return result to caller
            Bundle result = new Bundle();
            // The ints are boxed for putSerializable; a listener reading with getInt still gets
            // them because Bundle stores one value per key.
            result.putSerializable(EXTRA_NEW_VOLUME_NUMBER, newVolumeNumber);
            result.putSerializable(EXTRA_NEW_LINE_NUMBER, newLineNumber);
            getParentFragmentManager().setFragmentResult(REQUEST_DIALOG_CLOSED, result);
        }
    }
}
