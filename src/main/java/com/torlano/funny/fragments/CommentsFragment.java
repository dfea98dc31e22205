/*
 * Shows one image's header (thumbnail, author, date, like/dislike/comment counts and a rating bar)
 * above a list of that image's comments, and lets the user add, report or delete comments.
 * onCreate works out the image id and seeds the list from the model's cache. onCreateView builds
 * the header, wires the write button and registers a receiver for live comment broadcasts.
 * onResume reloads the list from the server. The receiver, onResume and the delete flow share the
 * arrayListComment field with the adapter: each replaces the field and then notifies the adapter
 * unwrapped from its header wrapper, and each server callback checks isAdded() before touching
 * views.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.AddCommentActivity;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteComment;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.tools.ArabicUtilities;
import com.torlano.funny.tools.ImageLoader;
import com.torlano.funny.tools.InsoliteRateBar;

import java.util.ArrayList;
import java.util.Locale;

public class CommentsFragment extends ParentFragment {

    /**
     * Image whose header is shown; it may be null until the cache or the server supplies one, and
     * when it is present its own id overrides idImage in onCreate.
     */
    public InsoliteImage insoliteImage;

    private TextView date;
    private TextView owner;
    private TextView nbLikes;
    private TextView nbComments;
    private ImageView image;
    private ImageView badge;
    private TextView nbDislikes;
    private ImageView like;
    private ImageView dislike;
    private ImageView cloud;
    private InsoliteRateBar rateBar;
    private ImageLoader imageLoader;

    /**
     * Key for every cache lookup and API call here; set from the arguments, from insoliteImage, or
     * directly by the caller before the fragment is added, as the tablet path of the receiver
     * does.
     */
    public int idImage;
    private ListView listViewComment;
    /**
     * Backing list read by ListCommentAdapter; refresh callbacks replace the whole reference
     * rather than editing it, and after onCreate it is never null.
     */
    private ArrayList<InsoliteComment> arrayListComment = null;
    private TextView textViewNoComment;
    /**
     * Null means no receiver is registered, which lets onCreateView avoid registering twice and
     * lets onDestroy know whether to unregister.
     */
    private BroadcastReceiver broadcastReceiverNewComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            insoliteImage = (InsoliteImage) getArguments().getSerializable("INSOLITE_IMAGE");
            idImage = getArguments().getInt("idImage");
        }
        // The image object's id wins over the plain "idImage" argument, e.g. argument 5 with an
        // image whose id is 12 gives idImage 12.
        if (insoliteImage != null) {
            idImage = insoliteImage.getId();
        }
        // The cached list shows at once while onResume's request is in flight; a null cache result
        // becomes an empty list so the adapter never indexes null.
        arrayListComment = model.getCommentsFromCache(idImage);
        if (arrayListComment == null) {
            arrayListComment = new ArrayList<InsoliteComment>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.comments_fragments, container, false);
        textViewNoComment = rootView.findViewById(R.id.noComment);
        setBarTitle(getResources().getString(R.string.titre_commentaire));

        // On tablets the back and right buttons are made visible explicitly before their images
        // and listener are set.
        if (onTablet) {
            getBackImageView().setVisibility(View.VISIBLE);
            getRightButtonView().setVisibility(View.VISIBLE);
        }

        setBackImageView(R.drawable.drawable_back);
        setRightImageResource(R.drawable.write_meesage_to_contact);
        // Three outcomes: no logged-in user shows a login prompt, a user whose account is not
        // validated gets a validation prompt, and a validated user opens AddCommentActivity with
        // this image's id.
        setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.me == null) {
                    // Alerte comme connexion obligatoire
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.login);
                    alert.setMessage(R.string.connection_to_add_comment);
                    alert.setNegativeButton(R.string.cancel, null);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intentLogin = new Intent(getActivity(), SelectLoginActivity.class);
                            startActivity(intentLogin);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        }
                    });
                    alert.show();
                } else {
                    if (model.me.isValidated()) {
                        if (onTablet) {
                            Intent intentAddComment = new Intent(getActivity(), AddCommentActivity.class);
                            intentAddComment.putExtra("idImage", idImage);
                            startActivity(intentAddComment);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        } else {
                            Intent intentAddComment = new Intent(getActivity(), AddCommentActivity.class);
                            intentAddComment.putExtra("idImage", idImage);
                            startActivity(intentAddComment);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        }
                    } else {
                        // Pas validé, alerte pour valider le compte
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.validation_account);
                        alert.setMessage(R.string.validate_account_to_add_comment);
                        alert.setNegativeButton(R.string.cancel, null);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intentSetup = new Intent(getActivity(), SetupActivity.class);
                                // SetupActivity is told which fragment to host through the "CLASS"
                                // extra, plus a flag saying it was reached from the comment flow.
                                intentSetup.putExtra("CLASS", ValidateMyAccountFragment.class.getName());
                                intentSetup.putExtra("fromMessageComment", true);
                                startActivity(intentSetup);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                            }
                        });
                        alert.show();
                    }
                }
            }
        });

        // On affiche le header de l'image
        View headerView = inflater.inflate(R.layout.comments_header, null);
        image = headerView.findViewById(R.id.img);
        badge = headerView.findViewById(R.id.badge);
        date = headerView.findViewById(R.id.date);
        owner = headerView.findViewById(R.id.owner);
        nbLikes = headerView.findViewById(R.id.nbLikes);
        nbComments = headerView.findViewById(R.id.nbComments);
        nbDislikes = headerView.findViewById(R.id.nbDislikes);
        like = headerView.findViewById(R.id.like);
        dislike = headerView.findViewById(R.id.dislike);
        cloud = headerView.findViewById(R.id.cloud);
        rateBar = headerView.findViewById(R.id.rate_bar);

        // Opened by id only: the cached image fills the header first, then the server answer
        // replaces it and manageHeader runs again; on failure or detach the cached copy stays.
        if (insoliteImage == null) {
            // On a un insolite image par défaut (sauvegardé localement), celui ci s'actualisera après
            insoliteImage = model.getInsoliteImageFromCache(idImage);
            // On va charger insoliteImage from server
            model.apiInfoImage(idImage, new Model.ApiOnCompletionListener() {
                @Override
                public void onCompletion(boolean success, Object object) {
                    // Callbacks can arrive after the fragment is detached; isAdded() stops them
                    // from touching views or getActivity() when it is gone. A failed request
                    // keeps the cached copy.
                    if (isAdded() && success) {
                        insoliteImage = (InsoliteImage) object;
                        manageHeader();
                    }
                }
            });
        }

        // Must run after the header views above are found, since manageHeader writes into those
        // fields.
        manageHeader();

        listViewComment = rootView.findViewById(R.id.listComments);
        // Adding a header makes the ListView wrap the adapter in a HeaderViewListAdapter, which is
        // why every refresh unwraps getAdapter() before notifying.
        listViewComment.addHeaderView(headerView);
        ListCommentAdapter listCommentAdapter = new ListCommentAdapter(
                getActivity());
        listViewComment.setAdapter(listCommentAdapter);

        // On s'enregistre pour les nouveaux commentaires en live
        if (broadcastReceiverNewComment == null) {
            // Each broadcast carries the comment text and, in "with", the target image id; a match
            // reloads this list, any other id offers to open that image's comments.
            broadcastReceiverNewComment = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(G.BROADCAST_NEW_COMMENT)) {
                        if (intent != null && intent.getExtras() != null) {
                            final String text = intent.getExtras().getString("text");
                            final String with = intent.getExtras().getString("with");
                            if (with != null && with.length() > 0) {
                                // The "with" extra is parsed as the image id, e.g. "42" becomes 42
                                // and is compared with idImage.
                                final int id = Integer.valueOf(with);
                                // Est-ce pour moi ?
                                if (id == idImage) {
                                    // The whole list is reloaded from the server instead of
                                    // appending the broadcast text, so order and ids come from the
                                    // server; the sound plays only when the new list is not empty.
                                    model.apiListComments(idImage, new Model.ListCommentsOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean success, ArrayList<InsoliteComment> arrayList) {
                                            if (isAdded()) {
                                                if (success && arrayList != null) {
                                                    arrayListComment = arrayList;
                                                    if (arrayListComment.size() == 0) {
                                                        textViewNoComment.setVisibility(View.VISIBLE);
                                                    } else {
                                                        textViewNoComment.setVisibility(View.GONE);
                                                        model.playReceiveSound();
                                                    }
                                                    ((BaseAdapter) ((HeaderViewListAdapter) listViewComment.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Comment on a different image: play the sound and show its
                                    // text in a dialog whose positive button opens that image.
                                    model.playReceiveSound();
                                    // Commentaire sur une autre image : on propose de le consulter
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle(R.string.new_comment);
                                    alert.setMessage(ArabicUtilities.reshapeSentence(text));
                                    alert.setNegativeButton(R.string.cancel, null);
                                    alert.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Tablet: a new CommentsFragment gets the id through
                                            // its field with no arguments, so its onCreate keeps
                                            // that id and onCreateView loads the image from cache
                                            // and server.
                                            if (onTablet) {
                                                // On affiche directement les commentaires de cet id
                                                CommentsFragment fragment = new CommentsFragment();
                                                fragment.idImage = id;
                                                ((MainActivity) getActivity()).ajouterFragmentMobile(fragment);
                                            } else {
                                                // Phone: the generic host is told which fragment
                                                // class to show and gets the id under the same
                                                // "idImage" key that onCreate reads from the
                                                // arguments.
                                                Intent intentDetail = new Intent(getActivity(), GenericActivity.class);
                                                intentDetail.putExtra("CLASS", CommentsFragment.class.getName());
                                                intentDetail.putExtra("idImage", id);
                                                startActivity(intentDetail);
                                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            }
                                        }
                                    });
                                    alert.show();
                                }
                            }

                        }
                    }
                }
            };
            IntentFilter filterNewComment = new IntentFilter();
            filterNewComment.addAction(G.BROADCAST_NEW_COMMENT);
            // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this
            // receiver; onDestroy undoes this registration.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverNewComment, filterNewComment, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Tablet-only call inherited from ParentFragment, given the root view.
        if (onTablet) {
            resumeAdMobInView(rootView);
        }

        return rootView;
    }

    /**
     * Fills the header from insoliteImage and can run more than once (cached copy, then server
     * copy); with a null image it only ensures the loader exists and leaves the views untouched.
     */
    private void manageHeader() {
        // Created lazily so the second call reuses the same loader.
        if (imageLoader == null) imageLoader = new ImageLoader(getActivity());
        // The thumbnail is requested only for a non-empty file name; the last flag passed depends
        // on whether the screen density is above 1.
        if (insoliteImage != null && insoliteImage.getFileName() != null && insoliteImage.getFileName().length() > 0) {
            String url = model.getIconURLFromFileName(insoliteImage.getFileName(), false, getDensity() > 1);
            imageLoader.DisplayImage(url, image, false, null);
        }

        if (insoliteImage != null) {
            badge.setVisibility(insoliteImage.isPublished() ? View.VISIBLE : View.GONE);
            date.setText(model.getDisplayDate(insoliteImage.getDateToDisplay()));
            owner.setText(ArabicUtilities.reshapeSentence(insoliteImage.getUserName()));
            // The author name becomes a link to the member page only when it is not empty.
            if (insoliteImage.getUserName().length() > 0) {
                owner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onTablet) {
                            MemberFragment fragment = new MemberFragment();
                            fragment.comeFromMessages = false;
                            fragment.userId = insoliteImage.getUserId();
                            fragment.userName = insoliteImage.getUserName();
                            // The image carries no gender here, so an empty string is passed where
                            // comment rows pass the commenter's gender.
                            fragment.userGender = "";
                            ((MainActivity)getActivity()).ajouterFragmentMobile(fragment);
                        } else {
                            Intent intentGeneric = new Intent(getActivity(), GenericActivity.class);
                            intentGeneric.putExtra("comeFromMessages", false);
                            intentGeneric.putExtra("userId", insoliteImage.getUserId());
                            intentGeneric.putExtra("userName", insoliteImage.getUserName());
                            intentGeneric.putExtra("userGender", "");
                            intentGeneric.putExtra("CLASS", MemberFragment.class.getName());
                            startActivity(intentGeneric);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                });
            }

            nbComments.setText(insoliteImage.getNbComments() + "");
            nbLikes.setText(insoliteImage.getNbLikes() + "");
            nbDislikes.setText(insoliteImage.getNbDislikes() + "");
            // Each count is grey at zero and coloured otherwise: comments in the menu colour,
            // likes green, dislikes red.
            nbComments.setTextColor(insoliteImage.getNbComments()>0 ? ContextCompat.getColor(getContext(), R.color.menu) : Color.LTGRAY);
            nbLikes.setTextColor(insoliteImage.getNbLikes()>0 ? 0xff00CC00 : Color.LTGRAY);
            nbDislikes.setTextColor(insoliteImage.getNbDislikes()>0 ? Color.RED : Color.LTGRAY);
            // With no votes the bar is grey at 0 percent, which also avoids dividing by zero in
            // the else branch.
            if (insoliteImage.getNbLikes() + insoliteImage.getNbDislikes() == 0) {
                rateBar.setRightColor(Color.LTGRAY);
                rateBar.setPercent(0);
            } else {
                rateBar.setLeftColor(0xff00CC00);
                rateBar.setRightColor(Color.RED);
                // Percent of likes among all votes, e.g. 3 likes and 1 dislike give 3 * 100 / 4 =
                // 75.
                rateBar.setPercent(insoliteImage.getNbLikes() * 100f / (insoliteImage.getNbLikes() + insoliteImage.getNbDislikes()));
            }
        }
    }

    /**
     * Reloads the list on every resume, so returning from AddCommentActivity shows the new
     * comment.
     */
    @Override
    public void onResume() {
        super.onResume();
        model.apiListComments(idImage, new Model.ListCommentsOnCompletionListener() {
            @Override
            public void onCompletion(boolean success, ArrayList<InsoliteComment> arrayList) {
                if (isAdded()) {
                    if (success && arrayList != null) {
                        arrayListComment = arrayList;
                        // An empty result shows the no-comment text; any comment hides it.
                        if (arrayListComment.size() == 0) {
                            textViewNoComment.setVisibility(View.VISIBLE);
                        } else {
                            textViewNoComment.setVisibility(View.GONE);
                        }
                        ((BaseAdapter) ((HeaderViewListAdapter) listViewComment.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });


        if (insoliteImage != null) {
            // Formatting with Locale.US keeps Western digits whatever the device locale.
            nbComments.setText(String.format(Locale.US, "%d", insoliteImage.getNbComments()));
        }
    }

    /**
     * Reads the outer arrayListComment directly, so swapping that field and calling
     * notifyDataSetChanged is all a refresh needs.
     */
    private class ListCommentAdapter extends BaseAdapter {
        private final Activity context;

        ListCommentAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Guards the count against a null list.
            if (arrayListComment != null) {
                return arrayListComment.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return arrayListComment.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position; ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are recycled through a ViewHolder kept in the row's tag; the report listener
            // is attached once at inflation and reads the ButtonInfo tag at click time, so a
            // recycled row acts on the comment bound to it last.
            if(convertView == null) {
                final LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_list_comment, null);
                viewHolder = new ViewHolder();
                viewHolder.relativeLayout = convertView.findViewById(R.id.relativeLayout);
                viewHolder.img = convertView.findViewById(R.id.img);
                viewHolder.date = convertView.findViewById(R.id.date);
                viewHolder.owner = convertView.findViewById(R.id.owner);
                viewHolder.text = convertView.findViewById(R.id.text);
                viewHolder.report = convertView.findViewById(R.id.report);
                viewHolder.report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonInfo buttonInfo = (ButtonInfo) v.getTag();
                        if (buttonInfo != null && buttonInfo.action == ButtonInfo.DELETE) {
                            deleteComment(buttonInfo);
                        } else if (buttonInfo != null && buttonInfo.action == ButtonInfo.REPORT){
                            reportComment(buttonInfo);
                        }
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Clears any row-level click listener; taps are handled by the owner and report views.
            convertView.setOnClickListener(null);

            // Positions here exclude the header, so the first comment (0) gets the tinted
            // background and odd rows are white.
            if (position%2 == 1) {
                viewHolder.relativeLayout.setBackgroundColor(Color.WHITE);
            } else {
                viewHolder.relativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.comment_row_background));
            }

            final InsoliteComment insoliteComment = arrayListComment.get(position);

            // "M" and "F" pick gendered icons; any other value gets the neutral one.
            if (insoliteComment.getGender().equals("M")) {
                viewHolder.img.setImageResource(R.drawable.momo_small_gender_m);
            } else if (insoliteComment.getGender().equals("F")) {
                viewHolder.img.setImageResource(R.drawable.momo_small_gender_f);
            } else {
                viewHolder.img.setImageResource(R.drawable.momo_small_gender_u);
            }
            viewHolder.date.setText(model.getDisplayDate(insoliteComment.getDate()));
            viewHolder.owner.setText(ArabicUtilities.reshapeSentence(insoliteComment.getUserName()));
            // A new listener is set on each bind so that it captures this row's comment rather
            // than one from an earlier bind.
            viewHolder.owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTablet) {
                        MemberFragment fragment = new MemberFragment();
                        fragment.comeFromMessages = false;
                        fragment.userId = insoliteComment.getUserId();
                        fragment.userName = insoliteComment.getUserName();
                        fragment.userGender = insoliteComment.getGender();
                        ((MainActivity)getActivity()).ajouterFragmentMobile(fragment);
                    } else {
                        Intent intentGeneric = new Intent(getActivity(), GenericActivity.class);
                        intentGeneric.putExtra("comeFromMessages", false);
                        intentGeneric.putExtra("userId", insoliteComment.getUserId());
                        intentGeneric.putExtra("userName", insoliteComment.getUserName());
                        intentGeneric.putExtra("userGender", insoliteComment.getGender());
                        intentGeneric.putExtra("CLASS", MemberFragment.class.getName());
                        startActivity(intentGeneric);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            viewHolder.text.setText(ArabicUtilities.reshapeSentence(insoliteComment.getText()));

            // The logged-in user's own comments get a delete button and all others a report
            // button; the tag is reset on every bind so recycled rows never keep the previous
            // action.
            if (model.me!=null && insoliteComment.getUserId() == model.me.getIdUser()) {
                // Bouton de suppresion
                viewHolder.report.setText(getString(R.string.delete_comment));
                viewHolder.report.setTag(new ButtonInfo(ButtonInfo.DELETE, insoliteComment));
            } else {
                // Bouton de signalement
                viewHolder.report.setText(getString(R.string.report));
                viewHolder.report.setTag(new ButtonInfo(ButtonInfo.REPORT, insoliteComment));
            }
            return convertView;
        }

        /**
         * Holds the row's child views so a recycled row skips the findViewById calls.
         */
        private class ViewHolder {
            RelativeLayout relativeLayout;
            ImageView img;
            TextView date;
            TextView owner;
            TextView text;
            TextView report;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tablet-only call inherited from ParentFragment.
        if (onTablet) {
            requestAdMob();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On se désABONNE des nouveaux commentaires
        if (broadcastReceiverNewComment != null) {
            getActivity().unregisterReceiver(broadcastReceiverNewComment);
            broadcastReceiverNewComment = null;
        }
    }

    /**
     * Needs a logged-in user; after confirmation it sends the comment id, the reporter's id, the
     * image id and the comment author's id to the server.
     */
    private void reportComment(final ButtonInfo info) {
        if (model.me!=null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.report);
            alert.setMessage(R.string.report_comment_message);
            alert.setNegativeButton(R.string.cancel, null);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    model.apiReportComment(info.comment.getId(), model.me.getIdUser(), idImage, info.comment.getUserId(), new Model.ApiOnCompletionListener() {
                        @Override
                        public void onCompletion(boolean success, Object object) {
                            if (isAdded()) {
                                // A success with a non-null result shows the thank-you dialog;
                                // otherwise the result object is read as a status code.
                                if (success && object != null) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle(R.string.thank_you);
                                    alert.setMessage(R.string.report_done);
                                    alert.setPositiveButton(R.string.ok, null);
                                    alert.show();
                                } else {
                                    // A null result counts as code 0; code 1 shows the
                                    // restricted-account message, 2 the temporary-restriction
                                    // message, and anything else, e.g. 0, the no-connection alert.
                                    int result = object!=null ? (int) object : 0;
                                    if (result == 1) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle(R.string.sorry);
                                        alert.setMessage(R.string.account_restricted_report);
                                        alert.setPositiveButton(R.string.ok, null);
                                        alert.show();
                                    } else if (result == 2) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle(R.string.sorry);
                                        alert.setMessage(R.string.account_temporarily_restricted_report);
                                        alert.setPositiveButton(R.string.ok, null);
                                        alert.show();
                                    } else {
                                        displayNoConnectionAlert();
                                    }
                                }
                            }
                        }
                    });
                }
            });
            alert.show();
        } else {
            // Alerte comme connexion obligatoire
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.login);
            alert.setMessage(R.string.connection_to_report_comment);
            alert.setNegativeButton(R.string.cancel, null);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intentLogin = new Intent(getActivity(), SelectLoginActivity.class);
                    startActivity(intentLogin);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                }
            });
            alert.show();
        }
    }

    /**
     * Reached only from rows tagged DELETE, which are set only when model.me was non-null and
     * matched the comment's author at bind time.
     */
    private void deleteComment(final ButtonInfo info) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete_comment);
        alert.setMessage(R.string.delete_message);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                model.apiDeleteComment(info.comment.getId(), model.me.getIdUser(), new Model.ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Object object) {
                        if (isAdded()) {
                            if (success) {
                                // After a successful delete the list is fetched again instead of
                                // removing the row locally.
                                model.apiListComments(idImage, new Model.ListCommentsOnCompletionListener() {
                                    @Override
                                    public void onCompletion(boolean success, ArrayList<InsoliteComment> arrayList) {
                                        if (isAdded()) {
                                            if (success && arrayList != null) {
                                                arrayListComment = arrayList;
                                                textViewNoComment.setVisibility(arrayListComment.size() == 0 ? View.VISIBLE : View.GONE);
                                                // The shown count is decremented by hand and never
                                                // goes below zero; without the image's info there
                                                // is no count to show.
                                                if (insoliteImage != null && insoliteImage.getNbComments() > 0) {
                                                    insoliteImage.setNbComments(insoliteImage.getNbComments() - 1);
                                                    nbComments.setText(insoliteImage.getNbComments() + "");
                                                }
                                                ((BaseAdapter) ((HeaderViewListAdapter) listViewComment.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            } else {
                                displayNoConnectionAlert();
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Tag object stored on the report button, pairing the action the button performs with the
     * comment it acts on.
     */
    private class ButtonInfo {
        /**
         * Action codes compared in the report listener; only these two values are ever set.
         */
        public static final int DELETE = 1;
        public static final int REPORT = 2;
        public InsoliteComment comment;
        public int action;

        private ButtonInfo(int action, InsoliteComment comment) {
            this.action = action;
            this.comment = comment;
        }
    }
}
