/*
 * Base fragment that gives subclasses the shared Model, a tablet flag, helpers that forward to the
 * hosting ParentActivity, and a banner ad placed in a layout with id admob_linear_fragment. The
 * lifecycle callbacks keep isStarted and isResumed current and pause, resume and destroy the
 * AdView. A subclass calls requestAdMob, which after 500 ms builds the ad in requestPrivateAdMob,
 * sizes it from the measured view width and adds it to the layout, and the hidden layout slides in
 * once the ad loads. resumeAdMobInView puts a loaded ad back into a new view and drops it if the
 * orientation changed since it was built; on tablets, onConfigurationChanged rebuilds the ad.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.UserMessagingPlatform;
import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.ParentActivity;
import com.torlano.funny.model.Model;

public class ParentFragment extends Fragment {
    /**
     * Static, so one setting covers every fragment built on this class; when true,
     * onCreateAnimation returns an empty zero-length animation instead of the requested one.
     */
    public static boolean disableFragmentAnimations = false;

    /**
     * Set in onCreate, first from the shared Model and then from the activity if none exists yet;
     * subclasses read it directly.
     */
    public Model model;
    /**
     * Read from the sw600dp boolean resource in onCreateView; only when it is true does
     * onConfigurationChanged rebuild the ad.
     */
    public boolean onTablet;

    /**
     * Null until requestPrivateAdMob builds an ad, and reset to null whenever the ad is destroyed;
     * requestAdMob schedules a new ad only while it is null.
     */
    private AdView adView = null;
    /**
     * Set by the ad listener when a load succeeds; resumeAdMobInView only re-attaches an ad whose
     * flag is set.
     */
    private boolean adViewLoaded = false;
    /**
     * Orientation recorded when the ad was built and compared in resumeAdMobInView; UNDEFINED
     * means no ad is being tracked.
     */
    private int adViewOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * True between onStart and onStop, and isResumed between onResume and onPause, for subclasses
     * to check.
     */
    protected boolean isStarted = false;
    protected boolean isResumed = false;

    /**
     * Subclasses call this first so that onTablet is set before they build their own layout; they
     * replace the returned base view with their inflated one.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onTablet = getResources().getBoolean(R.bool.sw600dp);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /*
     * Methods to call ParentActivity
     */
    public void displayNoConnectionAlert() {
        // Each helper here forwards to the host only while the fragment is attached, and the cast
        // assumes the host is a ParentActivity; when detached, the call does nothing and getters
        // return null or 0.
        if (getActivity() != null)
            ((ParentActivity) getActivity()).displayNoConnectionAlert();
    }

    public void showKeyboard(EditText edit) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).showKeyboard(edit);
    }

    public void showKeyboard() {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).showKeyboard();
    }

    public void hideKeyboard(EditText edit) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).hideKeyboard(edit);
    }

    public void hideKeyboard() {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).hideKeyboard();
    }

    void setBarTitle(String title) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).setBarTitle(title);
    }

    void setRightImageResource(int id) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).setRightImageResource(id);
    }

    void setBackImageView(int res) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).setBackImageView(res);
    }

    public View getBackImageView() {
        if (getActivity() != null)
            return ((ParentActivity) getActivity()).getBackImageView();
        return null;
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        if (getActivity() != null)
            ((ParentActivity) getActivity()).setOnRightClickListener(listener);
    }

    public View getRightButtonView() {
        if (getActivity() != null)
            return ((ParentActivity) getActivity()).getRightButtonView();
        return null;
    }

    public float getDensity() {
        if (getActivity() != null)
            return ((ParentActivity) getActivity()).getDensity();
        return 0;
    }

    public int getDisplayWidth() {
        if (getActivity() != null)
            return ((ParentActivity) getActivity()).getDisplayWidth();
        return 0;
    }

    public int getDisplayHeight() {
        if (getActivity() != null)
            return ((ParentActivity) getActivity()).getDisplayHeight();
        return 0;
    }

    public void setNoAds(boolean active) {
        // The class must match exactly, so a host that is a subclass of GenericActivity is
        // skipped.
        if (getActivity() != null && getActivity().getClass().equals(GenericActivity.class))
            ((GenericActivity) getActivity()).setNoAds(active);
    }
    // / methods to call ParentActivity

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.model = Model.getModel();
        // The activity-based lookup is tried only while attached, so model stays null if there is
        // no shared model and the fragment is not added.
        if (this.model == null && this.isAdded()) {
            // no shared model yet, get it from the activity
            this.model = Model.getModel(getActivity());
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad's pause state follows the fragment's; the ad is resumed after super and paused
        // before super.
        if (adView != null)
            adView.resume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            // The ad layout is in this fragment's view, which has already left the activity, so
            // it is looked up there.
            final LinearLayout layout = getView().findViewById(
                    R.id.admob_linear_fragment);
            if (layout != null) {
                // Removal is delayed by 500 ms, and the runnable keeps the layout and the ad
                // alive until it runs; the ad is kept here because onDestroy may clear the field
                // first.
                final AdView ad = adView;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeView(ad);
                    }
                }, 500);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The listener is detached before destroy so that no load callback reaches the fragment
        // afterwards.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (disableFragmentAnimations) {
            // An anonymous Animation with zero duration and no transformation, so the fragment
            // transition completes at once.
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets rebuild on rotation; otherwise a changed orientation is handled by the
        // check in resumeAdMobInView whenever that is called.
        if (onTablet) {
            if (isAdded() == false)
                return;

            if (adView != null) {
                int orientation = newConfig.orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                }

                // Removing the listener first keeps a pending load from making the layout visible
                // again.
                adView.setAdListener(null);

                LinearLayout layout = getActivity().findViewById(
                        R.id.admob_linear_fragment);

                if (layout != null) {
                    layout.removeView(adView);
                    // The layout is hidden so that the next onAdLoaded finds it GONE and slides it
                    // back in.
                    layout.setVisibility(View.GONE);
                }

                adView.destroy();
                // Cleared before requestAdMob, because that method schedules a new ad only when
                // adView is null.
                adView = null;

                // request a new ad with new orientation
                requestAdMob();
            }
        }
    }

    /**
     * Any exception thrown by dismiss is swallowed, so callers can use this from late callbacks
     * without checking the window's state.
     */
    protected void dismissDialogSafely(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    // *** fragment AdMob ***
    private void requestPrivateAdMob() {
        // we create an admob ad and request a new one
        String mediationId = null;
        // This runs from a delayed runnable, so the fragment may have been detached in the
        // meantime.
        if (this.isAdded() == false)
            return;

        // A request made while an ad already exists does nothing.
        if (adView == null) {
            // Only ListCategoriesFragment on a view wider than a leaderboard in pixels uses the
            // mediation id; every other case uses the AdMob id. The leaderboard is 728 dp wide, so
            // at density 2.0 the view must be wider than 1456 px.
            if (getClass().equals(ListCategoriesFragment.class)
                    && getView().getMeasuredWidth() > AdSize.LEADERBOARD.getWidth() * getDensity()) {
                mediationId = model.getMediationId();
            } else
                mediationId = model.getAdmobId();

            // No ad is requested before the user's consent is gathered, where it is needed.
            if (mediationId != null && mediationId.length() > 0
                    && UserMessagingPlatform.getConsentInformation(getActivity()).canRequestAds()) {
                adView = new AdView(getActivity());
                adView.setAdUnitId(mediationId);
                // This picks the largest size that fits. At density 2.0 a 1000 px view is not over
                // 1456 but is over 936 (468 × 2), so it gets FULL_BANNER, while 900 px gets
                // BANNER, as does an unmeasured width of 0.
                if (getView().getMeasuredWidth() > AdSize.LEADERBOARD.getWidth() * getDensity()) {
                    adView.setAdSize(AdSize.LEADERBOARD);
                } else if (getView().getMeasuredWidth() > AdSize.FULL_BANNER.getWidth()
                        * getDensity()) {
                    adView.setAdSize(AdSize.FULL_BANNER);
                } else {
                    adView.setAdSize(AdSize.BANNER);
                }

                adViewOrientation = getResources().getConfiguration().orientation;

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The flag is set even when the fragment is detached, so a later
                        // resumeAdMobInView can re-attach the loaded ad.
                        adViewLoaded = true;
                        if (isAdded()) {
                            LinearLayout layout = getActivity().findViewById(
                                    R.id.admob_linear_fragment);

                            // The slide-in runs only when the layout was hidden, so it does not
                            // play again for a load while the layout is already showing.
                            if (layout != null && layout.getVisibility() == View.GONE) {
                                layout.setVisibility(View.VISIBLE);

                                layout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.admob_slide_in));
                            }
                        }
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {

                    }
                });

                // This looks in the activity, not in the fragment's view. If the layout is
                // missing, the ad stays in adView but is never loaded, and no new request is made
                // until it is destroyed.
                LinearLayout layout = getActivity().findViewById(R.id.admob_linear_fragment);

                if (layout != null) {
                    layout.addView(adView);

                    Bundle extras = new Bundle();
                    // The AdMob adapter extras carry the app's background color string under
                    // color_bg.
                    extras.putString("color_bg", getString(R.string.admob_background_color));
                    AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,
                            extras);

                    AdRequest request;

                    // A failure while building or loading is swallowed, and adViewLoaded then
                    // stays false.
                    try {
                        request = builder.build();
                        adView.loadAd(request);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    protected void requestAdMob() {
        // request a new admob ad after 500 ms
        if (isAdded() == false)
            // view was probably destroyed
            return;

        if (adView == null) {
            // Several calls within 500 ms may each schedule a runnable, but only the first to run
            // builds an ad, because later runs find adView already set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPrivateAdMob();
                }
            }, 500);
        }
    }

    protected void resumeAdMobInView(View view) {
        int orientation = getResources().getConfiguration().orientation;
        // An ad built in another orientation is destroyed rather than reused, since its size was
        // chosen for the old width.
        if (adView != null && adViewOrientation != orientation) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
            adViewLoaded = false;
            adViewOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        // resume admob if it exists
        if (adView != null && adViewLoaded) {
            // This searches the given view, unlike requestPrivateAdMob, which searches the
            // activity.
            LinearLayout layout = view.findViewById(R.id.admob_linear_fragment);

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                try {
                    // addView throws for a child that already has a parent, so the ad is added
                    // only when detached, and any remaining exception is swallowed.
                    if (adView.getParent() == null)
                        layout.addView(adView);
                } catch (Exception e) {
                }
            }
        }
    }
}
