/*
 * Lets the signed-in user change their password by entering the old one, a new one and a
 * confirmation. btnModifyClicked runs from the button or the Done key on the confirmation field.
 * It validates the three fields locally, then calls model.apiChangePassword while a progress
 * dialog shows and the button is disabled. The callback re-enables the button and shows success, a
 * wrong-old-password alert or a connection alert; on success all fields are cleared and the
 * alert's button leaves the screen. onStart focuses the first empty field, and onDestroyView hides
 * the keyboard for whichever field has focus.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class ChangePasswordFragment extends ParentFragment {

	private EditText editTextOldPass, editTextNewPass, editTextComfirm;
	private Button btnModify;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.change_password_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.change_password));
		setBackImageView(R.drawable.drawable_back);

		editTextOldPass = view.findViewById(R.id.editTextOldPass);
		editTextNewPass = view.findViewById(R.id.editTextNewPass);
		editTextComfirm = view.findViewById(R.id.editTextConfirmPass);

		editTextComfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent event) {
				if (action == EditorInfo.IME_ACTION_DONE) {
					btnModifyClicked();
				}
				// Returns true for every action, consuming all editor actions on this field, not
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
	 * Checks run in order. Each empty field in turn only takes focus. A new password under 3
	 * characters clears both the new and confirm fields: for example "ab" is refused and "abc"
	 * passes. A confirmation that differs clears only the confirmation. With model.me null,
	 * nothing is sent.
	 */
	private void btnModifyClicked() {

		if (editTextOldPass.getText().toString().length() == 0) {
			editTextOldPass.requestFocus();
		}
		else if (editTextNewPass.getText().toString().length() == 0) {
			editTextNewPass.requestFocus();
		}
		else if (editTextComfirm.getText().toString().length() == 0) {
			editTextComfirm.requestFocus();
		}
		else if (editTextNewPass.getText().toString().length() < 3) {
			editTextNewPass.setText("");
			editTextNewPass.requestFocus();
			editTextComfirm.setText("");
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.change_password))
					.setMessage(getString(R.string.less_three_caractere))
					.setPositiveButton(R.string.done, null)
					.show();
		}
		else if (!editTextComfirm.getText().toString().equals(editTextNewPass.getText().toString())) {
			editTextComfirm.setText("");
			editTextComfirm.requestFocus();
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.password))
					.setMessage(getString(R.string.confirm_password))
					.setPositiveButton(R.string.ok, null)
					.show();
		}
		else if (model.me != null) {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.connection), true);
			editTextOldPass.requestFocus();
			hideKeyboard();

			// The button stays disabled until the reply comes back; each branch of the callback
			// re-enables it.
			btnModify.setEnabled(false);
			model.apiChangePassword(editTextOldPass.getText().toString(), editTextNewPass.getText().toString(), new Model.ApiOnCompletionListener() {

				@Override
				public void onCompletion(boolean success, Object data) {
					// Once the fragment is detached, getActivity() returns null, so the reply is
					// ignored rather than touching the views or building dialogs.
					if (ChangePasswordFragment.this.isAdded()) {
						dismissDialogSafely(dialog);
						if (success && data != null) {
							editTextOldPass.setText("");
							editTextNewPass.setText("");
							editTextComfirm.setText("");
							btnModify.setEnabled(true);
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.congratulations)
									.setMessage(R.string.password_changed)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().onBackPressed();
										}
									})
									.show();
						}
						else {
							// A failure carries an Integer code in data, and null counts as 0.
							// Code 1 means the old password was refused, so only that field is
							// cleared and refocused; every other code shows the no-connection
							// alert.
							int errorCode;
							if (data != null) {
								errorCode = (Integer)data;
							}
							else {
								errorCode = 0;
							}

							if (errorCode == 1) {
								editTextOldPass.setText("");
								editTextOldPass.requestFocus();
								showKeyboard(editTextOldPass);
								btnModify.setEnabled(true);
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.password)
										.setMessage(R.string.invalide_old_password)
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
		String oldPass = editTextOldPass.getText().toString();
		String newPass = editTextNewPass.getText().toString();
		String confirmPass = editTextComfirm.getText().toString();
		// The first empty field in form order gets focus and the keyboard. A user coming back with
		// the old password already filled therefore starts at the new-password field.
		if (oldPass.length()==0) {
			editTextOldPass.requestFocus();
			showKeyboard(editTextOldPass);
		}
		else if (newPass.length()==0) {
			editTextNewPass.requestFocus();
			showKeyboard(editTextNewPass);
		}
		else if (confirmPass.length()==0) {
			editTextComfirm.requestFocus();
			showKeyboard(editTextComfirm);
		}
	}

	@Override
	public void onDestroyView() {
		if (editTextOldPass.isFocused()) {
			hideKeyboard(editTextOldPass);
		}
		else if (editTextNewPass.isFocused()) {
			hideKeyboard(editTextNewPass);
		}
		else if (editTextComfirm.isFocused()) {
			hideKeyboard(editTextComfirm);
		}
		super.onDestroyView();
	}

}
