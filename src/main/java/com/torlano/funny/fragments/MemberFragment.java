/*
 * Shows one member's profile: a header with avatar, personal details and follow, edit, report and
 * counter buttons, above a grid of that member's pictures that an inner ListView adapter packs
 * several to a row. Arguments and the model cache give a first render, then apiInfoUser replaces
 * the user and the image list in requestUser, in onResume and after an image is deleted; each time
 * the header is refilled through fillHeaderComponents and the adapter is told to redraw. A global
 * layout listener turns the root width into dp and recomputes columns and margins whenever it
 * changes. Tablets open follow-up screens as fragments through MainActivity, while phones start
 * GenericActivity or other activities with extras. A login/logout broadcast receiver, registered
 * once per instance and removed in onDestroy, triggers a new fetch.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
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
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SendPictureActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.objects.InsoliteUser;
import com.torlano.funny.tools.ArabicUtilities;
import com.torlano.funny.tools.ImageLoader;

import java.util.ArrayList;

/**
 * model, onTablet, getDensity and the title bar helpers are not declared here, so they come from
 * ParentFragment.
 */
public class MemberFragment extends ParentFragment {

    /**
     * Read from the comeFromMessages argument. When true, the message button goes back to the
     * conversation instead of opening a new one.
     */
    public boolean comeFromMessages;
    /**
     * Profile being shown. It is -1 when the arguments lack the userId key, and it is overwritten
     * with the id of each fetched user. It is compared with model.me's id throughout to decide
     * whether this is the viewer's own profile.
     */
    public int userId;
    /**
     * Fallback name, used before a user is fetched. It is shown in the null-user branch of
     * fillHeaderComponents, copied onto images and passed to the messaging screens.
     */
    public String userName;
    /**
     * Fallback gender, used only to pick the avatar while user is null and passed to the messaging
     * screens.
     */
    public String userGender;

    /**
     * Null until it is found in the model cache or fetched. fillHeaderComponents and the click
     * handlers branch on it.
     */
    private InsoliteUser user;
    /**
     * Images drawn by the adapter. They come from user.getImages and are filtered by
     * updateListImage. The list starts empty when the cache has no user.
     */
    private ArrayList<InsoliteImage> arrayListImage;
    /**
     * Recomputed from model.isFollowing on every fillHeaderComponents call, so an assignment
     * elsewhere only lasts until the next header refill.
     */
    private boolean followed = false;
    /**
     * Created lazily the first time manageElement binds a cell.
     */
    private ImageLoader imageLoader;
    /**
     * Display density. Later code multiplies dp values by it to get pixel margins.
     */
    private float density;
    /**
     * Cell width in dp: 160 on tablets and 90 on phones. It feeds the column and margin arithmetic
     * in widthDidChange and adjustHeader.
     */
    private int imageWidth;

    private ListView listViewImage;
    private RelativeLayout memberHeader;
    private ImageView img;
    private TextView textViewInscriptionDate;
    private TextView textViewFullName;
    private TextView textViewAge;
    private TextView textViewCity;
    private TextView textViewCountry;
    private TextView textViewOnline;
    private TextView textViewAbout;
    private Button buttonFollow;
    private Button buttonDelete;
    private Button buttonSubscription;
    private Button buttonfollowers;
    private TextView buttonReport;

    /**
     * Listens for the login/logout action. It is created at most once per fragment instance.
     */
    private BroadcastReceiver broadcastReceiverMe;
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    /**
     * Last root width in dp seen by the layout listener. A value of 0 means not yet measured, so
     * the next layout pass always counts as a change.
     */
    private int width = 0;
    /**
     * Delete mode, toggled by buttonDelete. While it is true, manageElement adds delete icons to
     * eligible cells.
     */
    private boolean deleteImage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them the public fields keep whatever values they already
        // hold.
        if (getArguments() != null) {
            comeFromMessages = getArguments().getBoolean("comeFromMessages");
            userId = getArguments().getInt("userId",-1);
            userName = getArguments().getString("userName");
            userGender = getArguments().getString("userGender");
        }

        // A cached user gives an immediate render before the network answer. Its images are
        // filtered now, so the first layout already hides another member's unapproved pictures.
        user = model.getInsoliteUserFromCache(userId);
        if (user != null) {
            arrayListImage = user.getImages();
            updateListImage();
        } else
            arrayListImage = new ArrayList<>();

        // Read once here. Every dp-to-pixel conversion later in the file uses this value.
        density = getDensity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The header is inflated with no parent and attached to the ListView below, so it scrolls
        // together with the image rows.
        View view = inflater.inflate(R.layout.member_fragment, container, false);
        View header = inflater.inflate(R.layout.member_header, null);

