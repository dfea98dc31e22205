/*
 * Runs the app's main screen: a menu fragment plus, on tablets, a content pane whose split follows
 * the orientation. Push data from the launch intent, onNewIntent or an in-app broadcast goes to
 * managePush, which either rebroadcasts it to a screen already showing that content, plays a sound
 * with an alert, or opens the target screen. Ads wait for consent: a banner fills admob_linear,
 * and an interstitial is preloaded into a field and shown on a broadcast only after time checks
 * kept in shared preferences. A launch-count check may start the review flow instead of that
 * preload. Receivers registered in onCreate are dropped in onDestroy.
 */
package com.torlano.funny.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlano.funny.R;
import com.torlano.funny.fragments.CommentsFragment;
import com.torlano.funny.fragments.ContactTabFragment;
import com.torlano.funny.fragments.ListCategoriesFragment;
import com.torlano.funny.fragments.ListContactsFragment;
import com.torlano.funny.fragments.ListMessagesFragment;
import com.torlano.funny.fragments.MenuFragment;
import com.torlano.funny.fragments.ParentFragment;
import com.torlano.funny.fragments.WallFragment;
import com.torlano.funny.model.G;
import com.torlano.funny.tools.ArabicUtilities;

import java.util.Date;

public class MainActivity extends ParentActivity
{
	/**
	 * Extra keys read from launch intents and from push broadcasts, then passed to managePush.
	 * broadcastForPush does not reuse them: it writes title, text, with and alert.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_PARAM = "param";

	/**
	 * The rate keys are also written as string literals by RateLaterListener, RateNeverListener
	 * and RateOpenStoreListener, so a renamed key must change there too.
	 */
	private static final String PREF_RATE_VERSION = "insolite_rate_version";
	private static final String PREF_RATE_USES = "insolite_rate_uses";
	private static final String PREF_RATE_DONE = "insolite_rate_done";
	private static final String PREF_RATE_TIME = "insolite_rate_time";
	/**
	 * Epoch milliseconds of the last interstitial shown; 0 means nothing is recorded yet, which
	 * shouldPresentInterstitial treats as a first run.
	 */
	private static final String PREF_LAST_INTERSTITIAL = "insolite_last_interstitial";
	private static final String PREF_WELCOME_SHOWN = "insolite_welcome_shown";

	private ImageView imageViewBack;
	private ImageView rightImage;

	private TextView textViewTitre;

	private AdView adView;
	/**
	 * Loaded interstitial, ready to show. It is set only by the load callback and cleared on a
	 * failed load or once the ad has shown, so null means a load is needed.
	 */
	private InterstitialAd interstitial;
	private BroadcastReceiver presentInterstitialReceiver;

	private boolean interWasShown = false;

	/**
	 * Handler for the tablet's right image. Fragments install it through setOnRightClickListener;
	 * it is cleared whenever the content pane is replaced and on back presses, so a click never
	 * reaches a fragment that has left.
	 */
	private View.OnClickListener rightClickListener;

	/**
	 * Kept so onResume can dismiss a quit prompt left open when the app went to the background.
	 */
	private AlertDialog quitDialog;

	private FirebaseAnalytics mFirebaseAnalytics;

	private BroadcastReceiver broadcastReceiverPush;

	private ActivityResultLauncher<String> requestPermissionLauncher = null;

	/**
	 * Limits the notification permission request to one per activity instance, since
	 * checkPermissions runs on every onStart; a recreated activity may ask again.
	 */
	private boolean didRequestPermissionOnce = false;
	private ConsentInformation consentInformation;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		textViewTitre = findViewById(R.id.textViewTitre);

