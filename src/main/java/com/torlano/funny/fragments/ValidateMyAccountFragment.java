/*
 * Lets a signed-in user type an account validation code and submit it, or ask for a new code by
 * email after two confirmation dialogs. Both actions run only when model.me is non-null and call
 * an asynchronous model method with a completion listener. While a request is in flight, a
 * progress dialog is shown and the button that started it is disabled. Each callback first checks
 * isAdded(), dismisses the progress dialog, re-enables the button, and then maps the result to an
 * alert.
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

public class ValidateMyAccountFragment extends ParentFragment {
	private EditText			editTextCode;
	private Button				buttonValidate;
	/**
	 * Read from the fragment arguments in onCreateView. It only chooses between the close icon and
	 * the back icon in the bar, and stays false when no arguments are given.
	 */
	private Boolean				fromMessageComment = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Bundle.getBoolean returns false when the key is missing, so a bundle without this flag
		// also gives the back icon.
		if(getArguments() != null)
		{
			this.fromMessageComment = getArguments().getBoolean("fromMessageComment");
		}
		View rootView = inflater.inflate(R.layout.validate_account_fragment, container,false);
		setBarTitle(getActivity().getString(R.string.validate_my_account));
 		if(fromMessageComment)
			setBackImageView(R.drawable.drawable_close);
		else
			setBackImageView(R.drawable.drawable_back);
		
		// ACTION
		editTextCode = rootView.findViewById(R.id.editCodeValidation);
		editTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for every editor action, so all of them are consumed, but only the
				// Done action submits the code.
				if(actionId == EditorInfo.IME_ACTION_DONE)
					btnValidateClicked();
				return true;
			}
		});
		buttonValidate = rootView.findViewById(R.id.btnValidate);
		final Button buttonResendCode = rootView.findViewById(R.id.btnDemandeCode);
		buttonValidate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnValidateClicked();
				}
		});
		buttonResendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When model.me is null a tap does nothing: no dialog appears and no request is
				// sent.
				if(model.me != null) {
					// Demander une nouvelle validation
					new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.confirmez_logout))
						.setMessage(getString(R.string.check_spam))
						.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
							// The negative answer only opens an advice dialog and never sends a
							// request.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.our_advice))
									.setMessage(getString(R.string.check_spam_order))
									.setPositiveButton(R.string.done, null)
									.show();
							}
						})
						.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
							// The positive answer opens a second confirmation, so a new code is
							// requested only after two positive answers.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.request_code))
									.setMessage(getString(R.string.receive_new_code))
									.setNegativeButton(R.string.non, null)
									.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final ProgressDialog dialogRequest = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.sending_code), true);
											hideKeyboard();
											// Disabled so repeated taps cannot start overlapping
											// requests. Every branch of the callback below turns
											// it back on.
											buttonResendCode.setEnabled(false);
											
											model.apiRequestCodeEmail(new Model.ApiOnCompletionListener() {
												@Override
												public void onCompletion(boolean didSuccess, Object response) {
													// The reply can arrive after the fragment is
													// detached, and getString or getActivity would then
													// fail. In that case the callback does nothing at
													// all.
													if(isAdded()) {
														dismissDialogSafely(dialogRequest);
														
														// Success needs both a true flag and a non-null
														// response. A true flag with a null response takes
														// the else branch, gets code 0, and shows the
														// no-connection alert.
														if(didSuccess && response != null) {
															buttonResendCode.setEnabled(true);
															// On a renvoyé le code d'activation
															new AlertDialog.Builder(getActivity())
																.setTitle(getString(R.string.new_code_sent))
																.setMessage(getString(R.string.new_code_sent_message))
																.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		// After the user confirms the new code was sent,
																		// focus returns to the code field so it can be typed
																		// at once.
																		editTextCode.requestFocus();
																		showKeyboard(editTextCode);
																	}
																})
																.show();
														} else {
															// A failed call with a null response counts as code 0,
															// which falls through to the no-connection alert. A
															// non-null response is cast to Integer, so any other type
															// throws here.
															int resultCode = (response != null ? (Integer)response : 0);
															if(resultCode == 2) {
																// Le compte est déjà validé
																buttonResendCode.setEnabled(true);
																new AlertDialog.Builder(getActivity())
																.setTitle(getString(R.string.already_validated))
																.setMessage(getString(R.string.already_validated_message))
																.setPositiveButton(R.string.done, null)
																.show();
															} else if(resultCode == 3) {
																// Erreur lors de l'envoi
																buttonResendCode.setEnabled(true);
																new AlertDialog.Builder(getActivity())
																.setTitle(getString(R.string.error))
																.setMessage(getString(R.string.email_error))
																.setPositiveButton(R.string.done, null)
																.show();
															} else {
																buttonResendCode.setEnabled(true);
																// Pas de réseau
																displayNoConnectionAlert();
															}
														}
													}
												}
											});
										}
									})
									.show();
							}
						})
						.show();
				}
			}
		});
		return rootView;
	}
	
	// ACTION
	private void btnValidateClicked() {
		// Empty input only moves focus to the field, without any request or message. Whitespace is
		// not trimmed, so a code of spaces is sent as typed.
		if(editTextCode.getText().toString().length() == 0) {
			editTextCode.requestFocus();
		} else {
			// Without model.me the tap is ignored: no progress dialog is shown and the button
			// stays enabled.
			if(model.me != null) {
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.validation_account), true);
				hideKeyboard();
				buttonValidate.setEnabled(false);
				
				model.apiValidateEmail(editTextCode.getText().toString(), new Model.ApiOnCompletionListener() {					
					public void onCompletion(boolean didSuccess, Object response) {
						// Guards the UI work as in the resend path. When the fragment is detached,
						// the progress dialog and button are left untouched.
						if(isAdded()) {
							dismissDialogSafely(dialog);
							
							if(didSuccess && response != null) {
								// Alert
								new AlertDialog.Builder(getActivity())
									.setTitle(R.string.congratulations)
									.setMessage(R.string.account_validated)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The OK click may come after the fragment is
											// detached. The null check avoids a crash, and
											// onBackPressed otherwise leaves this screen once the
											// account is validated.
											if(getActivity() != null)
												getActivity().onBackPressed();
										}
									})
									.show();
							} else {
								// On the validation path, 1 means already validated, 2 means wrong
								// code, and anything else, including a null response, is treated as no
								// network. These meanings differ from the resend path, where 2
								// means already validated.
								int resultCode = (response != null ? (Integer)response : 0);
								// For example, didSuccess false with response Integer 1 lands
								// here. The field is cleared, the button comes back, and a plain
								// OK alert is shown.
								if(resultCode == 1) {
									editTextCode.setText("");
									buttonValidate.setEnabled(true);
									// Alert Compte déjà validé
									new AlertDialog.Builder(getActivity())
										.setTitle(R.string.already_validated)
										.setMessage(R.string.already_validated_message)
										.setPositiveButton(R.string.ok, null)
										.show(); 
								} else if(resultCode == 2) {
									// The rejected code is cleared before the alert. Pressing OK
									// refocuses the field and shows the keyboard for a retry.
									editTextCode.setText("");
									buttonValidate.setEnabled(true);
									// Alert Code incorrect
									new AlertDialog.Builder(getActivity())
										.setTitle(R.string.wrong_code)
										.setMessage(R.string.wrong_code_message)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												editTextCode.requestFocus();
												showKeyboard(editTextCode);
											}
										})
										.show();
								} else {
									// Pas de réseau
									buttonValidate.setEnabled(true);
									// Also reached for a failed call with a non-integer-coded
									// value such as 0 or 3.
									displayNoConnectionAlert();
								}
							}
						} 
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The field-specific hideKeyboard is called only while the code field still has focus, and
		// before super.onDestroyView() tears the view down.
		if(editTextCode.isFocused())
			hideKeyboard(editTextCode);
		super.onDestroyView();
	}
}
