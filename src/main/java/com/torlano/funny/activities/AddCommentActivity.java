/*
 * Lets the user write a comment on an image, checks it on the device, sends it through the model
 * and closes on success or shows an alert for the returned error code. On a tablet the content
 * sits in a fixed 500 by 500 density-independent window; on a phone the full layout is used and
 * portrait is requested except on Android 8.0. The image id is read once in onCreate from the
 * "idImage" extra and passed with the send. Closing by the close icon, finish or back plays the
 * same slide-down exit.
 */
package com.torlano.funny.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.model.Model;

public class AddCommentActivity extends ParentActivity {
    /**
     * Id of the commented image: -1 when extras exist but lack "idImage", and still 0 when the
     * intent carries no extras at all.
     */
    private int idImage;
    private EditText editTextComment;
    private ImageView imageViewClose;
    /**
     * Cached screen density; 0 means it has not been read yet (see getDensity).
     */
    private float density = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onTablet) {
            // 500 units are scaled by the density, so on a density of 2.0 the content view is 1000
            // by 1000 pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (500 * getDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.add_comment_activity, null), params);
        } else {
            setContentView(R.layout.add_comment_activity);

            //On force le mode portrait, sauf sous Android 8.0
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if (getIntent().getExtras() != null) {
            //On récupère l'id de l'image commentée
            idImage = getIntent().getIntExtra("idImage", -1);
        }

        setBarTitle(getString(R.string.comment));

        editTextComment = findViewById(R.id.editTextComment);
        editTextComment.setMovementMethod(new ScrollingMovementMethod());

        final TextView textViewAjouter = findViewById(R.id.textViewAjouter);
        textViewAjouter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes a comment of only spaces count as empty, so it gets the first
                // alert instead of being sent.
                String comment = editTextComment.getText().toString().trim();

                if (comment.length() == 0) {
                    new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.error).setMessage(R.string.add_comment_please).setPositiveButton(R.string.ok, null).show();
                } else if (comment.toLowerCase().contains("http:") || comment.toLowerCase().contains("https:") || comment.toLowerCase().contains("www.")) {
                    new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.error).setMessage(R.string.no_url_please).setPositiveButton(R.string.ok, null).show();
                } else {
                    // Indeterminate wait dialog; only the completion callback dismisses it.
                    final ProgressDialog dialog = ProgressDialog.show(AddCommentActivity.this, "", getString(R.string.connection), true);

                    model.apiAddComment(model.me.getIdUser(), idImage, comment, new Model.ApiOnCompletionListener() {
                        public void onCompletion(boolean success, Object result) {
                            // When the reply arrives after the activity is finishing or destroyed,
                            // no dialog or alert is touched.
                            if (!isFinishing() && !isDestroyedCompat()) {
                                // On cache la popup d'attente qui n'a plus de sens
                                dismissDialogSafely(dialog);

                                if (success) {
                                    finish();
                                } else {
                                    // A non-null result is cast to int, so on failure the model
                                    // must pass an Integer or null; null stays 0 and, like any
                                    // code outside 1 to 5, ends in the no-connection alert.
                                    int error = 0;

                                    if (result != null) {
                                        error = (int) result;
                                    }

                                    // Codes 1 to 5 each select their own message under a "sorry"
                                    // title.
                                    if (error == 1) {
                                        new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.sorry).setMessage(R.string.account_restricted_comment).setPositiveButton(R.string.ok, null).show();
                                    } else if (error == 2) {
                                        new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.sorry).setMessage(R.string.account_temporarily_restricted_comment).setPositiveButton(R.string.ok, null).show();
                                    } else if (error == 3) {
                                        new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.sorry).setMessage(R.string.quota_exceeded).setPositiveButton(R.string.ok, null).show();
                                    } else if (error == 4) {
                                        new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.sorry).setMessage(R.string.comment_not_accepted_on_image).setPositiveButton(R.string.ok, null).show();
                                    } else if (error == 5) {
                                        new AlertDialog.Builder(AddCommentActivity.this).setTitle(R.string.sorry).setMessage(R.string.forbidden_caractere).setPositiveButton(R.string.ok, null).show();
                                    } else {
                                        displayNoConnectionAlert();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        // The close icon only calls finish, whose override adds the slide-down exit.
        setCloseImageViewClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void setBarTitle(String title) {
        TextView textViewTitre = findViewById(R.id.textViewTitre);
        textViewTitre.setText(title);
    }

    /**
     * Looks the view up again on each call, so it works whether or not setCloseImageViewClicked
     * ran first.
     */
    public void setCloseImageView(int resId) {
        imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setImageResource(resId);
    }

    public void setCloseImageViewClicked(View.OnClickListener listener) {
        imageViewClose = findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(listener);
    }

    @Override
    public float getDensity() {
        // Reads the display metrics once and reuses the value on later calls.
        if (density == 0.0f) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        }

        return density;
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation for the screen underneath; this one slides out downward.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    public void onBackPressed() {
        // Back first pops the fragment back stack; only with an empty stack does the activity
        // close, with the same slide-down exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.slide_out_bottom);
        }
    }

}
