/*
 * Lists the user's message contacts and opens the conversation with the one tapped. The list
 * starts from the model's cache, and onStart refreshes it from the API when a user is logged in,
 * otherwise it offers a dialog leading to the login screen. Two receivers registered on the
 * activity in onCreate keep it current: a new private message plays a sound and reloads, and a
 * login or logout either empties the list or reloads it. Each refresh replaces the field, toggles
 * between the empty-text view and the list, and passes the new list to the adapter.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.adapters.MessageUtils;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteContact;

import java.util.ArrayList;

public class ListContactsFragment extends ParentFragment implements MessageUtils.ListContactsAdapterListener {
	private ArrayList<InsoliteContact> arrayListContact;
	private ListView listViewContact;	
	private TextView emptyText;
	/**
	 * Kept in fields so onDestroy can unregister exactly the receivers registered in onCreate.
	 */
	private BroadcastReceiver broadcastReceiverNewPrivateMessage;
	private BroadcastReceiver broadcastLoginLogout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    arrayListContact = model.getContactsFromCache();
	    if (arrayListContact == null)
	    	arrayListContact = new ArrayList<InsoliteContact>();
	    
	    // The null checks keep a receiver that is already held from being registered a second
	    // time.
	    if (broadcastReceiverNewPrivateMessage == null){
			broadcastReceiverNewPrivateMessage = new BroadcastReceiver() {		 
				@Override 
				public void onReceive(Context context, Intent intent) {
					// Broadcasts arriving while the fragment is not started are ignored, so no
					// sound plays then; onStart reloads the list anyway.
					if ((intent.getAction().equals(G.BROADCAST_NEW_PRIVATE_MESSAGE)) && (isStarted)){
						model.playReceiveSound();
						updateListContacts();
					}
				}
			};		
			 			
			IntentFilter intentFilter = new IntentFilter();			
			intentFilter.addAction( G.BROADCAST_NEW_PRIVATE_MESSAGE);
						
			// Registered as not exported, so only broadcasts sent from inside the app reach it.
			ContextCompat.registerReceiver(getActivity(), broadcastReceiverNewPrivateMessage, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	    
	    if (broadcastLoginLogout == null){
			broadcastLoginLogout = new BroadcastReceiver() {		 
				@Override 
				public void onReceive(Context context, Intent intent){				    
					// A null user means logout: the list is emptied locally without calling the
					// API.
					if (model.me == null){
						arrayListContact = new ArrayList<InsoliteContact>();
						emptyText.setVisibility(arrayListContact.size() > 0 ? View.GONE : View.VISIBLE);
						listViewContact.setVisibility(arrayListContact.size() > 0 ? View.VISIBLE : View.GONE);
						((MessageUtils.ListContactsAdapter)listViewContact.getAdapter()).setArrayList(arrayListContact);
					}
					else
						updateListContacts();
				}
			};
			
			IntentFilter intentFilter = new IntentFilter();			
			intentFilter.addAction( G.BROADCAST_LOGIN_LOGOUT);
			ContextCompat.registerReceiver(getActivity(), broadcastLoginLogout, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);			 			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState);
		
		View view = inflater.inflate( R.layout.list_contacts_fragment, container, false);
		setBarTitle( getString(R.string.messages));
		
		setBackImageView(R.drawable.drawable_back);		
		listViewContact = view.findViewById( R.id.listViewListContacts);
		// The adapter holds its own reference to the list, so every later replacement of the field
		// is also passed to it through setArrayList.
		listViewContact.setAdapter(new MessageUtils.ListContactsAdapter(getActivity(), arrayListContact));
		listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onClickContact( arrayListContact.get(position));
			}
		});
		
		emptyText = view.findViewById( R.id.noMessage);
		// Exactly one of the empty-text view and the list is visible, chosen by whether there are
		// contacts.
		emptyText.setVisibility(arrayListContact.size() > 0 ? View.GONE : View.VISIBLE);
		listViewContact.setVisibility(arrayListContact.size() > 0 ? View.VISIBLE : View.GONE);
		
		return view;
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// Without a logged-in user there is nothing to load; the dialog's OK opens the login
		// screen, and Cancel just closes it.
		if (model.me == null){
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.login)
				.setMessage(R.string.connection_to_read_message)
				.setNegativeButton(R.string.cancel, null)				
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {					   
					   Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
			    	   startActivity( intent);
			    	   getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
				   }
				})						   
				.show();		
		}
		else {
			updateListContacts();
		}
	}

	
	@Override
	public void onResume() {		
		super.onResume();				
	}
	
	
	@Override
	public void onClickContact(InsoliteContact contact) {
		Intent intent = new Intent( getActivity(), GenericActivity.class);
		intent.putExtra("CLASS", ListMessagesFragment.class.getName());
		intent.putExtra("comeFromProfile", false);
		intent.putExtra("contactId", contact.getIdUser());
		intent.putExtra("contactName", contact.getFullName());
		intent.putExtra("contactGender", contact.getGender());
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	
	private void updateListContacts(){
		model.apiListContacts(new Model.ListContactsOnCompletionListener() {	
			@Override
			public void onCompletion(boolean result, ArrayList<InsoliteContact> arrayListContact) {
				// Failed calls and callbacks arriving after the fragment is detached leave the
				// current list and views untouched.
				if ( (isAdded()) && (result)) {
					
					if (arrayListContact != null) {
						ListContactsFragment.this.arrayListContact = arrayListContact;
						emptyText.setVisibility(ListContactsFragment.this.arrayListContact.size() > 0 ? View.GONE : View.VISIBLE);
						listViewContact.setVisibility(ListContactsFragment.this.arrayListContact.size() > 0 ? View.VISIBLE : View.GONE);
						((MessageUtils.ListContactsAdapter)listViewContact.getAdapter()).setArrayList(ListContactsFragment.this.arrayListContact);
					}					
				}
			}
		});
	}
	
	
	@Override
	public void onDestroy() {
		// Unregistered from the same activity they were registered on, then set to null so the
		// null checks in onCreate register them again if it runs again.
		if (broadcastReceiverNewPrivateMessage != null){
			getActivity().unregisterReceiver(broadcastReceiverNewPrivateMessage);
			broadcastReceiverNewPrivateMessage = null;
		}
		
		if (broadcastLoginLogout != null){
			getActivity().unregisterReceiver(broadcastLoginLogout);
			broadcastLoginLogout = null;
		}
		
		super.onDestroy();
	}
}
