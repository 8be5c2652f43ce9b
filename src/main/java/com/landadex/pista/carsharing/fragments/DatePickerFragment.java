package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.landadex.pista.carsharing.logging.Logger;

import java.util.Calendar;
import java.util.Date;

/**
 * Date dialog that reports the chosen day to the listener as a Date.
 */
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * month is zero-based, as in Calendar and DatePickerDialog: January is 0, December is 11.
     */
    public int year, month, day;

    private Activity activity;
    private DateSelectionListener dateListener;

    public DatePickerFragment(int year, int month, int day, Activity activity,
                              DateSelectionListener listener) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.activity = activity;
        this.dateListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(activity,
                DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Logger.debug("CarSharing", year + " " + month + " " + day);
        // set(year, month, day) leaves the hour, minute, second and millisecond of the current
        // time unchanged. The Date therefore carries the time of day when the choice was made.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        // With no listener, the choice is only logged.
        if (dateListener != null) {
            dateListener.onDateChosen(cal.getTime());
        }
    }

    public static interface DateSelectionListener {
        void onDateChosen(Date date);
    }
}
