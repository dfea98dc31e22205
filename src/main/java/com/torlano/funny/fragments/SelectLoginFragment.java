/*
 * Login choice screen that offers email login, account creation, Facebook and Google sign-in, and
 * a privacy link. Email login and account creation push new fragments through the hosting
 * SelectLoginActivity. The model starts Facebook login, and its result comes back through
 * onActivityResult to the callback manager registered in onCreate. Google sign-in launches the
 * client's intent and sends the returned account to model.apiGooglePlusLogin. A receiver
 * registered in onCreateView reacts to the login broadcast by reading model.me to show an alert or
 * close the activity, and onDestroy unregisters it.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.torlano.funny.R;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;

public class SelectLoginFragment extends ParentFragment {
    /**
     * onActivityResult compares this request code to tell the Google result apart from the
     * Facebook one.
     */
    private static final int RC_SIGN_IN = 49404;

    /**
     * Created in onCreate and passed Facebook results in onActivityResult; it is nulled in
     * onDestroy so that a late result is ignored.
     */
    private CallbackManager callbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    private boolean mIntentInProgress;
    private boolean mSignInClicked;

    /**
     * Created at most once per instance; the null check in onCreateView prevents a second
     * registration when the view is rebuilt.
     */
    private BroadcastReceiver broadcastReceiverMe;

    public SelectLoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestEmail makes the account's email available for the server login in
        // handleSignInResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // Building a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        callbackManager = CallbackManager.Factory.create();
        // These callbacks do nothing beyond reading the token; this screen closes only through the
        // login broadcast handled in onCreateView.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginResult.getAccessToken();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The super call sets onTablet; its returned view is discarded in favour of the inflated
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.select_login_fragment, container, false);

        setBarTitle(getActivity().getString(R.string.select_login));
        setBackImageView(R.drawable.drawable_close);

        Button login = rootView.findViewById(R.id.btnLoginWithEmail);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both account buttons push a fragment through ajouterFragmentMobile, so this
                // fragment assumes a SelectLoginActivity host.
                LoginWithEmailFragment fragment = new LoginWithEmailFragment();
                ((SelectLoginActivity) getActivity()).ajouterFragmentMobile(fragment);
            }
        });

        Button createAccount = rootView.findViewById(R.id.btnAccountCreate);
        createAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AgreementFragment fragment = new AgreementFragment();
                ((SelectLoginActivity) getActivity()).ajouterFragmentMobile(fragment);
            }
        });

        ImageView btnBackFacebook = rootView.findViewById(R.id.btnFacebookConnect);
        btnBackFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model receives this fragment, and the Facebook result is then handled in
                // onActivityResult under RC_FACEBOOK_LOGIN.
                model.faceBookLogin(SelectLoginFragment.this);
            }
        });

        final SignInButton btnGoogleConnect = rootView.findViewById(R.id.btn_sign_in);
        btnGoogleConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 2000 ms to block repeated taps; the timer re-enables
                // it, not the sign-in result.
                btnGoogleConnect.setEnabled(false);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        btnGoogleConnect.setEnabled(true);
                    }

                }, 2000);

                Toast.makeText(getActivity(), getString(R.string.login_google_toast), Toast.LENGTH_SHORT)
                        .show();
                mSignInClicked = true;
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }

        });

        TextView btn_privacy = rootView.findViewById(R.id.btn_privacy);
        btn_privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Starting the activity can throw when no app handles the URL, and the error is
                // ignored.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_web_privacy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }

        });

        if (broadcastReceiverMe == null) {
            broadcastReceiverMe = new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent intent) {
                    // The cases are checked in order: a reactivated account first, then one that
                    // is not validated, then any other signed-in user, who closes the screen with
                    // a slide-out. The OK button of each alert also closes it, and a null me does
                    // nothing.
                    if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT)) {
                        if (model.me != null && model.me.isReactivated()) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.reactivated_account_alert_title)
                                    .setMessage(R.string.reactivated_account_alert_message)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().finish();
                                                    getActivity().overridePendingTransition(R.anim.no_move,
                                                            R.anim.slide_out_bottom);
                                                }
                                            }).show();
                        } else if (model.me != null && !model.me.isValidated()) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.validation_account)
                                    .setMessage(R.string.validation_alert)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                            getActivity().overridePendingTransition(R.anim.no_move,
                                                    R.anim.slide_out_bottom);
                                        }
                                    }).show();
                        } else if (model.me != null) {
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.no_move, R.anim.slide_out_bottom);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
            // Not exported, so only this app's broadcasts reach it; it is registered on the
            // activity, which onDestroy uses again to unregister it.
            ContextCompat.registerReceiver(getActivity(), broadcastReceiverMe, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google result is handled here, and the Facebook result goes to the callback manager.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == SelectLoginActivity.RC_FACEBOOK_LOGIN) {
            // Facebook login result
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // below handles that.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            String personId = account.getId();
            String personEmail = account.getEmail();
            String personName = account.getDisplayName();
            // Given and family names are sent to the server as empty strings.
            String personGiven_name = "";
            String personFamily_name = "";

            // An indeterminate dialog stays up until the server call completes, and
            // dismissDialogSafely closes it there.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.connection), true);

            model.apiGooglePlusLogin(personId, personName, 0, personEmail, personGiven_name, personFamily_name, new Model.ApiOnCompletionListener() {
                @Override
                public void onCompletion(boolean success, Object response) {
                    if (!isAdded())
                        // WebService called after the fragment was destroyed
                        return;

                    dismissDialogSafely(dialog);
                    // On success the login broadcast closes the screen; otherwise the user is told.
                    if (!success)
                        displayNoConnectionAlert();
                    else if (response == null)
                        Toast.makeText(getActivity(), getString(R.string.login_google_failed), Toast.LENGTH_LONG).show();
                }
            });
        } catch (ApiException e) {
            // Cancelled or failed: the user is told, and may try again.
            Toast.makeText(getActivity(), getString(R.string.login_google_failed), Toast.LENGTH_LONG).show();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Once the manager is null, onActivityResult no longer forwards a later Facebook result.
        callbackManager = null;

        if (broadcastReceiverMe != null) {
            // The receiver was registered on getActivity(), so it is unregistered from the same
            // activity.
            getActivity().unregisterReceiver(broadcastReceiverMe);
            broadcastReceiverMe = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
