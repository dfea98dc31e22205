/*
 * Shows a private conversation with one contact, lets the user send text and picture messages, and
 * polls the server for new ones. onCreate finds the contact, takes the list from the model's
 * cache, builds the polling Runnable and registers a receiver for new-message broadcasts.
 * onCreateView wires the input box, the send and picture buttons, the profile/block/delete popup
 * and a list adapter over the same ArrayList. Polling starts in onStart and re-arms itself every
 * DELAY ms while the fragment is started; onStop cancels it. Sent and fetched messages are
 * appended to the shared list, which is pushed to the adapter with setArrayList before the view
 * scrolls to the end.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.adapters.MessageUtils;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.tools.ArabicUtilities;
import com.torlano.funny.tools.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The unqualified model, isStarted and bar, dialog and keyboard helpers used here are inherited
 * from ParentFragment, so model must be set before onCreate runs.
 */
public class ListMessagesFragment extends ParentFragment {

    /**
     * True when this screen was opened from the contact's profile; the "show profile" menu item
     * then goes back to that profile instead of opening another one, and clears the flag.
     */
    private boolean comeFromProfile=false;

    /**
     * Messages in display order, oldest first. The adapter is built on this same instance, so each
     * change is followed by setArrayList on the adapter. After each poll it is trimmed to at most
     * 100 entries.
     */
    private ArrayList<InsoliteContactMessage> arrayListMessage;
    private EditText editTextMessage;
    private ListView listViewMessage;
    private ImageView sendButton;
    /**
     * Highest message id received from the server; each poll passes it to apiListMessages, which
     * receives it as its starting point. onCreate resets it to 0, so the first poll after creation
     * starts from 0.
     */
    private int lastId=0;
    /**
     * 0 means no contact is known: the cache lookup, the name lookup and the popup menu are all
     * skipped.
     */
    private int contactId=0;
    private String contactName="";
    private String contactGender="";
    /**
     * Stays false until the first successful poll, so the receive sound does not play for the
     * messages loaded when the screen opens.
     */
    private boolean readApiWasCalledOneTimeAtLeast =false;

    /**
     * One request code for both the camera and the gallery; onActivityResult tells them apart from
     * the returned Intent, not from this code.
     */
    private static final int SELECT_PICTURE_OR_CAMERA = 1;
    /**
     * Absolute path of the temporary file the camera writes to. It is saved with the instance
     * state because the fragment may be recreated while the camera app is open, and
     * onActivityResult reads it back.
     */
    private String mCurrentPhotoPath;

    private BroadcastReceiver broadcastReceiverNewPrivateMessage;

    private Handler handler;//handler to do periodic task
    private Runnable runnableCode;
    /**
     * Delay between two polls in milliseconds, 10000 ms being 10 seconds.
     */
    private final int DELAY=10000;

    /**
     * Keyboard state seen at the previous layout pass; only a change from this value triggers the
     * scroll to the last message.
     */
    private boolean keyboardVisible=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first and the arguments then override the four contact fields;
        // mCurrentPhotoPath comes only from the saved state, since the arguments never carry it.
        if (savedInstanceState!=null) {
            comeFromProfile=savedInstanceState.getBoolean("comeFromProfile");
            contactId =savedInstanceState.getInt("contactId");
            contactName=savedInstanceState.getString("contactName");
            contactGender=savedInstanceState.getString("contactGender");
            mCurrentPhotoPath=savedInstanceState.getString("mCurrentPhotoPath");
        }
        if (getArguments()!=null) {
            comeFromProfile=getArguments().getBoolean("comeFromProfile");
            contactId=getArguments().getInt("contactId");
            contactName=getArguments().getString("contactName");
            contactGender=getArguments().getString("contactGender");
        }

