/*
 * Edits the profile's about text. onCreate takes the starting text from the "about" argument,
 * onCreateView puts it in the EditText and points the host activity's right button at
 * btnOKClicked, and onStart focuses the field and opens the keyboard. On OK the trimmed text goes
 * to model.apiUpdateUser, and the activity finishes only on a successful reply.
 */
package com.torlano.funny.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torlano.funny.R;
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.model.Model;

public class ModifyAboutFragment extends ParentFragment {

    private EditText editTextAbout;
    /**
     * Empty default used when no arguments arrive; a missing "about" key makes getString return
     * null instead.
     */
    private String about = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            about = getArguments().getString("about");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.modify_about_fragment, container, false);
        editTextAbout = rootView.findViewById(R.id.editAbout);

        editTextAbout.setText(about);
        // The next statement casts the host to ModifyProfileActivity, so this fragment only works
        // inside that activity.
        setBarTitle(getResources().getString(R.string.about_me));
        ((ModifyProfileActivity)getActivity()).setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOKClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        editTextAbout.requestFocus();
        showKeyboard();
    }

    private void btnOKClicked() {
        String aboutText = editTextAbout.getText().toString().trim();

        // Without a loaded user nothing is sent and the screen stays open with no message.
        if (model.me == null) {
            return;
        }

        model.apiUpdateUser("about", aboutText, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object result) {
                if (!isAdded()) {
                    return;
                }

                // Success alone is not enough: a null result also shows the no-connection alert.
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
}
