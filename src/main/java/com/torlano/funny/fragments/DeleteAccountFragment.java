/*
 * Shows which sign-in method the current user has, along with a warning text, and deletes the
 * account once the user confirms in a dialog. The label and address come from model.me: a
 * non-empty Facebook id wins, then a Google+ id, and otherwise the email is shown. When no user is
 * signed in, these labels are left as inflated. Deletion goes through the model; on success the
 * fragment navigates back, and on failure the host activity's no-connection alert is shown, in
 * both cases only while the fragment is still added.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.ParentActivity;
import com.torlano.funny.model.Model;

public class DeleteAccountFragment extends ParentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.delete_account_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.delete_account));

		setBackImageView(R.drawable.drawable_back);

		TextView loginAccountMessage = view.findViewById(R.id.loginAccountMessage);
		TextView loginAdresse = view.findViewById(R.id.loginAdresse);

		if (model.me != null) {
			// getIdFb and getIdGp must return non-null strings here, since length is called on
			// them directly.
			if (model.me.getIdFb().length() > 0) {
				loginAccountMessage.setText(getResources().getString(R.string.login_facebook));
				loginAdresse.setText(model.me.getNameFb());
			} else if (model.me.getIdGp().length() > 0) {
				loginAccountMessage.setText(getResources().getString(R.string.login_googlePlus));
				loginAdresse.setText(model.me.getNameGp());
			} else {
				loginAccountMessage.setText(getResources().getString(R.string.login_account_message));
				loginAdresse.setText(model.me.getEmail());
			}
		}

		TextView warningText = view.findViewById(R.id.warningText);
		// The warning body is loaded through Model.readFromResource under the name
		// "delete_account" rather than from a string id.
		warningText.setText(Model.readFromResource(getActivity(), "delete_account"));

		Button btnDeleteAccount = view.findViewById(R.id.btnDeleteAccount);
		btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.delete_account_alert_title))
						.setMessage(getString(R.string.delete_account_alert_message))
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The model is called only from the positive button; Cancel has a
								// null listener and just dismisses the dialog.
								model.apiDeleteAccount(new Model.ApiOnCompletionListener() {
									@Override
									public void onCompletion(boolean success, Object response) {
										if (success) {
											if (isAdded())
												getActivity().onBackPressed();
										} else {
											// The host activity is cast to ParentActivity to reach
											// its alert, so this fragment must be hosted by that
											// activity type.
											if (isAdded())
												((ParentActivity) getActivity()).displayNoConnectionAlert();
										}
									}
								});
							}
						}).show();
			}
		});

		return view;
	}
}
