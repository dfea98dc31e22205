/*
 * Displays the profile of a user passed in the "user" argument and opens an editing screen for
 * each of its six fields. Each edit icon starts ModifyProfileActivity with the field's current
 * value, a "height" extra and, under "CLASS", the name of the fragment class that edits that
 * field. Whenever the fragment resumes, it fetches the user again from the model and redraws the
 * fields, so edits made in that screen appear on return. A receiver for the login/logout broadcast
 * sets a flag once the user is signed out, and the next onResume clears the flag and navigates
 * back instead of refreshing.
 */
package com.torlano.funny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.tools.ArabicUtilities;

public class EditMemberFragment extends ParentFragment {
	/**
	 * Read from the arguments in onCreate and replaced by each successful refresh; onResume and
	 * the click handlers dereference it without a null check, so the argument is expected to be
	 * present.
	 */
	public InsoliteUser user;

	private BroadcastReceiver broadcastReceiverLogout;

	private TextView memberName;
	private TextView memberGender;
	private TextView memberAge;
	private TextView memberCity;
	private TextView memberCountry;
	private TextView memberAbout;

	/**
	 * Set by the logout receiver and consumed in onResume, so the back navigation happens at the
	 * next resume rather than when the broadcast arrives.
	 */
	private boolean back = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
			user = (InsoliteUser) getArguments().getSerializable("user");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.edit_member_fragment, container, false);

		// On tablets the back image is made visible explicitly before its drawable is set.
		if (onTablet)
			getBackImageView().setVisibility(View.VISIBLE);
		setBackImageView(R.drawable.drawable_back);

		memberName = view.findViewById(R.id.memberName);
		memberGender = view.findViewById(R.id.memberGender);
		memberAge = view.findViewById(R.id.memberAge);
		memberCity = view.findViewById(R.id.memberCity);
		memberCountry = view.findViewById(R.id.memberCoutry);
		memberAbout = view.findViewById(R.id.memberAbout);

		if (user != null) {
			// Each text value passes through ArabicUtilities.reshapeSentence before display, both
			// here and in the refresh in onResume.
			memberName.setText(ArabicUtilities.reshapeSentence(user.getFullName()));

			// The gender code "M" maps to boy, "F" to girl and any other value to unknown;
			// getGender must not return null here.
			memberGender.setText(user.getGender().equals("M") ? getResources().getString(R.string.boy)
					: (user.getGender().equals("F") ? getResources().getString(R.string.girl)
							: getResources().getString(R.string.unknown)));

			memberAge.setText(user.getAge(getActivity()));

			memberCity.setText(ArabicUtilities.reshapeSentence(user.getCity()));

			memberCountry.setText(ArabicUtilities.reshapeSentence(user.getCountry()));

			memberAbout.setText(ArabicUtilities.reshapeSentence(user.getAbout()));
		}

		ImageView editMemberName = view.findViewById(R.id.editMemberName);
		editMemberName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each icon follows this pattern with its own extra key and height: 150 for name,
				// city and country, 200 for gender and 400 for age and about.
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("name", user.getFullName());
				intent.putExtra("height", 150);
				intent.putExtra("CLASS", ModifyNameFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		ImageView editMemberGender = view.findViewById(R.id.editMemberGender);
		editMemberGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("gender", user.getGender());
				intent.putExtra("height", 200);
				intent.putExtra("CLASS", ModifyGenderFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		ImageView editMemberAge = view.findViewById(R.id.editMemberAge);
		editMemberAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("birth", user.getBirth());
				intent.putExtra("height", 400);
				intent.putExtra("CLASS", ModifyAgeFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		ImageView editMemberCity = view.findViewById(R.id.editMemberCity);
		editMemberCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("city", user.getCity());
				intent.putExtra("height", 150);
				intent.putExtra("CLASS", ModifyCityFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		ImageView editMemberCountry = view.findViewById(R.id.editMemberCountry);
		editMemberCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("country", user.getCountry());
				intent.putExtra("height", 150);
				intent.putExtra("CLASS", ModifyCountryFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		ImageView editMemberAbout = view.findViewById(R.id.editMemberAbout);
		editMemberAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyProfileActivity.class);
				intent.putExtra("about", user.getAbout());
				intent.putExtra("height", 400);
				intent.putExtra("CLASS", ModifyAboutFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
			}
		});

		setBarTitle(getResources().getString(R.string.my_profile));

		// The null check registers the receiver at most once per fragment instance, even when the
		// view is created again; onDestroy unregisters it and resets the field.
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		if (broadcastReceiverLogout == null) {
			broadcastReceiverLogout = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only a broadcast seen while model.me is null sets the flag; a login
					// broadcast with a signed-in user leaves it unchanged.
					if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT))
						if (model.me == null)
							back = true;
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(G.BROADCAST_LOGIN_LOGOUT);
			ContextCompat.registerReceiver(getActivity(), broadcastReceiverLogout, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting the flag before navigating keeps a later resume from navigating back a second
		// time.
		if (back) {
			back = false;
			getActivity().onBackPressed();
		} else {
			model.apiInfoUser(user.getIdUser(), new Model.ApiOnCompletionListener() {
				@Override
				public void onCompletion(boolean success, Object response) {
					if (EditMemberFragment.this.isAdded()) {
						if (success && response != null) {
							user = (InsoliteUser) response;
							// The response replaces the user field before it is checked, and the
							// activity is checked again because the fragment's views and resources
							// are used below.
							if (user != null && getActivity() != null) {
								memberName.setText(ArabicUtilities.reshapeSentence(user.getFullName()));
								memberGender.setText(user.getGender().equals("M")
										? getResources().getString(R.string.boy)
										: (user.getGender().equals("F")
												? getResources().getString(R.string.girl)
												: getResources().getString(R.string.unknown)));
								memberAge.setText(user.getAge(getActivity()));
								memberCity.setText(ArabicUtilities.reshapeSentence(user.getCity()));
								memberCountry.setText(ArabicUtilities.reshapeSentence(user.getCountry()));
								memberAbout.setText(ArabicUtilities.reshapeSentence(user.getAbout()));
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (broadcastReceiverLogout != null) {
			// The receiver is unregistered from the same activity it was registered with, matching
			// the registration in onCreateView.
			getActivity().unregisterReceiver(broadcastReceiverLogout);
			broadcastReceiverLogout = null;
		}
	}
}
