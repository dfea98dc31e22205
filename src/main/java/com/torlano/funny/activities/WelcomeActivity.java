/*
 * Shows a sign-in screen that runs the Google sign-in flow, then sends the account's id, name and
 * email to the model's login call. The screen closes once that call returns user info. A click on
 * the button launches the sign-in intent with RC_SIGN_IN, and onActivityResult passes the matching
 * result to handleSignInResult. The overridden finish adds a slide-out animation to each close,
 * including the one after login.
 */
package com.torlano.funny.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.torlano.funny.R;
import com.torlano.funny.model.Model;

public class WelcomeActivity  extends ParentActivity {


	private SignInButton btnGoogleConnect;
	private boolean mIntentInProgress;
	private boolean mSignInClicked;
	private GoogleApiClient mGoogleApiClient;
	private GoogleSignInClient mGoogleSignInClient;
	private final static int RC_SIGN_IN  = 49404;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(onTablet){
			// On tablets the layout gets explicit params of 500 units times getDensity() on each
			// side, e.g. 1000x1000 pixels when the density is 2.0.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (500 * getDensity()), (int) (500 * getDensity()));
			setContentView(getLayoutInflater().inflate(R.layout.welcome_activity, null), layoutParams);
		}
		else{
			setContentView(R.layout.welcome_activity);
			// Phones are locked to portrait on every version except Android O (API 26), where the
			// orientation is left unset.
			if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		btnGoogleConnect = findViewById(R.id.btn_sign_in);
		btnGoogleConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button stays disabled for 2000 ms after each click, so repeated taps in that
				// window cannot launch a second sign-in intent.
				btnGoogleConnect.setEnabled(false);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						btnGoogleConnect.setEnabled(true);
					}
				}, 2000);
				Toast.makeText(WelcomeActivity.this, getString(R.string.login_google_toast), Toast.LENGTH_SHORT).show();
				mSignInClicked = true;
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results tagged RC_SIGN_IN go to handleSignInResult; other request codes are handled
		// by the parent alone.
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in was cancelled or failed, which sends
			// control to the catch below.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			final String googleMail = account.getEmail();   // permet de récupérer le mail de l'utilisateur
			final String userName     = account.getDisplayName(); // permet de récupérer le nom de l'utilisateur
			final String googleId   = account.getId();                  // permet de récupérer l'identifiant du compte Google

			final ProgressDialog dialog = ProgressDialog.show(WelcomeActivity.this, "", getString(R.string.connection), true);
			model.apiGooglePlusLogin(googleId, userName, 0, googleMail, "", "", new Model.ApiOnCompletionListener() {
				@Override
				public void onCompletion(boolean success, Object infos) {
					// The dialog is dismissed before branching, so it closes on every outcome. A
					// success with null infos counts as a refused login and shows the failure
					// toast, while success false is treated as a connection problem.
					dismissDialogSafely(dialog);
					// The screen closes only once the user is signed in.
					if (infos != null)
						WelcomeActivity.this.finish();
					else if (success)
						Toast.makeText(WelcomeActivity.this, getString(R.string.login_google_failed), Toast.LENGTH_LONG).show();
					else
						displayNoConnectionAlert();
				}
			});

		} catch (ApiException e) {
			// Cancelled or failed: the user is told, and may try again.
			Toast.makeText(WelcomeActivity.this, getString(R.string.login_google_failed), Toast.LENGTH_LONG).show();
		}
	}

	public void onClickClose(View view){
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 as the enter animation gives the screen underneath no transition of its own
		// while this one slides out the bottom.
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}
}
