/*
 * Shows a date picker and hands the chosen day back to the parent fragment as a fragment result.
 * The picker opens on the date passed to newInstance, or on Helpers.getMidnightToday() when none
 * was given. Its range runs from Helpers.getMidnightAtFirstJanuaryNineteenHundred() to
 * Helpers.getMidnightToday(). When the user confirms, onDateSet posts a result under
 * REQUEST_NEW_DATE holding the token and the date, then closes the dialog. The token lets one
 * listener tell which date field the answer is for.
 */
package de.tordanix.dzb_app.ui.dialog.selectors;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.util.Helpers;

import java.util.Calendar;
import java.util.Date;

public class SelectDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Das Token entscheidet, wer den Callback erhält
     */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_DATE = "date";
    /** Schlüssel, um das Ergebnis abzuholen */
    public static final String REQUEST_NEW_DATE = "requestNewDate";

    /**
     * Read from the arguments in onCreateDialog and echoed unchanged in the result, so the
     * receiver can route the date by token.
     */
    private Token token;

    public enum Token {
        BIRTHDAY,
        MIN_LEND_DATE,
        MAX_LEND_DATE
    }

    /**
     * Both values go into the arguments bundle so a re-created fragment can read them again. A
     * null date is allowed and makes the picker start at today.
     */
    public static SelectDateDialog newInstance(Token token, Date preSelectedDate) {
        SelectDateDialog selectDateDialog = new SelectDateDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TOKEN, token);
        args.putSerializable("preSelectedDate", preSelectedDate);
        selectDateDialog.setArguments(args);
        return selectDateDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read on every dialog creation, so the field is also set after the fragment has been
        // re-created.
        this.token = (Token) getArguments().getSerializable(EXTRA_TOKEN);

        String dialogTitle = "";
        switch (token) {
            case BIRTHDAY:
                dialogTitle = getResources().getString(R.string.selectBirthdayDialogTitle);
                break;
            case MIN_LEND_DATE:
                dialogTitle = getResources().getString(R.string.selectMinLendDateDialogTitle);
                break;
            case MAX_LEND_DATE:
                dialogTitle = getResources().getString(R.string.selectMaxLendDateDialogTitle);
                break;
        }

        Date preSelectedDate = (Date) getArguments().getSerializable("preSelectedDate");
        // Calendar uses the default time zone. Its MONTH field is zero-based, which is the same
        // convention DatePickerDialog expects, so the values are passed through unchanged.
        Calendar preSelectedCalendar = Calendar.getInstance();
        if (preSelectedDate != null) {
            preSelectedCalendar.setTime(preSelectedDate);
        } else {
            Date todayAtMidnight = Helpers.getMidnightToday();
            preSelectedCalendar.setTime(todayAtMidnight);
        }

        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(),
                this,
                preSelectedCalendar.get(Calendar.YEAR),
                preSelectedCalendar.get(Calendar.MONTH),
                preSelectedCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(dialogTitle);
        // The picker rejects days outside this range, so onDateSet never receives a day after
        // today or before the lower bound.
        dialog.getDatePicker().setMinDate(Helpers.getMidnightAtFirstJanuaryNineteenHundred().getTime());
        dialog.getDatePicker().setMaxDate(Helpers.getMidnightToday().getTime());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        String dateRequest = SelectDateDialog.REQUEST_NEW_DATE;
        Bundle result = new Bundle();
        result.putSerializable(EXTRA_TOKEN, token);
        // The month arrives zero-based from the picker and is passed to Helpers.getMidnightAt as
        // it is.
        result.putSerializable(EXTRA_DATE, Helpers.getMidnightAt(year, month, dayOfMonth));
        // Only a listener registered on the parent fragment manager under REQUEST_NEW_DATE
        // receives this bundle. The dialog closes after posting.
        getParentFragmentManager().setFragmentResult(dateRequest, result);
        dismiss();
    }

}
