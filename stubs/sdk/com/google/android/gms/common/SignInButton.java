// Stand-in for Google Play services' com.google.android.gms.common.SignInButton, written for this
// project (not the vendor's code).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain view, inflated from the layouts; the app uses only View's own click and enabled state. */
public class SignInButton extends View {

    public SignInButton(Context context) {
        super(context);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