        // The cache is read before any network call so the conversation appears at once; the first
        // poll in onStart then fills in what the cache lacks.
        if (contactId != 0) {
            //get message from cache
            arrayListMessage=model.getContactsMessageFromCache(contactId);
            if (contactName!=null && contactName.length()!=0) {
                //initialize the bar title with the contactName
                setBarTitle(ArabicUtilities.reshapeSentence(contactName));
            }
            else{
                // No name was passed, so the user info is fetched and the title, name and gender
                // are set when it returns.
                model.apiInfoUser(contactId, new Model.ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Object objFromServer) {
                        // The callback can arrive after the fragment has been detached; isAdded
                        // skips the update in that case.
                        if (isAdded() && success && objFromServer!=null) {
                            InsoliteUser mbr=(InsoliteUser)objFromServer;
                            contactName=mbr.getFullName();
                            contactGender=mbr.getGender();
                            setBarTitle(ArabicUtilities.reshapeSentence(contactName));
                        }
                    }
                });
            }
        }
        // The cache may return null; an empty list keeps the adapter and the merge loop in
        // updateListMessages working on a real list.
        if (arrayListMessage==null) {
            arrayListMessage=new ArrayList<InsoliteContactMessage>();
        }
        // Reset with lastId so the polls started by this instance treat the first answer as the
        // initial load.
        readApiWasCalledOneTimeAtLeast =false;

        //get message from server from lastId
        lastId=0;

        //set up to have a new message each DELAY
        handler = new Handler();
        // The Runnable only polls; the poll's callback schedules the Runnable again through
        // startTimer, which keeps the cycle going.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                updateListMessages();
            }

        };

        // The receiver is created and registered once per fragment instance and unregistered in
        // onDestroy.
        if (broadcastReceiverNewPrivateMessage==null) {//a new message can have arrived
            broadcastReceiverNewPrivateMessage = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(G.BROADCAST_NEW_PRIVATE_MESSAGE)) {
                        if (intent != null && intent.getExtras() != null) {
                            //get data that was transmitted
                            String textMessage = intent.getExtras().getString("text");
                            String withString = intent.getExtras().getString("with");
                            boolean readApi = intent.getExtras().getBoolean("alert");

                            // The "with" extra carries the sender's id as a string; a missing or
                            // empty value makes the broadcast do nothing. A non-numeric value
                            // makes Integer.valueOf throw NumberFormatException.
                            if (withString != null && withString.length() > 0) {
                                final int id = Integer.valueOf(withString);
                                if (id == contactId) {//it is from the good contact
                                    // For the open conversation, a true "alert" extra triggers an
                                    // immediate poll. stopTimer first removes the pending poll so
                                    // two polls are not queued, and the new poll re-arms the timer
                                    // when it completes.
                                    if (readApi) {//we must read the api
                                        stopTimer();
                                        updateListMessages();
                                    }
                                } else {//message from another contact
                                    // A message from another contact plays the receive sound and
                                    // offers to open that conversation in a new GenericActivity,
                                    // with the sender's id as contactId.
                                    model.playReceiveSound();
                                    //show alert to ask if the user want to see the new message

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.new_private_message)
                                            .setMessage(ArabicUtilities.reshapeSentence(textMessage))
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent detailsActivity = new Intent(getActivity(), GenericActivity.class);
                                                    detailsActivity.putExtra("CLASS", ListMessagesFragment.class.getName());
                                                    detailsActivity.putExtra("contactId", id);

                                                    startActivity(detailsActivity);
                                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(G.BROADCAST_NEW_PRIVATE_MESSAGE);
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverNewPrivateMessage, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setNoAds(true);

        // Uses the name known at this point; when it is still being fetched, the apiInfoUser
        // callback in onCreate sets the title later.
        if (contactName!=null) {
            setBarTitle(ArabicUtilities.reshapeSentence(contactName));
        }
		
		View view = inflater.inflate(R.layout.list_messages_with_contact_fragment,container,false);

        // Detects the soft keyboard from the visible window frame: when it is shorter than the
        // root view by more than a third of the root height, the keyboard counts as shown.
        // Example: root height 1920 and visible frame 1000 give a difference of 920, which is
        // above 640, so the keyboard is visible.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout()
                    {
                        Rect r = new Rect();
                        view.getWindowVisibleDisplayFrame(r);


                        int screenHeight = view.getRootView().getHeight();
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        boolean visible = heightDiff > screenHeight / 3;

                        // The list is scrolled to the last message only when the state flips,
                        // either shown to hidden or hidden to shown, so ordinary layout passes
                        // leave the scroll position alone.
                        if ((visible && !keyboardVisible) || (keyboardVisible && !visible)) {//keyboard has been shown or closed, scroll to bottom
                            // listViewMessage is assigned later in this method, and layout passes
                            // only run after the view is attached, which happens after
                            // onCreateView returns.
                            listViewMessage.setSelection(listViewMessage.getAdapter().getCount() - 1);
                        }
                        keyboardVisible = visible;
                    }
                });

        editTextMessage = view.findViewById(R.id.privateMessage);
        editTextMessage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The login and validation check runs once per tap, on ACTION_UP. Returning false
                // leaves the default handling in place, so the cursor and the keyboard still
                // respond.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    OnTouchListenerTextMessage(v);
                }

                // Return false so that the touch can keep being interpreted
                return false;
            }
        });

        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onEditorActionEditTextMessage(v,actionId,event);
            }
        });

        editTextMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // The send button is enabled and fully opaque only when the trimmed text is not empty,
            // so text made only of spaces keeps it disabled at half alpha.
            @Override
            public void afterTextChanged(Editable editable) {
                String message =editTextMessage.getText().toString().trim();
                sendButton.setEnabled(message.length()!=0);
                sendButton.setAlpha(message.length()!=0?1.0f:0.5f);
            }
        });

        sendButton=view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Starts disabled because the box starts empty; afterTextChanged keeps this state in step
        // with the text.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);

        ImageView sendPictureButton=view.findViewById(R.id.chooseTakePicture);
        sendPictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With no logged-in user the picture button does nothing; the login prompt only
                // comes from touching the text box.
                if (model.me!=null){
                    if (model.me.isValidated()) {

                        // The camera/library choice is offered only if some app can handle
                        // ACTION_IMAGE_CAPTURE; otherwise the gallery picker opens straight away.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            //create dialog to choose between library or camera
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final CharSequence[] items = new CharSequence[]{getString(R.string.camera_title), getString(R.string.library_title)};
                            int checkedItem = 0;
                            builder.setSingleChoiceItems(items, checkedItem,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // 0 and 1 follow the order of items: camera first,
                                            // library second.
                                            if (which == 0) {
                                                makeCameraIntent();
                                            } else if (which == 1) {
                                                makeLibraryIntent();
                                            }
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setNegativeButton(R.string.cancel, null);
                            builder.setTitle(getString(R.string.send_picture_title));
                            builder.setCancelable(true);
                            builder.show();

                        } else {
                            makeLibraryIntent();
                        }
                    }
                    else{
                        //ask to activate account to allow to comment
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.validation_account)
                                .setMessage(R.string.validate_account_to_add_private_message)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intentValidate = new Intent(getActivity(), SetupActivity.class);
                                        intentValidate.putExtra("CLASS",ValidateMyAccountFragment.class.getName());
                                        intentValidate.putExtra("fromMessageComment",true);
                                        startActivity(intentValidate);
                                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        setBackImageView(R.drawable.drawable_back);

        //right button
        setRightImageResource(R.drawable.button_view_profil);
        setOnRightClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Without a contact id none of the menu actions have a target, so the popup is not
                // shown.
                if (contactId != 0){

                    PopupMenu popup = new PopupMenu(getActivity(), getRightButtonView());

                    // Inflating the Popup using xml file
                    popup.inflate(R.menu.popup_message);

                    // registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId()==R.id.showProfile){//show contact profile

                                // Opened from the profile: going back returns to that profile
                                // instead of stacking a second one on top of this conversation.
                                if (comeFromProfile){//we come from the profile => back
                                    comeFromProfile=false;
                                    getActivity().onBackPressed();

                                }
                                else {//come from message list => go to profile

                                    Intent detailsActivity = new Intent(getActivity(), GenericActivity.class);
                                    detailsActivity.putExtra("comeFromMessages",true);
                                    detailsActivity.putExtra("userId", contactId);
                                    detailsActivity.putExtra("userName", contactName);
                                    detailsActivity.putExtra("userGender", contactGender);
                                    detailsActivity.putExtra("CLASS", MemberFragment.class.getName());

                                    startActivity(detailsActivity);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }

                            }
                            else if (item.getItemId()==R.id.blockUser){//block user

                                blockUser();

                            }
                            else if (item.getItemId()==R.id.deleteContact){//delete contact

                                // Delete is offered only to a logged-in user. On success the
                                // screen closes with onBackPressed, since the conversation no
                                // longer exists.
                                if (model.me!=null) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.delete_contact)
                                            .setMessage(R.string.delete_contact_message)
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    model.apiDeleteContact(contactId, new Model.ApiOnCompletionListener() {
                                                        public void onCompletion(boolean success, Object objFromServer) {

                                                            if (isAdded()) {
                                                                if (success) {
                                                                    getActivity().onBackPressed();
                                                                } else {
                                                                    displayNoConnectionAlert();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }

                                            })
                                            .show();
                                    }
                            }
                            return true;
                        }
                    });

                    popup.show();//showing popup menu
                }
            }
        });

        // List view
        listViewMessage = view.findViewById(R.id.listViewMessageContact);
        // The adapter receives the same ArrayList instance that the send and poll code later
        // appends to.
        listViewMessage.setAdapter(new MessageUtils.ListMessagesAdapter(getActivity(), arrayListMessage));

        // Opens on the newest message; an empty list is left at the top.
        if (arrayListMessage.size()>0)
            listViewMessage.setSelection(arrayListMessage.size()-1);
		                
		return view;
	}

    /**
     * True when BRAND, PRODUCT and DEVICE joined with "/" exactly match one of the listed entries.
     * Example: brand "generic", product "sdk" and device "generic" give "generic/sdk/generic",
     * which matches the second entry.
     */
    public boolean hasImageCaptureBug() {

        // list of known devices that have the bug
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(android.os.Build.BRAND + "/" +
                android.os.Build.PRODUCT + "/" +
                android.os.Build.DEVICE);

    }

    /**
     * Makes a temporary file and passes its Uri as EXTRA_OUTPUT, so the camera writes the
     * full-size picture there and onActivityResult reads it from mCurrentPhotoPath.
     */
    private void makeCameraIntent(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = model.createTempImageFile();
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();

            Uri photoUri;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                photoUri=FileProvider.getUriForFile(getActivity(),getActivity().getApplicationContext().getPackageName()+".provider",photoFile);
            }
            else {
                photoUri=Uri.fromFile(photoFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {//set to null
            // Without a file, the path is cleared so a later result cannot read a stale picture,
            // and no camera is launched.
            intent = null;
            mCurrentPhotoPath = null;
        }

        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
        }
    }

    /**
     * Opens a picker limited to images; CATEGORY_OPENABLE asks for Uris that can be opened as
     * streams, which sendMessageImage(Uri) needs to decode the bitmap.
     */
    private void makeLibraryIntent(){

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");//only image
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
        }
    }

    /**
     * Saves the contact and the camera file path; onCreate reads them back before applying the
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("comeFromProfile",comeFromProfile);
        savedInstanceState.putInt("contactId", contactId);
        savedInstanceState.putString("contactName", contactName);
        savedInstanceState.putString("contactGender", contactGender);
        savedInstanceState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Asks the server for the messages after lastId and merges them into the list by id. A message
     * is appended only if no message in the list has its id, so messages already added locally by
     * sendMessage are not shown twice. lastId becomes the highest id in the answer. Whether the
     * call succeeds or fails, the next poll is scheduled while the fragment is started.
     */
    private void updateListMessages(){


        model.apiListMessages(contactId, lastId, new Model.ListMessagesOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, ArrayList<InsoliteContactMessage> objFromServer) {

                if (success && objFromServer!=null){
                    int j;

                    boolean change=false;
                    //add messages received from the server, skipping the ones already in the list
                    for (j=0;j<objFromServer.size();j++) {

                        int id = objFromServer.get(j).getId();
                        int k=0;
                        boolean found;

                        // Linear search that stops at the first match, so a merge costs about the
                        // list size times the number of returned messages.
                        for (found=false;k<arrayListMessage.size() && !found;k++){
                            if (id==arrayListMessage.get(k).getId())
                                found=true;
                        }

                        if (!found){
                            arrayListMessage.add(objFromServer.get(j));//new message
                            change=true;
                        }

                        // lastId also advances for messages that were already in the list, so the
                        // next poll does not ask for them again.
                        if (id>lastId)
                            lastId=id;
                    }

                    //verify the length of listMessages that must be maximum 100
                    if (arrayListMessage.size()>100){
                        while (arrayListMessage.size()>100)
                            arrayListMessage.remove(0);
                    }

                    // The adapter is refreshed and the view scrolled only when something was
                    // added, so an empty poll leaves the scroll position alone.
                    if (change) {
                        ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                        // The first successful poll only loads history, so no sound plays for it;
                        // later polls that add messages play the receive sound.
                        if (readApiWasCalledOneTimeAtLeast){//not the first time we call the api
                            model.playReceiveSound();
                        }
                        listViewMessage.setSelection(arrayListMessage.size() - 1);
                    }

                    readApiWasCalledOneTimeAtLeast =true;
                }

                // Scheduled even after a failed call, so polling goes on after a network error.
                if (isStarted) {
                    //set timer to read messages next
                    startTimer();
                }
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera and the gallery both return here with the same request code.
        if (requestCode == SELECT_PICTURE_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                // With EXTRA_OUTPUT set, camera apps usually return no Intent or an empty one, so
                // the image is read from mCurrentPhotoPath.
                if (data==null || (data.getData()==null && data.getExtras()==null)){// Camera capture image, no or empty response intent
                    if (mCurrentPhotoPath!=null){

                        Bitmap bitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
                        if (bitmap!=null)
                            sendMessageImage(bitmap);
                        else {//error
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.sorry)
                                    .setMessage(R.string.image_format)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                    else{
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.sorry)
                                .setMessage(R.string.image_format)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
                else {
                    // A Uri in the result, as the gallery returns it, is decoded through the
                    // content resolver.
                    if (data.getData() != null) {// Gallery image

                        sendMessageImage(data.getData());
                    }
                    else if (data.getExtras() != null) {//Camera capture image

                        // Tries several extra keys in turn and keeps the first one that is not
                        // null.
                        Object rawImage = data.getExtras().get("data");

                        if (rawImage == null) {
                            rawImage = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
                            if (rawImage == null) {
                                rawImage = data.getExtras().get("android.hardware.action.NEW_PICTURE");
                                if (rawImage == null) {
                                    rawImage = data.getExtras().get("com.android.camera.NEW_PICTURE");
                                }
                            }
                        }
                        if (rawImage != null) {
                            // A Uri found in the extras goes through the same decoding path as a
                            // gallery pick.
                            if (rawImage.getClass() == Uri.class || Uri.class.isAssignableFrom(rawImage.getClass())) {

                                sendMessageImage((Uri) rawImage);
                            }
                            else if (rawImage.getClass() == Bitmap.class ||
                                    Bitmap.class.isAssignableFrom(rawImage.getClass())) {

                                Bitmap bitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
                                if (bitmap!=null)
                                    sendMessageImage(bitmap);

                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.sorry)
                                        .setMessage(R.string.image_format)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }

                        } else {//error
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.sorry)
                                    .setMessage(R.string.image_format)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }

                    } else {//error

                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.sorry)
                                .setMessage(R.string.image_format)
                                .setPositiveButton(R.string.ok, null)
                                .show();

                    }
                }
            }
        }
    }

    /**
     * Decodes the picked Uri into a bitmap. A failed decode throws an exception, which is caught
     * and leaves the bitmap null, so the user sees the image-format error instead.
     */
    private void sendMessageImage(Uri imgUri){

        Bitmap bitmap=null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imgUri);
        } catch (Exception exception) {
        }

        if (bitmap!=null) {
            //verify the rotation
            bitmap = model.rotateBitmapIfNeeded(bitmap, getPathFromGalerie(imgUri));
        }

        if (bitmap!=null){
            sendMessageImage(bitmap);

        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sorry)
                    .setMessage(R.string.image_format)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Shows a progress dialog, resizes the picture with bounds of 1024 by 1024, uploads it, and on
     * success appends an IMG message to the list locally.
     */
    private void sendMessageImage(Bitmap bitmap){

        if (bitmap!=null) {

            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.uploading_file), true);

            //resize bitmap
            final Bitmap imageToSend = model.resizeBitmap(bitmap,1024,1024);
            if (imageToSend!=null) {//resize ok

                // Success returns an ImgMessage whose id is the new message id and whose text is
                // the server's name for the image; failure returns an Integer error code or null.
                model.sendMessageImage(imageToSend, contactId, new Model.ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Object objFromServer) {
                        if(isAdded()) {
                            dismissDialogSafely(dialog);
                            if (success){
                                Model.ImgMessage imgMessage=(Model.ImgMessage) objFromServer;
                                if (imgMessage!=null){
                                    //save bitmap in cache
                                    new ImageLoader(getActivity()).saveBitmapToCache(model.getMessageImageURLFromFileName(imgMessage.text),imageToSend);

                                    //add it to the list
                                    InsoliteContactMessage mes= new InsoliteContactMessage();
                                    mes.setId(imgMessage.id);
                                    mes.setIdFrom(model.me.getIdUser());
                                    mes.setIdTo(contactId);
                                    mes.setType("IMG");
                                    mes.setText(imgMessage.text);
                                    // The size recorded is that of the resized image that was
                                    // sent, not the original.
                                    mes.setWidth(imageToSend.getWidth());
                                    mes.setHeight(imageToSend.getHeight());
                                    // The local date is the current time as a UTC string; the
                                    // server's own date is not returned here.
                                    mes.setDate(model.getStringUTCFromDate(new Date()));

                                    // The message carries the server's id, so when a later poll
                                    // returns the same message the duplicate check skips it.
                                    arrayListMessage.add(mes);
                                    ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                                    model.playSentSound();
                                    listViewMessage.setSelection(arrayListMessage.size() - 1);
                                }
                            }
                            else{
                                // A null error object counts as code 0, which falls through to the
                                // no-connection alert.
                                int error=0;
                                if (objFromServer!=null){
                                    error=(int)objFromServer;
                                }
                                // Code 1 means a restricted account and code 2 means the contact
                                // has blocked the user; any other code shows the no-connection
                                // alert.
                                if (error==1) {//restricted account
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.sorry)
                                            .setMessage(R.string.account_restricted_message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                                else if (error==2) {//blocked by user
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.sorry)
                                            .setMessage(R.string.user_blocked)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                                else {
                                    displayNoConnectionAlert();
                                }
                            }
                        }
                    }
                });
            }
            else{//resize make error
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.sorry)
                        .setMessage(R.string.bitmap_null)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

        }
        else{//image is null, problem
            // Reached when a caller passes a null bitmap.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sorry)
                    .setMessage(R.string.select_picture_first)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Only for a logged-in user: asks for confirmation, then sends the block request and reports
     * the result in another dialog.
     */
    private void blockUser(){
        if (model.me!=null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.block_user)
                    .setMessage(R.string.block_user_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.bloquer, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            model.apiAddBlockedUser(contactId,new Model.ApiOnCompletionListener() {
                                public void onCompletion(boolean success, Object objFromServer){
                                    if(isAdded()) {
                                        if (success){
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.blocked_done)
                                                    .setMessage(R.string.blocked_done_message)
                                                    .setPositiveButton(R.string.ok, null)
                                                    .show();
                                        }
                                        else{
                                            displayNoConnectionAlert();
                                        }
                                    }
                                }
                            });
                        }

                    })
                    .show();
        }
    }

    /**
     * Only the action bits are compared, since actionId may carry extra flags. Send and Done both
     * call sendMessage. True is returned for every action, so the event is always treated as
     * handled.
     */
    private boolean onEditorActionEditTextMessage(TextView v, int actionId, KeyEvent event) {

        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE:
                sendMessage();
                break;
            default:

        }

        return true;

    }


    /**
     * Requires model.me to be set; the touch check on the text box keeps users who are not logged
     * in from reaching here with text to send.
     */
    private void sendMessage(){
        final String txt=editTextMessage.getText().toString().trim();

        // Trimmed empty text sends nothing and shows no dialog.
        if (txt.length()!=0) {

            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.sending_message), true);

            hideKeyboard(editTextMessage);

            model.apiSendMessageTxt(model.me.getIdUser(), contactId, txt, new Model.ApiOnCompletionListener() {
                public void onCompletion(boolean success, Object objFromServer) {

                    if (isAdded()) {
                        dismissDialogSafely(dialog);
                        // On success the server returns the new message id as an Integer.
                        if (success && objFromServer != null) {

                            int id = (int) objFromServer;
                            InsoliteContactMessage mes = new InsoliteContactMessage();
                            mes.setId(id);
                            mes.setIdFrom(model.me.getIdUser());
                            mes.setIdTo(contactId);
                            mes.setType("TXT");
                            mes.setText(txt);
                            // A text message has no picture, so its size is 0 by 0.
                            mes.setWidth(0);
                            mes.setHeight(0);
                            mes.setDate(model.getStringUTCFromDate(new Date()));

                            arrayListMessage.add(mes);
                            ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                            model.playSentSound();
                            listViewMessage.setSelection(arrayListMessage.size() - 1);

                            // The input is cleared only after a successful send, so the text stays
                            // in the box when a send fails and the user can try again.
                            editTextMessage.setText("");


                        } else {
                            // Same error codes as for picture messages: 1 means a restricted
                            // account, 2 means blocked by the contact, anything else shows the
                            // no-connection alert.
                            int error = 0;
                            if (objFromServer != null) {
                                error = (int) objFromServer;
                            }
                            if (error == 1) {//restricted account
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.sorry)
                                        .setMessage(R.string.account_restricted_message)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            } else if (error == 2) {//blocked by user
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.sorry)
                                        .setMessage(R.string.user_blocked)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            } else {
                                displayNoConnectionAlert();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * With no logged-in user, offers the login screen. With an account that is not validated,
     * offers account validation. Only a validated account makes the text box focusable so the user
     * can type.
     */
    private void OnTouchListenerTextMessage(View v){

        if (model.me==null){//not connected, to add a private message, we need to be connected
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login)
                    .setMessage(R.string.connection_to_add_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent=new Intent(getActivity(),SelectLoginActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        }
                    })
                    .show();

        }
        else{//connected, to add a private message, we need account to be confirmed
            if (model.me.isValidated()){
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
            else{
                //ask to activate account to allow to comment
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.validation_account)
                        .setMessage(R.string.validate_account_to_add_private_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(getActivity(), SetupActivity.class);
                                intent.putExtra("CLASS",ValidateMyAccountFragment.class.getName());
                                intent.putExtra("fromMessageComment",true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Looks up the DATA column of the Uri through the content resolver. A null Uri gives null, and
     * a null cursor falls back to the Uri's own path.
     */
    public String getPathFromGalerie(Uri contentUri){

        if (contentUri==null)
            return null;

        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(contentUri,proj,null,null,null);
        if (cursor!=null) {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The path is read from the first row only; null without the column or a row.
                return column_index>=0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                // Closed in finally, so the cursor is released on both the return and an
                // exception.
                cursor.close();
            }
        }
        else{
            return contentUri.getPath();
        }
    }

    /**
     * Pending callbacks are removed before posting, so at most one poll is queued at any time.
     */
    private void startTimer(){
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnableCode, DELAY);
        }
    }

    /**
     * Removes the pending poll; a request already sent still calls back, and that callback re-arms
     * the timer only while isStarted is true.
     */
    private void stopTimer(){
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Polls at once each time the screen becomes visible, and that poll's callback starts the
        // timer cycle.
        updateListMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(){
        // Polling stops while the screen is not visible; onStart starts it again.
        stopTimer();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        if (broadcastReceiverNewPrivateMessage!=null) {
            // Unregisters the receiver registered in onCreate and clears the field, which keeps it
            // from being unregistered twice.
            getActivity().unregisterReceiver(broadcastReceiverNewPrivateMessage);
            broadcastReceiverNewPrivateMessage=null;
        }
        super.onDestroy();
    }
}