        // Tablets get wider cells and a light gray background, which is also applied to the delete
        // row. Phones use the backGround color.
        if (onTablet) {
            imageWidth = 160;
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            RelativeLayout deleteLayout = header.findViewById(R.id.deleteLayout);
            deleteLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        } else{
            imageWidth = 90;
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backGround));
        }

        // setNoAds(true) is called only on phones.
        if(!onTablet)
            setNoAds(true);

        memberHeader = header.findViewById(R.id.memberHeader);
        img = header.findViewById(R.id.img);
        textViewInscriptionDate = header.findViewById(R.id.inscriptionDate);
        textViewFullName = header.findViewById(R.id.memberName);
        textViewAge = header.findViewById(R.id.memberAge);
        textViewCity = header.findViewById(R.id.memberCity);
        textViewCountry = header.findViewById(R.id.memberCoutry);
        textViewOnline = header.findViewById(R.id.memberOnLine);
        textViewAbout = header.findViewById(R.id.memberAbout);
        buttonFollow = header.findViewById(R.id.btnFollow);
        buttonDelete = header.findViewById(R.id.delete);
        // Each new view starts outside delete mode, even when the fragment instance itself is
        // reused.
        deleteImage = false;
        if (onTablet)
            buttonDelete.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_to_white));
        else
            buttonDelete.setTextColor(ContextCompat.getColor(getContext(), R.color.white_to_blue));

        // Toggles delete mode only on the viewer's own profile when at least one image is
        // unpublished. It swaps the label between modify and ok, then redraws the rows so
        // manageElement adds or removes delete icons. In every other case a dialog says there is
        // nothing to delete.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {
                if (isThereIsImageToDelete()){
                    if(deleteImage) {
                        deleteImage = false;
                        buttonDelete.setText(getResources().getString(R.string.modify));
                    }
                    else {
                        deleteImage = true;
                        buttonDelete.setText(R.string.ok);
                    }
                    ((BaseAdapter) ((HeaderViewListAdapter) listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }else
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.sorry)
                            .setMessage(R.string.no_image_to_delete)
                            .setPositiveButton(R.string.ok,null)
                            .show();
                }
            }
        });
        // This handler and the subscription one read user. That field is non-null whenever these
        // buttons are visible, because fillHeaderComponents hides them while user is null.
        buttonfollowers = header.findViewById(R.id.followers);
        buttonfollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {
                // Tablets push a ListUsersFragment configured through its public fields. Phones
                // start GenericActivity, naming the fragment class in the CLASS extra and passing
                // the same id and type as extras.
                if (onTablet) {
                    ListUsersFragment frag = new ListUsersFragment();
                    frag.idUser = user.getIdUser();
                    frag.type = ListUsersFragment.TYPE_FOLLOWERS;
                    ((MainActivity)getActivity()).ajouterFragmentMobile(frag);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), GenericActivity.class);
                    intent.putExtra("idUser", user.getIdUser());
                    intent.putExtra("type", ListUsersFragment.TYPE_FOLLOWERS);
                    intent.putExtra("CLASS", ListUsersFragment.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        // Same flow as the followers button, but with TYPE_FOLLOWED.
        buttonSubscription = header.findViewById(R.id.subscription);
        buttonSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {
                if (onTablet) {
                    ListUsersFragment frag = new ListUsersFragment();
                    frag.idUser = user.getIdUser();
                    frag.type = ListUsersFragment.TYPE_FOLLOWED;
                    ((MainActivity)getActivity()).ajouterFragmentMobile(frag);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), GenericActivity.class);
                    intent.putExtra("idUser", user.getIdUser());
                    intent.putExtra("type", ListUsersFragment.TYPE_FOLLOWED);
                    intent.putExtra("CLASS", ListUsersFragment.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        buttonReport = header.findViewById(R.id.reportButton);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A logged-in member confirms, and then apiReportUser is sent with their own id
                // and the viewed userId. Guests are offered SelectLoginActivity instead.
                if (model.me != null)
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report)
                            .setMessage(R.string.report_user_message)
                            .setNegativeButton(R.string.cancel,null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whatButton) {
                                    model.apiReportUser(model.me.getIdUser(), userId, new Model.ApiOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean success, Object obj) {
                                            // The answer may arrive after the fragment has left
                                            // its activity. isAdded stops dialogs from being built
                                            // on a missing activity.
                                            if (isAdded()) {
                                                if (success && obj != null) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(R.string.thank_you)
                                                            .setMessage(R.string.report_done)
                                                            .setPositiveButton(R.string.ok, null)
                                                            .show();
                                                } else {
                                                    // On failure, obj may carry an int code. 1 selects
                                                    // account_restricted_report, 2 selects
                                                    // account_temporarily_restricted_report, and null or
                                                    // any other value falls through to the no-connection
                                                    // alert. For example, success false with obj 2 shows
                                                    // the temporary message.
                                                    int val = (obj != null) ? (int) obj : 0;
                                                    if (val == 1) {
                                                        new AlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.sorry)
                                                                .setMessage(R.string.account_restricted_report)
                                                                .setPositiveButton(R.string.ok,null)
                                                                .show();
                                                    } else if (val == 2) {
                                                        new AlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.sorry)
                                                                .setMessage(R.string.account_temporarily_restricted_report)
                                                                .setPositiveButton(R.string.ok,null)
                                                                .show();
                                                    } else
                                                        displayNoConnectionAlert();
                                                }
                                            }
                                        }
                                    });
                                }
                            })
                            .show();
                else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.login)
                            .setMessage(R.string.connection_to_report_user)
                            .setNegativeButton(R.string.cancel,null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whatButton) {
                                    Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                }
                            })
                            .show();
                }
            }
        });

        // Reporting oneself is not offered. A guest sees the button on every profile.
        if (model.me != null && userId == model.me.getIdUser())
            buttonReport.setVisibility(View.GONE);
        else
            buttonReport.setVisibility(View.VISIBLE);

        // The header is filled from whatever is known now, either the cached user or the argument
        // name and gender. requestUser refreshes it when its answer arrives.
        fillHeaderComponents();
        requestUser();

        // The viewer's own profile gets the me title and a hidden right bar button. Other profiles
        // show the button, and requestUser later sets its icon and action.
        if (model.me != null && model.me.getIdUser() == userId)
        {
            setBarTitle(getString(R.string.me));
            getRightButtonView().setVisibility(View.GONE);
        } else {
            setBarTitle(getString(R.string.member));
            getRightButtonView().setVisibility(View.VISIBLE);
        }

        // The back image is forced visible only on tablets. Its drawable is set in both cases.
        if (onTablet)
            getBackImageView().setVisibility(View.VISIBLE);
        setBackImageView(R.drawable.drawable_back);

        // The header has to be added before setAdapter so the ListView wraps the adapter in a
        // HeaderViewListAdapter. Every later cast to HeaderViewListAdapter relies on that.
        listViewImage = view.findViewById(R.id.memberGridView);
        listViewImage.addHeaderView(header);
        listViewImage.setAdapter(new ListImageAdapter(getActivity()));
        ((BaseAdapter) ((HeaderViewListAdapter)listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

        // Global layout fires on every layout pass, including those caused by
        // notifyDataSetChanged. Only a change in the root width in dp reflows the header and the
        // columns, which keeps redraws from looping. Rotating a 360 dp phone to 640 dp triggers
        // exactly one recompute.
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newW = (int) (rootView.getWidth() / density);
                if (newW != width) {
                    width = newW;
                    adjustHeader();
                    ((ListImageAdapter) ((HeaderViewListAdapter) listViewImage.getAdapter()).getWrappedAdapter()).widthDidChange();
                    ((BaseAdapter) ((HeaderViewListAdapter)listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        };
        // rootView is kept so onDestroyView can remove the listener from the same view.
        rootView = view;
        // Reset so that the first layout of this new view always counts as a change.
        width = 0;
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Registered on the activity rather than on the view, so it survives view recreation until
        // onDestroy unregisters it.
        if (broadcastReceiverMe == null) {
            broadcastReceiverMe = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Logging in or out changes the ownership checks and the follow state, so the
                    // user is fetched again.
                    if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT))
                        requestUser();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
            // RECEIVER_NOT_EXPORTED keeps this receiver from getting broadcasts sent by other
            // apps.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverMe, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return view;
    }

    /**
     * Fetches the user and replaces user and the image list. It syncs userId, userName and
     * userGender from the answer, wires the right bar button, and then refills the header and the
     * grid. It is called from onCreateView, from the broadcast receiver and after a follow or
     * unfollow succeeds. Failed answers, empty answers and answers that arrive after detachment
     * are all ignored.
     */
    private void requestUser() {
        model.apiInfoUser(userId, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object obj) {
                if (isAdded() && success && obj != null) {
                    user = (InsoliteUser) obj;
                    arrayListImage = user.getImages();
                    updateListImage();
                    // From here on, every ownership check uses the id the server returned.
                    userId = user.getIdUser();
                    userName = user.getFullName();
                    userGender = user.getGender();
                    // Only a logged-in viewer of someone else's profile gets the message button.
                    // For a guest or for the viewer's own profile, the icon and listener are
                    // cleared.
                    if (model.me != null && model.me.getIdUser() != userId) {
                        // Null-checked because this runs from an asynchronous callback.
                        if(getRightButtonView() != null)
                            getRightButtonView().setVisibility(View.VISIBLE);
                        setRightImageResource(R.drawable.write_meesage_to_contact);
                        setOnRightClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When opened from a conversation, back returns to it rather than
                                // stacking a second message screen. Otherwise phones start
                                // GenericActivity with ListMessagesFragment and the contact
                                // extras, and tablets push a ContactTabFragment. The contact
                                // values are read at click time, so they reflect the latest fetch.
                                if (!onTablet) {
                                    if (comeFromMessages)
                                        getActivity().onBackPressed();
                                    else {
                                        Intent intent = new Intent(getActivity(), GenericActivity.class);
                                        intent.putExtra("CLASS", ListMessagesFragment.class.getName());
                                        intent.putExtra("comeFromProfile",  true);
                                        intent.putExtra("contactId", userId);
                                        intent.putExtra("contactName", userName);
                                        intent.putExtra("contactGender", userGender);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                }else {
                                    if (comeFromMessages)
                                        getActivity().onBackPressed();
                                    else {
                                        ContactTabFragment frag = new ContactTabFragment();
                                        frag.comeFromProfile = true;
                                        frag.contactId = userId;
                                        frag.contactName = userName;
                                        frag.contactGender = userGender;
                                        ((MainActivity)getActivity()).ajouterFragmentMobile(frag);
                                    }
                                }
                            }
                        });
                    }
                    else {
                        setRightImageResource(0);
                        setOnRightClickListener(null);
                    }
                    // The header and grid are refreshed last, after every field they read has been
                    // updated.
                    fillHeaderComponents();
                    ((BaseAdapter) ((HeaderViewListAdapter)listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sets every header widget from user, or from userName and userGender when user is null. The
     * follow button takes one of three roles, chosen by comparing userId with model.me: edit
     * profile for oneself, unfollow when model.isFollowing says so, and follow otherwise. Guests
     * get a login prompt. Listeners are replaced on every call so they always match the current
     * state.
     */
    private void fillHeaderComponents() {
        Activity act = getActivity();
        // This runs from asynchronous callbacks too, and the resource lookups and dialogs below
        // need an attached activity.
        if (act == null)
            return;
        if (user != null) {
            buttonFollow.setVisibility(View.VISIBLE);
            // followed comes from the model's follow set, so model.addFollow and
            // model.removeFollowed are what actually change this label.
            followed = model.isFollowing(user.getIdUser());
            if (model.me != null) {
                if (model.me.getIdUser() == userId) {
                    buttonFollow.setText(getString(R.string.modify));
                    // The delete button is shown only on the viewer's own profile. The two
                    // branches below hide it.
                    buttonDelete.setVisibility(View.VISIBLE);
                    buttonFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public  void onClick(View view) {
                            // The current user object goes to EditMemberFragment, as a field on
                            // tablets and as the user extra on phones.
                            if (onTablet) {
                                EditMemberFragment frag = new EditMemberFragment();
                                frag.user = user;
                                ((MainActivity)getActivity()).ajouterFragmentMobile(frag);
                            }
                            else
                            {
                                Intent intent = new Intent(getActivity(), GenericActivity.class);
                                intent.putExtra("user", user);
                                intent.putExtra("CLASS", EditMemberFragment.class.getName());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        }
                    });
                }
                else if (followed) {
                    buttonFollow.setText(getString(R.string.unfollow));
                    buttonDelete.setVisibility(View.GONE);
                    buttonFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public  void onClick(View view) {
                            unfollowUser();
                        }
                    });
                }
                else if (!followed) {
                    buttonFollow.setText(getString(R.string.follow));
                    buttonDelete.setVisibility(View.GONE);
                    buttonFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            followUser();
                        }
                    });
                }
            } else {
                buttonFollow.setText(getString(R.string.follow));
                buttonDelete.setVisibility(View.GONE);
                buttonFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.follow)
                                .setMessage(R.string.connection_to_follow)
                                .setNegativeButton(R.string.cancel,null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {
                                        Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                    }
                                })
                                .show();
                    }
                });
            }

            // Moderator status takes priority over gender when choosing the avatar. Any gender
            // other than M or F gets the u icon.
            if (user.getStatus().equals("MOD")) // MODERATOR
                img.setImageResource(R.drawable.momo_gender_w);
            else if (user.getGender().equals("M")) // MALE
                img.setImageResource(R.drawable.momo_gender_m);
            else if (user.getGender().equals("F")) // FEMALE
                img.setImageResource(R.drawable.momo_gender_f);
            else
                img.setImageResource(R.drawable.momo_gender_u);

            // An empty string and the all-zero timestamp are both treated as missing, which leaves
            // the date blank.
            if (user.getDate().equals("") || user.getDate().equals("0000-00-00 00:00:00"))
                textViewInscriptionDate.setText("");
            else
                textViewInscriptionDate.setText(user.getInscriptionDate(getActivity()));

            // Text values pass through ArabicUtilities.reshapeSentence before display. Empty ones
            // show ? instead.
            if (!user.getFullName().equals(""))
                textViewFullName.setText(ArabicUtilities.reshapeSentence(user.getFullName()));
            else
                textViewFullName.setText("?");

            // Birth is compared with a date-only zero value, unlike the timestamps above and below
            // it.
            if (user.getBirth().equals("") || user.getBirth().equals("0000-00-00"))
                textViewAge.setText("?");
            else
                textViewAge.setText(user.getAge(getActivity()));

            if (!user.getCity().equals(""))
                textViewCity.setText(ArabicUtilities.reshapeSentence(user.getCity()));
            else
                textViewCity.setText("?");

            if (!user.getCountry().equals(""))
                textViewCountry.setText(ArabicUtilities.reshapeSentence(user.getCountry()));
            else
                textViewCountry.setText("?");

            if (user.getLastDateConnexion().equals("") || user.getLastDateConnexion().equals("0000-00-00 00:00:00"))
                textViewOnline.setText("?");
            else
                textViewOnline.setText(user.getLastConnectionString(getActivity()));

            // About is tested by length rather than equals(""), which has the same result.
            if (user.getAbout().length() == 0)
                textViewAbout.setText("?");
            else
                textViewAbout.setText(ArabicUtilities.reshapeSentence(user.getAbout()));

            // The counter labels are formatted by the user object, and both buttons are made
            // visible only in this branch.
            buttonSubscription.setVisibility(View.VISIBLE);
            buttonSubscription.setText(user.getSubscriptions(getActivity()));

            buttonfollowers.setVisibility(View.VISIBLE);
            buttonfollowers.setText(user.getFollowers(getActivity()));

        } else {
            // Without a user, only the name and the gender avatar can be shown. Hiding every
            // action button also keeps the click handlers that read user from running.
            buttonFollow.setVisibility(View.GONE);
            buttonSubscription.setVisibility(View.GONE);
            buttonfollowers.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);

            textViewFullName.setText(ArabicUtilities.reshapeSentence(userName));

            // A null gender leaves the avatar as it was.
            if (userGender != null) {
                switch (userGender) {
                    case "M":
                        img.setImageResource(R.drawable.momo_gender_m);
                        break;
                    case "F":
                        img.setImageResource(R.drawable.momo_gender_f);
                        break;
                    default:
                        img.setImageResource(R.drawable.momo_gender_u);
                        break;
                }
            }
        }
    }

    /**
     * Walks the list backwards so that removing an element does not shift the ones still to be
     * visited. Each image gets userName. When the viewer is not the owner, images that are neither
     * accepted nor published are dropped. For example, another member's [accepted, neither,
     * published] ends with two images, while the owner keeps all three. A guest counts as id 0.
     */
    private void updateListImage() {
        int myId = model.me != null ? model.me.getIdUser() : 0;
        if (arrayListImage != null)
            if (arrayListImage.size() > 0)
                for (int i = arrayListImage.size() - 1; i >= 0; --i) {
                    InsoliteImage image = arrayListImage.get(i);
                    image.setUserName(userName);
                    if (!image.isAccepted() && !image.isPublished() && userId != myId)
                        arrayListImage.remove(i);
                }
    }

    /**
     * True only on the viewer's own profile and only when at least one image is unpublished. It
     * decides whether buttonDelete enters delete mode.
     */
    private boolean isThereIsImageToDelete(){
        int myId = model.me != null ? model.me.getIdUser() : 0;
        if (userId == myId)
            if (arrayListImage != null)
                if (arrayListImage.size() > 0)
                    for (int i = 0; i < arrayListImage.size() ; i++) {
                        InsoliteImage image = arrayListImage.get(i);
                        if (!image.isPublished())
                            return true;
                    }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops layout callbacks from touching listViewImage once the view
        // hierarchy is gone.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregistered here rather than in onDestroyView, matching the once-per-instance
        // registration in onCreateView. Setting the field to null keeps its null check in step
        // with the registration state.
        if (broadcastReceiverMe != null) {
            getActivity().unregisterReceiver(broadcastReceiverMe);
            broadcastReceiverMe = null;
        }
        super.onDestroy();
    }

    /**
     * On success, the model's follow set gains userId and the profile is fetched again, which
     * updates the button label and the follower count. On failure, a no-connection alert is shown.
     * Nothing happens once the fragment is no longer added.
     */
    private void followUser() {
        model.apiFollow(userId, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, Object obj) {
                if (isAdded())
                    if (success) {
                        model.addFollow(userId);
                        // fillHeaderComponents recomputes followed from the model, so the
                        // addFollow call above is what keeps the button showing unfollow.
                        followed = true;
                        requestUser();
                    } else
                        displayNoConnectionAlert();
            }
        });
    }

    /**
     * Mirror of followUser. On success, userId leaves the model's follow set and the profile is
     * fetched again.
     */
    private void unfollowUser() {
        model.apiUnfollow(userId, new Model.ApiOnCompletionListener() {
            public void onCompletion(boolean success, Object obj) {
                if (isAdded())
                    if (success) {
                        model.removeFollowed(userId);
                        followed = false;
                        requestUser();
                    } else
                        displayNoConnectionAlert();
            }
        });
    }

    /**
     * Turns the flat image list into rows of nbCol cells. Each row view holds five cell slots, and
     * the unused ones are hidden. On the viewer's own profile an add-picture tile takes the first
     * cell of row 0, shifting every image one cell right, so an image index is nbCol * row + cell
     * - add, with cells counted from 0.
     */
    private class ListImageAdapter extends BaseAdapter {
        private Activity context;
        /**
         * Defaults to 3 until the first layout calls widthDidChange. Both margins stay 0 until
         * then.
         */
        int nbCol = 3;
        int leftMargin = 0;
        int centerMargin = 0;

        /**
         * View references for one cell, looked up once for each new row view.
         */
        private class ImageHolder {
            RelativeLayout element;
            ImageView image;
            FrameLayout cover;
            FrameLayout selection;
            ImageView back_cell;
            TextView comments;
            TextView nbLikes;
            ImageView like;
            TextView nbDislikes;
            ImageView dislike;
            ImageView badge;
            ImageView cloud;
            ImageView delete;
        }

        /**
         * Five slots per row, the most that widthDidChange allows for nbCol.
         */
        private class ViewHolder {
            ImageHolder img1 = new ImageHolder();
            ImageHolder img2 = new ImageHolder();
            ImageHolder img3 = new ImageHolder();
            ImageHolder img4 = new ImageHolder();
            ImageHolder img5 = new ImageHolder();
        }

        ListImageAdapter(Activity context) {
            this.context = context;
        }

        /**
         * All values are in dp. Phone example: width 360, imageWidth 90 gives nbCol = 350 / 100 =
         * 3 and margins (360 - 270) / 4 = 22, equal on both sides and between cells. Tablet
         * example: width 800, imageWidth 160 gives nbCol = 790 / 170 = 4; the row is 640 + 30 =
         * 670 wide, centred with leftMargin 65 and 10 between cells. nbCol is at most five, the
         * cells a row view has.
         */
        public void widthDidChange() {
            nbCol = Math.min(5, (width - 10) / (imageWidth + 10));
            if (onTablet) {
                leftMargin = (width - (nbCol * imageWidth + (nbCol - 1) * 10)) / 2;
                centerMargin = 10;
            } else {
                leftMargin = centerMargin = (width - nbCol * imageWidth) / (nbCol + 1);
            }
        }

        /**
         * Rows are ceil(size / nbCol), plus one when the viewer owns the profile. For example, 7
         * images in 3 columns on another member's profile gives 7 / 3 = 2 with a remainder, so 3
         * rows with a single image in the last. The owner with no images still gets one row, for
         * the add tile.
         */
        public int getCount() {
            int add = (model.me != null && model.me.getIdUser() == userId) ? 1 : 0;
            if (arrayListImage != null)
                if (arrayListImage.size() % nbCol == 0)
                    return arrayListImage.size() / nbCol + add;
                else
                    return arrayListImage.size() / nbCol + 1 + add;
            return add;
        }

        public Object getItem(int position) {
            return arrayListImage.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row view looks up the thirteen views of each of its five cells into a
            // ViewHolder stored as its tag. Recycled row views reuse that holder.
            if (convertView == null) {

                convertView = context.getLayoutInflater().inflate(R.layout.item_member_gridview, null);

                holder = new ViewHolder();
                holder.img1.element = convertView.findViewById(R.id.element1);
                holder.img1.image = convertView.findViewById(R.id.img1);
                holder.img1.cover = convertView.findViewById(R.id.cover1);
                holder.img1.selection = convertView.findViewById(R.id.selection1);
                holder.img1.comments = convertView.findViewById(R.id.nbComments1);
                holder.img1.nbLikes = convertView.findViewById(R.id.nbLikes1);
                holder.img1.like = convertView.findViewById(R.id.like1);
                holder.img1.nbDislikes = convertView.findViewById(R.id.nbDislikes1);
                holder.img1.dislike = convertView.findViewById(R.id.dislike1);
                holder.img1.cloud = convertView.findViewById(R.id.cloud1);
                holder.img1.back_cell = convertView.findViewById(R.id.back_cell1);
                holder.img1.badge = convertView.findViewById(R.id.badge1);
                holder.img1.delete = convertView.findViewById(R.id.delete1);

                holder.img2.element = convertView.findViewById(R.id.element2);
                holder.img2.image = convertView.findViewById(R.id.img2);
                holder.img2.cover = convertView.findViewById(R.id.cover2);
                holder.img2.selection = convertView.findViewById(R.id.selection2);
                holder.img2.comments = convertView.findViewById(R.id.nbComments2);
                holder.img2.nbLikes = convertView.findViewById(R.id.nbLikes2);
                holder.img2.like = convertView.findViewById(R.id.like2);
                holder.img2.nbDislikes = convertView.findViewById(R.id.nbDislikes2);
                holder.img2.dislike = convertView.findViewById(R.id.dislike2);
                holder.img2.cloud = convertView.findViewById(R.id.cloud2);
                holder.img2.back_cell = convertView.findViewById(R.id.back_cell2);
                holder.img2.badge = convertView.findViewById(R.id.badge2);
                holder.img2.delete = convertView.findViewById(R.id.delete2);

                holder.img3.element = convertView.findViewById(R.id.element3);
                holder.img3.image = convertView.findViewById(R.id.img3);
                holder.img3.cover = convertView.findViewById(R.id.cover3);
                holder.img3.selection = convertView.findViewById(R.id.selection3);
                holder.img3.comments = convertView.findViewById(R.id.nbComments3);
                holder.img3.nbLikes = convertView.findViewById(R.id.nbLikes3);
                holder.img3.like = convertView.findViewById(R.id.like3);
                holder.img3.nbDislikes = convertView.findViewById(R.id.nbDislikes3);
                holder.img3.dislike = convertView.findViewById(R.id.dislike3);
                holder.img3.cloud = convertView.findViewById(R.id.cloud3);
                holder.img3.back_cell = convertView.findViewById(R.id.back_cell3);
                holder.img3.badge = convertView.findViewById(R.id.badge3);
                holder.img3.delete = convertView.findViewById(R.id.delete3);

                holder.img4.element = convertView.findViewById(R.id.element4);
                holder.img4.image = convertView.findViewById(R.id.img4);
                holder.img4.cover = convertView.findViewById(R.id.cover4);
                holder.img4.selection = convertView.findViewById(R.id.selection4);
                holder.img4.comments = convertView.findViewById(R.id.nbComments4);
                holder.img4.nbLikes = convertView.findViewById(R.id.nbLikes4);
                holder.img4.like = convertView.findViewById(R.id.like4);
                holder.img4.nbDislikes = convertView.findViewById(R.id.nbDislikes4);
                holder.img4.dislike = convertView.findViewById(R.id.dislike4);
                holder.img4.cloud = convertView.findViewById(R.id.cloud4);
                holder.img4.back_cell = convertView.findViewById(R.id.back_cell4);
                holder.img4.badge = convertView.findViewById(R.id.badge4);
                holder.img4.delete = convertView.findViewById(R.id.delete4);

                holder.img5.element = convertView.findViewById(R.id.element5);
                holder.img5.image = convertView.findViewById(R.id.img5);
                holder.img5.cover = convertView.findViewById(R.id.cover5);
                holder.img5.selection = convertView.findViewById(R.id.selection5);
                holder.img5.comments = convertView.findViewById(R.id.nbComments5);
                holder.img5.nbLikes = convertView.findViewById(R.id.nbLikes5);
                holder.img5.like = convertView.findViewById(R.id.like5);
                holder.img5.nbDislikes = convertView.findViewById(R.id.nbDislikes5);
                holder.img5.dislike = convertView.findViewById(R.id.dislike5);
                holder.img5.cloud = convertView.findViewById(R.id.cloud5);
                holder.img5.back_cell = convertView.findViewById(R.id.back_cell5);
                holder.img5.badge = convertView.findViewById(R.id.badge5);
                holder.img5.delete = convertView.findViewById(R.id.delete5);


                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // Clicks are handled per cell, so any row-level listener left on a recycled view is
            // removed.
            convertView.setOnClickListener(null);

            int add = (model.me != null && model.me.getIdUser() == userId) ? 1 : 0;

            // Row 0 of the viewer's own profile starts with the add tile. It shows add_image with
            // every overlay hidden, and leftMargin is converted to pixels.
            if (position == 0 && add == 1) {
                holder.img1.element.setVisibility(View.VISIBLE);
                holder.img1.image.setImageResource(R.drawable.add_image);
                holder.img1.back_cell.setVisibility(View.GONE);
                holder.img1.badge.setVisibility(View.GONE);
                holder.img1.like.setVisibility(View.GONE);
                holder.img1.dislike.setVisibility(View.GONE);
                holder.img1.cloud.setVisibility(View.GONE);
                holder.img1.comments.setVisibility(View.GONE);
                holder.img1.nbLikes.setVisibility(View.GONE);
                holder.img1.nbDislikes.setVisibility(View.GONE);
                holder.img1.cover.setVisibility(View.GONE);
                holder.img1.delete.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.img1.element.getLayoutParams();
                lp.setMargins((int) (leftMargin * density), 0, 0, 0);
                holder.img1.element.setLayoutParams(lp);

                // A logged-in member who is not validated is sent, after confirming, to
                // ValidateMyAccountFragment inside SetupActivity. A validated member goes straight
                // to SendPictureActivity.
                holder.img1.element.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (model.me != null)
                            if (!model.me.isValidated())
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.validation_account)
                                        .setMessage(R.string.validate_account_to_add_image)
                                        .setNegativeButton(R.string.cancel,null)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whatButton) {
                                                Intent intent = new Intent(getActivity(), SetupActivity.class);
                                                intent.putExtra("CLASS", ValidateMyAccountFragment.class.getName());
                                                intent.putExtra("fromMessageComment", true);
                                                startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                                            }
                                        })
                                        .show();
                            else {
                                Intent intent = new Intent(getActivity(), SendPictureActivity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                            }
                    }
                });
            } else if (nbCol * position - add < arrayListImage.size()) {
                holder.img1.element.setVisibility(View.VISIBLE);
                manageElement(arrayListImage.get(nbCol * position - add), holder.img1, leftMargin);
                setListenerToPager(nbCol * position - add, holder.img1);
            } else
                holder.img1.element.setVisibility(View.GONE);

            // Past the end of the list, cells 2 and 3 show a faded placeholder on row 0 and are
            // hidden on later rows. For example, the owner with no images and 3 columns sees the
            // add tile followed by two placeholders.
            if (nbCol * position + 1 - add < arrayListImage.size()) {
                holder.img2.element.setVisibility(View.VISIBLE);
                manageElement(arrayListImage.get(nbCol * position + 1 - add), holder.img2, centerMargin);
                setListenerToPager(nbCol * position + 1 - add, holder.img2);
            }
            else if (position == 0) {
                partialHideElement(holder.img2, centerMargin);
                holder.img2.element.setOnClickListener(null);
            }
            else
                holder.img2.element.setVisibility(View.GONE);

            if (nbCol * position + 2 - add < arrayListImage.size()) {
                holder.img3.element.setVisibility(View.VISIBLE);
                manageElement(arrayListImage.get(nbCol * position + 2 - add), holder.img3, centerMargin);
                setListenerToPager(nbCol * position + 2 - add, holder.img3);
            }
            else if (position == 0) {
                partialHideElement(holder.img3, centerMargin);
                holder.img3.element.setOnClickListener(null);
            }
            else
                holder.img3.element.setVisibility(View.GONE);

            // Cells 4 and 5 are used only when nbCol reaches 4 or 5; otherwise they stay hidden,
            // as on a 360 dp phone with three columns.
            if (nbCol >= 4 && nbCol * position + 3 - add < arrayListImage.size()) {
                holder.img4.element.setVisibility(View.VISIBLE);
                manageElement(arrayListImage.get(nbCol * position + 3 - add), holder.img4, centerMargin);
                setListenerToPager(nbCol * position + 3 - add, holder.img4);
            }
            else if (position == 0 && nbCol >= 4) {
                partialHideElement(holder.img4, centerMargin);
                holder.img4.element.setOnClickListener(null);
            }
            else
                holder.img4.element.setVisibility(View.GONE);

            if (nbCol >= 5 && nbCol * position + 4 - add < arrayListImage.size()) {
                holder.img5.element.setVisibility(View.VISIBLE);
                manageElement(arrayListImage.get(nbCol * position + 4 - add), holder.img5, centerMargin);
                setListenerToPager(position * nbCol + 4 - add, holder.img5);
            }
            else if (position == 0 && nbCol >= 5) {
                partialHideElement(holder.img5, centerMargin);
                holder.img5.element.setOnClickListener(null);
            }
            else
                holder.img5.element.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Attaches the click that opens image pos in the pager. pos is a list index, already
         * shifted by the add tile.
         */
        private void setListenerToPager(final int pos, final ImageHolder holder) {
            holder.element.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Images with an empty name get userName before the whole list is handed to
                    // the pager.
                    for (InsoliteImage image : arrayListImage)
                        if (image.getUserName().length() == 0)
                            image.setUserName(userName);
                    // Accepted or published images open directly. Any other image, which only the
                    // owner can see, first shows a waiting notice and then opens once OK is
                    // pressed.
                    if (arrayListImage.get(pos).isAccepted() || arrayListImage.get(pos).isPublished())
                        fromMemberFragmentToPager(pos);
                    else
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.waiting)
                                .setMessage(R.string.picture_waiting_validation)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {
                                        fromMemberFragmentToPager(pos);
                                    }
                                })
                                .show();
                }
            });

        }

        /**
         * Tablets give PagerFragment this same list object and the index. Phones send them as
         * INDEX_IMAGE and the LIST_IMAGE parcelable list extra to GenericActivity.
         */
        public void fromMemberFragmentToPager(int index) {
            if (onTablet) {
                PagerFragment pager = new PagerFragment();
                pager.indexImage = index;
                pager.arrayListImages = arrayListImage;
                ((MainActivity)getActivity()).ajouterFragmentMobile(pager);
            }
            else
            {
                Intent intent = new Intent(getActivity(), GenericActivity.class);
                intent.putExtra("CLASS", PagerFragment.class.getName());
                intent.putExtra("INDEX_IMAGE", index);
                intent.putParcelableArrayListExtra("LIST_IMAGE", arrayListImage);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

        /**
         * A recycled cell may still carry an image's overlays, so every overlay and the selection
         * are hidden, and alpha 0.27 fades the momo_cell drawable. manageElement later sets alpha
         * back to 1 and shows selection again.
         */
        private void partialHideElement(ImageHolder holder, int margin) {
            holder.element.setVisibility(View.VISIBLE);
            holder.image.setAlpha((float) 0.27);
            holder.image.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.momo_cell));
            holder.cover.setVisibility(View.GONE);

            holder.back_cell.setVisibility(View.GONE);
            holder.badge.setVisibility(View.GONE);
            holder.like.setVisibility(View.GONE);
            holder.dislike.setVisibility(View.GONE);
            holder.cloud.setVisibility(View.GONE);
            holder.comments.setVisibility(View.GONE);
            holder.nbLikes.setVisibility(View.GONE);
            holder.nbDislikes.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.selection.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.element.getLayoutParams();
            lp.setMargins((int) (margin * density), 0, 0, 0);
            holder.element.setLayoutParams(lp);

        }

        /**
         * Binds one image to a cell. Because cells are recycled, every overlay is set explicitly,
         * either shown or hidden, and the delete listener is either replaced or cleared.
         */
        private void manageElement(final InsoliteImage image, ImageHolder holder, int margin) {

            // The dp margin is converted to pixels. Cell 1 receives leftMargin and every later
            // cell receives centerMargin.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.element.getLayoutParams();
            lp.setMargins((int) (margin * density), 0, 0, 0);
            holder.element.setLayoutParams(lp);

            holder.image.setAlpha(1.0f);
            holder.selection.setVisibility(View.VISIBLE);

            // The delete icon appears only in delete mode, on the viewer's own profile, and on
            // images whose publication date is the all-zero timestamp.
            if(deleteImage && image.getDatePub().equals("0000-00-00 00:00:00")
                    && model.me != null && model.me.getIdUser() == userId) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ownership is checked again at click time, because the logged-in member
                        // can change after the cell was bound.
                        if (model.me != null && model.me.getIdUser() == userId) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.delete_image)
                                    .setMessage(R.string.delete_image_message)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whatButton) {

                                            // After a successful delete, the user is fetched again
                                            // and the header and grid are rebuilt from the answer.
                                            // A failed delete shows the no-connection alert.
                                            model.apiDeleteImage(image.getId(), model.me.getIdUser(), new Model.ApiOnCompletionListener() {
                                                @Override
                                                public void onCompletion(boolean success, Object obj) {
                                                    if (isAdded()) {
                                                        if (success) {
                                                            model.apiInfoUser(userId, new Model.ApiOnCompletionListener() {
                                                                @Override
                                                                public void onCompletion(boolean success, Object obj) {
                                                                    if (isAdded() && success && obj != null) {
                                                                        user = (InsoliteUser) obj;
                                                                        arrayListImage = user.getImages();
                                                                        updateListImage();
                                                                        for (InsoliteImage image : arrayListImage)
                                                                            image.setUserName(userName);
                                                                        fillHeaderComponents();
                                                                        ((BaseAdapter) ((HeaderViewListAdapter) listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                                                    }
                                                                }
                                                            });
                                                        } else
                                                            displayNoConnectionAlert();
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.delete.setOnClickListener(null);
            }

            // The badge shows on any image whose publication date is not the all-zero timestamp.
            if (image.getDatePub().equals("0000-00-00 00:00:00"))
                holder.badge.setVisibility(View.GONE);
            else
                holder.badge.setVisibility(View.VISIBLE);

            // The cover marks images that are neither published nor accepted.
            if (image.isPublished() || image.isAccepted())
                holder.cover.setVisibility(View.GONE);
            else
                holder.cover.setVisibility(View.VISIBLE);

            // back_cell appears when there are comments or likes. Dislikes alone do not show it.
            if (image.getNbComments() == 0 && image.getNbLikes() == 0)
                holder.back_cell.setVisibility(View.GONE);
            else
                holder.back_cell.setVisibility(View.VISIBLE);

            if (image.getNbComments() == 0) {
                holder.cloud.setVisibility(View.GONE);
                holder.comments.setVisibility(View.GONE);
            } else {
                holder.cloud.setVisibility(View.VISIBLE);
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText("" + image.getNbComments());
            }
            if (image.getNbLikes() == 0){
                holder.like.setVisibility(View.GONE);
                holder.nbLikes.setVisibility(View.GONE);
            } else {
                holder.like.setVisibility(View.VISIBLE);
                holder.nbLikes.setVisibility(View.VISIBLE);
                holder.nbLikes.setText("" + image.getNbLikes());
            }
            if (image.getNbDislikes() == 0) {
                holder.dislike.setVisibility(View.GONE);
                holder.nbDislikes.setVisibility(View.GONE);
            } else {
                holder.dislike.setVisibility(View.VISIBLE);
                holder.nbDislikes.setVisibility(View.VISIBLE);
                holder.nbDislikes.setText("" + image.getNbDislikes());
            }

            // Clearing the bitmap first stops a recycled cell from showing the previous picture
            // while the new one loads. Images with an empty file name stay blank.
            holder.image.setImageBitmap(null);
            if (imageLoader == null)
                imageLoader = new ImageLoader(getActivity());
            // The icon URL depends on tablet mode and on whether density is above 1.
            if (image.getFileName().length() > 0)
                imageLoader.DisplayImage(model.getIconURLFromFileName(image.getFileName(), onTablet, density > 1.0f), holder.image, false, null);
        }
    }

    /**
     * On tablets, aligns the header with the grid. The side margins equal the grid's leftMargin in
     * pixels, and the top margin is the same value capped at 20 dp. For example, width 800 dp at
     * density 2 gives 4 columns and (800 - 670) / 2 = 65 dp, so 130 px on each side and a 40 px
     * top. Phones keep the layout's own margins.
     */
    private void adjustHeader() {
        if (onTablet) {
            int nbCol = Math.min(5, (width - 10) / (imageWidth + 10));
            // Same column formula as widthDidChange, so the header edge lines up with the first
            // cell. The integer division happens before multiplying by density.
            int margin = (int) ((width - (nbCol * imageWidth + (nbCol - 1) * 10)) / 2 * density);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) memberHeader.getLayoutParams();
            lp.setMargins(margin, margin > 20 * density ? (int) (20 * density) : margin, margin, 0);
            memberHeader.setLayoutParams(lp);
        }
    }

    @Override
    public void onResume() {
        // Fetches the user again on every resume, so edits, new pictures or deletions made in
        // screens started from here appear on return. On first display this runs alongside the
        // request from onCreateView. Unlike requestUser, it leaves the right bar button alone and
        // does not update userId, userName or userGender.
        super.onResume();
        model.apiInfoUser(userId, new Model.ApiOnCompletionListener() {
            public void onCompletion(boolean success, Object obj) {
                if (isAdded() && success && obj != null) {
                    user = (InsoliteUser) obj;
                    arrayListImage = user.getImages();
                    updateListImage();
                    for (InsoliteImage image : arrayListImage)
                        image.setUserName(userName);
                    fillHeaderComponents();
                    ((BaseAdapter) ((HeaderViewListAdapter) listViewImage.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }
            }
        });
    }
}
