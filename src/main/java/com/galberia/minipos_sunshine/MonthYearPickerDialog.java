/*
 * Builds an AlertDialog from two NumberPickers placed side by side, year first and month second,
 * both starting at the current date. Only the OK button reports a value, through the listener that
 * callers must set before showing the dialog. Cancel just closes it.
 */
package com.galberia.minipos_sunshine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Lets the user pick a month (1 to 12) and a year; OK hands them to the listener's onDateSet as
 * year and monthOfYear, with no view and day 0.
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * setListener must be called before OK is tapped, since the click handler calls it without a
     * null check.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();

        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH counts from 0, so adding one matches the 1 to 12 range; March gives 2,
        // shown as 3.
        monthPicker.setValue(cal.get(Calendar.MONTH) + 1);

        final NumberPicker yearPicker = new NumberPicker(getActivity());
        int year = cal.get(Calendar.YEAR);
        // The range is one year either side of now: for year Y the choices are Y-1, Y and Y+1.
        yearPicker.setMinValue(year - 1);
        yearPicker.setMaxValue(year + 1);
        yearPicker.setValue(year);

        LinearLayout layout = new LinearLayout(getActivity());
        // The order of adding fixes the child index, year 0 and month 1, which MenuActivityTest
        // reads back.
        layout.addView(yearPicker);
        layout.addView(monthPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The month passed here runs 1 to 12, unlike DatePickerDialog's 0 to 11,
                        // so a listener shared with one would get a different base.
                        listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
