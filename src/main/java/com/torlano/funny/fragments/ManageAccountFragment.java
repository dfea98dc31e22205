package com.torlano.funny.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torlano.funny.R;
import com.torlano.funny.activities.SetupActivity;

/**
 * Account screen of an e-mail account (SetupFragment shows its entry only for those), pushed in
 * SetupActivity. Each entry pushes its own screen there; those screens come back with
 * onBackPressed.
 */
public class ManageAccountFragment extends ParentFragment {

	/**
	 * Kept as a field because onResume changes its visibility each time the screen comes back.
	 */
	private Button btnValidateAccount;

	public ManageAccountFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.manage_account_fragment, container, false);

		setBarTitle(getActivity().getString(R.string.manage_account_title));
		setBackImageView(R.drawable.drawable_back);

		Button btnChangeEmail = rootView.findViewById(R.id.btnChangeEmail);
		// Each entry casts the activity to SetupActivity, so this fragment works only when hosted
		// there; elsewhere the cast throws ClassCastException.
		btnChangeEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SetupActivity) getActivity()).ajouterFragmentMobile(new ChangeEmailFragment());
			}
		});

		Button btnChangePassword = rootView.findViewById(R.id.btnChangePassword);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SetupActivity) getActivity()).ajouterFragmentMobile(new ChangePasswordFragment());
			}
		});

		// Without arguments ValidateMyAccountFragment shows a back icon and returns here.
		btnValidateAccount = rootView.findViewById(R.id.btnValidateAccount);
		btnValidateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SetupActivity) getActivity()).ajouterFragmentMobile(new ValidateMyAccountFragment());
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		// With nobody signed in the entry is hidden as well.
		super.onResume();

		// Refreshed on every resume: validating hides the entry, and changing the e-mail makes the
		// account unvalidated again.
		if (model.me != null && !model.me.isValidated())
			btnValidateAccount.setVisibility(View.VISIBLE);
		else
			btnValidateAccount.setVisibility(View.GONE);
	}
}
