/*
 * Shows the signed-in user's blocked users in a list and lets each one be unblocked. onCreate
 * fills the list from the model's cache, or with an empty list, and then starts a server fetch,
 * but only when model.me is set. The fetch callback swaps in the new list, refreshes the adapter
 * and switches between the list and the empty-state text. The hosting SetupActivity's right button
 * toggles an edit flag that the adapter reads to show or hide each row's unblock button. A
 * successful unblock refetches the whole list.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteUser;

import java.util.ArrayList;

public class ListBlockedUsersFragment extends ParentFragment {

	private ListView listViewBlockedUsers;
	/**
	 * Adapter's backing data; each successful fetch replaces it as a whole, and getCount, getItem
	 * and getView all read this field directly.
	 */
	private ArrayList<InsoliteUser> arrayListBlockedUsers;
	private TextView textViewNoMember;
	/**
	 * Edit mode: when true, every bound row shows its unblock button. It is reset in onCreateView
	 * so the flag matches the freshly set button text.
	 */
	private boolean unblockUser = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (model.me != null) {
			arrayListBlockedUsers = model.getBlockedUsersFromCache();

			// A null cache result becomes an empty list so the size check in the fetch callback
			// cannot fail.
			if (arrayListBlockedUsers == null) {
				arrayListBlockedUsers = new ArrayList<>();
			}
			listBlockedUsers();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.list_blocked_users, container, false);

		if (onTablet) {
			setBarTitle(getString(R.string.blocked_users));
		} else {
			setBarTitle(getString(R.string.blocked_users_for_mobile));
		}
		setBackImageView(R.drawable.drawable_back);

		textViewNoMember = rootView.findViewById(R.id.noMember);
		unblockUser = false;
		((SetupActivity) getActivity()).setRightButtonText(getResources().getString(R.string.modify));
		((SetupActivity) getActivity()).setRightButtonClicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag and the button label flip together, and notifyDataSetChanged re-runs
				// getView so every visible row's unblock button follows the new flag.
				if (unblockUser) {
					unblockUser = false;
					((SetupActivity) getActivity()).setRightButtonText(getResources().getString(R.string.modify));
				} else {
					unblockUser = true;
					((SetupActivity) getActivity()).setRightButtonText(getResources().getString(R.string.done));
				}
				((BaseAdapter) listViewBlockedUsers.getAdapter()).notifyDataSetChanged();
			}
		});

		listViewBlockedUsers = rootView.findViewById(R.id.listViewBlockedUsers);

		listViewBlockedUsers.setAdapter(new ListBlockedUserAdapter(getActivity()));

		return rootView;
	}

	/**
	 * isAdded drops a callback that arrives after the fragment is detached. On failure the
	 * previous list, cached or empty, stays and still drives the empty-state choice below.
	 */
	private void listBlockedUsers() {
		model.apiListBlockedUsers(new Model.ListUsersOnCompletionListener() {

			@Override
			public void onCompletion(boolean success, ArrayList<InsoliteUser> result) {
				if (isAdded()) {
					if (success && result != null) {
						arrayListBlockedUsers = result;
						((BaseAdapter) listViewBlockedUsers.getAdapter()).notifyDataSetChanged();
					}

					// An empty list hides the right button, since there is nothing to unblock, and
					// shows the no-member text.
					if (arrayListBlockedUsers.size() == 0) {
						((SetupActivity) getActivity()).setRightButtonVisibility(View.GONE);
						textViewNoMember.setVisibility(View.VISIBLE);
					} else {
						((SetupActivity) getActivity()).setRightButtonVisibility(View.VISIBLE);
						textViewNoMember.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private class ListBlockedUserAdapter extends BaseAdapter {

		private final Activity context;

		ListBlockedUserAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (arrayListBlockedUsers != null) {
				return arrayListBlockedUsers.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return arrayListBlockedUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// View holder pattern: a new row stores its child views in its tag, so recycled rows
			// skip findViewById.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.item_list_blocked_user, null);
				holder = new ViewHolder();
				holder.imageViewGender = rowView.findViewById(R.id.img);
				holder.textViewName = rowView.findViewById(R.id.textViewName);
				holder.buttonUnblock = rowView.findViewById(R.id.unblockUser);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final InsoliteUser insoliteUser = arrayListBlockedUsers.get(position);
			// A null entry is returned without rebinding.
			if (insoliteUser != null) {
				// "MOD", "M" and "F" each select their own icon; any other value gets
				// momo_gender_u.
				if (insoliteUser.getGender().equals("MOD")) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_w);
				} else if (insoliteUser.getGender().equals("M")) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_m);
				} else if (insoliteUser.getGender().equals("F")) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_f);
				} else {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_u);
				}

				holder.textViewName.setText(insoliteUser.getFullName());

				if (unblockUser) {
					holder.buttonUnblock.setVisibility(View.VISIBLE);
				} else {
					holder.buttonUnblock.setVisibility(View.GONE);
				}

				// The listener is set again on every bind so that a recycled row acts on the user
				// it now shows, held in the final local.
				holder.buttonUnblock.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						model.apiDeleteBlockedUser(insoliteUser.getIdUser(), new Model.ApiOnCompletionListener() {

							@Override
							public void onCompletion(boolean success, Object result) {
								if (isAdded()) {
									// The result is cast to Boolean. A success refetches the list
									// rather than removing the row locally, which also updates the
									// empty state; any failure shows the no-connection alert.
									if (success && (Boolean) result) {
										listBlockedUsers();
									} else {
										displayNoConnectionAlert();
									}
								}
							}
						});
					}
				});

			}

			return rowView;
		}

		private class ViewHolder {
			ImageView imageViewGender;
			Button buttonUnblock;
			TextView textViewName;
		}

	}

}
