/*
 * Builds a NumberPicker whose range, start value and title depend on a Token, then, on OK, posts
 * the picked value together with the same token to the parent fragment manager. Several filters
 * can share one listener under REQUEST_NEW_INTEGER and tell their values apart by the token.
 * Cancel posts nothing.
 */
package de.tordanix.dzb_app.ui.dialog.selectors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;

import java.util.Calendar;

/**
 * Number picker whose chosen number is posted as a fragment result under REQUEST_NEW_INTEGER,
 * tagged with the token it was opened with.
 */
public class SelectIntegerDialog extends DialogFragment {

    /**
     * The token tells the receiver which value was picked.
     */
    public static final String EXTRA_TOKEN = "token";
    /**
     * Result key for the picked value, stored as an Integer.
     */
    public static final String EXTRA_INTEGER = "integer";
    /** Key to fetch the result */
    public static final String REQUEST_NEW_INTEGER = "requestNewInteger";

    /**
     * Kept in a field because the OK listener reads it after onCreateDialog has returned.
     */
    private Token token;

    /**
     * Each token selects a range, a title and a default; min and max pairs share a range and
     * differ in their default.
     */
    public enum Token {
        MIN_PUBLICATION_YEAR,
        MAX_PUBLICATION_YEAR,
        MIN_RUN_TIME,
        MAX_RUN_TIME,
        MIN_NUMBER_OF_VOLUMES,
        MAX_NUMBER_OF_VOLUMES
    }

    /**
     * preSelectedInteger may be null, and the picker then opens on the token's default.
     */
    public static SelectIntegerDialog newInstance(Token token, Integer preSelectedInteger) {
        SelectIntegerDialog selectIntegerDialog = new SelectIntegerDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TOKEN, token);
        args.putSerializable("preSelectedInteger", preSelectedInteger);
        selectIntegerDialog.setArguments(args);
        return selectIntegerDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored from the arguments on every creation, so the token survives recreation of the
        // dialog.
        this.token = (Token) getArguments().getSerializable(EXTRA_TOKEN);

        // Years from 1900 up to this year, run times in hours, Braille volumes.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Defaults, used unchanged by the run time and volume tokens: range 1 to 99, start at 1.
        String dialogTitle = "";
        int minValue = 1;
        int maxValue = 99;
        int defaultValue = 1;

        switch (token) {
            case MIN_PUBLICATION_YEAR:
                dialogTitle = getResources().getString(R.string.selectMinPublicationYearDialogTitle);
                // The year range ends at the current year, so a year picker never offers a future
                // year.
                minValue = 1900;
                maxValue = currentYear;
                defaultValue = currentYear;
                break;
            case MAX_PUBLICATION_YEAR:
                dialogTitle = getResources().getString(R.string.selectMaxPublicationYearDialogTitle);
                minValue = 1900;
                maxValue = currentYear;
                defaultValue = currentYear;
                break;
            case MIN_RUN_TIME:
                dialogTitle = getResources().getString(R.string.selectMinRunTimeDialogTitle);
                break;
            case MAX_RUN_TIME:
                dialogTitle = getResources().getString(R.string.selectMaxRunTimeDialogTitle);
                // Max pickers open at the top of the range, 99, and min pickers at 1, so an
                // untouched pair spans the whole range.
                defaultValue = maxValue;
                break;
            case MIN_NUMBER_OF_VOLUMES:
                dialogTitle = getResources().getString(R.string.selectMinNumberOfVolumesDialogTitle);
                break;
            case MAX_NUMBER_OF_VOLUMES:
                dialogTitle = getResources().getString(R.string.selectMaxNumberOfVolumesDialogTitle);
                defaultValue = maxValue;
                break;
        }

        // Null means no preset, and the picker then opens on the token's default.
        Integer preSelectedInteger = (Integer) getArguments().getSerializable("preSelectedInteger");

        // The range is set before the wrap setting and the value, because both depend on it.
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        // With wrapping off, setValue clamps an out-of-range preset. A preset of 150 for run time
        // opens at 99, and one of 1850 for a year opens at 1900.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(preSelectedInteger != null ? preSelectedInteger : defaultValue);

        return new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setView(numberPicker)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the focus takes over a number typed into the picker's field.
                        numberPicker.clearFocus();

                        // The token goes back with the value so the receiver knows which bound to
                        // update.
                        Bundle result = new Bundle();
                        result.putSerializable(EXTRA_TOKEN, token);
                        result.putSerializable(EXTRA_INTEGER, numberPicker.getValue());
                        // No explicit dismiss is needed; the AlertDialog closes itself after a
                        // button click.
                        getParentFragmentManager().setFragmentResult(REQUEST_NEW_INTEGER, result);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    // An empty listener still shows the button, and a click closes the dialog
                    // without posting any result.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }
}
