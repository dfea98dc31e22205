/*
 * Shows one chat wall: a list of posts, a text field with a send button, and polling for new
 * posts. On start, updateWallMessages asks the model for posts after lastId and merges the unseen
 * ones by id into arrayListMessagesWall, which the list adapter also holds. It keeps at most 100
 * posts, scrolls to the newest, and re-arms a 10 second handler timer while the fragment is
 * started; onStop cancels that timer. A broadcast naming this wall triggers an immediate read.
 * Sending appends the new post locally on success, and the adapter callbacks open a member profile
 * or a report flow.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.adapters.WallUtils;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteWallPost;

import java.util.ArrayList;
import java.util.Date;

public class WallFragment extends ParentFragment implements WallUtils.ListMessageWallAdapterListener
{
	/**
	 * Wall id read from the arguments, 0 if there are none. It is compared with the id in
	 * broadcasts and captured by each read callback.
	 */
	private int idWall = 0;
    /**
     * Highest post id seen so far, passed to apiWallRead on each poll. It only ever grows.
     */
    private int lastId = 0;
    /**
     * Becomes true after the first completed read, so the tic sound is skipped for the initial
     * load and played only for later arrivals.
     */
    private boolean readApiWasCalledOneTimeAtLeast = false;
    /**
     * Kept oldest first and newest last, which is why scrolling targets size-1 and trimming
     * removes index 0.
     */
    private ArrayList<InsoliteWallPost> arrayListMessagesWall;
	
    private EditText editTextMessage;
    private ImageView sendButton;
    private ListView listViewMessagesWall;
    private String nameWall = "";

    private BroadcastReceiver broadcastReceiverNewPublicMessage;
    
    /**
     * 10000 ms gives one poll every 10 seconds.
     */
    private final int DELAY = 10000; // in milliseconds
    private Handler handler;
    private Runnable runnableCode;
    
    /**
     * Last measured keyboard state, compared in onGlobalLayout to detect a change.
     */
    private boolean keyboardVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        	idWall = getArguments().getInt("idWall");
        	nameWall = getArguments().getString("nameWall");
		}
        // The bar title always comes from the chat string, whatever the arguments held.
        nameWall = getString(R.string.chat);
        arrayListMessagesWall = new ArrayList<>();
        // Created with no looper argument, so it uses the looper of the thread running onCreate,
        // and the runnable runs on that thread.
        handler = new Handler();
        // Each run reads the wall, and the read's callback schedules the next run, which forms the
        // polling loop.
        runnableCode = new Runnable() {
            @Override
            public void run() {
            	updateWallMessages();
            }
        };
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.list_message_wall_fragment, container, false);
		
		if (onTablet)
		{
			getBackImageView().setVisibility(View.GONE);
		}
		else
		{
			setBackImageView(R.drawable.drawable_back);
		}
		
		// Keyboard detection: keypad height is the root height minus the visible frame height. For
		// example, a root of 1920 with a visible frame of 1000 gives 920, which is more than
		// 1920/3 = 640, so the keyboard counts as visible.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
	        public void onGlobalLayout() {
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				int screenHeight = view.getRootView().getHeight();
				int keypadHeight = screenHeight - (r.bottom - r.top);
				boolean visible = keypadHeight > screenHeight / 3;
				
				// True whenever visibility flips in either direction; the list then jumps to its
				// last row so the newest post stays in view.
				if((visible && !keyboardVisible) || (keyboardVisible && !visible)) {
					listViewMessagesWall.setSelection(listViewMessagesWall.getAdapter().getCount() - 1);
				}
				keyboardVisible = visible;
	        }
	    });
		
		editTextMessage = view.findViewById(R.id.publicMessage);
		// The login and validation check runs on ACTION_UP. Returning false lets the EditText
		// still handle the touch itself.
		editTextMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					OnTouchListenerTextMessage(v);
				}
				return false;
			}
		});
		editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return onEditorActionEditTextMessage(v, actionId, event);
			}
		});
		
		// The send button is enabled only when the trimmed text is non-empty. For example, "   "
		// leaves it disabled at alpha 0.5.
		editTextMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void afterTextChanged(Editable s){
				String trimmedToControlButton = editTextMessage.getText().toString().trim();
				sendButton.setEnabled(!(trimmedToControlButton.length() == 0));
				sendButton.setAlpha((trimmedToControlButton.length() == 0) ? 0.5f : 1.0f);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		});
		
		sendButton = view.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		// The watcher fires only on changes, so the initial empty-field state has to be set here.
		sendButton.setEnabled(false);
		sendButton.setAlpha(0.5f);
									
		setBarTitle(nameWall);
		setNoAds(true);
		setBackImageView(R.drawable.drawable_back);
		
		listViewMessagesWall = view.findViewById(R.id.listViewMessageWall);
		// The adapter receives the same list instance that the read and send callbacks later
		// modify.
		listViewMessagesWall.setAdapter(new WallUtils.ListMessageWallAdapter(getActivity(), arrayListMessagesWall, this));
		((WallUtils.ListMessageWallAdapter)(listViewMessagesWall.getAdapter())).setArrayList(arrayListMessagesWall);
		
		// Created and registered once, then unregistered and nulled in onDestroy.
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
		if (broadcastReceiverNewPublicMessage == null)
        {
        	broadcastReceiverNewPublicMessage = new BroadcastReceiver()
    		{
    			public void onReceive(Context ctx, Intent intent)
    			{
    				if (intent.getAction().equals(G.BROADCAST_NEW_PUBLIC_MESSAGE))
                	{
    					if (intent != null && intent.getExtras() != null)
    					{
    						// "with" carries the wall id as a string. Only a matching id with
    						// alert set cancels the pending poll and reads at once, and that read
    						// re-arms the timer.
    						String with = intent.getExtras().getString("with");
    						boolean alert = intent.getExtras().getBoolean("alert");
    						if (with != null && with.length() > 0)
    						{
    							int idForum = Integer.valueOf(with).intValue();
    							if (idForum == idWall)
    							{
    								if (alert)
    								{
    									stopTimer();
    									updateWallMessages();
    								}
    							}
    						}
    					}
                	}
    			}
    		};
            IntentFilter intentFilterNewPublicMessage = new IntentFilter();
            intentFilterNewPublicMessage.addAction(G.BROADCAST_NEW_PUBLIC_MESSAGE);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverNewPublicMessage, intentFilterNewPublicMessage, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
		
		return view;
	}	
			
	/**
	 * Fetches posts newer than lastId and merges them into the shown list.
	 */
	private void updateWallMessages()
	{
    	// Captured so that a callback arriving after idWall has changed, or after the fragment was
    	// detached, changes nothing.
    	int currentWallId = idWall;
    	
    	model.apiWallRead(idWall, lastId, new Model.ListWallPostsOnCompletionListener() {
	        public void onCompletion(boolean success, ArrayList<InsoliteWallPost> arrayList)
	        {
	        	if (currentWallId == idWall && isAdded())
	        	{
		        	if (success && arrayList != null)
			    	{				
		        		boolean newNewsGrabbed = false;
			    		// Merges by id. For example, with 5 and 6 already shown and a response of
			    		// 6 and 7, only 7 is added and lastId becomes 7. lastId is raised even for
			    		// posts that were already present.
			    		for(int k = 0; k < arrayList.size(); k++)
			    		{
			    			int idMessage = arrayList.get(k).getId();
		    				boolean messageAlreadyExists = false;
		    				for(int j = 0; j < arrayListMessagesWall.size(); j++)
		    				{
		    					InsoliteWallPost message = arrayListMessagesWall.get(j);
		    					if (idMessage == message.getId())
		    					{
		    						messageAlreadyExists = true;
		    						break;
		    					}
		    				}
		    				if (!messageAlreadyExists)
		    				{
		    					arrayListMessagesWall.add(arrayList.get(k));
		    					newNewsGrabbed = true;
		    				}
			    			
			    			if (idMessage > lastId)
				        	{
			    				lastId = idMessage;
				        	}
			    		}
			    		// keep only the 100 most recent messages
			    		while (arrayListMessagesWall.size() > 100)
			    		{
			    			// Drops the oldest posts first; with 103 posts, three are removed.
			    			arrayListMessagesWall.remove(0);
			    		}
			    		
			    		// The list is refreshed, the sound played and the view scrolled only when
			    		// at least one new post arrived.
			    		if (newNewsGrabbed)
			    		{
				    		((WallUtils.ListMessageWallAdapter)(listViewMessagesWall.getAdapter())).setArrayList(arrayListMessagesWall);
							if (readApiWasCalledOneTimeAtLeast)
			    			{
								model.playTicSound();
			    			}
							listViewMessagesWall.setSelection(arrayListMessagesWall.size()-1);
			    		}
			    		readApiWasCalledOneTimeAtLeast = true;
			        }
		        	// The next poll is scheduled after every completed read for this wall, whether
		        	// it succeeded or failed, as long as isStarted is true.
		        	if (isStarted)
		        	{
		        		startTimer();
		        	}
		        }
	        }
	    });
	}
	
	private boolean onEditorActionEditTextMessage(TextView v, int actionId, KeyEvent event)
	{
		// Masking strips the flag bits from actionId, so both the Done and Send keys send.
		// Returning true consumes every editor action.
		if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) ||
			((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND))
		{
			sendMessage();
		}
		return true;
	}
	
	private void sendMessage()
	{
		// The text is trimmed, and an empty result returns before any dialog is shown.
		final String message = editTextMessage.getText().toString().trim(); 
		if (message.length() == 0)
		{
			return;
		}
		// This indeterminate progress dialog is dismissed in the callback only while the fragment
		// is still added.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sending_message), true);
		
		hideKeyboard(editTextMessage);
		
		model.apiWallWrite(idWall, message, new Model.ApiOnCompletionListener() {
            public void onCompletion(boolean success, Object object)
            {
            	if (isAdded())
            	{
            		dismissDialogSafely(dialog);
                	
                	if (success && object != null)
                	{
                		// On success the object is the new post's id as an Integer. The post is
                		// built from model.me so it shows at once, and a later poll that returns
                		// the same id skips it as a duplicate.
                		int idMessage = ((Integer)object).intValue();
                		InsoliteWallPost newMessage = new InsoliteWallPost();
                		newMessage.setUserId(model.me.getIdUser());
                		newMessage.setUserName(model.me.getFullName());
                		newMessage.setGender(model.me.getGender());
                		newMessage.setText(message);
                		newMessage.setId(idMessage);
                		newMessage.setDate(model.getStringUTCFromDate(new Date()));
                		// This append does not apply the 100-post cap; the next read trims the
                		// list.
                		arrayListMessagesWall.add(newMessage);
                		((BaseAdapter)(listViewMessagesWall.getAdapter())).notifyDataSetChanged();
                		model.playTicSound();
						
						listViewMessagesWall.setSelection(arrayListMessagesWall.size()-1);
						
						editTextMessage.setText("");
                	}
                	else
                	{
                    	// On failure the object may hold an Integer status: 1 means the account is
                    	// restricted, 2 means the wall is closed. Anything else, including a null
                    	// object read as 0, shows the no-connection alert.
                    	int status = 0;
                		if (object != null)
                		{
                    		status = ((Integer)object).intValue();
                		}
                		
                		if (status == 1)
                		{
                			new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.account_restricted_chat).setPositiveButton(R.string.ok, null).show();
                		}
                		else if (status == 2)
                		{
                			new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.wall_closed).setPositiveButton(R.string.ok, null).show();
                		}
                		else
                		{
                			displayNoConnectionAlert();
                		}
                	}
            	}
            }
        });
	}
	
	/////////////////////// UI Listeners ///////////////////////
	
	private void OnTouchListenerTextMessage(View v)
	{
		// Focus is enabled only for a logged-in, validated user. Otherwise a dialog offers the
		// login screen or the validation screen.
		if (model.me == null)
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.login).setMessage(R.string.connection_to_add_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
				}
			}).show();
		}
		else
		{
			if (model.me.isValidated())
			{
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
			}
			else
			{
				new AlertDialog.Builder(getActivity()).setTitle(R.string.validation_account).setMessage(R.string.validate_account_to_add_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
                	 	Intent intent = new Intent(getActivity(), SetupActivity.class);
                        // SetupActivity is told which fragment to show through the "CLASS" extra,
                        // plus a flag naming this entry point.
                        intent.putExtra("CLASS", ValidateMyAccountFragment.class.getName());
                        intent.putExtra("fromMessageComment", true);
                        startActivity(intent);
	                	getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
					}
				}).show();
			}
		}
	}
	
	/////////////////////// Handler ///////////////////////
	
	private void startTimer()
	{
		if (handler != null)
		{
			// Clearing every pending callback first means at most one poll is queued at a time.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(runnableCode, DELAY);
		}
	}
	
	private void stopTimer()
	{
		if (handler != null)
		{
			// Cancels the queued poll. A read already in flight can still re-arm the timer if
			// isStarted is still true when it completes.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/////////////////////// Activity Life Cycle ///////////////////////
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Starts the polling cycle: this read's callback schedules the following ones.
		updateWallMessages();
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onStop()
	{
		// The timer is stopped before super.onStop so that no poll is queued once the fragment
		// stops.
		stopTimer();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		if (broadcastReceiverNewPublicMessage != null)
        {
			// Unregisters the receiver from the activity it was registered on. Nulling it makes a
			// second call skip this block.
			getActivity().unregisterReceiver(broadcastReceiverNewPublicMessage);
			broadcastReceiverNewPublicMessage = null;
        }
		
		super.onDestroy();
	}
	
	/////////////////////// Report Wall Message ///////////////////////
	
	private void reportMessage(final InsoliteWallPost message)
	{
		// Reporting needs a logged-in user. After confirmation it sends the wall id, the post id
		// and the author's id.
		if (model.me != null)
		{
			// confirm
			new AlertDialog.Builder(getActivity()).setTitle(R.string.report).setMessage(R.string.report_wall_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					model.apiReportWallMessage(idWall, message.getId(), message.getUserId(), new Model.ApiOnCompletionListener() {
				        public void onCompletion(boolean success, Object object)
				        {
				        	if (isAdded())
				        	{
					        	if (success)
					        	{
					        		new AlertDialog.Builder(getActivity()).setTitle(R.string.thank_you).setMessage(R.string.report_wall_message_thanks).setPositiveButton(R.string.ok, null).show();
					        	}
					        	else
					        	{
									displayNoConnectionAlert();
					        	}
				        	}
				        }
				    });
				}
			}).show();
		}
		else
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.login).setMessage(R.string.connection_to_report_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
				}
			}).show();
		}
	}
	
	/////////////////////// ListMessageWallAdapterListener ///////////////////////
	
	@Override
	public void onClickUser(InsoliteWallPost wallPost)
	{
		// On a tablet, a MemberFragment is filled through its fields and handed to
		// ajouterFragmentMobile, which requires the host activity to be a MainActivity. On a
		// phone, GenericActivity opens the same fragment from the "CLASS" extra.
		if (onTablet)
		{
			MemberFragment fragment = new MemberFragment();
        	fragment.userId = wallPost.getUserId();
        	fragment.userName = wallPost.getUserName();
        	fragment.userGender = wallPost.getGender();
        	((MainActivity)getActivity()).ajouterFragmentMobile(fragment);
		}
		else
		{
	        Intent intent = new Intent(getActivity(), GenericActivity.class);
	        intent.putExtra("userId", wallPost.getUserId());
	        intent.putExtra("userName", wallPost.getUserName());
	        intent.putExtra("userGender", wallPost.getGender());
	     	intent.putExtra("CLASS", MemberFragment.class.getName());
	        startActivity(intent);
	        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	@Override
	public void onClickReport(InsoliteWallPost wallPost)
	{
		// Both the logged-in and the logged-out branches are handled in reportMessage.
		reportMessage(wallPost);
	}
}
