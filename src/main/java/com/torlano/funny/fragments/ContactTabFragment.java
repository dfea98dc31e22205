/*
 * Shows the logged-in user's contacts beside the message thread with one selected contact, and
 * lets the user send text or pictures to that contact. Picking a contact sets contactId,
 * contactName and contactGender, shows that contact's cached messages, then calls
 * updateListMessages. Each completed poll merges messages by id, keeps at most 100, raises lastId,
 * and schedules the next poll on handler ten seconds later for as long as isStarted holds. Sends
 * go through the model and are appended to the thread locally when the call succeeds. Two
 * broadcast receivers react to login or logout and to incoming private messages by switching,
 * refreshing or clearing this same shared state.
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
import android.content.res.Configuration;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlano.funny.R;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.adapters.MessageUtils;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteContact;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.tools.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Messaging screen. Callers may set comeFromProfile, contactId, contactName and contactGender
 * before onCreate to open straight on one conversation.
 */
public class ContactTabFragment extends ParentFragment
{
    /**
     * No-argument constructor, which the platform needs to recreate a fragment; setup is passed
     * through the public fields, not through constructor arguments.
     */
    public ContactTabFragment() { }
    private ListView listViewContact;
    /**
     * Contact rows backing listViewContact's adapter. updateListContacts and a login replace the
     * whole list, and a logout sets it to null.
     */
    private ArrayList<InsoliteContact> arrayListContact;
    private ListView listViewMessage;
    /**
     * Messages of the selected contact, in the order they were added. updateListMessages trims the
     * list to 100, and it is replaced when the contact changes or is deleted.
     */
    private ArrayList<InsoliteContactMessage> arrayListMessage;
    private EditText editTextMessage;
    private ImageView sendButton;
    /**
     * Request code shared by the camera and the library picker, so onActivityResult has to work
     * out the source from the returned intent.
     */
    private static final int SELECT_PICTURE_OR_CAMERA = 1;
    /**
     * Absolute path of the temp file passed to the camera as EXTRA_OUTPUT. onActivityResult loads
     * the full picture back from this path, and it is null when no temp file could be made.
     */
    private String mCurrentPhotoPath;
    /**
     * When true, a back arrow is shown, and "show profile" pops back to the profile underneath
     * instead of pushing a new MemberFragment; choosing that action clears the flag.
     */
    public boolean comeFromProfile = false;
    /**
     * Id of the selected contact; 0 means none. Sending, picking pictures, the right-button menu
     * and polling all depend on it being non-zero.
     */
    public int contactId = 0;
    public String contactName = "";
    public String contactGender = "";
    /**
     * Highest message id merged so far for the current contact, passed to apiListMessages on each
     * poll. It returns to 0 on contact switch, deletion and logout, so the next poll starts from
     * scratch.
     */
    private int lastId = 0;
    /**
     * False until the first successful poll for the current contact, so messages that arrive with
     * that first load make no sound; later polls that bring new messages play the receive sound.
     */
    private boolean readApiWasCalledOneTimeAtLeast = false;
    private Handler handler;
    /**
     * Polls the selected contact; posted by startTimer and removed by stopTimer. It reads
     * contactId when it runs, not when it is posted.
     */
    private Runnable runnableCode;
    /**
     * Delay between polls in milliseconds: 10 * 1000 = 10000 ms, so a poll runs about ten seconds
     * after the previous one completes.
     */
    private final int DELAY =10*1000;//10 sec
    /**
     * Keyboard state as last measured by the global layout listener. Keeping it lets the listener
     * act only on a change, not on every layout pass.
     */
    private boolean keyboardVisible = false;

