/*
 * Edits the birth date with a spinner-style DatePicker. onCreate splits the "birth" argument into
 * year, month and day strings, falling back to a fixed default when it is missing, empty or the
 * all-zero date. onCreateView bounds the picker from the start of 1900 to 13 years before today,
 * preloads the parsed date and wires the host's right button to send the picked date through
 * apiUpdateUser, closing the activity on success.
 */
package com.torlano.funny.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.torlano.funny.R;
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.model.Model;

import java.util.Calendar;

public class ModifyAgeFragment extends ParentFragment {

    private String birth;
    /**
     * Year, 1-based month and day as text; the zero placeholders are always overwritten in
     * onCreate.
     */
    private String[] date = { "0", "0", "0"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            birth = getArguments().getString("birth");
        }

        if (birth != null && !birth.equals("") && !birth.equals("0000-00-00")) {
            // Expects exactly three numeric parts, since onCreateView reads indexes 0 to 2 and
            // parses each with Integer.valueOf.
            date = birth.split("-");
        } else {
            date[0] = "2000";
            date[1] = "01";
            date[2] = "01";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.modify_age_fragment, container, false);
        final DatePicker selectDate = rootView.findViewById(R.id.selectDate);

        Calendar max = Calendar.getInstance();
        // Latest selectable date is today with the year reduced by 13.
        max.add(Calendar.YEAR, -13);

        Calendar min = Calendar.getInstance();
        min.set(1900, Calendar.JANUARY, 1);

        selectDate.setCalendarViewShown(false);
        selectDate.setMaxDate(max.getTimeInMillis());
        selectDate.setMinDate(min.getTimeInMillis());
        // Stored months are 1-based while DatePicker months are 0-based, so "07" becomes index 6.
        selectDate.updateDate(Integer.valueOf(this.date[0]),
                Integer.valueOf(this.date[1]) - 1,
                Integer.valueOf(this.date[2]));

        setBarTitle(getResources().getString(R.string.birth_date));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                if (model.me == null) {
                    return;
                }

                // Months go back to 1-based and nothing is zero-padded: month index 0 and day 5
                // give "<year>-1-5".
                String birthDate = selectDate.getYear() + "-" + (selectDate.getMonth() + 1)
                        + "-" + selectDate.getDayOfMonth();

                model.apiUpdateUser("birth", birthDate, new Model.ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Object result) {
                        if (isAdded()) {
                            if (success && result != null) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                displayNoConnectionAlert();
                            }
                        }
                    }
                });
            }
        };

        ((ModifyProfileActivity)getActivity()).setOnRightClickListener(clickListener);

        return rootView;
    }
}
