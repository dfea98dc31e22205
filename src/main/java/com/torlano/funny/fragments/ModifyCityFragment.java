/*
 * Edits the city name. The "city" argument seeds the EditText; both the keyboard's Done action and
 * the right bar button, set through the inherited setOnRightClickListener, call btnOKClicked,
 * which sends the trimmed name as the "city" field and finishes the activity once the server
 * replies with success and a result.
 */
package com.torlano.funny.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.model.Model;

public class ModifyCityFragment extends ParentFragment {

    private EditText editTextCityName;
    private String city;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            city = getArguments().getString("city");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.modify_city_fragment, container, false);
        editTextCityName = rootView.findViewById(R.id.editCityName);

        // When no arguments arrive city stays null, which leaves the field empty.
        editTextCityName.setText(city);
        editTextCityName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOKClicked();
                }
                // Returning true for every action consumes it, so actions other than Done are
                // swallowed rather than handled by the default editor behaviour.
                return true;
            }
        });

        setBarTitle(getResources().getString(R.string.city));
        setOnRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnOKClicked();

            }
        });


        return rootView;
    }

    /**
     * Reached from both Done and the right button; each call starts its own request.
     */
    private void btnOKClicked() {
        String cityName = editTextCityName.getText().toString().trim();

        if (model.me == null) {
            return;
        }

        model.apiUpdateUser("city", cityName, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object result) {
                // Replies can arrive after the fragment is detached; stopping here keeps
                // getActivity and the alert from running without a host.
                if (!isAdded()) {
                    return;
                }

                if (success && result != null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    displayNoConnectionAlert();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        editTextCityName.requestFocus();
        showKeyboard();
    }
}
