/*
 * Keeps a DatePicker inside a date range: each change is compared against max and min, and an
 * out-of-range choice is pushed back to the bound it crossed by re-initialising the picker.
 */
package com.torlano.funny.fragments;

import android.widget.DatePicker;

import java.util.Calendar;

class DateChangedListener implements DatePicker.OnDateChangedListener {
    final ModifyAgeFragment fragment;
    final Calendar max;
    final Calendar min;

    DateChangedListener(final ModifyAgeFragment pFragment, final Calendar pMax, final Calendar pMin) {
        fragment = pFragment;
        max = pMax;
        min = pMin;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selection = Calendar.getInstance();
        selection.set(year, monthOfYear, dayOfMonth);

        // init both moves the picker to the bound and registers this listener again; passing null
        // instead would leave the picker without the range check afterwards.
        if (selection.after(max)) {
            view.init(max.get(Calendar.YEAR),
                    max.get(Calendar.MONTH),
                    max.get(Calendar.DAY_OF_MONTH),
                    this);
        }

        if (selection.before(min)) {
            view.init(min.get(Calendar.YEAR),
                    min.get(Calendar.MONTH),
                    min.get(Calendar.DAY_OF_MONTH),
                    this);
        }
    }
}
