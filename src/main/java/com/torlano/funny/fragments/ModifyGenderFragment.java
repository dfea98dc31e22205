/*
 * Picks the gender with two animated buttons and commits on the tap itself. A shared click
 * listener maps the tapped button's id to "M" or "F", sends it through apiUpdateUser and, on
 * success, also writes it into model.me before finishing the activity. The host's close icon and
 * OK text are hidden, leaving the gender buttons as the only commit action on this screen.
 */
package com.torlano.funny.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.torlano.funny.R;
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.model.Model;

public class ModifyGenderFragment extends ParentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.modify_gender_fragment, container, false);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (model.me == null) {
                    return;
                }

                // Any id other than the male button yields "F", so the listener must only be
                // attached to these two buttons.
                String gender = v.getId() == R.id.momo_gender_m ? "M" : "F";
                model.apiUpdateUser("gender", gender, new Model.ApiOnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Object result) {
                        if (isAdded()) {
                            if (success && result != null) {
                                // The local user is updated only after the server accepts, and the
                                // value is derived from v again, giving the same letter that was
                                // sent.
                                model.me.setGender(v.getId() == R.id.momo_gender_m ? "M" : "F");
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                displayNoConnectionAlert();
                            }
                        }
                    }
                });
            }
        };

        // Swings about the button's centre between 66 and -34 degrees, a 100 degree arc, reversing
        // every 600 ms without end.
        RotateAnimation anim_icon_male = new RotateAnimation(66, -34, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim_icon_male.setInterpolator(new AccelerateDecelerateInterpolator());
        anim_icon_male.setRepeatMode(Animation.REVERSE);
        anim_icon_male.setRepeatCount(Animation.INFINITE);
        anim_icon_male.setDuration(600);
        Button buttonMale = rootView.findViewById(R.id.momo_gender_m);
        buttonMale.startAnimation(anim_icon_male);
        buttonMale.setOnClickListener(clickListener);

        RotateAnimation anim_icon_female = new RotateAnimation(66, -34, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim_icon_female.setInterpolator(new AccelerateDecelerateInterpolator());
        anim_icon_female.setRepeatMode(Animation.REVERSE);
        anim_icon_female.setRepeatCount(Animation.INFINITE);
        // 650 ms against the male button's 600 ms, so the two swings drift out of phase over time.
        anim_icon_female.setDuration(650);
        Button buttonFemale = rootView.findViewById(R.id.momo_gender_f);
        buttonFemale.startAnimation(anim_icon_female);
        buttonFemale.setOnClickListener(clickListener);

        ((ModifyProfileActivity)getActivity()).setBarTitle(getResources().getString(R.string.gender));
        ((ModifyProfileActivity)getActivity()).getImageViewClose().setVisibility(View.GONE);
        ((ModifyProfileActivity)getActivity()).getTextViewOk().setVisibility(View.GONE);

        return rootView;
    }

}
