/*
 * Lets the signed-in user replace their email address. The Done key and the modify button both run
 * btnModifyClicked, which checks the entry locally and then calls model.apiChangeEmail with a
 * progress dialog shown and the button disabled. The completion callback closes the dialog,
 * re-enables the button, and shows either success, an address-taken alert or a connection alert.
 * On success, the alert's button leaves the screen. onStart and onDestroyView show and hide the
 * keyboard around the field's focus.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.model.Model;

public class ChangeEmailFragment extends ParentFragment {

	private EditText editTextNewEmail;
	private Button btnModify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.change_email_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.change_email));
		setBackImageView(R.drawable.drawable_back);

		editTextNewEmail = view.findViewById(R.id.editTextNewEmail);
		editTextNewEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent event) {
				if (action == EditorInfo.IME_ACTION_DONE) {
					btnModifyClicked();
				}
				// Returns true for every action, so the field consumes all editor actions, not
				// only Done.
				return true;
			}
		});

		btnModify = view.findViewById(R.id.btnModify);
		btnModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnModifyClicked();
			}
		});

		return view;
	}

	/**
	 * Checks run in order and the first failing one wins. Empty input only takes focus, while a
	 * value rejected by Patterns.EMAIL_ADDRESS or equal to the current address is cleared and
	 * explained in an alert. With model.me null, a valid new address reaches no branch and nothing
	 * is sent.
	 */
	private void btnModifyClicked() {

		if (editTextNewEmail.getText().toString().length() == 0) {
			editTextNewEmail.requestFocus();
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(editTextNewEmail.getText().toString()).matches()) {
			editTextNewEmail.setText("");
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.change_email))
					.setMessage(getString(R.string.enter_valid_email))
					.setPositiveButton(R.string.done, null)
					.show();
		}
		else if (model.me != null && editTextNewEmail.getText().toString().equals(model.me.getEmail())) {
			editTextNewEmail.setText("");
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.change_email))
					.setMessage(getString(R.string.enter_new_email))
					.setPositiveButton(R.string.done, null)
					.show();
		}
		else if (model.me != null) {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.connection), true);
			hideKeyboard();

			// Disabling the button blocks a second request while this one runs; each branch of the
			// callback turns it back on.
			btnModify.setEnabled(false);

			model.apiChangeEmail(editTextNewEmail.getText().toString(), new Model.ApiOnCompletionListener() {

				@Override
				public void onCompletion(boolean success, Object data) {
					// The reply can arrive after the fragment has left its activity, when
					// getActivity() returns null. The whole callback is skipped then.
					if (ChangeEmailFragment.this.isAdded()) {
						dismissDialogSafely(dialog);
						if (success && data != null) {
							editTextNewEmail.setText("");
							btnModify.setEnabled(true);
							new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.congratulations))
									.setMessage(getString(R.string.email_changed))
									.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().onBackPressed();
										}
									})
									.show();
						}
						else {
							// A failure carries an Integer code in data, and null counts as 0.
							// Code 1 means the address is taken, so the field is cleared for a new
							// try; any other code shows the no-connection alert.
							int errorCode;
							if (data != null) {
								errorCode = (Integer)data;
							}
							else {
								errorCode = 0;
							}

							if (errorCode == 1) {
								editTextNewEmail.setText("");
								editTextNewEmail.requestFocus();
								showKeyboard(editTextNewEmail);
								btnModify.setEnabled(true);
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.email_not_available)
										.setMessage(R.string.email_already_exists)
										.setPositiveButton(R.string.ok, null)
										.show();
							}
							else {
								btnModify.setEnabled(true);
								displayNoConnectionAlert();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (editTextNewEmail.getText().toString().length() == 0) {
			editTextNewEmail.requestFocus();
			showKeyboard(editTextNewEmail);
		}
	}

	@Override
	public void onDestroyView() {
		if (editTextNewEmail.isFocused()) {
			hideKeyboard(editTextNewEmail);
		}
		super.onDestroyView();
	}

}
