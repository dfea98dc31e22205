package com.torlano.funny.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torlano.funny.R;
import com.torlano.funny.fragments.SetupFragment;

/**
 * Settings modal. Its first screen is SetupFragment, or the fragment whose class is in the "CLASS"
 * extra; the extras are then that fragment's arguments. Other screens are pushed with
 * ajouterFragmentMobile. The bar has a right text button that only the screen shown sets up.
 */
public class SetupActivity extends ParentActivity {
    private TextView textViewRightButton;
    private View.OnClickListener rightButtonListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onTablet) {
            // This is the same 500 x 500 dp tablet box as the other modals; at density 2.0 it is
            // 1000 x 1000 px.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (500 * getDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.setup_activity, null), params);
        } else {
            setContentView(R.layout.setup_activity);

            //On force le mode portrait, sauf sous Android 8.0
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The bar's title and icon are set by the screens through the ParentActivity defaults.
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The click is handed on at click time, so a screen can change its listener later.
        textViewRightButton = findViewById(R.id.textViewRightButton);
        textViewRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightButtonListener != null) {
                    rightButtonListener.onClick(v);
                }
            }
        });

        // After a recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            Fragment fragment;
            // "CLASS" holds a fully qualified class name.
            String classe = getIntent().getStringExtra("CLASS");

            if (classe != null) {
                try {
                    //On charge le bon fragment avec les bons paramètres
                    fragment = (Fragment) Class.forName(classe).newInstance();
                    // All the extras, "CLASS" included, become the fragment's arguments.
                    fragment.setArguments(getIntent().getExtras());
                } catch (Exception e) {
                    // The return stops onCreate before the add, so the activity closes with no
                    // screen.
                    finish();
                    return;
                }
            } else {
                fragment = new SetupFragment();
            }

            getSupportFragmentManager().beginTransaction().add(R.id.fragmentMobile, fragment).commit();
        }
    }

    /**
     * Pushes a screen over the current one, with animation and a back-stack entry. The right
     * button is cleared: the new screen sets it up if it uses it.
     */
    public void ajouterFragmentMobile(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragmentMobile, fragment);
        ft.addToBackStack(null);
        ft.commit();

        // commit runs later, so the button is cleared before the new screen is created and can set
        // it up.
        clearRightButton();
    }

    public void setRightButtonText(String text) {
        // This sets only the text. After a clear, the button stays GONE until
        // setRightButtonVisibility shows it.
        textViewRightButton.setText(text);
    }

    public void setRightButtonClicked(View.OnClickListener listener) {
        rightButtonListener = listener;
    }

    public void setRightButtonVisibility(int visibility) {
        textViewRightButton.setVisibility(visibility);
    }

    private void clearRightButton() {
        rightButtonListener = null;
        textViewRightButton.setText("");
        textViewRightButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Pushed screens are closed one by one before the activity itself leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The pop runs later, after the clear below.
            getSupportFragmentManager().popBackStack();
            // Only the screen that is left set the right button up.
            clearRightButton();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        //On cache le clavier s'il est présent
        hideKeyboard();

        super.finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
