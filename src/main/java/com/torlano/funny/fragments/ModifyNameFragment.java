/*
 * Edits the full name and validates it before any request. btnOKClicked, reached from Done or the
 * host's right button, checks the trimmed text in order: under three characters shows an alert, a
 * name rejected by model.isValidFullName clears the field and shows another, and a missing user
 * stops silently. Only then is "full_name" sent; the reply either finishes the activity or is read
 * as an error code that picks the alert to show.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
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

public class ModifyNameFragment extends ParentFragment {

    private EditText editTextName;
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            name = getArguments().getString("name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.modify_name_fragment, container, false);
        editTextName = rootView.findViewById(R.id.editTextName);

        editTextName.setText(name);
        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOKClicked();
                }
                // Consumes every editor action; only Done triggers the save.
                return true;
            }
        });

        // The following statement casts the host to ModifyProfileActivity to register the OK
        // handler.
        setBarTitle(getResources().getString(R.string.create_account_name));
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
        editTextName.requestFocus();
        showKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void btnOKClicked() {
        String fullName = editTextName.getText().toString().trim();

        // Length is taken after trimming, so "  ab  " counts as 2 and is refused.
        if (fullName.length() < 3) {
            // The positive button has no listener, so it only dismisses; the user stays on the
            // screen with the text intact.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.create_account_name))
                    .setMessage(getString(R.string.less_three_caractere_name))
                    .setPositiveButton(R.string.done, null)
                    .show();
            return;
        }

        if (!model.isValidFullName(fullName)) {
            // Unlike the length check, this rule wipes the entered text before explaining why.
            editTextName.setText("");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.create_account_name))
                    .setMessage(getString(R.string.contain_reserved_name))
                    .setPositiveButton(R.string.done, null)
                    .show();
            return;
        }

        if (model.me == null) {
            return;
        }

        model.apiUpdateUser("full_name", fullName, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object result) {
                if (isAdded()) {
                    // A success with a null result also falls to the error branch, where it counts
                    // as 0.
                    if (success && result != null) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        // On failure a non-null result is cast to Integer, so it must be an error
                        // code; null counts as 0. For example 1 shows the name-taken alert, 2 the
                        // invalid-name alert, and 0 or any other code the no-connection alert.
                        int err = result != null ? (Integer) result : 0;
                        if (err == 1) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.create_account_name)
                                    .setMessage(R.string.user_name_used)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        } else if (err == 2) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.create_account_name)
                                    .setMessage(R.string.user_name_invalid)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        } else {
                            displayNoConnectionAlert();
                        }
                    }
                }
            }
        });
    }
}
