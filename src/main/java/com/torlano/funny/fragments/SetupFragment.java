/*
 * Settings screen that shows either a logged-in panel or a logged-out panel, depending on
 * model.me. onCreateView inflates the layout, keeps the views that onResume later fills, and wires
 * buttons that open the login activity or push fragments through the SetupActivity host. onResume
 * runs each time the screen returns, so a login made in another activity shows up here; it picks
 * the account type, where a non-empty Facebook id wins over a Google id and otherwise the email
 * account is shown with its manage button. Logout asks for confirmation and then switches the
 * panels directly.
 */
package com.torlano.funny.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.tools.ArabicUtilities;

public class SetupFragment extends ParentFragment {

    /**
     * Kept as fields because onResume and the logout dialog update these views after onCreateView
     * returns.
     */
    private Button btnManageAccount;
    private ImageView imgWarning;
    private TextView textViewConnectionType;
    private TextView textViewloginAdresse;
    private RelativeLayout connected;
    private RelativeLayout nonConnected;
    private Button btnLogout;


    public SetupFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.setup_fragment, container, false);

        setBarTitle(getActivity().getString(R.string.setup));
        setBackImageView(R.drawable.drawable_close);

        // One of these two panels is visible at a time; onResume and the logout confirmation set
        // which one.
        connected = rootView.findViewById(R.id.setupConnected);
        nonConnected = rootView.findViewById(R.id.setupNonConnected);

        Button btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectLoginActivity.class);
                startActivity(intent);
                // The login screen slides in from the bottom, matching the slide-out to the bottom
                // that SelectLoginFragment uses when it closes.
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
            }
        });

        textViewConnectionType = rootView.findViewById(R.id.loginAccountMessage);
        textViewloginAdresse = rootView.findViewById(R.id.loginAdresse);


        Button btnBlockedUsers = rootView.findViewById(R.id.btnBlockedUsers);
        btnBlockedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ListBlockedUsersFragment fragment = new ListBlockedUsersFragment();
                ((SetupActivity) getActivity()).ajouterFragmentMobile(fragment);

            }
        });


        btnManageAccount = rootView.findViewById(R.id.btnManageAccount);
        btnManageAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageAccountFragment fragment = new ManageAccountFragment();
                ((SetupActivity) getActivity()).ajouterFragmentMobile(fragment);
            }
        });
        btnLogout = rootView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the dialog is open; the cancel button, a dismissal
                // and the logout button each re-enable it, so no path leaves it disabled.
                btnLogout.setEnabled(false);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmez_logout)
                        .setMessage(R.string.logout_message)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        btnLogout.setEnabled(true);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                btnLogout.setEnabled(true);
                            }
                        })
                        .setPositiveButton(getString(R.string.logout),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // After model.logout the panels are switched here at once,
                                        // without waiting for the next onResume.
                                        model.logout();
                                        connected.setVisibility(View.GONE);
                                        nonConnected.setVisibility(View.VISIBLE);
                                        btnLogout.setEnabled(true);
                                    }
                                }).show();
            }
        });

        TextView btnDelete = rootView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteAccountFragment fragment = new DeleteAccountFragment();
                ((SetupActivity) getActivity()).ajouterFragmentMobile(fragment);
            }
        });
        imgWarning = rootView.findViewById(R.id.imgWarning);

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();

        if (model.me != null) {
            nonConnected.setVisibility(View.GONE);
            connected.setVisibility(View.VISIBLE);

            // getIdFb and getIdGp must be non-null because length is called on them, and an empty
            // string means that login type is not used. For example, an account with both ids set
            // is shown as Facebook.
            if(model.me.getIdFb().length() > 0){
                textViewConnectionType.setText(getResources().getString(R.string.login_facebook));
                textViewloginAdresse.setText(ArabicUtilities.reshapeSentence(model.me.getNameFb()));
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                btnManageAccount.setVisibility(View.INVISIBLE);
            }else if(model.me.getIdGp().length() > 0){
                textViewConnectionType.setText(getResources().getString(R.string.login_googlePlus));
                textViewloginAdresse.setText(ArabicUtilities.reshapeSentence(model.me.getNameGp()));
                btnManageAccount.setVisibility(View.INVISIBLE);
            }else {
                textViewConnectionType.setText(getResources().getString(R.string.login_account_message));
                textViewloginAdresse.setText(model.me.getEmail());
                btnManageAccount.setVisibility(View.VISIBLE);
                // This replaces the listener set in onCreateView with one that pushes the same
                // fragment.
                btnManageAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ManageAccountFragment fragment = new ManageAccountFragment();
                        ((SetupActivity) getActivity()).ajouterFragmentMobile(fragment);

                    }
                });
            }

            // The warning icon shows while the account is not validated.
            imgWarning.setVisibility(model.me.isValidated() ? View.GONE : View.VISIBLE);
        } else {
            nonConnected.setVisibility(View.VISIBLE);
            connected.setVisibility(View.GONE);
        }
    }
}
