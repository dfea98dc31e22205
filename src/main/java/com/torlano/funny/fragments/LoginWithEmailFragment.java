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

/**
 * Email and password login, pushed by SelectLoginFragment inside SelectLoginActivity. The e-mail
 * field is filled with the last address used. A successful login is not closed here: Model then
 * sends BROADCAST_LOGIN_LOGOUT, and SelectLoginFragment, still in the back stack with its receiver
 * registered until onDestroy, shows its reactivated or validation dialog and finishes the activity.
 */
public class LoginWithEmailFragment extends ParentFragment {
	private EditText editTextEmail;
	private EditText editTextPassword;
	private Button buttonLogin;
	private TextView buttonForgotPassword;

	public LoginWithEmailFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.login_with_email_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.login));
		setBackImageView(R.drawable.drawable_back);

		editTextEmail = view.findViewById(R.id.editTextEmail);
		editTextPassword = view.findViewById(R.id.editTextPass);

		// The address of the last login or sign-up; empty when none was saved.
		String email = model.getUserEmailFromSharedPreferences();
		if (email != null)
			editTextEmail.setText(email);

		// Done on the password field submits, like the login button.
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					btnLoginClicked();
				// Every editor action is reported as consumed, not only Done, so the keyboard's
				// own handling of other actions is skipped.
				return true;
			}
		});

		buttonLogin = view.findViewById(R.id.btnLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnLoginClicked();
			}
		});

		buttonForgotPassword = view.findViewById(R.id.btnForgotPassword);
		buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnForgotPasswordClicked();
			}
		});

		return view;
	}

	/**
	 * Empty fields only move focus. The address is checked with the same pattern as the sign-up
	 * form.
	 */
	private void btnLoginClicked() {
		if (editTextEmail.getText().toString().length() == 0) {
			editTextEmail.requestFocus();
			return;
		} else if (editTextPassword.getText().toString().length() == 0) {
			editTextPassword.requestFocus();
			return;
		}

		// Same pattern as in btnForgotPasswordClicked; an address with no dot after the @, such as
		// "a@b", is refused.
		if (!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches()) {
			editTextEmail.requestFocus();
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.invalid_email))
					.setMessage(getString(R.string.enter_valid_email)).setPositiveButton(R.string.done, null)
					.show();
			return;
		}

		// This form of show cannot be cancelled by the user, so the dialog stays until the reply
		// dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.connection), true);
		hideKeyboard();
		// Disabled until the reply arrives so a second tap cannot send another login.
		buttonLogin.setEnabled(false);

		model.apiLogin(editTextEmail.getText().toString(), editTextPassword.getText().toString(),
				new Model.ApiOnCompletionListener() {
					@Override
					public void onCompletion(boolean success, Object response) {
						// The reply can arrive after the fragment has left its activity;
						// getActivity() would then be null and no dialog could be built, so the
						// reply is dropped.
						if (LoginWithEmailFragment.this.isAdded()) {
							dismissDialogSafely(dialog);
							buttonLogin.setEnabled(true);

							// On success (true, login) there is nothing to do here:
							// SelectLoginFragment's receiver closes the activity.
							if (success && response == null) {
								// The server answered but refused the address or the password.
								editTextPassword.setText("");
								editTextPassword.requestFocus();
								showKeyboard(editTextPassword);
								new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry)
										.setMessage(R.string.login_email_wrong_credentials)
										.setPositiveButton(R.string.ok, null).show();
							} else if (!success) {
								// Only reached without a usable reply; a refused login is the
								// branch above.
								displayNoConnectionAlert();
							}
						}
					}
				});
	}

	/**
	 * Asks the server to send a new password to the address in the field, after a confirmation.
	 */
	private void btnForgotPasswordClicked() {
		// Read once here: the confirmation and the reset use this value even if the field is
		// edited while the dialog is open.
		final String email = editTextEmail.getText().toString();

		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			editTextEmail.requestFocus();
			showKeyboard(editTextEmail);
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.login_email_forgot_password))
					.setMessage(getString(R.string.enter_valid_email)).setPositiveButton(R.string.done, null)
					.show();
			return;
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.login_email_forgot_password)
				.setMessage(getString(R.string.login_email_reset_confirm, email))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						resetPassword(email);
					}
				}).show();
	}

	private void resetPassword(String email) {
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.connection), true);
		hideKeyboard();
		// Disabled like the login button, so a second tap cannot ask for another reset while one
		// is pending.
		buttonForgotPassword.setEnabled(false);

		model.apiResetPassword(email, new Model.ApiOnCompletionListener() {
			@Override
			public void onCompletion(boolean success, Object response) {
				if (LoginWithEmailFragment.this.isAdded()) {
					dismissDialogSafely(dialog);
					buttonForgotPassword.setEnabled(true);

					// On success the response is Boolean.TRUE for an OK reply; on failure it is
					// the server's Integer code, or null without a reply. Code 1 means no account
					// uses this address.
					if (success && Boolean.TRUE.equals(response)) {
						// Emptied and focused so the e-mailed password can be typed in.
						editTextPassword.setText("");
						editTextPassword.requestFocus();
						new AlertDialog.Builder(getActivity()).setTitle(R.string.login_email_forgot_password)
								.setMessage(R.string.login_email_reset_sent)
								.setPositiveButton(R.string.ok, null).show();
					} else if (!success && response != null && (Integer) response == 1) {
						editTextEmail.requestFocus();
						new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry)
								.setMessage(R.string.login_email_unknown_email)
								.setPositiveButton(R.string.ok, null).show();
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

		// The first empty field gets focus; the keyboard follows once the view is on screen.
		if (editTextEmail.getText().toString().length() == 0) {
			editTextEmail.requestFocus();
			// The Handler is made on the UI thread, where onStart runs, so the keyboard is shown
			// from that thread 500 ms later.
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
		}
	}

	@Override
	public void onDestroyView() {
		// Closed before the view goes, so the keyboard does not stay open over the screen shown
		// next.
		hideKeyboard();
		super.onDestroyView();
	}
}
