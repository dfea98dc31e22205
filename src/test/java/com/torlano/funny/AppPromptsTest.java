/*
 * Robolectric tests for what MainActivity starts or shows without being asked: the welcome screen,
 * the rate prompt, the consent form, banner and interstitial ads, the notification permission
 * request and the quit dialog. Each test launches the activity through launch(), moves the main
 * looper forward with idleFor or idleUntil, and then checks started intents, views, preference
 * values or the ad and review counters. The default SharedPreferences, the consent status and the
 * Model singleton hold state across launches.
 */
package com.torlano.funny;

import static com.torlano.funny.WallJobsTest.nextStarted;
import static com.torlano.funny.WallJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.WelcomeActivity;
import com.torlano.funny.model.Model;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the app shows by itself: welcome, rate prompt, consent, ads, permission, quit. */
public class AppPromptsTest extends AppTestCase {

    @After
    public void resetConsent() {
        // The consent status is set through a static call, so it is put back to NOT_REQUIRED after
        // each test, and a REQUIRED status from one test does not carry into the next.
        ConsentInformation.setConsentStatus(ConsentInformation.ConsentStatus.NOT_REQUIRED);
    }

    private ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible. Each call makes a new
        // activity instance that shares preferences with earlier launches.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup();
    }

    private SharedPreferences prefs() {
        // These are the preferences where the app keeps the counters and times that the tests read
        // and preset.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The banner container shows an ad. */
    private static boolean showsBanner(View container) {
        // This holds only if the container is visible and has exactly one child, an AdView. A
        // hidden container, an empty one, or one with extra views fails the check.
        return container.getVisibility() == View.VISIBLE && ((ViewGroup) container).getChildCount() == 1
                && ((ViewGroup) container).getChildAt(0) instanceof AdView;
    }

    @Test
    public void theWelcomeScreenShowsOnceWhileNobodyIsSignedIn() {
        MainActivity main = launch().get();
        // The looper is advanced 1200 ms before the started intents are read.
        idleFor(1200);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(main, WelcomeActivity.class)).setup().get();
        // The first child of the content view is the welcome layout, and its first child is the
        // control clicked to close the screen.
        ViewGroup screen = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        assertTrue(welcome.isFinishing());

        // The second launch uses the same preferences, so no welcome means the first one was
        // recorded.
        MainActivity again = launch().get();
        idleFor(1200);
        assertNoneStarted(again, WelcomeActivity.class);
    }

    @Test
    public void noWelcomeScreenForASignedInMember() {
        server.addUser("bob@example.com", "secret", "Bob", true);
        signIn(this, "bob@example.com");
        MainActivity main = launch().get();
        idleFor(1200);
        assertNoneStarted(main, WelcomeActivity.class);
    }

    private static void assertNoneStarted(MainActivity main, Class<?> cls) {
        // Drains every started intent and fails on any whose component is cls. Intents with no
        // component, such as the permission request, pass.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()));
    }

    @Test
    public void theRatePromptComesAfterThirtyLaunchesAndFifteenDays() {
        // The flow count is read first and later values are compared to it, so flows launched
        // earlier do not count.
        int flows = ReviewManager.launchedFlows();
        launch();
        assertEquals(1, prefs().getInt("insolite_rate_uses", 0));
        long rateTime = prefs().getLong("insolite_rate_time", 0);
        // The first launch stores a use count of 1 and a time more than 14 days ahead.
        assertTrue(rateTime > System.currentTimeMillis() + 14L * 86400000);

        // 28 launches later, the 30th comes before the fifteen days.
        prefs().edit().putInt("insolite_rate_uses", 29).commit();
        launch();
        assertEquals(30, prefs().getInt("insolite_rate_uses", 0));
        // The count has reached 30 but the stored time is still ahead, so no flow starts. Both
        // conditions are needed.
        assertEquals(flows, ReviewManager.launchedFlows());

        // Fifteen days later.
        prefs().edit().putLong("insolite_rate_time", rateTime - 15L * 86400000).commit();
        // With the time moved back 15 days and uses past 30, this launch starts exactly one review
        // flow.
        launch();
        assertEquals(flows + 1, ReviewManager.launchedFlows());
    }

    @Test
    public void theConsentFormIsShownWhenConsentIsRequired() {
        ConsentInformation.setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        // Only create() runs here, so the banner container can be checked before the form is
        // answered.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).create();
        // No banner is requested while the form waits for the user's answer; it comes once consent is given.
        assertEquals(0, ((ViewGroup) main.get().findViewById(R.id.admob_linear)).getChildCount());
        // This finishes the remaining lifecycle steps that setup() would run.
        main.start().postCreate(null).resume().visible();
        idleFor(200);
        // After 200 ms of idling, the status reads OBTAINED, and only then is the banner expected.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(context).getConsentStatus());
        assertTrue(showsBanner(main.get().findViewById(R.id.admob_linear)));
    }

    @Test
    public void bannersOnThePhoneMainScreenAndScreensButTheChat() {
        MainActivity main = launch().get();
        idleFor(200);
        assertTrue(showsBanner(main.findViewById(R.id.admob_linear)));

        main.findViewById(R.id.menuImages).performClick();
        GenericActivity images = Robolectric.buildActivity(GenericActivity.class, nextStarted(main, GenericActivity.class)).setup().get();
        idleFor(200);
        assertTrue(showsBanner(images.findViewById(R.id.admob_linear)));

        main.findViewById(R.id.menuChat).performClick();
        GenericActivity chat = Robolectric.buildActivity(GenericActivity.class, nextStarted(main, GenericActivity.class)).setup().get();
        idleFor(200);
        // The chat screen keeps its banner container, but nothing is added to it.
        assertEquals(0, ((LinearLayout) chat.findViewById(R.id.admob_linear)).getChildCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletBannerInTheCategoriesPane() {
        MainActivity main = launch().get();
        // The pane's container may not exist right after launch, so the looper runs until it
        // exists and shows a banner.
        idleUntil(() -> main.findViewById(R.id.admob_linear_fragment) != null && showsBanner(main.findViewById(R.id.admob_linear_fragment)));
        assertNull(main.findViewById(R.id.admob_linear));
    }

    @Test
    public void theInterstitialShowsOnClosingAScreenAnHourAfterTheLastAndHalfAMinuteAfterTheStart() throws Exception {
        // The last interstitial is set two hours back, so the one-hour gap does not block. The
        // first close still shows nothing because the start was moments ago.
        prefs().edit().putLong("insolite_last_interstitial", System.currentTimeMillis() - 2 * 3600000L).commit();
        int shown = InterstitialAd.shownAds();
        MainActivity main = launch().get();
        closeAScreen(main);
        assertEquals(shown, InterstitialAd.shownAds());

        // Half a minute after the start.
        Field lastStart = Model.class.getDeclaredField("lastStart");
        lastStart.setAccessible(true);
        // lastStart is a private field of Model, set by reflection to 31 s ago, just past the
        // half-minute rule.
        lastStart.setLong(Model.getModel(), System.currentTimeMillis() - 31000);
        closeAScreen(main);
        assertEquals(shown + 1, InterstitialAd.shownAds());

        // The next one waits an hour.
        closeAScreen(main);
        // An interstitial was just shown, so the hour gap now blocks this close.
        assertEquals(shown + 1, InterstitialAd.shownAds());
    }

    /**
     * The user opens the images from the menu and goes back, which finishes the screen. (Robolectric's
     * back on an activity finishes it past its own finish(), so the test calls finish() as Android does.)
     */
    private void closeAScreen(MainActivity main) {
        main.findViewById(R.id.menuImages).performClick();
        GenericActivity screen = Robolectric.buildActivity(GenericActivity.class, nextStarted(main, GenericActivity.class)).setup().get();
        screen.finish();
        // The looper is advanced 600 ms so the work that follows finish() has run before counters
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void theNotificationPermissionIsAskedOnceUnlessGranted() {
        ActivityController<MainActivity> main = launch();
        // On launch, the first started intent is the system permission request, with
        // POST_NOTIFICATIONS as its first name.
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Cycling the same activity through pause, stop, start and resume must not start another
        // request.
        main.pause().stop().start().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a fresh launch starts nothing.
        assertNull(shadowOf(launch().get()).getNextStartedActivity());
    }

    @Test
    public void backOnTheMainScreenAsksBeforeQuitting() {
        MainActivity main = launch().get();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back opens a dialog whose message is the quit_message string.
        assertEquals(context.getString(R.string.quit_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        // The negative button closes the dialog and leaves the activity running.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // The positive button finishes the activity.
        assertTrue(main.isFinishing());
    }
}
