package com.torlano.funny.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.torlano.funny.R;
import com.torlano.funny.model.InsoliteService;
import com.torlano.funny.model.Model;

/**
 * Base of every activity of the app. It creates the model, tells it when an activity starts,
 * stops, resumes and pauses (the model counts them to know whether the app is in front), and
 * gives the bar, dialog, keyboard and screen size helpers that the activities and ParentFragment
 * call. The default bar methods act on the views R.id.textViewTitre, R.id.imageViewBack and
 * R.id.rightImage when the layout has them; activities with their own bar override them.
 */
public class ParentActivity extends AppCompatActivity {
    /**
     * Request code of the Play services error dialog; its result is not read.
     */
    private static final int RC_PLAY_SERVICES_ERROR = 9000;

    /**
     * Null until onCreate runs. The four lifecycle callbacks below all call it, and Android calls
     * them only after onCreate.
     */
    public Model model;
    public boolean onTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are read by the subclasses right after super.onCreate.
        model = Model.getModel(this);
        // This is read again on each recreation, so it follows the configuration in use.
        onTablet = getResources().getBoolean(R.bool.sw600dp);

        // Nothing else starts the background service.
        if (!InsoliteService.isRunning(this)) {
            try {
                startService(new Intent(this, InsoliteService.class));
            } catch (IllegalStateException e) {
                // API 26+ refuses to start a service while the app is in the background.
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This pairs with stopActivity in onStop. Every start must be matched, or the model's
        // count stays off.
        model.startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        model.stopActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        model.resumeActivity(this);
    }

    @Override
    protected void onPause() {
        // The model hears of the pause before super.onPause. This is the reverse of onResume,
        // where it hears after super, so each report falls inside the span where the activity is
        // resumed.
        model.pauseActivity(this);
        super.onPause();
    }

    /*
     * Screen sizes
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // These are the display's metrics, not the window's, and they may leave out the system
        // bars.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * This is pixels per dp: 1.0 at 160 dpi and 2.0 at 320 dpi. The 500 dp tablet boxes of the
     * modals are 500 times this value.
     */
    public float getDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * Width of the screen in pixels.
     */
    public int getDisplayWidth() {
        // The metrics are taken anew on each call, so width and height follow rotation.
        return getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the screen in pixels.
     */
    public int getDisplayHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Width of the screen in dp, as the adaptive banner size wants it.
     */
    public int getScreenWidthInPoints() {
        DisplayMetrics metrics = getDisplayMetrics();
        // For example, 1080 px at density 3.0 gives 360 dp. The cast rounds down, so 1079 px gives
        // 359.
        return (int) (metrics.widthPixels / metrics.density);
    }

    public boolean isDestroyedCompat() {
        return isDestroyed();
    }

    /*
     * Dialogs
     */

    /**
     * dismiss() can throw when the window is already gone, so any exception is swallowed.
     */
    public void dismissDialogSafely(ProgressDialog dialog) {
        // A null dialog or one that is not showing is left alone.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void displayNoConnectionAlert() {
        // A dialog cannot be shown on a closing activity.
        if (isFinishing() || isDestroyedCompat())
            return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.no_connection_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Shows the Play services dialog that lets the user fix the error code (update, enable...).
     */
    public void dialogAlertGcmError(int errorCode) {
        if (isFinishing() || isDestroyedCompat())
            return;

        // Play services returns null for a code the user cannot resolve, and then nothing is
        // shown.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, RC_PLAY_SERVICES_ERROR);
        if (dialog != null)
            dialog.show();
    }

    /**
     * Alert of a push received while the app is in front.
     */
    public void dialogAlert(String title, String text) {
        if (isFinishing() || isDestroyedCompat())
            return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /*
     * Keyboard
     */
    public void showKeyboard(EditText edit) {
        if (edit == null)
            return;

        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the keyboard for the view that has the focus.
     */
    public void showKeyboard() {
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(EditText edit) {
        if (edit == null)
            return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard, whichever view has the focus.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view, the decor view is used instead. It shares the window's token, so
        // the keyboard still closes.
        if (view == null)
            view = getWindow().getDecorView();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*
     * Bar
     */
    public void setBarTitle(String title) {
        TextView textViewTitre = findViewById(R.id.textViewTitre);
        if (textViewTitre != null)
            textViewTitre.setText(title);
    }

    public void setRightImageResource(int resId) {
        ImageView rightImage = findViewById(R.id.rightImage);
        if (rightImage != null)
            rightImage.setImageResource(resId);
    }

    public void setBackImageView(int resId) {
        ImageView imageViewBack = getBackImageView();
        if (imageViewBack != null)
            imageViewBack.setImageResource(resId);
    }

    public ImageView getBackImageView() {
        return findViewById(R.id.imageViewBack);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        View rightButton = getRightButtonView();
        if (rightButton != null)
            rightButton.setOnClickListener(listener);
    }

    /**
     * This is the same view as setRightImageResource, so the image and its listener sit on one
     * view.
     */
    public View getRightButtonView() {
        return findViewById(R.id.rightImage);
    }
}
