/*
 * Runs the account screens end to end under Robolectric, against the test server and the Model
 * singleton that every test shares. The helpers climb the same path a user takes: startMain
 * launches MainActivity, follow picks the next started activity of a class and builds it from that
 * very intent, and openSetup and openLogin chain these from the menu. Clicks and typing act on
 * real views, and alert polls the shown dialogs for an exact message and then presses OK. Any
 * account a test needs is made through signedIn before its screens are opened, because openSetup
 * starts a fresh MainActivity that reads the current user. restartApp clears the static Model so
 * that a session start can be replayed from storage.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.activities.WelcomeActivity;
import com.torlano.funny.fragments.CreateAccountFragment;
import com.torlano.funny.fragments.ManageAccountFragment;
import com.torlano.funny.fragments.SetupFragment;
import com.torlano.funny.fragments.ValidateMyAccountFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

/** Account and session jobs: sign-up, sign-in, validation, account settings, logout, blocked users, session start. */
public class AccountJobsTest extends AppTestCase {

    // ------------------------------------------------------------------ helpers

    /** MainActivity as the launcher starts it; the welcome screen already seen unless welcome. */
    private MainActivity startMain(boolean welcome) {
        // Written with commit rather than apply so the flag is already on disk when MainActivity
        // reads it; with welcome true the flag is left as it is, so the app decides for itself.
        if (!welcome)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("insolite_welcome_shown", true).commit();
        // setup() drives the activity through create, start and resume, so its fragments and
        // listeners exist before the test touches them.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
    }

    /** The next Intent from started for an activity of that class, or null. */
    private Intent started(Activity from, Class<?> cls) {
        Intent intent;
        // Each getNextStartedActivity call consumes one queued intent, so intents for other
        // classes are dropped for good: if MainActivity started WelcomeActivity and then
        // SetupActivity, asking for SetupActivity throws the welcome intent away.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            // Implicit intents, such as the browser one the privacy link starts, carry no
            // component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        }
        return null;
    }

    /** The next activity of that class started by from, built and set up as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = started(from, cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // The activity is built from the very intent that was started, so extras such as "CLASS"
        // and "idWall" reach it unchanged.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Menu Settings → SetupActivity. */
    private SetupActivity openSetup() {
        MainActivity main = startMain(false);
        main.findViewById(R.id.menuSettings).performClick();
        SetupActivity setup = follow(main, SetupActivity.class);
        // The pause lets work the new screen has posted run before the caller clicks in it.
        idleFor(100);
        return setup;
    }

    /** Menu Settings → SetupActivity → login entry → SelectLoginActivity. */
    private SelectLoginActivity openLogin() {
        SetupActivity setup = openSetup();
        setup.findViewById(R.id.btnLogin).performClick();
        SelectLoginActivity login = follow(setup, SelectLoginActivity.class);
        idleFor(100);
        return login;
    }

    private Fragment shown(FragmentActivity activity) {
        // Both SetupActivity and SelectLoginActivity push their screens into this container, so
        // this is the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
    }

    private void click(Activity activity, int id) {
        // performClick calls the listener directly and skips touch dispatch, so a covered or
        // mispositioned view would still be clicked; tapOnScreen is for when that matters.
        activity.findViewById(id).performClick();
        idleFor(50);
    }

    /** A finger put on the screen at the middle of the view, where the user sees it, and lifted. */
    private void tapOnScreen(Activity activity, int id) {
        View view = activity.findViewById(id), screen = activity.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands on the view's centre in window coordinates: a view at (40, 300) that is
        // 200 by 48 is tapped at (140, 324).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Sent to the decor view rather than to the view itself, so the window's hit testing
        // decides which view receives it, just as a real finger would.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down at the same point, which reads as a tap rather
        // than a drag or a long press.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(50);
    }

