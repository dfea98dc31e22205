/*
 * A members menu whose seven rows open the user's own profile or various user lists. On a tablet a
 * row adds a fragment through MainActivity; on a phone it starts GenericActivity, passing the
 * fragment's class name under "CLASS" plus its arguments as extras. Rows 2 to 4 and cache1 depend
 * on whether model.me is set. showHideItems applies that rule when the view is created and again
 * whenever the login/logout broadcast arrives, through a receiver registered in onCreateView and
 * unregistered in onDestroy. Every click saves the scroll offset, and onResume scrolls back to it
 * so that returning to this screen keeps the user's place.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.model.G;

public class ListCategorieMemberFragment extends ParentFragment {

	private View item1;
	private View item2;
	private View item3;
	private View item4;
	private View item5;
	private View item6;
	private View item7;
	private FrameLayout cache1;
	private ScrollView scroll;
	/**
	 * Vertical scroll offset saved on each row click; it stays -1 until the first click, and
	 * ScrollView clamps that value to the top.
	 */
	private int position = -1;
	/**
	 * Non-null while registered; the null check in onCreateView keeps a recreated view from
	 * registering a second receiver.
	 */
	private BroadcastReceiver broadcastReceiverMe;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.list_categorie_member_fragment, container, false);

		scroll = rootView.findViewById(R.id.scroll);
		item1 = rootView.findViewById(R.id.item1);
		item2 = rootView.findViewById(R.id.item2);
		item3 = rootView.findViewById(R.id.item3);
		item4 = rootView.findViewById(R.id.item4);
		item5 = rootView.findViewById(R.id.item5);
		item6 = rootView.findViewById(R.id.item6);
		item7 = rootView.findViewById(R.id.item7);
		cache1 = rootView.findViewById(R.id.cache1);
		
		// This has to run after the views are looked up above, because it changes their
		// visibility.
		showHideItems();

		setOnClickForItems();

		setBarTitle(getResources().getString(R.string.members));

		// On a tablet the back image is hidden; on a phone it shows the back arrow.
		if (onTablet) {
			getBackImageView().setVisibility(View.GONE);
		} else {
			setBackImageView(R.drawable.drawable_back);
		}

		if (broadcastReceiverMe == null) {
			broadcastReceiverMe = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Re-applies the signed-in and signed-out row visibility whenever the user
					// logs in or out.
					if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT)) {
						showHideItems();
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
			// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
			ContextCompat.registerReceiver(getActivity(), broadcastReceiverMe, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (onTablet) {
			resumeAdMobInView(rootView);
		}

		return rootView;
	}

	
	private void setOnClickForItems() {

		item1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When signed out, the own-profile row offers a dialog whose OK opens the login
				// screen, sliding up from the bottom. When signed in, it opens MemberFragment for
				// model.me.
				if (model.me == null) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.login).setMessage(R.string.connection_to_view_profile).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);

						}
					}).show();

				} else {
					// Saved before navigating away so that onResume can restore this offset.
					position = scroll.getScrollY();

					// On a tablet, arguments go into public fields of the new fragment. On a
					// phone, the same values travel as extras; note the keys here are "userId",
					// "userName" and "userGender", while the list rows use "idUser".
					if (onTablet) {
						MemberFragment memberFragment = new MemberFragment();
						memberFragment.userId = model.me.getIdUser();
						memberFragment.userName = model.me.getFullName();
						memberFragment.userGender = model.me.getGender();
						((MainActivity) getActivity()).ajouterFragmentMobile(memberFragment);
					} else {
						Intent intent = new Intent(getActivity(), GenericActivity.class);
						intent.putExtra("userId", model.me.getIdUser());
						intent.putExtra("userName", model.me.getFullName());
						intent.putExtra("userGender", model.me.getGender());
						intent.putExtra("CLASS", MemberFragment.class.getName());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}		
			}
		});

		item2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rows 2 to 4 need a signed-in user. When signed out a click does nothing, and
				// showHideItems also hides these rows. This row opens the followed-users list.
				if (model.me != null) {

					position = scroll.getScrollY();

					if (onTablet) {
						ListUsersFragment listUsersFragment = new ListUsersFragment();
						listUsersFragment.idUser = model.me.getIdUser();
						listUsersFragment.type = ListUsersFragment.TYPE_FOLLOWED;
						((MainActivity) getActivity()).ajouterFragmentMobile(listUsersFragment);
					} else {
						Intent intent = new Intent(getActivity(), GenericActivity.class);
						intent.putExtra("idUser", model.me.getIdUser());
						intent.putExtra("type", ListUsersFragment.TYPE_FOLLOWED);
						intent.putExtra("CLASS", ListUsersFragment.class.getName());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		});

		// Opens the followers list of the signed-in user, in the same way as the row above.
		item3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (model.me != null) {

					position = scroll.getScrollY();

					if (onTablet) {
						ListUsersFragment listUsersFragment = new ListUsersFragment();
						listUsersFragment.idUser = model.me.getIdUser();
						listUsersFragment.type = ListUsersFragment.TYPE_FOLLOWERS;
						((MainActivity) getActivity()).ajouterFragmentMobile(listUsersFragment);
					} else {
						Intent intent = new Intent(getActivity(), GenericActivity.class);
						intent.putExtra("idUser", model.me.getIdUser());
						intent.putExtra("type", ListUsersFragment.TYPE_FOLLOWERS);
						intent.putExtra("CLASS", ListUsersFragment.class.getName());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		});

		// Opens ListImageFragment with no arguments, but only for a signed-in user.
		item4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (model.me != null) {

					position = scroll.getScrollY();

					if (onTablet) {
						ListImageFragment listImageFragment = new ListImageFragment();
						((MainActivity) getActivity()).ajouterFragmentMobile(listImageFragment);
					} else {
						Intent intent = new Intent(getActivity(), GenericActivity.class);
						intent.putExtra("CLASS", ListImageFragment.class.getName());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		});

		// Rows 5 to 7 also work when signed out: each opens ListUsersFragment with only a list
		// type and no user id.
		item5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				position = scroll.getScrollY();

				if (onTablet) {
					ListUsersFragment listUsersFragment = new ListUsersFragment();
					listUsersFragment.type = ListUsersFragment.TYPE_MAX_IMAGES;
					((MainActivity) getActivity()).ajouterFragmentMobile(listUsersFragment);
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("type", ListUsersFragment.TYPE_MAX_IMAGES);
					intent.putExtra("CLASS", ListUsersFragment.class.getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

			}
		});

		item6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				position = scroll.getScrollY();

				if (onTablet) {
					ListUsersFragment listUsersFragment = new ListUsersFragment();
					listUsersFragment.type = ListUsersFragment.TYPE_MAX_FOLLOWERS;
					((MainActivity) getActivity()).ajouterFragmentMobile(listUsersFragment);
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("type", ListUsersFragment.TYPE_MAX_FOLLOWERS);
					intent.putExtra("CLASS", ListUsersFragment.class.getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

			}
		});

		item7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				position = scroll.getScrollY();

				if (onTablet) {
					ListUsersFragment listUsersFragment = new ListUsersFragment();
					listUsersFragment.type = ListUsersFragment.TYPE_LAST_CONNECTED;
					((MainActivity) getActivity()).ajouterFragmentMobile(listUsersFragment);
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("type", ListUsersFragment.TYPE_LAST_CONNECTED);
					intent.putExtra("CLASS", ListUsersFragment.class.getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

			}
		});

	}
	
	/**
	 * Signed out: rows 2 to 4 are hidden and cache1 is shown. Signed in: the reverse.
	 */
	private void showHideItems() {
		if (model.me == null) {
			item2.setVisibility(View.GONE);
			item3.setVisibility(View.GONE);
			item4.setVisibility(View.GONE);
			cache1.setVisibility(View.VISIBLE);
		} else {
			item2.setVisibility(View.VISIBLE);
			item3.setVisibility(View.VISIBLE);
			item4.setVisibility(View.VISIBLE);
			cache1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The ad is requested only on a tablet, matching resumeAdMobInView in onCreateView.
		if (onTablet)
			requestAdMob();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Posting the scroll makes it run after the view's pending work such as layout, so the
		// saved offset is applied to measured content.
		scroll.post(new Runnable() {

			@Override
			public void run() {
				scroll.scrollTo(0, position);
			}
		});
	}

	@Override
	public void onDestroy() {
		// The field is cleared after unregistering, which matches the null check that guards
		// registration.
		if (broadcastReceiverMe != null) {
			getActivity().unregisterReceiver(broadcastReceiverMe);
			broadcastReceiverMe = null;
		}
		super.onDestroy();
	}
}
