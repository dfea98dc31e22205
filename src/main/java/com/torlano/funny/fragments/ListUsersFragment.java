/*
 * Shows one list of members picked by type, with the same type driving the bar title, the cached
 * list, the API call and the info column of each row. onCreate reads the arguments and loads the
 * cached list, onCreateView builds the list with an adapter that reads the arrayListUsers field,
 * and each onStart asks the server again. A successful reply replaces that field and refreshes the
 * adapter. A click opens the member's profile, pushed as a screen on tablets or in a new activity
 * on phones.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.tools.ArabicUtilities;

import java.util.ArrayList;

/**
 * List of members. type 1 lists the followers of idUser and type 2 the members idUser follows;
 * types 5, 6 and 7 are the public rankings (most images, most followers, last connected) and need
 * no user. Tablets set the fields directly; phones pass "idUser" and "type" as arguments. The
 * cached list is shown first, then replaced by the server's reply.
 */
public class ListUsersFragment extends ParentFragment {

	public static final int TYPE_FOLLOWERS = 1;
	public static final int TYPE_FOLLOWED = 2;
	public static final int TYPE_MAX_IMAGES = 5;
	public static final int TYPE_MAX_FOLLOWERS = 6;
	public static final int TYPE_LAST_CONNECTED = 7;

	/**
	 * Only read for TYPE_FOLLOWERS and TYPE_FOLLOWED; the rankings ignore it.
	 */
	public int idUser;
	/**
	 * Must be set before onCreate, because the cache lookup there already depends on it.
	 */
	public int type;

	private ArrayList<InsoliteUser> arrayListUsers;
	private ListView listViewUsers;
	private TextView textViewNoMember;

