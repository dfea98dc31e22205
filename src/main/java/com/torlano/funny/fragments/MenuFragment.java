package com.torlano.funny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.model.G;

/**
 * Main menu, hosted by MainActivity in R.id.fragmentFixe. On phones each entry starts
 * GenericActivity with the fragment class in the "CLASS" extra; on tablets it resets the content
 * pane through MainActivity.ajouterFragmentMenu. Settings always opens the SetupActivity modal.
 * The messages entry shows model.unread, kept current by BROADCAST_COUNT_UNREAD_CHANGED and
 * BROADCAST_LOGIN_LOGOUT.
 */
public class MenuFragment extends ParentFragment {

	private TextView textViewUnread;
	private BroadcastReceiver broadcastReceiverMenu;

	public MenuFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.menu_fragment, container, false);

		// On tablets the bar belongs to the content pane, whose fragment sets its own title.
		if (!onTablet)
			setBarTitle(getString(R.string.app_name));

		textViewUnread = rootView.findViewById(R.id.menuUnread);

		rootView.findViewById(R.id.menuImages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTablet) {
					((MainActivity) getActivity()).ajouterFragmentMenu(new ListCategoriesFragment());
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("CLASS", ListCategoriesFragment.class.getName());
					startActivity(intent);
					// Right after startActivity, so the new screen slides in from the right and
					// the menu out to the left.
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		rootView.findViewById(R.id.menuMembers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTablet) {
					((MainActivity) getActivity()).ajouterFragmentMenu(new ListCategorieMemberFragment());
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("CLASS", ListCategorieMemberFragment.class.getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		// Both message screens ask for a login themselves when nobody is signed in.
		rootView.findViewById(R.id.menuMessages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTablet) {
					((MainActivity) getActivity()).ajouterFragmentMenu(new ContactTabFragment());
				} else {
					// Phones open the contact list, while tablets open ContactTabFragment in the
					// content pane.
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("CLASS", ListContactsFragment.class.getName());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		// The chat is the app's default wall, passed under "idWall" as the push code does.
		rootView.findViewById(R.id.menuChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTablet) {
					WallFragment fragment = new WallFragment();
					Bundle bundle = new Bundle();
					// Read at each click, so a change of the default wall is picked up without
					// rebuilding the menu.
					bundle.putInt("idWall", model.app.getDefaultWallId());
					fragment.setArguments(bundle);
					((MainActivity) getActivity()).ajouterFragmentMenu(fragment);
				} else {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					intent.putExtra("CLASS", WallFragment.class.getName());
					intent.putExtra("idWall", model.app.getDefaultWallId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});

		// Without a "CLASS" extra SetupActivity shows SetupFragment.
		rootView.findViewById(R.id.menuSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SetupActivity.class);
				startActivity(intent);
				// Exit animation 0: the menu stays still while settings slides up over it.
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
			}
		});

		// Shown before the receiver exists, for the count already held.
		showUnread();

		// Registered once per fragment instance and kept until onDestroy. Model sends the unread
		// broadcast after every count and on logout; the login broadcast covers a change of user.
		if (broadcastReceiverMenu == null) {
			// onCreateView runs again when the view is rebuilt for the same instance; the null
			// check keeps a single registration.
			broadcastReceiverMenu = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(G.BROADCAST_COUNT_UNREAD_CHANGED)
							|| intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT)) {
						showUnread();
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(G.BROADCAST_COUNT_UNREAD_CHANGED);
			filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
			// Not exported, so only broadcasts from this app reach the receiver.
			ContextCompat.registerReceiver(getActivity(), broadcastReceiverMenu, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		return rootView;
	}

	/**
	 * The badge is shown only for a signed-in user with unread messages.
	 */
	private void showUnread() {
		if (textViewUnread == null)
			return;

		// me is checked first: a count left over is not shown once nobody is signed in.
		if (model.me != null && model.unread > 0) {
			textViewUnread.setText(String.valueOf(model.unread));
			textViewUnread.setVisibility(View.VISIBLE);
		} else {
			textViewUnread.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also refreshed on return from the screens the entries open.
		showUnread();
	}

	@Override
	public void onDestroy() {
		if (broadcastReceiverMenu != null) {
			// Unregistered from the same activity it was registered with, so it no longer runs for
			// a destroyed fragment.
			getActivity().unregisterReceiver(broadcastReceiverMenu);
			broadcastReceiverMenu = null;
		}
		super.onDestroy();
	}
}
