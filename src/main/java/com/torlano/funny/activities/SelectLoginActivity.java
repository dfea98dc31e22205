package com.torlano.funny.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torlano.funny.R;
import com.torlano.funny.fragments.SelectLoginFragment;

/**
 * Login modal. Its first screen is SelectLoginFragment; the login and sign-up screens are pushed
 * over it with ajouterFragmentMobile. On tablets it shows as a 500 x 500 dp box.
 */
public class SelectLoginActivity extends ParentActivity {
    /**
     * Request codes of the Google sign-in and of the Facebook login, read by SelectLoginFragment.
     */
    private static final int RC_GOOGLE_SIGN_IN = 49404;
    public static final int RC_FACEBOOK_LOGIN = 64206;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onTablet) {
            // At density 2.0 the box is 1000 x 1000 px. The cast drops any fraction.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (500 * getDensity()));
            // The layout is inflated with no parent, so its root's own layout params are dropped
            // and these are used instead.
            setContentView(getLayoutInflater().inflate(R.layout.select_login_activity, null), params);
        } else {
            setContentView(R.layout.select_login_activity);

            //On force le mode portrait, sauf sous Android 8.0
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The bar's title and icon are set by the screens through the ParentActivity defaults.
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        // The layout must contain imageViewBack. Without it this line throws.
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentMobile, new SelectLoginFragment()).commit();
        }
    }

    /**
     * Pushes a screen over the current one, with animation and a back-stack entry.
     */
    public void ajouterFragmentMobile(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // replace removes the shown screen. Popping the back-stack entry brings it back with the
        // last two animations.
        ft.replace(R.id.fragmentMobile, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result asked for through a fragment's startActivityForResult comes back here under
        // another request code and reaches the fragment through super.
        super.onActivityResult(requestCode, resultCode, data);

        // A Google or Facebook result asked for through the activity itself is handed on to the
        // screens, which recognise their own request codes.
        if (requestCode == RC_GOOGLE_SIGN_IN || requestCode == RC_FACEBOOK_LOGIN) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pushed screens are closed one by one before the activity itself leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        //On cache le clavier s'il est présent
        hideKeyboard();

        super.finish();
        // This must come after finish. 0 leaves the screen beneath without an enter animation,
        // while this one slides down.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
