/*
 * Hosts one fragment whose class name arrives in the "CLASS" extra, builds it by reflection and
 * gives it every intent extra as arguments, then offers a title bar with back and right buttons
 * that the fragment drives through the overridden setters. On start, unless setNoAds(true) was
 * called first, it builds an adaptive AdMob banner, adds it to the admob_linear container and
 * reveals that container with an animation once an ad loads. Pause, resume and destroy are passed
 * on to the banner. Finishing slides out to the right and sends an in-package broadcast asking for
 * an interstitial.
 */
package com.torlano.funny.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.UserMessagingPlatform;
import com.torlano.funny.R;
import com.torlano.funny.model.G;

/**
 * Activité servant de conteneur pour un fragment.
 * La classe du fragment est à passer dans l'extra "CLASS" de l'Intent, les autres extras sont transmis au fragment.
 */
public class GenericActivity extends ParentActivity {
    private ImageView imageViewBack;
    private ImageView rightImage;
    private TextView textViewTitre;

    /**
     * Set by the fragment; the right button forwards its clicks here, so it can be changed at any
     * time without rebinding the view.
     */
    private View.OnClickListener rightClickListener;

    /**
     * Read in onStart while no banner exists; setting it true before then stops the banner
     * request.
     */
    private boolean noAds = false;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic);

        imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rightImage = findViewById(R.id.rightImage);

        textViewTitre = findViewById(R.id.textViewTitre);

        //On force le mode portrait, sauf sous Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The fragment is created only on the first creation, as after a recreation the fragment
        // manager restores it.
        if (savedInstanceState == null) {
            //On charge le bon fragment avec les bons paramètres
            String classe = getIntent().getStringExtra("CLASS");

            if (classe != null) {
                try {
                    // Needs a public no-argument constructor; any failure, such as an unknown
                    // class or one that is not a Fragment, ends in finish.
                    Fragment fragment = (Fragment) Class.forName(classe).newInstance();
                    fragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMobile, fragment).commit();
                } catch (Exception e) {
                    finish();
                }
            } else {
                finish();
            }
        }

        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) {
                    rightClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on each return to the foreground; when requestAdMob created no banner (no
        // ad unit or no consent), it is tried again next time.
        if (adView == null && !noAds) {
            requestAdMob();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        //On demande la présentation d'un éventuel interstitiel
        Intent intent = new Intent(G.BROADCAST_PRESENT_INTERSTITIAL);
        // Limiting the broadcast to this package means only the app's own receivers get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener, removes the banner from its container and destroys it before the
        // activity goes, so no ad callback touches a dead layout.
        if (adView != null) {
            adView.setAdListener(null);
            LinearLayout linearLayout = findViewById(R.id.admob_linear);
            linearLayout.removeView(adView);
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void setRightImageResource(int resId) {
        // The null checks cover calls made before onCreate has looked the views up.
        if (rightImage != null) {
            rightImage.setImageResource(resId);
        }
    }

    @Override
    public void setOnRightClickListener(View.OnClickListener onClickListener) {
        this.rightClickListener = onClickListener;
    }

    @Override
    public View getRightButtonView() {
        return rightImage;
    }

    @Override
    public void setBarTitle(String title) {
        if (textViewTitre != null) {
            textViewTitre.setText(title);
        }
    }

    @Override
    public void setBackImageView(int resId) {
        if (imageViewBack != null) {
            imageViewBack.setImageResource(resId);
        }
    }

    @Override
    public ImageView getBackImageView() {
        return imageViewBack;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    /**
     * Only the reference changes: the click listener set in onCreate stays on the old view, while
     * setRightImageResource and getRightButtonView then use the new one.
     */
    public void setRightImage(ImageView rightImage) {
        this.rightImage = rightImage;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }

    /**
     * Does nothing when the model gives no ad unit id or an empty one, or before the user's consent
     * is gathered where it is needed.
     */
    private void requestAdMob() {
        String adUnit = model.getAdmobId();

        // canRequestAds is false until the consent information allows ads, in which case nothing
        // is built.
        if (adUnit != null && adUnit.length() > 0 && UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {
            adView = new AdView(this);
            adView.setAdUnitId(adUnit);
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints()));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    LinearLayout linearLayout = findViewById(R.id.admob_linear);
                    // Only a hidden container is shown and animated, so later ad refreshes do not
                    // replay the slide-in.
                    if (linearLayout != null && linearLayout.getVisibility() == View.GONE) {
                        linearLayout.setVisibility(View.VISIBLE);
                        //On joue une animation sur le layout qui englobe l'Admob
                        Animation animation = AnimationUtils.loadAnimation(GenericActivity.this, R.anim.admob_slide_in);
                        linearLayout.startAnimation(animation);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {

                }

                @Override
                public void onAdOpened() {

                }
            });

            //On place la bannière AdMob dans son conteneur s'il existe
            LinearLayout linearLayout = findViewById(R.id.admob_linear);
            // Without the container the banner is built but never added or loaded, and because
            // adView is then non-null onStart does not try again.
            if (linearLayout != null) {
                linearLayout.addView(adView);

                Bundle extras = new Bundle();
                // Extra for the AdMob adapter giving the banner's background colour from
                // resources.
                extras.putString("color_bg", getString(R.string.admob_background_color));

                AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);

                // A failure while building or loading is ignored; the container then stays hidden
                // as no ad loads.
                try {
                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                }
            }
        }
    }
}