    /**
     * Builds the shared state before any view exists: the contact list from cache, the thread from
     * cache, and the poll runnable. It also starts a contact refresh when a user is logged in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (model.me != null)
        {
            // Cache read only when logged in; the cache may return null, which the next check
            // replaces with an empty list.
            arrayListContact = model.getContactsFromCache();
        }
        if (arrayListContact == null)
        {
            // The adapters in onCreateView are built around these lists, so each list gets a
            // non-null value here.
            arrayListContact = new ArrayList<>();
        }
        if (model.me != null)
        {
            updateListContacts();
        }
        if (contactId != 0 && model.me != null)
        {
            // A contactId preset by the caller gets its cached thread shown at once; the first
            // poll fills it in afterwards.
            arrayListMessage = model.getContactsMessageFromCache(contactId);
        }
        if (arrayListMessage == null)
        {
            arrayListMessage = new ArrayList<>();
        }
        // A preset id with no name means the contact's details are unknown. updateInfoUser fetches
        // them, and its callback calls selectContact, which sets contactId again. Clearing
        // contactId here keeps the right-button menu, the placeholder row and polling from acting
        // on a contact that is not yet known.
        if (contactId != 0 && "".equals(contactName))
        {
            updateInfoUser(contactId);
            contactId = 0;
        }
        // Starting with lastId 0 and the flag false makes the first poll fetch from scratch and
        // stay silent.
        readApiWasCalledOneTimeAtLeast = false;
        lastId = 0;
        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // runnableCode runs on that same thread and may touch views.
        handler = new Handler();
        runnableCode = new Runnable()
        {
            @Override
            public void run() {
                // Do something here on the main thread
                if (model.me != null)
                {
                    // Skipped when logged out. Because the poll never runs in that case, its
                    // callback never reschedules, and the chain stops until onStart or a contact
                    // selection starts it again.
                    updateListMessages(contactId);
                }
            }
        };
    }

    /**
     * Inflates the layout, configures the bar buttons, wires both lists, the message field, the
     * send and picture buttons, and registers the two receivers once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.contact_tab_fragment, container, false);
        final View activityRootView = view;
        // Detects the soft keyboard by comparing the root view's height with the visible display
        // frame on each layout pass.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // Example: root height 1920 and visible frame from 0 to 1100 give heightDiff 820.
                // That exceeds 1920 / 3 = 640, so the keyboard counts as visible.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean visible = heightDiff > activityRootView.getRootView().getHeight() / 3;
                // Scrolls only when visibility changes in either direction, so the newest message
                // stays in view as the list resizes.
                if (visible && !keyboardVisible || !visible && keyboardVisible)
                {
                    listViewMessage.setSelection(listViewMessage.getAdapter().getCount() -1);
                }
                keyboardVisible = visible;
            }
        });
        setBarTitle(getActivity().getString(R.string.messages));
        // The back arrow is shown only when the screen was opened from a profile.
        if (comeFromProfile)
        {
            getBackImageView().setVisibility(View.VISIBLE);
            setBackImageView(R.drawable.drawable_back);
        }
        else
        {
            getBackImageView().setVisibility(View.GONE);
        }
        getRightButtonView().setVisibility(View.VISIBLE);
        setRightImageResource(R.drawable.button_view_profil);
        // The right button opens the contact menu only while a contact is selected; with contactId
        // 0 a click does nothing.
        setOnRightClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (contactId != 0)
                {
                    PopupMenu popup = new PopupMenu(getActivity(), getRightButtonView());
                    popup.inflate(R.menu.popup_message);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.showProfile)
                            {
                                // Opened from that contact's profile, the profile is already
                                // underneath, so going back returns to it instead of stacking
                                // another copy.
                                if (comeFromProfile)
                                {
                                    comeFromProfile = false;
                                    getActivity().onBackPressed();
                                }
                                else
                                {
                                    // comeFromMessages tells the new profile screen it was opened
                                    // from here, the mirror of comeFromProfile on this side.
                                    MemberFragment memberFragment = new MemberFragment();
                                    memberFragment.comeFromMessages = true;
                                    memberFragment.userId = contactId;
                                    memberFragment.userName = contactName;
                                    memberFragment.userGender = contactGender;
                                    ((MainActivity) getActivity()).ajouterFragmentMobile(memberFragment);
                                }
                            }
                            else if (item.getItemId() == R.id.blockUser)
                            {
                                blockUser();
                            }
                            else if (item.getItemId() == R.id.deleteContact)
                            {
                                // Deleting needs a logged-in user; when logged out the menu item
                                // does nothing.
                                if (model.me != null)
                                {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.delete_contact)
                                            .setMessage(R.string.delete_contact_message)
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    model.apiDeleteContact(contactId, new Model.ApiOnCompletionListener()
                                                    {
                                                        @Override
                                                        public void onCompletion(boolean success, Object result)
                                                        {
                                                            // The API callback may arrive after the fragment has
                                                            // been detached, so every UI step is guarded by
                                                            // isAdded.
                                                            if (isAdded())
                                                            {
                                                                if (success)
                                                                {
                                                                    // Drops the cached thread, asks for a fresh contact
                                                                    // list, and clears the selection. If that refresh
                                                                    // completes after these resets, contactId is 0 in
                                                                    // its callback, so no placeholder row for the
                                                                    // deleted contact is added back.
                                                                    model.deleteContactsMessageFromCache(contactId);
                                                                    updateListContacts();
                                                                    contactId = 0;
                                                                    contactName = "";
                                                                    contactGender = "";
                                                                    lastId = 0;
                                                                    arrayListMessage = new ArrayList<>();
                                                                    ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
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
                            }
                            // Every menu item is reported as handled, including ones matching none
                            // of the branches.
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });
        // A tap loads a conversation only when logged in and the tapped contact is not already
        // selected, so tapping the open contact does not reset lastId or reload.
        listViewContact = view.findViewById(R.id.listViewListContacts);
        listViewContact.setAdapter(new MessageUtils.ListContactsAdapter(getActivity(), arrayListContact));
        listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                if (model.me != null)
                {
                    if(arrayListContact.get(position).getIdUser() != contactId)
                    {
                        selectContact(arrayListContact.get(position));
                    }
                }
            }
        });
        // The message list adapter starts on the same list object that updateListMessages and the
        // send paths later append to.
        listViewMessage = view.findViewById(R.id.listViewMessageContact);
        listViewMessage.setAdapter(new MessageUtils.ListMessagesAdapter(getActivity(), arrayListMessage));
        // For a preset contact, highlights its row and jumps to the last cached message; with no
        // cached messages no scroll is made.
        if (contactId != 0)
        {
            ((MessageUtils.ListContactsAdapter) listViewContact.getAdapter()).setSelectedContact(contactId);
            if (arrayListMessage.size() > 0)
            {
                listViewMessage.setSelection(arrayListMessage.size() - 1);
            }
        }
        editTextMessage = view.findViewById(R.id.privateMessage);
        // Runs the login, contact and validation checks on finger-up. Returning false leaves
        // normal EditText touch handling in place, so focus and cursor still follow the touch.
        editTextMessage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    OnTouchListenerTextMessage(v);
                }
                return false;
            }
        });
        // Routes keyboard action keys to onEditorActionEditTextMessage, which can send without the
        // button.
        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                return ContactTabFragment.this.onEditorActionEditTextMessage(view, actionId, event);
            }
        });
        // Enables the send button only for text that is not all whitespace. "  " trims to length
        // 0, so the button stays disabled at alpha 0.5; "hi" enables it at alpha 1.
        editTextMessage.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {
                String textMessage = editTextMessage.getText().toString().trim();
                sendButton.setEnabled(textMessage.length() != 0);
                sendButton.setAlpha(textMessage.length() != 0 ? 1f : 0.5f);
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });
        // The field starts empty, and the TextWatcher fires only on changes, so the initial
        // disabled look is set by hand.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);
        // Picture sending goes through the same checks as typing, in order: logged in, contact
        // selected, account validated. Only then is a source offered.
        ImageView chooseTakePicture = view.findViewById(R.id.chooseTakePicture);
        chooseTakePicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (model.me != null)
                {
                    if (contactId == 0)
                    {
                        // popup si pas de conact sélectionner
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.messages)
                                .setMessage(R.string.select_contact_first)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                    else
                    {
                        if (model.me.isValidated())
                        {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With no app able to take a picture, the chooser is skipped and the
                            // library picker opens directly.
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                String[] list = new String[]{getString(R.string.camera_title), getString(R.string.library_title)};
                                // Index 0 of the list is the camera and 1 is the library, matching
                                // the order of the strings built above; the dialog closes after
                                // either choice.
                                builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        if (item == 0) {
                                            makeCameraIntent();
                                        } else if (item == 1) {
                                            makeLibraryIntent();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setTitle(getString(R.string.send_picture_title));
                                builder.setCancelable(true);
                                builder.show();
                            }
                            else
                            {
                                makeLibraryIntent();
                            }
                        }
                        else
                        {
                            // An unvalidated account is offered the validation flow in
                            // SetupActivity, which is told by class name which fragment to show.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.validation_account)
                                    .setMessage(R.string.validate_account_to_add_private_message)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent(getActivity(), SetupActivity.class);
                                            intent.putExtra("CLASS", ValidateMyAccountFragment.class.getName());
                                            intent.putExtra("fromMessageComment", true);
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                        }
                                    }).show();
                        }
                    }
                }
                else
                {
                    // Logged out: the user is offered the login screen instead.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.login)
                            .setMessage(R.string.connection_to_add_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                }
                            }).show();
                }
            }
        });
        // The receiver fields are null until first registered and are cleared in onDestroy, so a
        // view recreated during the fragment's life does not register a second receiver.
        if (broadcastReceiverMe == null)
        {
            broadcastReceiverMe = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Both login and logout arrive under the same action, and model.me tells which
                    // one happened.
                    if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT))
                    {
                        // On logout both lists are set to null, not emptied, and everything
                        // selection-related is reset, the message field closed as when created;
                        // later code that iterates arrayListContact or arrayListMessage relies on a
                        // login having replaced them.
                        if (model.me == null) // logout
                        {
                            editTextMessage.setText("");
                            editTextMessage.setFocusable(false);
                            editTextMessage.setFocusableInTouchMode(false);
                            arrayListContact = null;
                            ((MessageUtils.ListContactsAdapter)listViewContact.getAdapter()).setArrayList(arrayListContact);
                            ((MessageUtils.ListContactsAdapter)listViewContact.getAdapter()).setSelectedContact(0);
                            arrayListMessage = null;
                            ((MessageUtils.ListMessagesAdapter)listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                            lastId = 0;
                            readApiWasCalledOneTimeAtLeast = false;
                            contactId = 0;
                            contactName = "";
                            contactGender = "";
                        }
                        else // login
                        {
                            // Login: reload cached contacts, with an empty list when none are
                            // cached, then refresh from the server.
                            arrayListContact = model.getContactsFromCache();
                            if (arrayListContact == null)
                            {
                                arrayListContact = new ArrayList<>();
                            }
                            updateListContacts();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverMe, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Handles the app's own new-message broadcast; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from inside the app.
        if (broadcastReceiverNewPrivateMessage == null)
        {
            broadcastReceiverNewPrivateMessage = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals(G.BROADCAST_NEW_PRIVATE_MESSAGE))
                    {
                        if (intent != null && intent.getExtras() != null)
                        {
                            // "with" carries the other user's id as a string, and "alert" tells
                            // whether to just notify or to open that conversation.
                            String with = intent.getExtras().getString("with");
                            boolean alert = intent.getExtras().getBoolean("alert");
                            if(with != null && with.length() > 0)
                            {
                                int contact = 0;
                                try{
                                    // A value that does not parse leaves contact at 0, and the
                                    // check below then ignores the broadcast.
                                    contact = Integer.parseInt(with);
                                } catch(NumberFormatException nfe) {}
                                if(contact != 0)
                                {
                                    // A message in the open conversation: any pending poll is
                                    // dropped and a poll runs now. With alert false the flag is
                                    // reset, so that poll plays no sound; with alert true the flag
                                    // is kept, so new messages from it sound as usual.
                                    if (contact == contactId)
                                    {
                                        stopTimer();
                                        if (!alert)
                                        {
                                            readApiWasCalledOneTimeAtLeast = false;
                                        }
                                        updateListMessages(contactId);
                                    }
                                    else
                                    {
                                        // A message from another contact: with alert false the
                                        // screen switches to that contact, found in the list or
                                        // fetched through updateInfoUser; with alert true only the
                                        // receive sound plays. Either way the contact list is
                                        // refreshed.
                                        InsoliteContact tmpContact = null;
                                        if (!alert)
                                        {
                                            for (InsoliteContact tmp : arrayListContact)
                                            {
                                                if (tmp.getIdUser() == contact)
                                                {
                                                    tmpContact = tmp;
                                                    break;
                                                }
                                            }
                                            if (tmpContact != null)
                                            {
                                                selectContact(tmpContact);
                                            }
                                            else
                                            {
                                                updateInfoUser(contact);
                                            }
                                        }
                                        else
                                        {
                                            model.playReceiveSound();
                                        }
                                        updateListContacts();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(G.BROADCAST_NEW_PRIVATE_MESSAGE);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverNewPrivateMessage, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        return view;
    }

    /**
     * Fetches a user by id and turns it into a placeholder contact: TXT type, empty text, dated
     * now in UTC. That contact is then selected, which starts polling its thread. Nothing happens
     * on failure or when the result is null.
     */
    private void updateInfoUser(int user)
    {
        model.apiInfoUser(user, new Model.ApiOnCompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Object result)
            {
                if (isAdded())
                {
                    if (success && result != null)
                    {
                        InsoliteUser u = (InsoliteUser)result;
                        InsoliteContact contact = new InsoliteContact();
                        contact.setIdUser(u.getIdUser());
                        contact.setFullName(u.getFullName());
                        contact.setGender(u.getGender());
                        contact.setDate(model.getStringUTCFromDate(new Date()));
                        contact.setType("TXT");
                        contact.setText("");
                        selectContact(contact);
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation, then blocks the selected contact on the server. The contact stays
     * selected and listed afterwards; failure shows the no-connection alert.
     */
    private void blockUser()
    {
        if (model.me != null)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.block_user)
                    .setMessage(R.string.block_user_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.bloquer, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            model.apiAddBlockedUser(contactId, new Model.ApiOnCompletionListener()
                            {
                                @Override
                                public void onCompletion(boolean success, Object result)
                                {
                                    if (isAdded())
                                    {
                                        if (success)
                                        {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.blocked_done)
                                                    .setMessage(R.string.blocked_done_message)
                                                    .setPositiveButton(R.string.ok, null).show();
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
    }

    /**
     * Replaces the contact list with the server's list when the call succeeds. A failure leaves
     * the current list shown.
     */
    private void updateListContacts()
    {
        model.apiListContacts(new Model.ListContactsOnCompletionListener()
        {
            @Override
            public void onCompletion(boolean success, ArrayList<InsoliteContact> contacts)
            {
                if (isAdded())
                {
                    if (success && contacts != null)
                    {
                        arrayListContact = contacts;
                        // A selected contact with no entry on the server, such as a new
                        // conversation, is put back at the top as a placeholder so it stays listed
                        // and highlighted. Example: contactId 42 and a server list [7, 9] give
                        // [42, 7, 9].
                        if (contactId != 0)
                        {
                            boolean contactExist = false;
                            for(int i = 0 ; i < arrayListContact.size() ; i++)
                            {
                                if (arrayListContact.get(i).getIdUser() == contactId)
                                {
                                    contactExist = true;
                                    break;
                                }
                            }
                            if (!contactExist)
                            {
                                InsoliteContact cont = new InsoliteContact();
                                cont.setIdUser(contactId);
                                cont.setFullName(contactName);
                                cont.setGender(contactGender);
                                cont.setDate(model.getStringUTCFromDate(new Date()));
                                cont.setType("TXT");
                                cont.setText("");
                                arrayListContact.add(0, cont);
                            }
                        }
                        ((MessageUtils.ListContactsAdapter) listViewContact.getAdapter()).setArrayList(arrayListContact);
                        if (contactId != 0)
                        {
                            ((MessageUtils.ListContactsAdapter) listViewContact.getAdapter()).setSelectedContact(contactId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Polls one contact's thread from lastId and merges the result. The contact argument is
     * captured so a reply for a contact no longer selected is dropped instead of being merged into
     * the new thread.
     */
    private void updateListMessages(final int contact)
    {
        model.apiListMessages(contact, lastId, new Model.ListMessagesOnCompletionListener()
        {
            @Override
            public void onCompletion(boolean success, ArrayList<InsoliteContactMessage> messages)
            {
                if (isAdded())
                {
                    // The merge runs only on success, with a list, for the still-selected contact.
                    // The rescheduling at the end runs in every case.
                    if (success && messages != null && contact == contactId)
                    {
                        boolean newMessage = false;
                        // Deduplicates by id against what is already shown, which can hold locally
                        // appended sent messages and cached ones; each check scans the whole list.
                        for (int i = 0; i < messages.size(); i++)
                        {
                            int mId = messages.get(i).getId();
                            boolean exist = false;
                            for(int j = 0 ; j < arrayListMessage.size() ; j++)
                            {
                                if (mId == arrayListMessage.get(j).getId())
                                {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist)
                            {
                                arrayListMessage.add(messages.get(i));
                                newMessage = true;
                            }
                            // lastId tracks the largest id returned, even for duplicates. Example:
                            // lastId 0, shown ids [10, 11], returned [11, 12]: only 12 is appended
                            // and lastId becomes 12.
                            if (mId > lastId)
                            {
                                lastId = mId;
                            }
                        }
                        // Keeps only the newest 100 by removing from the front. Example: 103
                        // messages after a merge means 3 removals, leaving the last 100.
                        if (arrayListMessage.size() > 100)
                        {
                            while (arrayListMessage.size() > 100)
                            {
                                arrayListMessage.remove(0);
                            }
                        }
                        // Refresh work happens only when something was appended. The contact list
                        // is refreshed because its rows carry the latest message, and
                        // apiCountUnread is called with a null listener.
                        if (newMessage)
                        {
                            ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                            if (readApiWasCalledOneTimeAtLeast)
                            {
                                model.playReceiveSound();
                            }
                            listViewMessage.setSelection(arrayListMessage.size() - 1);
                            updateListContacts();
                            model.apiCountUnread(null);
                        }
                        // Set after the first successful poll for this contact, so the sound
                        // condition above applies from the second poll on.
                        readApiWasCalledOneTimeAtLeast = true;
                    }
                    // Each completed poll, successful or not, schedules the next one while the
                    // fragment is started, so a network failure does not end polling.
                    if (isStarted)
                    {
                        startTimer();
                    }
                }
            }
        });
    }

    private void makeCameraIntent()
    {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = model.createTempImageFile();
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            else
                photoURI = Uri.fromFile(photoFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            // With no temp file, the path is cleared and nothing is launched.
            intentCamera = null;
            mCurrentPhotoPath = null;
        }

        if (intentCamera != null)
        {
            // Launches only when some app can handle the capture intent; otherwise the tap has no
            // effect.
            if (intentCamera.resolveActivity(getActivity().getPackageManager()) != null)
            {
                startActivityForResult(intentCamera, SELECT_PICTURE_OR_CAMERA);
            }
        }
    }

    /**
     * Opens the system content picker limited to images. CATEGORY_OPENABLE restricts the results
     * to URIs that can be opened as streams.
     */
    private void makeLibraryIntent()
    {
        Intent intentLibrary = new Intent(Intent.ACTION_GET_CONTENT, null);
        intentLibrary.setType("image/*");
        intentLibrary.addCategory(Intent.CATEGORY_OPENABLE);
        if (intentLibrary.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivityForResult(intentLibrary, SELECT_PICTURE_OR_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery share one request code, so the result is told apart by its shape: a
        // data URI, a URI or bitmap in the extras, or no intent at all or an empty one (a camera
        // writing to EXTRA_OUTPUT).
        if (requestCode == SELECT_PICTURE_OR_CAMERA && resultCode == Activity.RESULT_OK)
        {
            // A result with a data URI or with extras is taken apart below; an intent with
            // neither, or no intent at all, falls through to the camera branch at the end.
            if (data != null && (data.getData() != null || data.getExtras() != null))
            {
                if (data.getData() != null)
                {
                    // A data URI comes from the library picker or from a camera that returns one.
                    sendMessageImage(data.getData());
                }
                else
                {
                    if (data.getExtras() != null)
                    {
                        // Extras are checked under several keys in turn, and the first non-null
                        // value wins; some camera apps return a bitmap in "data".
                        Object photoInfo = data.getExtras().get("data");
                        if (photoInfo == null)
                        {
                            photoInfo = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
                            if (photoInfo == null)
                            {
                                photoInfo = data.getExtras().get("android.hardware.action.NEW_PICTURE");
                                if (photoInfo == null)
                                {
                                    photoInfo = data.getExtras().get("com.android.camera.NEW_PICTURE");
                                }
                            }
                        }
                        if (photoInfo == null)
                        {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.image_format).setPositiveButton(R.string.ok, null).show();
                            return;
                        }
                        // A Uri value is decoded and sent through the same path as a library pick.
                        if (photoInfo.getClass() == Uri.class || Uri.class.isAssignableFrom(photoInfo.getClass()))
                        {
                            sendMessageImage((Uri) photoInfo);
                            return;
                        }
                        else if (photoInfo.getClass() == Bitmap.class || Bitmap.class.isAssignableFrom(photoInfo.getClass()))
                        {
                            Bitmap _bitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
                            if (_bitmap != null)
                            {
                                sendMessageImage(_bitmap);
                            }
                        }
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.image_format).setPositiveButton(R.string.ok, null).show();
                    }
                }
            }
            else // photo avec camera
            {
                // A camera that wrote to EXTRA_OUTPUT and returned nothing else: the picture is
                // read back from the temp file, and a missing path or failed decode shows the
                // format error.
                if (mCurrentPhotoPath != null)
                {
                    Bitmap _bitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
                    if (_bitmap != null)
                    {
                        sendMessageImage(_bitmap);
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.image_format).setPositiveButton(R.string.ok, null).show();
                    }
                }
                else
                {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.image_format).setPositiveButton(R.string.ok, null).show();
                }
            }
        }
    }

    /**
     * Decodes the image behind a URI, turns it upright using the path found for the URI, and sends
     * it. Any decode exception is swallowed, leaves the bitmap null, and ends in the format error
     * dialog.
     */
    private void sendMessageImage(Uri _uri)
    {
        Bitmap _bitmap = null;
        try{ _bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), _uri); }catch(Exception e){}
        if (_bitmap != null)
        {
            // The path may be null when the provider exposes no data column; what
            // rotateBitmapIfNeeded does with that is up to the model.
            _bitmap = model.rotateBitmapIfNeeded(_bitmap, getPathFromGalerie(_uri));
        }
        if (_bitmap != null)
        {
            sendMessageImage(_bitmap);
        }
        else
        {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.image_format).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Uploads a picture to the selected contact. It shows a spinner, resizes with bounds of 1024
     * by 1024, and on success appends an IMG message built from the returned id and file name.
     */
    private void sendMessageImage(final Bitmap bitmap)
    {
        if (bitmap != null)
        {
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.uploading_file), true); // Just a spinner...
            final Bitmap _bitmap = model.resizeBitmap(bitmap, 1024, 1024);
            if (_bitmap != null)
            {
                model.sendMessageImage(_bitmap, contactId, new Model.ApiOnCompletionListener()
                {
                    @Override
                    public void onCompletion(boolean success, Object result)
                    {
                        if (isAdded())
                        {
                            // The spinner is dismissed before any result handling, on both success
                            // and failure.
                            dismissDialogSafely(dialog);
                            if (success)
                            {
                                // On success the result is a Model.ImgMessage: id is the server id
                                // of the new message and text is the stored file name.
                                Model.ImgMessage message = (Model.ImgMessage)result;
                                if (message != null)
                                {
                                    ImageLoader imageLoader = new ImageLoader(getActivity());
                                    // The resized bitmap is stored in ImageLoader's cache under
                                    // the URL built from the returned file name, the same name the
                                    // new IMG message keeps in its text.
                                    imageLoader.saveBitmapToCache(model.getMessageImageURLFromFileName(message.text), _bitmap);
                                    InsoliteContactMessage mess = new InsoliteContactMessage();
                                    mess.setId(message.id);
                                    mess.setIdFrom(model.me.getIdUser());
                                    mess.setIdTo(contactId);
                                    mess.setType("IMG");
                                    mess.setText(message.text);
                                    // The width and height of the resized bitmap are stored on the
                                    // message.
                                    mess.setWidth(_bitmap.getWidth());
                                    mess.setHeight(_bitmap.getHeight());
                                    mess.setDate(model.getStringUTCFromDate(new Date()));
                                    arrayListMessage.add(mess);
                                    ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                                    model.playSentSound();
                                    listViewMessage.setSelection(arrayListMessage.size() - 1);
                                }
                            }
                            else
                            {
                                // On failure the result is an int code or null. A code of 1 means
                                // a restricted account and 2 a block; any other value, including
                                // null read as 0, shows the no-connection alert.
                                int errCode = 0;
                                if (result != null) errCode = (int) result;
                                if (errCode == 1)
                                {
                                    new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.account_restricted_message).setPositiveButton(R.string.ok, null).show();
                                }
                                else if (errCode == 2)
                                {
                                    new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.user_blocked).setPositiveButton(R.string.ok, null).show();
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
            else
            {
                // When the resize returns null, the spinner still has to be closed before the
                // error dialog.
                dismissDialogSafely(dialog);
                new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.bitmap_null).setPositiveButton(R.string.ok, null).show();
            }
        }
        else
        {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.select_picture_first).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Sends on the keyboard's Send or Done action. IME_MASK_ACTION strips the flag bits from
     * actionId first, and every action is reported as handled.
     */
    public boolean onEditorActionEditTextMessage(TextView v, int actionId, KeyEvent event)
    {
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE:
            {
                sendMessage();
            } break;
        }
        return true;
    }

    /**
     * Sends the trimmed field text to the selected contact. Whitespace-only text does nothing,
     * which matches the disabled send button.
     */
    private void sendMessage()
    {
        String textMessage = editTextMessage.getText().toString().trim();
        if (textMessage.length() != 0)
        {
            // The spinner is created before the call so it can be dismissed from the callback.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sending_message), true); // Just a spinner...
            hideKeyboard(editTextMessage);
            // Sending needs a logged-in user, since model.me is used directly; the message field's
            // touch handling asks for login first, and a logout closes the field again.
            model.apiSendMessageTxt(model.me.getIdUser(), contactId, textMessage, new Model.ApiOnCompletionListener()
            {
                @Override
                public void onCompletion(boolean success, Object result)
                {
                    if (isAdded())
                    {
                        dismissDialogSafely(dialog);
                        // On success the result is the new message id, used for the local TXT
                        // message. The same id later lets the poll merge skip it as a duplicate.
                        if (success && result != null)
                        {
                            int messageId = (int)result;
                            InsoliteContactMessage mess = new InsoliteContactMessage();
                            mess.setId(messageId);
                            mess.setIdFrom(model.me.getIdUser());
                            mess.setIdTo(contactId);
                            mess.setType("TXT");
                            mess.setText(textMessage);
                            mess.setWidth(0);
                            mess.setHeight(0);
                            mess.setDate(model.getStringUTCFromDate(new Date()));
                            arrayListMessage.add(mess);
                            ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                            model.playSentSound();
                            listViewMessage.setSelection(arrayListMessage.size() - 1);
                            // Clearing the field fires the TextWatcher, which disables the send
                            // button again.
                            editTextMessage.setText("");
                        }
                        else
                        {
                            // Same error codes as the picture upload: 1 for a restricted account,
                            // 2 for a block, anything else shows the no-connection alert.
                            int errCode = 0;
                            if (result != null) errCode = (int) result;
                            if (errCode == 1)
                            {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.account_restricted_message).setPositiveButton(R.string.ok, null).show();
                            }
                            else if (errCode == 2)
                            {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.user_blocked).setPositiveButton(R.string.ok, null).show();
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
    }

    /**
     * Gates typing. The field becomes focusable only when logged in, a contact is selected, and
     * the account is validated; otherwise the user gets a dialog pointing to login, contact
     * selection or validation.
     */
    public void OnTouchListenerTextMessage(View v)
    {
        if (model.me == null)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login)
                    .setMessage(R.string.connection_to_add_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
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
            if (contactId == 0)
            {
                // popup si pas de conact sélectionner
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.messages)
                        .setMessage(R.string.select_contact_first)
                        .setPositiveButton(R.string.ok, null).show();
            }
            else if (model.me.isValidated())
            {
                // Focus is enabled here on first use; a logout turns it off again, so these checks
                // run on the next touch.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                // With messages shown, jumps to the newest so it stays visible above the keyboard.
                if (arrayListMessage.size() > 0)
                {
                    listViewMessage.setSelection(arrayListMessage.size() - 1);
                }
            }
            else
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.validation_account)
                        .setMessage(R.string.validate_account_to_add_private_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(getActivity(), SetupActivity.class);
                                intent.putExtra("CLASS", ValidateMyAccountFragment.class.getName());
                                intent.putExtra("fromMessageComment", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                            }
                        }).show();
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, falling back to
     * the URI path when the query gives no cursor; null when it has no such column or row.
     */
    public String getPathFromGalerie(Uri uri)
    {
        if (uri == null)
            return null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                // Closed in finally, so the cursor is released on the return path as well.
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /**
     * Makes a contact current. It stores its id, name and gender, highlights its row, resets
     * lastId and the sound flag, shows its cached thread, and polls it. Nothing happens when
     * logged out or when the contact is null.
     */
    public void selectContact(InsoliteContact contact)
    {
        if (model.me != null)
        {
            if (contact != null)
            {
                contactId = contact.getIdUser();
                contactName = contact.getFullName();
                contactGender = contact.getGender();
                ((MessageUtils.ListContactsAdapter) listViewContact.getAdapter()).setSelectedContact(contactId);
                lastId = 0;
                readApiWasCalledOneTimeAtLeast = false;
                arrayListMessage = model.getContactsMessageFromCache(contactId);
                if (arrayListMessage == null)
                {
                    arrayListMessage = new ArrayList<>();
                }
                ((MessageUtils.ListMessagesAdapter) listViewMessage.getAdapter()).setArrayList(arrayListMessage);
                if (arrayListMessage.size() > 0)
                {
                    listViewMessage.setSelection(arrayListMessage.size() - 1);
                }
                // This poll's callback starts the ten-second polling chain for the new contact.
                updateListMessages(contactId);
            }
        }
    }

    /**
     * Clears everything pending on the handler before posting, so at most one poll is ever waiting
     * no matter how often this is called.
     */
    private void startTimer()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnableCode, DELAY);
        }
    }

    /**
     * Clears every pending poll; the chain restarts only through a new updateListMessages call.
     */
    private void stopTimer()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Prompts for login when logged out. With a contact selected, it polls right away, and that
     * poll's callback restarts the timer that onStop stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (model.me == null)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login)
                    .setMessage(R.string.connection_to_read_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (isAdded())
                            {
                                Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
                            }
                        }
                    }).show();
        }
        if (contactId != 0)
        {
            updateListMessages(contactId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Polling stops while the fragment is not visible; onStart resumes it.
     */
    @Override
    public void onStop() {
        stopTimer();
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The 500 ms delay runs the scroll to the last row after the configuration change has been
        // handled.
        if (listViewMessage != null && listViewMessage.getAdapter() != null)
        {
            listViewMessage.postDelayed(new Runnable()
            {
                public void run()
                {
                    listViewMessage.setSelection(listViewMessage.getAdapter().getCount() - 1);
                }
            }, 500);
        }
    }

    /**
     * Unregisters both receivers from the activity they were registered with, and nulls the fields
     * so a later onCreateView registers again.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (broadcastReceiverMe != null)
        {
            getActivity().unregisterReceiver(broadcastReceiverMe);
            broadcastReceiverMe = null;
        }
        if (broadcastReceiverNewPrivateMessage != null)
        {
            getActivity().unregisterReceiver(broadcastReceiverNewPrivateMessage);
            broadcastReceiverNewPrivateMessage = null;
        }
    }

    /**
     * Non-null exactly while registered; onCreateView checks these fields to avoid a second
     * registration.
     */
    private BroadcastReceiver broadcastReceiverMe;
    private BroadcastReceiver broadcastReceiverNewPrivateMessage;
}
