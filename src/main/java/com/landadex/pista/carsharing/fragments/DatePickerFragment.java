/*
 * Shows a holo light date picker that starts at a date passed in the arguments and hands the
 * picked date to a listener as a Date. The listener is resolved once, when the dialog is built.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.landadex.pista.carsharing.logging.Logger;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * These hold the starting date from the arguments, passed to DatePickerDialog, which counts
     * months from zero. The parameters of onDateSet shadow these fields, so they never take the
     * picked date.
     */
    public int year, month, day;

    private Activity activity;
    private DateSelectionListener dateListener;

    /**
     * The framework rebuilds the dialog through this constructor, with the arguments and the
     * target fragment it had.
     */
    public DatePickerFragment() {
    }

    /**
     * The listener is the given fragment, kept as the target fragment; without one it is the
     * host activity.
     */
    public static DatePickerFragment newInstance(int year, int month, int day, Fragment listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        fragment.setTargetFragment(listener, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.year = getArguments().getInt("year");
        this.month = getArguments().getInt("month");
        this.day = getArguments().getInt("day");
        this.activity = getActivity();
        Object listener = getTargetFragment() != null ? getTargetFragment() : activity;
        // If neither the target fragment nor the activity implements DateSelectionListener, the
        // listener stays null and a picked date is dropped.
        this.dateListener = listener instanceof DateSelectionListener ? (DateSelectionListener) listener : null;
        return new DatePickerDialog(activity,
                DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Logger.debug("CarSharing", year + " " + month + " " + day);
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance starts at the current time and set changes only the year, month and
        // day, so the Date keeps the current hour, minute and second.
        cal.set(year, month, day);

        if (dateListener != null) {
            dateListener.onDateChosen(cal.getTime());
        }
    }

    public static interface DateSelectionListener {
        void onDateChosen(Date date);
    }
}