	/**
	 * Arguments win over fields set directly. A missing key reads as 0, so with arguments but no
	 * "type" the screen gets the default title, no cache and no server call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			idUser = getArguments().getInt("idUser");
			type = getArguments().getInt("type");
		}

		// Any type outside the five constants gives null here, and an empty list takes its place.
		// That keeps the adapter and showHideEmpty from ever reading a null list.
		arrayListUsers = getUsersFromCache();
		if (arrayListUsers == null)
			arrayListUsers = new ArrayList<InsoliteUser>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.list_users_fragment, container, false);

		setBarTitle(getTitle());
		// On phones the back icon is left as the layout has it; only its image is changed below.
		if (onTablet)
			getBackImageView().setVisibility(View.VISIBLE);
		setBackImageView(R.drawable.drawable_back);

		listViewUsers = rootView.findViewById(R.id.listViewUsers);
		listViewUsers.setAdapter(new ListUsersAdapter(getActivity()));
		listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the same field the adapter reads, so after a server reply a
				// click resolves to the row of the new list.
				onClickUser(arrayListUsers.get(position));
			}
		});

		textViewNoMember = rootView.findViewById(R.id.noMember);
		// Decided from the cached rows first, then again when the reply arrives.
		showHideEmpty();

		if (onTablet)
			resumeAdMobInView(rootView);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen refreshes the list.
		listUsers();

		if (onTablet)
			requestAdMob();
	}

	private String getTitle() {
		switch (type) {
			case TYPE_FOLLOWERS:
				return getString(R.string.list_users_followers);
			case TYPE_FOLLOWED:
				return getString(R.string.list_users_subscriptions);
			case TYPE_MAX_IMAGES:
				return getString(R.string.list_users_max_images);
			case TYPE_MAX_FOLLOWERS:
				return getString(R.string.list_users_max_followers);
			case TYPE_LAST_CONNECTED:
				return getString(R.string.list_users_last_connected);
			default:
				return getString(R.string.members);
		}
	}

	private ArrayList<InsoliteUser> getUsersFromCache() {
		switch (type) {
			case TYPE_FOLLOWERS:
				return model.getFollowersFromCache(idUser);
			case TYPE_FOLLOWED:
				return model.getFollowedFromCache(idUser);
			case TYPE_MAX_IMAGES:
				return model.getListMaxImagesCache();
			case TYPE_MAX_FOLLOWERS:
				return model.getListMaxFollowersFromCache();
			case TYPE_LAST_CONNECTED:
				return model.getListLastConnectedsFromCache();
			default:
				return null;
		}
	}

	private void listUsers() {
		Model.ListUsersOnCompletionListener listener = new Model.ListUsersOnCompletionListener() {
			@Override
			public void onCompletion(boolean success, ArrayList<InsoliteUser> result) {
				// The reply can arrive after the fragment is detached; its views are then gone.
				if (isAdded()) {
					// A failed or unreadable reply keeps the cached rows on screen.
					if (success && result != null) {
						// The field is replaced rather than filled, and the adapter reads it on
						// each call, so notifyDataSetChanged is enough to show the new rows.
						arrayListUsers = result;
						((BaseAdapter) listViewUsers.getAdapter()).notifyDataSetChanged();
					}
					showHideEmpty();
				}
			}
		};

		// An unknown type makes no call, and the screen keeps the empty state.
		switch (type) {
			case TYPE_FOLLOWERS:
				model.apiListFollowers(idUser, listener);
				break;
			case TYPE_FOLLOWED:
				model.apiListFollowed(idUser, listener);
				break;
			case TYPE_MAX_IMAGES:
				model.apiListMaxImages(listener);
				break;
			case TYPE_MAX_FOLLOWERS:
				model.apiListMaxFollowers(listener);
				break;
			case TYPE_LAST_CONNECTED:
				model.apiListLastConnected(listener);
				break;
		}
	}

	/**
	 * The empty-state text and the list are shown exclusively.
	 */
	private void showHideEmpty() {
		// For example, a reply with 0 members shows the text and hides the list, while 3 members
		// do the reverse.
		textViewNoMember.setVisibility(arrayListUsers.size() > 0 ? View.GONE : View.VISIBLE);
		listViewUsers.setVisibility(arrayListUsers.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the member's profile: pushed in MainActivity on tablets, in GenericActivity on phones.
	 */
	private void onClickUser(InsoliteUser user) {
		if (onTablet) {
			MemberFragment fragment = new MemberFragment();
			// These fields carry the same values that the phone branch puts in the intent extras.
			fragment.comeFromMessages = false;
			fragment.userId = user.getIdUser();
			fragment.userName = user.getFullName();
			fragment.userGender = user.getGender();
			((MainActivity) getActivity()).ajouterFragmentMobile(fragment);
		} else {
			Intent intent = new Intent(getActivity(), GenericActivity.class);
			intent.putExtra("comeFromMessages", false);
			intent.putExtra("userId", user.getIdUser());
			intent.putExtra("userName", user.getFullName());
			intent.putExtra("userGender", user.getGender());
			intent.putExtra("CLASS", MemberFragment.class.getName());
			startActivity(intent);
			// Called after startActivity, so it sets the animation of the activity that was just
			// launched.
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	private class ListUsersAdapter extends BaseAdapter {

		private final Activity context;

		ListUsersAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The field is never null after onCreate; the check only guards calls made before it.
			if (arrayListUsers != null)
				return arrayListUsers.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return arrayListUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position stands in for one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A recycled row already holds its views in the tag, which saves calling findViewById
			// again.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.item_list_user, null);
				holder = new ViewHolder();
				holder.imageViewGender = rowView.findViewById(R.id.img);
				holder.textViewName = rowView.findViewById(R.id.textViewName);
				holder.textViewInfo = rowView.findViewById(R.id.textViewInfo);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			InsoliteUser insoliteUser = arrayListUsers.get(position);
			if (insoliteUser != null) {
				// Same icons as the blocked users list; any other code gets the unknown icon.
				if ("MOD".equals(insoliteUser.getGender())) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_w);
				} else if ("M".equals(insoliteUser.getGender())) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_m);
				} else if ("F".equals(insoliteUser.getGender())) {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_f);
				} else {
					holder.imageViewGender.setImageResource(R.drawable.momo_gender_u);
				}

				holder.textViewName.setText(ArabicUtilities.reshapeSentence(insoliteUser.getFullName()));

				// A ranking shows the value it is ranked by; the follow lists show the name only.
				String info;
				switch (type) {
					case TYPE_MAX_IMAGES:
						// Each ranking formats its own value with the activity, which is needed to
						// read its strings.
						info = insoliteUser.displayNbImages(context);
						break;
					case TYPE_MAX_FOLLOWERS:
						info = insoliteUser.getFollowers(context);
						break;
					case TYPE_LAST_CONNECTED:
						info = insoliteUser.getLastConnectionString(context);
						break;
					default:
						info = "";
				}
				holder.textViewInfo.setText(info);
				// The follow lists always get "", so their rows hide the info line and show the
				// name alone.
				holder.textViewInfo.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
			}

			return rowView;
		}

		private class ViewHolder {
			ImageView imageViewGender;
			TextView textViewName;
			TextView textViewInfo;
		}
	}
}