    /**
     * setText does not move the focus, so focus checks afterwards see only what the form itself
     * requested.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Waits until an alert dialog with that message is showing, and returns it. */
    private AlertDialog alert(int message, Object... args) {
        // Formatted with args, so messages such as the reset confirmation that contains the
        // address match only the exact full text.
        String wanted = context.getString(message, args);
        AlertDialog[] found = new AlertDialog[1];
        idleUntil(() -> {
            // The loop does not stop at the first match, so when several matching dialogs are open
            // the last one in the shown list is returned; dismissed ones stay in that list and are
            // filtered out by isShowing.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
                        && wanted.equals(shadowOf((AlertDialog) d).getMessage().toString()))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    private void ok(AlertDialog dialog) {
        // Only the positive button; a test that needs another button takes it from the returned
        // dialog itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
    }

    /**
     * An e-mail account signed in on this device before the app starts (password "secret"): a
     * validated one, or one just signed up, its validation code e-mailed.
     */
    private int signedIn(String email, boolean validated) {
        // A validated account is put on the server directly and then logged in; an unvalidated one
        // is signed up through the app, so the server issues a validation code for it.
        if (validated) {
            server.addUser(email, "secret", "Nadia", true);
            Model.getModel(context).apiLogin(email, "secret", null);
        } else {
            Model.getModel(context).apiSignup(email, "secret", "Nadia", null);
        }
        // Both Model calls pass no listener, so the user appearing in the Model is the only sign
        // that they have finished.
        idleUntil(() -> model().me != null);
        return model().me.getIdUser();
    }

    /** The signed-in user's SetupActivity, its entry clicked. */
    private SetupActivity setupEntry(int id) {
        // openSetup starts a new MainActivity, so any signedIn call must come first for the
        // settings screen to show the connected entries.
        SetupActivity setup = openSetup();
        click(setup, id);
        return setup;
    }

    private int shownDialogs() {
        // Counts only dialogs still open, so comparing the count before and after a click proves
        // that the click raised no dialog.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            n += d.isShowing() ? 1 : 0;
        return n;
    }

    private Model model() {
        // Read afresh on every call rather than kept, since restartApp replaces the instance.
        return Model.getModel();
    }

    // ------------------------------------------------------------------ sign-up

    @Test
    public void signUpWithEmail() {
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnAccountCreate);
        // More than 100 characters of text tells the test that the terms were actually loaded, not
        // just that their view exists.
        assertTrue(shownTexts(login.findViewById(R.id.agreements)).length() > 100);
        click(login, R.id.btnAgree);
        assertTrue(shown(login) instanceof CreateAccountFragment);

        type(login, R.id.editTextName, "Karim");
        type(login, R.id.editTextEmail, "karim@example.com");
        type(login, R.id.editTextPass, "secret");
        type(login, R.id.editTextConfirmPass, "secret");
        click(login, R.id.btnCreateAccount);

        // The success alert waits for OK: the activity finishes only once it is pressed, which the
        // last assertion checks.
        AlertDialog created = alert(R.string.account_created);
        assertNotNull(model().me);
        assertEquals("karim@example.com", model().me.getEmail());
        assertNotNull(server.validationCode("karim@example.com"));
        ok(created);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpChecksAndEmailAlreadyUsed() {
        server.addUser("taken@example.com", "secret", "Taken", true);
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnAccountCreate);
        click(login, R.id.btnAgree);

        // An empty field only takes the focus.
        int before = shownDialogs();
        type(login, R.id.editTextName, "Karim");
        click(login, R.id.btnCreateAccount);
        assertEquals(before, shownDialogs());
        assertTrue(login.findViewById(R.id.editTextEmail).isFocused());

        type(login, R.id.editTextEmail, "karim@example.com");
        type(login, R.id.editTextPass, "secret");
        type(login, R.id.editTextConfirmPass, "secret");
        // Four characters including the spaces; the alert shows that the length is counted with
        // them trimmed, leaving two.
        type(login, R.id.editTextName, " ab ");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.less_three_caractere_name));

