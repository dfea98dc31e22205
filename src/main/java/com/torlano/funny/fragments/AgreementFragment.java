/*
 * Shows the end-user agreement, loaded by Model.readFromResource from the resource named "eula",
 * in a scrollable text view with a back icon in the bar. Tapping the agree button opens
 * CreateAccountFragment through the host's ajouterFragmentMobile. The host activity must therefore
 * be a SelectLoginActivity, or the cast throws ClassCastException.
 */
package com.torlano.funny.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.model.Model;

public class AgreementFragment extends ParentFragment {

    public AgreementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.agreement_fragment, container, false);
        setBarTitle(getActivity().getString(R.string.agreement));
        setBackImageView(R.drawable.back);

        TextView txtAgreements = v.findViewById(R.id.agreements);
		txtAgreements.setText(Model.readFromResource(getActivity(), "eula"));
        // Lets the TextView itself scroll through agreement text longer than its own height.
        txtAgreements.setMovementMethod(new ScrollingMovementMethod());

        Button btnAgree = v.findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAccountFragment fragment = new CreateAccountFragment();
                ((SelectLoginActivity) getActivity()).ajouterFragmentMobile(fragment);
            }
        });

        return v;
    }
}
