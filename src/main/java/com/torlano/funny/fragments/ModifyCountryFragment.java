/*
 * Edits the country name with the same flow as the city screen: the "country" argument seeds the
 * EditText, Done or the host activity's right button call btnOKClicked, and the trimmed text is
 * sent as the "country" field, finishing the activity on success and showing the no-connection
 * alert otherwise. The field is focused and the keyboard requested both while building the view
 * and again in onStart.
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
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.model.Model;

public class ModifyCountryFragment extends ParentFragment {

    private EditText editTextCountry;
    private String country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            country = getArguments().getString("country");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.modify_country_fragment, container, false);
        editTextCountry = rootView.findViewById(R.id.editCountryName);

        editTextCountry.setText(country);
        editTextCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOKClicked();
                }
                // Every action is reported as handled, so only Done has an effect.
                return true;
            }
        });

        // Here the field is passed to showKeyboard explicitly; onStart repeats the request with
        // the no-argument form.
        editTextCountry.requestFocus();
        showKeyboard(editTextCountry);

        setBarTitle(getResources().getString(R.string.country));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOKClicked();
            }
        };

        ((ModifyProfileActivity)getActivity()).setOnRightClickListener(clickListener);

        return rootView;
    }

    private void btnOKClicked() {
        String countryName = editTextCountry.getText().toString().trim();

        // No loaded user means no request and no feedback; the screen stays open.
        if (model.me == null) {
            return;
        }

        model.apiUpdateUser("country", countryName, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object result) {
                if (isAdded()) {
                    // A failed call or a null result both land on the no-connection alert.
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

    @Override
    public void onStart() {
        super.onStart();
        editTextCountry.requestFocus();
        showKeyboard();
    }

}