        type(login, R.id.editTextName, "The Moderator");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.contain_reserved_name));
        // A reserved name is cleared from the field as well as refused.
        assertEquals("", text(login, R.id.editTextName));

        type(login, R.id.editTextName, "Karim");
        // Patterns.EMAIL_ADDRESS requires at least one dot after the @, so an address with no dot
        // in its domain is refused before any server call.
        type(login, R.id.editTextEmail, "karim@example");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.enter_valid_email));

        type(login, R.id.editTextEmail, "karim@example.com");
        type(login, R.id.editTextPass, "ab");
        type(login, R.id.editTextConfirmPass, "ab");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.less_three_caractere));

        type(login, R.id.editTextPass, "secret");
        // The passwords differ only in the case of their last letter, so the comparison is
        // case-sensitive, and the confirmation field is cleared.
        type(login, R.id.editTextConfirmPass, "secreT");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.confirm_password));
        assertEquals("", text(login, R.id.editTextConfirmPass));

        // Every local check passes here, so the refusal comes from the server, and no one is
        // signed in afterwards.
        type(login, R.id.editTextEmail, "taken@example.com");
        type(login, R.id.editTextConfirmPass, "secret");
        click(login, R.id.btnCreateAccount);
        ok(alert(R.string.email_already_exists));
        assertNull(model().me);
    }

    // ------------------------------------------------------------------ sign-in with e-mail

    /** Makes a Model call and waits for its success. */
    private void await(Consumer<Model.ApiOnCompletionListener> call) {
        boolean[] done = new boolean[1];
        // The flag takes the success value, so a failed call leaves it false and the wait never
        // ends on it.
        call.accept((success, result) -> done[0] = success);
        idleUntil(() -> done[0]);
    }

    @Test
    public void signInWithEmailAfterAWrongPassword() {
        // An earlier session: Nadia followed Omar, liked one picture and disliked another.
        int omar = server.addUser("omar@example.com", "secret", "Omar", true);
        int liked = server.addImage(omar, jpeg(Color.RED)), disliked = server.addImage(omar, jpeg(Color.BLUE));
        server.acceptImage(liked);
        server.acceptImage(disliked);
        signedIn("nadia@example.com", true);
        // The follow and the two likes are made while signed in and then the user logs out, so the
        // final assertions prove that signing in restores them from the server rather than from
        // local state.
        await(l -> model().apiFollow(omar, l));
        await(l -> model().apiAddLike(liked, 1, l));
        await(l -> model().apiAddLike(disliked, -1, l));
        model().logout();

        SelectLoginActivity login = openLogin();
        click(login, R.id.btnLoginWithEmail);
        type(login, R.id.editTextEmail, "nadia@example.com");
        type(login, R.id.editTextPass, "wrong");
        click(login, R.id.btnLogin);
        // The server answers the wrong password, and LoginWithEmailFragment turns a success with a
        // null response into this alert, leaving nobody signed in.
        ok(alert(R.string.login_email_wrong_credentials));
        assertNull(model().me);

        type(login, R.id.editTextPass, "secret");
        click(login, R.id.btnLogin);
        // The login screen itself does not close; the activity finishes once the login broadcast
        // reaches SelectLoginFragment.
        idleUntil(login::isFinishing);
        assertEquals("Nadia", model().me.getFullName());
        assertEquals(Arrays.asList(omar), model().me.getFollow());
        assertTrue(model().isImageLiked(liked) && !model().isImageDisliked(liked));
        assertTrue(model().isImageDisliked(disliked) && !model().isImageLiked(disliked));
    }

    @Test
    public void resetForgottenPasswordThenSignIn() {
        server.addUser("nadia@example.com", "secret", "Nadia", true);
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnLoginWithEmail);
        type(login, R.id.editTextEmail, "nadia@example.com");
        click(login, R.id.btnForgotPassword);
        // The first alert is the confirmation naming the address; its OK sends the reset, and the
        // second alert reports that it was sent.
        ok(alert(R.string.login_email_reset_confirm, "nadia@example.com"));
        ok(alert(R.string.login_email_reset_sent));

        // The password the server generated for the reset is typed as is, so the sign-in proves
        // that the reset actually changed the password.
        type(login, R.id.editTextPass, server.lastResetPassword("nadia@example.com"));
        click(login, R.id.btnLogin);
        idleUntil(login::isFinishing);
        assertEquals("nadia@example.com", model().me.getEmail());
    }

    @Test
    public void signInAndResetChecks() {
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnLoginWithEmail);
        int before = shownDialogs();
        // Both fields are empty, so the click only moves the focus to the e-mail and opens no
        // dialog.
        click(login, R.id.btnLogin);
        assertEquals(before, shownDialogs());
        assertTrue(login.findViewById(R.id.editTextEmail).isFocused());

        type(login, R.id.editTextEmail, "nadia@");
        type(login, R.id.editTextPass, "secret");
        click(login, R.id.btnLogin);
        ok(alert(R.string.enter_valid_email));
        // The forgot-password button runs the same address check on its own, before any
        // confirmation is asked.
        click(login, R.id.btnForgotPassword);
        ok(alert(R.string.enter_valid_email));

        type(login, R.id.editTextEmail, "nobody@example.com");
        click(login, R.id.btnForgotPassword);
        ok(alert(R.string.login_email_reset_confirm, "nobody@example.com"));
        // The server refuses an unknown address with code 1, which selects this alert rather than
        // the no-connection one, and no reset password is stored.
        ok(alert(R.string.login_email_unknown_email));
        assertNull(server.lastResetPassword("nobody@example.com"));
    }

    // ------------------------------------------------------------------ Google and Facebook

    private Intent googleAccount(String id, String email, String name) {
        // The extras of the result the account picker would return.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name);
    }

    @Test
    public void signInWithGoogleFromTheWelcomeScreen() {
        MainActivity main = startMain(true);
        // The pause gives MainActivity time to start the welcome screen; after the second start,
        // the same pause shows that it started none.
        idleFor(1200);
        WelcomeActivity welcome = follow(main, WelcomeActivity.class);
        click(welcome, R.id.btn_sign_in);
        assertEquals(context.getString(R.string.login_google_toast), ShadowToast.getTextOfLatestToast());
        // The picker is started for a result; receiveResult then hands this account back as its
        // answer.
        Intent picker = shadowOf(welcome).getNextStartedActivityForResult().intent;
        shadowOf(welcome).receiveResult(picker, Activity.RESULT_OK, googleAccount("g-100", "leila@gmail.com", "Leila"));
        idleUntil(welcome::isFinishing);
        assertEquals("g-100", model().me.getIdGp());
        assertEquals("Leila", model().me.getFullName());

        // Once only: a second start shows no welcome screen.
        MainActivity again = startMain(true);
        idleFor(1200);
        assertNull(started(again, WelcomeActivity.class));
    }

    @Test
    public void signInWithGoogleFromTheLoginScreen() {
        SelectLoginActivity login = openLogin();
        // The button's label is looked up in the whole view tree, so only the text the user sees
        // has to be there.
        assertTrue(shownTexts(login.findViewById(R.id.btn_sign_in).getRootView()).contains(context.getString(R.string.welcome_google_sign_in)));
        // A real touch rather than performClick, so the button must actually be the view that
        // receives a tap at its centre.
        tapOnScreen(login, R.id.btn_sign_in);
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, googleAccount("g-200", "omar@gmail.com", "Omar"));
        idleUntil(login::isFinishing);
        assertEquals("omar@gmail.com", model().me.getEmail());
        // An account signed in through Google counts as validated at once.
        assertTrue(model().me.isValidated());
    }

    @Test
    public void signInWithFacebook() {
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnFacebookConnect);
        // The result arrives under the request code the Facebook callback expects, with the
        // profile in its extras.
        shadowOf(login).callOnActivityResult(64206, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_ID, "fb-300").putExtra(CallbackManager.EXTRA_NAME, "Sara")
                .putExtra(CallbackManager.EXTRA_EMAIL, "sara@example.com").putExtra(CallbackManager.EXTRA_GENDER, "female")
                .putExtra(CallbackManager.EXTRA_BIRTHDAY, "12/25/1990"));
        idleUntil(login::isFinishing);
        assertEquals("fb-300", model().me.getIdFb());
        // "female" is stored as "F", and the birthday goes from month/day/year to year-month-day:
        // "12/25/1990" becomes "1990-12-25".
        assertEquals("F", model().me.getGender());
        assertEquals("1990-12-25", model().me.getBirth());
    }

    @Test
    public void notValidatedAlertAfterSignIn() {
        server.addUser("nadia@example.com", "secret", "Nadia", false);
        SelectLoginActivity login = openLogin();
        click(login, R.id.btnLoginWithEmail);
        type(login, R.id.editTextEmail, "nadia@example.com");
        type(login, R.id.editTextPass, "secret");
        click(login, R.id.btnLogin);
        AlertDialog alert = alert(R.string.validation_alert);
        // An unvalidated login keeps the login screen open until the validation alert is
        // acknowledged.
        assertTrue(!login.isFinishing());
        ok(alert);
        assertTrue(login.isFinishing());
    }

    // ------------------------------------------------------------------ delete, then reactivate

    @Test
    public void deleteAccountThenSignInAgainReactivatesIt() {
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnDelete);
        // The delete screen shows the address of the account about to be deleted.
        assertEquals("nadia@example.com", ((TextView) setup.findViewById(R.id.loginAdresse)).getText().toString());
        click(setup, R.id.btnDeleteAccount);
        ok(alert(R.string.delete_account_alert_message));
        // After the deletion SetupActivity is back on SetupFragment in its signed-out state.
        idleUntil(() -> shown(setup) instanceof SetupFragment && setup.findViewById(R.id.setupNonConnected).isShown());
        assertNull(model().me);

        click(setup, R.id.btnLogin);
        SelectLoginActivity login = follow(setup, SelectLoginActivity.class);
        idleFor(100);
        click(login, R.id.btnLoginWithEmail);
        // Only the password is typed: the e-mail field is prefilled from the address saved at the
        // last login.
        type(login, R.id.editTextPass, "secret");
        click(login, R.id.btnLogin);
        ok(alert(R.string.reactivated_account_alert_message));
        assertTrue(login.isFinishing());
        assertNotNull(model().me);
    }

    // ------------------------------------------------------------------ validation

    /** Settings → manage account → validate my account. */
    private SetupActivity openValidate() {
        SetupActivity setup = setupEntry(R.id.btnManageAccount);
        // The entry is visible only because the account is not validated yet, as
        // ManageAccountFragment decides on resume.
        click(setup, R.id.btnValidateAccount);
        assertTrue(shown(setup) instanceof ValidateMyAccountFragment);
        return setup;
    }

    @Test
    public void requestANewCodeThenValidateTheAccount() {
        signedIn("nadia@example.com", false);
        SetupActivity setup = openValidate();
        // Three alerts follow in order: the spam question, the confirmation that a new code is
        // wanted, and the notice that it was sent.
        click(setup, R.id.btnDemandeCode);
        ok(alert(R.string.check_spam));
        ok(alert(R.string.receive_new_code));
        ok(alert(R.string.new_code_sent_message));

        type(setup, R.id.editCodeValidation, server.validationCode("nadia@example.com"));
        click(setup, R.id.btnValidate);
        ok(alert(R.string.account_validated));
        assertTrue(model().me.isValidated());
        idleUntil(() -> shown(setup) instanceof ManageAccountFragment);
        // Back on ManageAccountFragment, its onResume hides the entry now that the account is
        // validated.
        assertFalse(setup.findViewById(R.id.btnValidateAccount).isShown());
    }

    @Test
    public void validationErrors() {
        signedIn("nadia@example.com", false);
        SetupActivity setup = openValidate();
        int before = shownDialogs();
        // An empty code opens no dialog.
        click(setup, R.id.btnValidate);
        assertEquals(before, shownDialogs());

        // A malformed code is refused and leaves the account unvalidated.
        type(setup, R.id.editCodeValidation, "000000x");
        click(setup, R.id.btnValidate);
        ok(alert(R.string.wrong_code_message));
        assertFalse(model().me.isValidated());

        // "No" to the spam question gives advice and sends nothing.
        String code = server.validationCode("nadia@example.com");
        click(setup, R.id.btnDemandeCode);
        alert(R.string.check_spam).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ok(alert(R.string.check_spam_order));
        // The code on the server is unchanged, so no new one was sent.
        assertEquals(code, server.validationCode("nadia@example.com"));

        // Validated, the congratulation left open: the same code again, then a new code asked.
        type(setup, R.id.editCodeValidation, server.validationCode("nadia@example.com"));
        click(setup, R.id.btnValidate);
        // The alert is found but left open, so the next clicks act on the form while it is still
        // showing.
        alert(R.string.account_validated);
        click(setup, R.id.btnValidate);
        ok(alert(R.string.already_validated_message));
        click(setup, R.id.btnDemandeCode);
        ok(alert(R.string.check_spam));
        ok(alert(R.string.receive_new_code));
        // With the account validated, asking for a new code reaches the already-validated answer
        // instead of a sent notice.
        ok(alert(R.string.already_validated_message));
    }

    // ------------------------------------------------------------------ change e-mail and password

    @Test
    public void changeEmail() {
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnManageAccount);
        click(setup, R.id.btnChangeEmail);
        type(setup, R.id.editTextNewEmail, "nadia@new.example.com");
        click(setup, R.id.btnModify);
        ok(alert(R.string.email_changed));
        assertEquals("nadia@new.example.com", model().me.getEmail());
        // A new address gets a new validation code.
        assertNotNull(server.validationCode("nadia@new.example.com"));
        idleUntil(() -> shown(setup) instanceof ManageAccountFragment);
        // Changing the address makes the account unvalidated, so the entry is shown again.
        assertTrue(setup.findViewById(R.id.btnValidateAccount).isShown());
    }

    @Test
    public void changeEmailChecksAndAddressTaken() {
        server.addUser("taken@example.com", "secret", "Taken", true);
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnManageAccount);
        click(setup, R.id.btnChangeEmail);
        int before = shownDialogs();
        // An empty field opens no dialog.
        click(setup, R.id.btnModify);
        assertEquals(before, shownDialogs());

        type(setup, R.id.editTextNewEmail, "nadia.example.com");
        click(setup, R.id.btnModify);
        ok(alert(R.string.enter_valid_email));
        // The current address is refused as the new one.
        type(setup, R.id.editTextNewEmail, "nadia@example.com");
        click(setup, R.id.btnModify);
        ok(alert(R.string.enter_new_email));
        type(setup, R.id.editTextNewEmail, "taken@example.com");
        click(setup, R.id.btnModify);
        ok(alert(R.string.email_already_exists));
        assertEquals("nadia@example.com", model().me.getEmail());

        // A reply that isn't the server's JSON (an error page) changes nothing.
        server.answer("change_email", "<html>Service Unavailable</html>");
        type(setup, R.id.editTextNewEmail, "nadia@new.example.com");
        click(setup, R.id.btnModify);
        // The unreadable reply is reported as a lost connection, and the address stays as it was.
        ok(alert(R.string.no_connection_message));
        assertEquals("nadia@example.com", model().me.getEmail());
    }

    /** Whether the server signs this e-mail and password in, asked as the app asks. */
    private boolean serverAccepts(String email, String password) {
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        // As in LoginWithEmailFragment, a login the server refuses still completes, but with a
        // null response; only a non-null one counts as accepted.
        model().apiLogin(email, password, (success, login) -> {
            result[0] = login;
            done[0] = true;
        });
        idleUntil(() -> done[0]);
        return result[0] != null;
    }

    @Test
    public void changePassword() {
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnManageAccount);
        click(setup, R.id.btnChangePassword);
        type(setup, R.id.editTextOldPass, "secret");
        type(setup, R.id.editTextNewPass, "better");
        type(setup, R.id.editTextConfirmPass, "better");
        click(setup, R.id.btnModify);
        ok(alert(R.string.password_changed));
        idleUntil(() -> shown(setup) instanceof ManageAccountFragment);
        // Checked on the server itself: the new password is accepted and the old one refused.
        assertTrue(serverAccepts("nadia@example.com", "better"));
        assertFalse(serverAccepts("nadia@example.com", "secret"));
    }

    @Test
    public void changePasswordChecksAndWrongOldPassword() {
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnManageAccount);
        click(setup, R.id.btnChangePassword);
        int before = shownDialogs();
        // Only the old password is given, so the empty new-password field takes the focus and no
        // dialog opens.
        type(setup, R.id.editTextOldPass, "secret");
        click(setup, R.id.btnModify);
        assertEquals(before, shownDialogs());
        assertTrue(setup.findViewById(R.id.editTextNewPass).isFocused());

        type(setup, R.id.editTextNewPass, "ab");
        type(setup, R.id.editTextConfirmPass, "ab");
        click(setup, R.id.btnModify);
        ok(alert(R.string.less_three_caractere));
        type(setup, R.id.editTextNewPass, "better");
        // One extra letter in the confirmation, so the new password and its confirmation differ.
        type(setup, R.id.editTextConfirmPass, "bettter");
        click(setup, R.id.btnModify);
        ok(alert(R.string.confirm_password));
        type(setup, R.id.editTextOldPass, "wrong");
        type(setup, R.id.editTextConfirmPass, "better");
        click(setup, R.id.btnModify);
        // The old password is checked by the server; after the refusal the field is cleared and
        // the stored password is unchanged.
        ok(alert(R.string.invalide_old_password));
        assertEquals("", text(setup, R.id.editTextOldPass));
        assertTrue(serverAccepts("nadia@example.com", "secret"));
    }

    // ------------------------------------------------------------------ logout, blocked users

    @Test
    public void logOut() {
        signedIn("nadia@example.com", true);
        SetupActivity setup = setupEntry(R.id.btnLogout);
        alert(R.string.logout_message).cancel(); // the back key
        idleFor(50);
        // Cancelling the confirmation re-enables the button, so the second click can open it
        // again.
        assertTrue(setup.findViewById(R.id.btnLogout).isEnabled());
        click(setup, R.id.btnLogout);
        ok(alert(R.string.logout_message));
        assertNull(model().me);
        assertTrue(setup.findViewById(R.id.setupNonConnected).isShown());
        String uuid = server.lastDevice().get("uuid");
        // The server's device record is cleared to user "0" only some time after the logout, so
        // the test waits for it.
        idleUntil(() -> "0".equals(server.device(uuid).get("id_user")));
    }

    @Test
    public void unblockABlockedUser() {
        int other = server.addUser("bad@example.com", "secret", "Bad Guy", true);
        signedIn("nadia@example.com", true);
        boolean[] blocked = new boolean[1];
        // The user is blocked through the Model, so the screen must load its list from the server.
        model().apiAddBlockedUser(other, (success, result) -> blocked[0] = success);
        idleUntil(() -> blocked[0]);

        SetupActivity setup = setupEntry(R.id.btnBlockedUsers);
        ListView list = setup.findViewById(R.id.listViewBlockedUsers);
        idleUntil(() -> shownTexts(list).contains("Bad Guy"));
        // The bar's right button shows the unblock control of each row, which the next lines check
        // before clicking it.
        click(setup, R.id.textViewRightButton);
        View unblock = list.getChildAt(0).findViewById(R.id.unblockUser);
        assertTrue(unblock.isShown());
        unblock.performClick();
        // Once the last blocked user is removed, the empty-list view replaces the list.
        idleUntil(() -> setup.findViewById(R.id.noMember).isShown());
        assertFalse(shownTexts(list).contains("Bad Guy"));
    }

    // ------------------------------------------------------------------ session start, privacy

    /** The app process ends: the next Model made reads the stored user back. */
    private void restartApp() throws Exception {
        // The static field is emptied through reflection, so the next getModel(context) builds a
        // new Model, as in a new process.
        Field field = Model.class.getDeclaredField("model");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void sessionStartUpdatesDeviceReloginsAndRegistersPush() throws Exception {
        int id = signedIn("nadia@example.com", true);
        restartApp();
        InsoliteLogin stored = Model.getModel(context).me;
        assertEquals(id, stored.getIdUser());
        startMain(false);
        // A different user object shows that the session start re-logged in and replaced the one
        // read from storage.
        idleUntil(() -> server.lastPushToken() != null && model().me != stored);
        Map<String, String> device = server.device(server.lastDevice().get("uuid"));
        assertEquals("" + id, device.get("id_user"));
        // The device record holds the user's id and the push token from the same session start.
        assertEquals(server.lastPushToken(), device.get("token"));
        assertEquals("nadia@example.com", model().me.getEmail());
    }

    @Test
    public void reloginRefusedSignsOut() throws Exception {
        signedIn("nadia@example.com", true);
        // The stale token is saved to storage, so the user read back after the restart carries it.
        model().me.setTokenApi("stale");
        model().saveMeToInternalStorage();
        restartApp();
        assertNotNull(Model.getModel(context).me);
        MainActivity main = startMain(false);
        // Once MainActivity has started, the refused relogin clears the user, and settings then
        // shows the signed-out screen.
        idleUntil(() -> model().me == null);
        main.findViewById(R.id.menuSettings).performClick();
        SetupActivity setup = follow(main, SetupActivity.class);
        assertTrue(setup.findViewById(R.id.setupNonConnected).isShown());
    }

    @Test
    public void privacyLinkOpensTheBrowser() {
        SelectLoginActivity login = openLogin();
        click(login, R.id.btn_privacy);
        // The browser intent is the first activity this screen started, so taking the next one in
        // the queue reaches it.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(context.getString(R.string.url_web_privacy), intent.getDataString());
    }
}
