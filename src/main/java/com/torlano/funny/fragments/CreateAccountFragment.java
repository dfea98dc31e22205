/*
 * Collects a name, email, password and confirmation for a new account, checks them locally, then
 * sends them through the shared model's signup call and reports the outcome in dialogs.
 * onCreateView binds the four fields and wires both the create button and the Done action of the
 * confirm field to the same validation routine. That routine stops at the first failing check and
 * focuses the field at fault. Only when every check passes does it show a progress dialog, disable
 * the button and call the model. The completion callback touches views only while the fragment is
 * still added, and onStart focuses the first empty field and raises the keyboard after a delay.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

public class CreateAccountFragment extends ParentFragment {
	private EditText editTextName;
	private EditText editTextEmail;
	private EditText editTextPassword;
	private EditText editTextConfirm;

	private Button buttonCreateAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.create_account_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.create_account));
		setBackImageView(R.drawable.drawable_back);

		editTextName = view.findViewById(R.id.editTextName);
		editTextEmail = view.findViewById(R.id.editTextEmail);
		editTextPassword = view.findViewById(R.id.editTextPass);

		editTextConfirm = view.findViewById(R.id.editTextConfirmPass);
		// The listener returns true for every action id, so the editor event is consumed even when
		// it is not Done and only Done triggers account creation.
		editTextConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					btnCreateAccountClicked();
				return true;
			}
		});

		buttonCreateAccount = view.findViewById(R.id.btnCreateAccount);
		buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnCreateAccountClicked();
			}
		});

		return view;
	}

	/**
	 * Checks run in a fixed order and the first failure returns; for example, with every field
	 * filled and a name of "ab", the under-three check fires before the reserved-name, email,
	 * password and confirmation checks are reached.
	 */
	private void btnCreateAccountClicked() {
		String username = editTextName.getText().toString().trim();

		// Emptiness is tested on the untrimmed text, so a name of three spaces passes here, but
		// its trimmed length is 0 and it is caught by the length check below.
		if (editTextName.getText().toString().length() == 0) {
			editTextName.requestFocus();
			return;
		} else if (editTextEmail.getText().toString().length() == 0) {
			editTextEmail.requestFocus();
			return;
		} else if (editTextPassword.getText().toString().length() == 0) {
			editTextPassword.requestFocus();
			return;
		} else if (editTextConfirm.getText().toString().length() == 0) {
			editTextConfirm.requestFocus();
			return;
		} else {
			if (username.length() < 3) {
				editTextName.requestFocus();
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.create_account_name))
						.setMessage(getString(R.string.less_three_caractere_name)).setPositiveButton(R.string.done, null)
						.show();
				return;
			}

			// Unlike a too-short name, a name the model rejects is also cleared before the field
			// is focused.
			if (!model.isValidFullName(username)) {
				editTextName.setText("");
				editTextName.requestFocus();
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.create_account_name))
						.setMessage(getString(R.string.contain_reserved_name)).setPositiveButton(R.string.done, null)
						.show();
				return;
			}

			if (!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches()) {
				editTextEmail.requestFocus();
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.invalid_email))
						.setMessage(getString(R.string.enter_valid_email)).setPositiveButton(R.string.done, null)
						.show();
				return;
			}

			// The password length is counted untrimmed, so "a b" (three characters) is accepted.
			if (editTextPassword.getText().toString().length() < 3) {
				editTextPassword.requestFocus();
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.password))
						.setMessage(getString(R.string.less_three_caractere)).setPositiveButton(R.string.done, null)
						.show();
				return;
			}

			// On a mismatch only the confirmation is cleared; the password the user typed is kept.
			if (!editTextPassword.getText().toString().equals(editTextConfirm.getText().toString())) {
				editTextConfirm.setText("");
				editTextConfirm.requestFocus();
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error))
						.setMessage(getString(R.string.confirm_password)).setPositiveButton(R.string.done, null).show();
				return;
			}

			// The button stays disabled while the request is pending, which keeps repeat taps from
			// sending a second signup; each branch inside the callback's isAdded check enables it
			// again.
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.connection), true);
			hideKeyboard();
			buttonCreateAccount.setEnabled(false);

			model.apiSignup(editTextEmail.getText().toString(), editTextPassword.getText().toString(),
					username, new Model.ApiOnCompletionListener() {
						@Override
						public void onCompletion(boolean success, Object response) {
							// The callback can arrive after the fragment has left its activity,
							// when getActivity would return null; the whole result is then
							// ignored, including dismissing the progress dialog.
							if (CreateAccountFragment.this.isAdded()) {
								dismissDialogSafely(dialog);

								if (success && response != null) {
									editTextName.setText("");
									editTextEmail.setText("");
									editTextPassword.setText("");
									editTextConfirm.setText("");
									buttonCreateAccount.setEnabled(true);
									new AlertDialog.Builder(getActivity())
											.setTitle(getString(R.string.congratulations))
											.setMessage(getString(R.string.account_created))
											.setPositiveButton(R.string.done,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															// The hosting activity is closed only after the user
															// acknowledges the success dialog.
															getActivity().finish();
														}
													}).show();
								} else {
									// On failure the response is read as an Integer code, with
									// null treated as 0; code 1 clears and refocuses the email
									// field with the already-exists message, and any other code,
									// such as 0, shows the no-connection alert.
									int returnInt = (response != null) ? (Integer) response : 0;
									if (returnInt == 1) {
										editTextEmail.setText("");
										editTextEmail.requestFocus();
										showKeyboard(editTextEmail);

										buttonCreateAccount.setEnabled(true);
										new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry)
												.setMessage(R.string.email_already_exists)
												.setPositiveButton(R.string.ok, null).show();
									} else {
										buttonCreateAccount.setEnabled(true);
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

		// Only the first empty field in form order gets focus; for example, with name and email
		// filled, the password field is focused and its keyboard is shown 500 ms later through a
		// Handler on the current thread.
		if (editTextName.getText().toString().length() == 0) {
			editTextName.requestFocus();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showKeyboard(editTextName);
				}
			}, 500);
		} else if (editTextEmail.getText().toString().length() == 0) {
			editTextEmail.requestFocus();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showKeyboard(editTextEmail);
				}
			}, 500);
		} else if (editTextPassword.getText().toString().length() == 0) {
			editTextPassword.requestFocus();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showKeyboard(editTextPassword);
				}
			}, 500);
		} else if (editTextConfirm.getText().toString().length() == 0) {
			editTextConfirm.requestFocus();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showKeyboard(editTextConfirm);
				}
			}, 500);
		}
	}

	@Override
	public void onDestroyView() {
		// The keyboard is hidden before the view hierarchy is torn down by the superclass.
		hideKeyboard();
		super.onDestroyView();
	}

}
