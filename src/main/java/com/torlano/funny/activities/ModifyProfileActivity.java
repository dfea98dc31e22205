package com.torlano.funny.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlano.funny.R;

/**
 * Activité servant de conteneur pour un fragment de modification.
 * La classe du fragment est à passer dans l'extra "CLASS" de l'Intent, les autres extras sont transmis au fragment.
 */
public class ModifyProfileActivity extends ParentActivity {
    private ImageView imageViewClose;
    private TextView textViewOk;
    private View.OnClickListener rightClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //On charge le bon fragment avec les bons paramètres
        String classe = getIntent().getStringExtra("CLASS");

        if (classe != null) {
            int height = getIntent().getIntExtra("height", 500);

            if (onTablet) {
                // With height 300 at density 2.0 the panel is 1000 x 600 pixels.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (height * getDensity()));
                setContentView(getLayoutInflater().inflate(R.layout.modify_profile_activity, null), params);
            } else {
                setContentView(R.layout.modify_profile_activity);

                //On force le mode portrait, sauf sous Android 8.0
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            try {
                // The layout is set on every creation; the fragment is added only on the first,
                // as after a recreation the fragment manager puts it back.
                if (savedInstanceState == null) {
                    Fragment fragment = (Fragment) Class.forName(classe).newInstance();
                    fragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().replace(R.id.componentToModify, fragment).commit();
                }

                // The OK button is wired only once the fragment has been created, so it stays
                // inert if that fails.
                textViewOk = findViewById(R.id.textViewOk);
                textViewOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rightClickListener != null) {
                            rightClickListener.onClick(v);
                        }
                    }
                });
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }

        // This needs the layout in place, which every creation with a "CLASS" extra sets.
        setCloseImageViewClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void setOnRightClickListener(View.OnClickListener onClickListener) {
        this.rightClickListener = onClickListener;
    }

    @Override
    public void setBarTitle(String title) {
        TextView textViewTitre = findViewById(R.id.textViewTitre);
        textViewTitre.setText(title);
    }

    public ImageView getImageViewClose() {
        return imageViewClose;
    }

    public void setImageViewClose(ImageView imageViewClose) {
        this.imageViewClose = imageViewClose;
    }

    public TextView getTextViewOk() {
        return textViewOk;
    }

    public void setCloseImageViewClicked(View.OnClickListener listener) {
        imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(listener);
    }

    @Override
    public void finish() {
        //On cache le clavier s'il est présent
        hideKeyboard();

        super.finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

}