		// Tablet layout: menu in fragmentFixe, categories in fragmentMobile. imageViewBack and
		// rightImage are only looked up here, so on phones they stay null unless setImageViewBack
		// supplies one, and the bar setters that dereference them rely on that.
		if (onTablet) {
			imageViewBack = findViewById(R.id.imageViewBack);
			imageViewBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});

			rightImage = findViewById(R.id.rightImage);
			rightImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rightClickListener != null)
						rightClickListener.onClick(v);
				}
			});

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            MenuFragment menuFragment = new MenuFragment();
			fragmentTransaction.add(R.id.fragmentFixe, menuFragment);

			ListCategoriesFragment listCatFragment = new ListCategoriesFragment();
			fragmentTransaction.add(R.id.fragmentMobile, listCatFragment);

			fragmentTransaction.commit();

			// Applies the layout for the starting orientation, since onConfigurationChanged only
			// reports later changes.
			orientationManager(getResources().getConfiguration());
		}
		else {
			MenuFragment menuFragment = new MenuFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentFixe, menuFragment).commit();

			// Phones are locked to portrait on every API level except 26, where no orientation is
			// requested.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		// A launch from recent apps replays the intent that first started the task; skipping it
		// keeps an old push from reopening its screen.
		if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String title = intent.getStringExtra(EXTRA_TITLE);
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			String action = intent.getStringExtra(EXTRA_ACTION);
			String param = intent.getStringExtra(EXTRA_PARAM);
			// false: the user tapped a notification, so managePush opens the target instead of
			// only alerting.
			managePush(title, message, action, param, false);
		}

		// Handles pushes that arrive while the app is running; passing true makes managePush
		// prefer a sound or dialog over navigating away.
		if (broadcastReceiverPush == null) {
			broadcastReceiverPush = new BroadcastReceiver()
			{
				@Override
				public void onReceive (Context context, Intent intent)
				{
					if (intent.getAction().equals(G.BROADCAST_PUSH)) {
						if (intent != null && intent.getExtras() != null) {
							String title = intent.getExtras().getString(EXTRA_TITLE);
							String message = intent.getExtras().getString(EXTRA_MESSAGE);
							String action = intent.getExtras().getString(EXTRA_ACTION);
							String param = intent.getExtras().getString(EXTRA_PARAM);
							managePush(title, message, action, param, true);
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(G.BROADCAST_PUSH);
			// Not exported: only broadcasts sent from inside this app are delivered here.
			ContextCompat.registerReceiver(this, broadcastReceiverPush , intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Activity result launchers must be registered before the activity reaches STARTED, so
			// this happens here and checkPermissions in onStart only launches it. Below API 33 it
			// stays null.
			requestPermissionLauncher =
					registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
						// the result is not used
					});
		}

		MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});

		MobileAds.setAppVolume(0.3f);

		// Evaluated in this order so a launch that starts the review flow preloads no
		// interstitial. shouldPresentInterstitial also stores the first-run timestamp when none
		// exists.
		if (!rateTheApp() && shouldPresentInterstitial())
			requestInterstitial();

		if (presentInterstitialReceiver == null)
		{
			presentInterstitialReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive (Context context, Intent intent)
				{
					if (intent.getAction().equals(G.BROADCAST_PRESENT_INTERSTITIAL))
					{
						// Shows the interstitial 500 ms after the request arrives.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								presentInterstitial();
							}
						}, 500);
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PRESENT_INTERSTITIAL);
			ContextCompat.registerReceiver(this, presentInterstitialReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// Banner only on phones; the consent callbacks below repeat the request if canRequestAds
		// refused it here.
		if (!onTablet)
			requestAdMob();

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The welcome screen opens once, one second after start, and only when model.me is null;
		// the flag is stored when it opens, so a later launch skips it.
		if (!sharedPref.getBoolean(PREF_WELCOME_SHOWN, false) && model.me == null)
		{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_move);
					SharedPreferences.Editor sharedEdit = sharedPref.edit();
					sharedEdit.putBoolean(PREF_WELCOME_SHOWN, true);
					sharedEdit.apply();
				}
			}, 1000);
		}

		// A status of NOT_REQUIRED or OBTAINED needs nothing more. Otherwise the consent info is
		// refreshed. Errors from that update and from loading the form are ignored.
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		int consent = consentInformation.getConsentStatus();
		boolean okStatus = (consent == ConsentInformation.ConsentStatus.NOT_REQUIRED) || (consent == ConsentInformation.ConsentStatus.OBTAINED);
		if (!okStatus) {
			ConsentRequestParameters params = new ConsentRequestParameters.Builder()
					.setTagForUnderAgeOfConsent(false)
					.build();

			consentInformation.requestConsentInfoUpdate(
					this,
					params,
					() -> {
						// Only when consent is required is the consent form loaded and shown.
						// The banner that onCreate could not request yet is requested once ads
						// may be.
						if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							UserMessagingPlatform.loadConsentForm(
									this,
									consentForm -> {
										// If the form closes with an error, the banner is skipped
										// and not requested again until the next onCreate.
										consentForm.show(this, formError -> {
											if (formError != null)
												return;

											if (!onTablet)
												requestAdMob();
										});
									},
									formError -> {}
							);
						}
						else if (!onTablet)
							requestAdMob();
					},
					(FormError requestConsentError) -> {}
			);
		}
	}

	/**
	 * Takes push extras when the activity instance is reused. Unlike onCreate there is no
	 * history-flag check, and false again means open the target.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (intent != null) {
			String title = intent.getStringExtra(EXTRA_TITLE);
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			String action = intent.getStringExtra(EXTRA_ACTION);
			String param = intent.getStringExtra(EXTRA_PARAM);
			managePush(title, message, action, param, false);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.backGround));

		checkPermissions();
	}

	@Override
	protected void onPause()
	{
		// The banner is paused while hidden and resumed in onResume, matching the AdView lifecycle
		// calls.
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Drops a quit prompt still showing from before the pause, so the user is not met with it
		// on return.
		if (quitDialog != null && quitDialog.isShowing()) {
			quitDialog.hide();
			quitDialog.dismiss();
			quitDialog = null;
		}

		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Tears down what onCreate set up: the banner listener is cleared and the view detached
		// before destroy. Each receiver is unregistered once and its field nulled, since
		// unregistering an unknown receiver throws IllegalArgumentException.
		if (adView != null)
		{
			adView.setAdListener(null);
			LinearLayout adLayout = findViewById(R.id.admob_linear);
			adLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		if (interstitial != null)
		{
			interstitial = null;
		}

		if (broadcastReceiverPush != null) {
			unregisterReceiver(broadcastReceiverPush);
			broadcastReceiverPush = null;
		}

		if (presentInterstitialReceiver != null)
		{
			unregisterReceiver(presentInterstitialReceiver);
			presentInterstitialReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * Only API 33 and later need POST_NOTIFICATIONS at runtime. A granted permission does nothing;
	 * otherwise the launcher is used once per instance, and only if onCreate registered it.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return;

		if (ContextCompat.checkSelfPermission(
				getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) ==
					PackageManager.PERMISSION_GRANTED) {
			// notifications can already be posted
		}
		else if (!didRequestPermissionOnce) {
			if (requestPermissionLauncher != null) {
				didRequestPermissionOnce = true;
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	/**
	 * Routes a push by action: mess (only with a non-null model.me), wall or comment; any other
	 * action, or an empty action or param, does nothing. For each action, a screen already showing
	 * that kind of content gets a broadcast, a push received while running gets a sound and an
	 * alert dialog, and otherwise the target opens. param must be a decimal integer, because the
	 * open methods parse it with Integer.valueOf, which throws NumberFormatException otherwise.
	 */
	private void managePush(String title, String message, String action, String param, boolean receivedFromBroadcast) {

		if (action == null || action.length() == 0)
			return;

		if (param == null || param.length() == 0)
			return;

		if ("mess".equals(action) && model.me != null) {

			if (onTablet) {
				model.apiCountUnread(null);

				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
				if (fragment != null && fragment.getClass() == ContactTabFragment.class) {
					broadcastForPush(G.BROADCAST_NEW_PRIVATE_MESSAGE, title, message, param, receivedFromBroadcast);
				}
				else if (receivedFromBroadcast) {
					model.playReceiveSound();
				}
				else {
					openMessagesWithPushParam(param);
				}

				return;
			}

			//check which screen the last activity is showing
			if (model.lastActivity != null) {
				ParentActivity activity = model.lastActivity.get();

				if (activity != null) {
					Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);

					// When MainActivity itself is on top, even a tapped notification only
					// refreshes the unread count and plays the sound; nothing opens.
					if (activity == this) { //we are already in MainActivity
						model.apiCountUnread(null);
						model.playReceiveSound();
					}
					else if (fragment != null && fragment.getClass() == ListMessagesFragment.class) { //we are actually in ListMessages, let it display the new item
						broadcastForPush(G.BROADCAST_NEW_PRIVATE_MESSAGE, title, message, param, receivedFromBroadcast);
					}
					else if (fragment != null && fragment.getClass() == ListContactsFragment.class) { //we are actually in ListContacts
						broadcastForPush(G.BROADCAST_NEW_PRIVATE_MESSAGE, title, message, param, receivedFromBroadcast);
					}
					else if (receivedFromBroadcast) { //so let's play sound for any other activities
						model.playReceiveSound();

						// Built on the top activity rather than this one, so the dialog appears
						// over whatever screen is showing; its positive button opens the messages
						// screen.
						new AlertDialog.Builder(activity)
								.setTitle(R.string.new_private_message)
								.setMessage(ArabicUtilities.reshapeSentence(message))
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openMessagesWithPushParam(param);
									}
								})
								.show();
					}
					else {
						openMessagesWithPushParam(param);
					}
				}
				else {
					openMessagesWithPushParam(param);
				}
			}
			else {
				openMessagesWithPushParam(param);
			}
		}
		else if ("wall".equals(action)) {
			if (onTablet) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
				if (fragment != null && fragment.getClass() == WallFragment.class) {
					broadcastForPush(G.BROADCAST_NEW_PUBLIC_MESSAGE, title, message, param, receivedFromBroadcast);
				}
				else if (receivedFromBroadcast) {
					model.playTicSound();

					new AlertDialog.Builder(fragment.getActivity())
							.setTitle(R.string.new_public_message)
							.setMessage(ArabicUtilities.reshapeSentence(message))
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openWallWithPushParam(param);
								}
							})
							.show();
				}
				else {
					openWallWithPushParam(param);
				}

				return;
			}

			// Phones follow the same order as for messages, without the check for MainActivity on
			// top: matching screen first, then the running alert, then opening.
			if (model.lastActivity != null) {
				ParentActivity activity = model.lastActivity.get();

				if (activity != null) {
					Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);

					if (fragment != null && fragment.getClass() == WallFragment.class) {

						broadcastForPush(G.BROADCAST_NEW_PUBLIC_MESSAGE, title, message, param, receivedFromBroadcast);
					}
					else if (receivedFromBroadcast) {
						model.playTicSound();

						new AlertDialog.Builder(activity)
								.setTitle(R.string.new_public_message)
								.setMessage(ArabicUtilities.reshapeSentence(message))
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openWallWithPushParam(param);
									}
								})
								.show();
					}
					else {
						openWallWithPushParam(param);
					}
				}
				else {
					openWallWithPushParam(param);
				}
			}
			else {
				openWallWithPushParam(param);
			}
		}
		else if ("comment".equals(action)) {
			if (onTablet) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);

				if (fragment != null && fragment.getClass() == CommentsFragment.class) {
					broadcastForPush(G.BROADCAST_NEW_COMMENT, title, message, param, receivedFromBroadcast);
				}
				else if (receivedFromBroadcast) {
					model.playReceiveSound();

					new AlertDialog.Builder(fragment.getActivity())
							.setTitle(R.string.new_comment)
							.setMessage(ArabicUtilities.reshapeSentence(message))
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openCommentWithPushParam(param);
								}
							})
							.show();
				}
				else {
					openCommentWithPushParam(param);
				}

				return;
			}

			if (model.lastActivity != null) {
				ParentActivity activity = model.lastActivity.get();

				if (activity != null) {
					Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);

					if (fragment != null && fragment.getClass() == CommentsFragment.class) {
						broadcastForPush(G.BROADCAST_NEW_COMMENT, title, message, param, receivedFromBroadcast);
					}
					else if (receivedFromBroadcast) {
						model.playReceiveSound();

						new AlertDialog.Builder(activity)
								.setTitle(R.string.new_comment)
								.setMessage(ArabicUtilities.reshapeSentence(message))
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.consulter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openCommentWithPushParam(param);
									}
								})
								.show();
					}
					else {
						openCommentWithPushParam(param);
					}
				}
				else {
					openCommentWithPushParam(param);
				}
			}
			else {
				openCommentWithPushParam(param);
			}
		}

	}

	/**
	 * On phones a GenericActivity is started with CLASS naming the fragment and contactId as an
	 * Integer extra. On tablets a ContactTabFragment, not ListMessagesFragment, replaces the
	 * content pane after the back stack is cleared.
	 */
	private void openMessagesWithPushParam(String param) {
		if (!onTablet) {
			Intent intentActivity = new Intent(MainActivity.this, GenericActivity.class);
			intentActivity.putExtra("CLASS", ListMessagesFragment.class.getName());
			intentActivity.putExtra("contactId", Integer.valueOf(param));
			startActivity(intentActivity);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			//on tablet, display ContactTab as a menu fragment
			ContactTabFragment fragment = new ContactTabFragment();
			fragment.contactId = Integer.valueOf(param);
			ajouterFragmentMenu(fragment);
		}
	}

	/**
	 * idWall is passed as a fragment argument on tablets and as an intent extra on phones; both
	 * keys must match what the receiving side reads.
	 */
	private void openWallWithPushParam(String wallId) {
		if (onTablet) {
			WallFragment fragment = new WallFragment();
			Bundle bundle = new Bundle();
            bundle.putInt("idWall", Integer.valueOf(wallId));
			fragment.setArguments(bundle);
			ajouterFragmentMenu(fragment);
			return;
		}

		Intent intentActivity = new Intent(MainActivity.this, GenericActivity.class);
		intentActivity.putExtra("CLASS", WallFragment.class.getName());
        intentActivity.putExtra("idWall", Integer.valueOf(wallId));
		startActivity(intentActivity);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Unlike messages and wall, the comment screen is pushed with ajouterFragmentMobile on
	 * tablets, so back returns to the previous pane content. Phones pass idImage as an intent
	 * extra.
	 */
	private void openCommentWithPushParam(String imageId) {
		if (onTablet) {
			CommentsFragment fragment = new CommentsFragment();
			fragment.idImage = Integer.valueOf(imageId);
			ajouterFragmentMobile(fragment);
			return;
		}

		Intent intentActivity = new Intent(MainActivity.this, GenericActivity.class);
		intentActivity.putExtra("CLASS", CommentsFragment.class.getName());
		intentActivity.putExtra("idImage", Integer.valueOf(imageId));
		startActivity(intentActivity);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Sends an app-internal broadcast to a screen already showing the content. The message goes
	 * under text and param under with, not under the EXTRA_ keys; alert carries whether the push
	 * came in while the app was running. setPackage limits delivery to this app's receivers.
	 */
	private void broadcastForPush(String action, String title, String text, String with, boolean alert) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(getPackageName());
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("with", with);
		intent.putExtra("alert", alert);
		sendBroadcast(intent);
	}

	/**
	 * Pushes a fragment onto the content pane with slide animations and a back stack entry, so
	 * back pops to the previous content. The right button is reset because the new fragment sets
	 * its own.
	 */
	public void ajouterFragmentMobile(Fragment fragment)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.fragmentMobile, fragment);
		ft.addToBackStack(null);
		ft.commit();

		rightClickListener = null;

		if (rightImage != null)
			rightImage.setImageBitmap(null);
	}

	/**
	 * Makes a fragment the new root of the content pane. The static flag is raised only around
	 * popBackStackImmediate, which runs synchronously, so fragments skip their animations during
	 * the clear. The replacement gets no animation and no back stack entry, so a back press from
	 * it reaches the quit prompt.
	 */
	public void ajouterFragmentMenu(Fragment fragment)
	{
		//clear the whole back stack without animations before replacing
		ParentFragment.disableFragmentAnimations = true;
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ParentFragment.disableFragmentAnimations = false;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(0, 0, 0, 0);
		ft.replace(R.id.fragmentMobile, fragment);
		ft.commit();

		rightClickListener = null;

		if (rightImage != null)
			rightImage.setImageBitmap(null);
	}

	@Override
	public void onBackPressed()
	{
		// A non-empty back stack is popped; at the root a quit prompt appears, and its OK button
		// finishes the activity. On tablets the right button is cleared in either case, since the
		// fragment on screen may change.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
		else {
			quitDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.quit_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}

		if (onTablet) {
			rightClickListener = null;

			if (rightImage != null)
				rightImage.setImageBitmap(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Only tablets resize their panes on rotation; phones return here.
		if (!onTablet)
			return;

		orientationManager(newConfig);
	}

	@Override
	public void setBarTitle(String title)
	{
		textViewTitre.setText(title);
	}

	@Override
	public void setBackImageView(int res) {
		// -1 clears the image; any other value is used as a drawable resource id. imageViewBack
		// must already be set, by the tablet path of onCreate or by setImageViewBack.
		if (res == -1) {
			imageViewBack.setImageBitmap(null);
		}
		else {
			imageViewBack.setImageResource(res);
		}
	}

	@Override
	public void setRightImageResource(int res) {
		// rightImage is only looked up in the tablet path of onCreate, so this needs the tablet
		// layout.
		rightImage.setImageResource(res);
	}

	@Override
	public void setOnRightClickListener(View.OnClickListener listener) {
		rightClickListener = listener;
	}

	@Override
	public ImageView getBackImageView() {
		return imageViewBack;
	}

	public void setImageViewBack(ImageView imageView) {
		imageViewBack = imageView;
	}

	@Override
	public View getRightButtonView() {
		return rightImage;
	}


	/**
	 * Portrait stacks the menu over the content at 256 units tall; landscape puts it beside the
	 * content at 256 units wide, each scaled by getDensity(): with 2.0 that is 512 px. Any other
	 * orientation value leaves the layout unchanged.
	 */
	public void orientationManager(Configuration config) {

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("Test.MainActivity", "portrait");

			LinearLayout linearMain = findViewById(R.id.linear_main);
			linearMain.setOrientation(LinearLayout.VERTICAL);

			FrameLayout frameMenu = findViewById(R.id.fragmentFixe);
			ViewGroup.LayoutParams params = frameMenu.getLayoutParams();
			params.height = (int) (256f * getDensity());
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			frameMenu.setLayoutParams(params);
		}
		else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("Test.MainActivity", "landscape");

			LinearLayout linearMain = findViewById(R.id.linear_main);
			linearMain.setOrientation(LinearLayout.HORIZONTAL);

			FrameLayout frameMenu = findViewById(R.id.fragmentFixe);
			ViewGroup.LayoutParams params = frameMenu.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = (int) (256f * getDensity());
			frameMenu.setLayoutParams(params);
		}

		if (onTablet) {

		}
		else {

		}
	}


	/**
	 * Returns true only when the review flow was started. A new app version resets the state: the
	 * use count goes back to 1 and the first prompt is delayed 15 days. With the same version,
	 * each launch adds 1. The prompt opens after 30 launches once the stored time has passed, and
	 * only once for that version: the launch that shows it marks it done.
	 */
	private boolean rateTheApp()
	{

		String remoteVersion = model.getAppVersion();
		long now = new Date().getTime();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// A version never stored reads as xx, so the first launch takes the reset branch.
		String lastVersion = sharedPref.getString(PREF_RATE_VERSION, "xx");
		boolean rateDone = sharedPref.getBoolean(PREF_RATE_DONE, false);
		long rateTime = sharedPref.getLong(PREF_RATE_TIME, 0);
		int counter = sharedPref.getInt(PREF_RATE_USES, 0);

		if (lastVersion.equals(remoteVersion)) {
			if (!rateDone) {
				counter++;
				// Example, same version and not done: a stored count of 29 becomes 30; with a
				// threshold of 30 and the stored time passed, done is saved and the review starts.
				// The new count is saved only when the prompt does not start.
				if (now >= rateTime && counter >= G.RATE_NB_USES) {
					SharedPreferences.Editor sharedEdit = sharedPref.edit();
					// Done is written before the flow is requested, so a failed request still ends
					// prompting for this version.
					sharedEdit.putBoolean(PREF_RATE_DONE, true);
					sharedEdit.apply();
					showRateDialog();
					return true;
				}
				else {
					SharedPreferences.Editor sharedEdit = sharedPref.edit();
					sharedEdit.putInt(PREF_RATE_USES, counter);
					sharedEdit.apply();
				}
			}
		}
		else {
			//update !
			SharedPreferences.Editor sharedEdit = sharedPref.edit();
			sharedEdit.putString(PREF_RATE_VERSION, remoteVersion);
			sharedEdit.putBoolean(PREF_RATE_DONE, false);
			sharedEdit.putInt(PREF_RATE_USES, 1);
			// 86,400,000 ms is one day, and the L suffix keeps the product in long: fifteen days
			// add 1,296,000,000 ms.
			sharedEdit.putLong(PREF_RATE_TIME, now + (86400000L * G.RATE_NB_DAYS));
			sharedEdit.apply();
		}

		return false;
	}

	/**
	 * Starts an intent and returns false instead of throwing when no installed app handles it;
	 * RateOpenStoreListener uses this to choose its fallback link.
	 */
	final boolean myStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Does nothing once the activity is finishing or destroyed. The review info is requested
	 * asynchronously and the flow is launched only when that succeeds. Its outcome is not acted
	 * on, and any Throwable thrown while setting it up is swallowed.
	 */
	private void showRateDialog()
	{
		if (isFinishing() || isDestroyedCompat())
			return;

		try {
			final ReviewManager manager = ReviewManagerFactory.create(this);

			if (manager != null) {
				Task<ReviewInfo> request = manager.requestReviewFlow();
				request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(@NonNull Task<ReviewInfo> task) {
						if (task.isSuccessful()) {
							// We can get the ReviewInfo object
							ReviewInfo reviewInfo = task.getResult();
							if (reviewInfo != null) {
								Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
								flow.addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(@NonNull Task<Void> task) {
										// The flow has finished, nothing else to do.
									}
								});
							}
						} else {
							// There was some problem, continue regardless of the result.
						}
					}
				});
			}

		}
		catch (Throwable t) {}
	}

	private void setDateLastInterstitialNow()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedEdit = sharedPref.edit();
		sharedEdit.putLong(PREF_LAST_INTERSTITIAL, new Date().getTime());
		sharedEdit.apply();
	}

	/**
	 * The first call ever stores now as the last time and returns false, so no interstitial comes
	 * on a first run. After that it needs INTERSTITIAL_INTERVAL hours since the last one and
	 * INTERSTITIAL_DELAY_SINCE_LAUNCH seconds since model.getLastStart(). With an interval of 2, a
	 * last show at 10:00 and now at 11:30 give 1.5 h, so false. Math.abs measures the gap either
	 * way, so a clock moved backwards also counts.
	 */
	private boolean shouldPresentInterstitial() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		long last_date = sharedPref.getLong(PREF_LAST_INTERSTITIAL, 0);

		if (last_date == 0) {
			setDateLastInterstitialNow();
			return false;
		}

		long now_date = new Date().getTime();

		if (Math.abs(now_date - last_date) < G.INTERSTITIAL_INTERVAL * 3600000)
			return false;

		if (Math.abs(now_date - model.getLastStart()) < G.INTERSTITIAL_DELAY_SINCE_LAUNCH * 1000)
			return false;

		return true;
	}

	/**
	 * Loads asynchronously, and the field is filled only from the callback, so a show right after
	 * this call still sees null. Nothing loads without an id or while consent blocks ads, and
	 * exceptions during the load are ignored.
	 */
	private void requestInterstitial() {

		String id = model.getInterstitialId();

		// No ad is requested before the user's consent is gathered, where it is needed.
		if (id == null || id.length() == 0 || !UserMessagingPlatform.getConsentInformation(this).canRequestAds())
			return;

		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			InterstitialAd.load(this,
								id,
								adRequest,
								new InterstitialAdLoadCallback() {
									@Override
									public void onAdLoaded(InterstitialAd interstitialAd) {
										interstitial = interstitialAd;
									}

									@Override
									public void onAdFailedToLoad(LoadAdError loadAdError) {
										super.onAdFailedToLoad(loadAdError);
										interstitial = null;
									}
								});
		}
		catch (Throwable t) {
		}

	}
	
	/**
	 * Without a loaded ad, an eligible moment starts a load for the next request and returns. With
	 * one, the timing rules are checked again, since the ad may have loaded long before. After
	 * show(), the last-shown time is stored so the interval starts over.
	 */
	private void presentInterstitial() {

		if (isFinishing() || isDestroyedCompat() || model == null)
			return;
		
		if (interstitial == null) {
			if (shouldPresentInterstitial())
				requestInterstitial();

			return;
		}
		
		if (!shouldPresentInterstitial())
			return;
		
		if (Math.abs(System.currentTimeMillis() - model.getLastStart()) <= G.INTERSTITIAL_DELAY_SINCE_LAUNCH * 1000)
			return;

		try {
			interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {}

				@Override
				public void onAdShowedFullScreenContent() {
					// Cleared once the ad is on screen, so the next presentInterstitial starts a
					// fresh load; after a failed show the field keeps the ad.
					interstitial = null;
				}
			});

			interstitial.show(this);

			setDateLastInterstitialNow();
		}
		catch (Throwable t) {
		}

	}


	/**
	 * Builds the banner in code and adds it to admob_linear before loading. FULL_BANNER is 468 dp
	 * wide, so at density 2.0 it needs 936 px of display width; a screen narrower than that and
	 * not flagged sw480dp gets the 320 dp BANNER.
	 */
	private void requestAdMob()
	{
		String adMobId = model.getMediationId();

		// No ad is requested before the user's consent is gathered, where it is needed.
		if (adMobId == null || adMobId.length() == 0 || !UserMessagingPlatform.getConsentInformation(this).canRequestAds())
			return;

		adView = new AdView(this);
		adView.setAdUnitId(adMobId);

		boolean isLargeScreen = this.getResources().getBoolean(R.bool.sw480dp);
		boolean fullBannerFits = getDisplayWidth() >= AdSize.FULL_BANNER.getWidth() * getDensity();

		if (!isLargeScreen && !fullBannerFits)
			adView.setAdSize(AdSize.BANNER);
		else
			adView.setAdSize(AdSize.FULL_BANNER);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded()
			{
				LinearLayout ad_layout = findViewById(R.id.admob_linear);

				if (ad_layout == null)
					return;

				// The container is revealed with a slide only while it is GONE, so later refreshes
				// do not animate again.
				if (ad_layout.getVisibility() == View.GONE) {
					ad_layout.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.admob_slide_in);
					ad_layout.startAnimation(anim);
				}
			}

			@Override
			public void onAdFailedToLoad(LoadAdError errorCode)
			{
			}

			@Override
			public void onAdOpened()
			{
			}
		});

		LinearLayout adLayout = findViewById(R.id.admob_linear);

		adLayout.addView(adView);

		AdRequest adRequest = null;
		Bundle bundle = new Bundle();
		bundle.putString("color_bg", getString(R.string.admob_background_color));
		AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);

		// Exceptions from building or loading are ignored; the view already added to the layout
		// stays there.
		try {
			adRequest = builder.build();
			adView.loadAd(adRequest);
		}
		catch (Exception e) {}
	}

}
