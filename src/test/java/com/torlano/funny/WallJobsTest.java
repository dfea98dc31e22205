/*
 * Tests for the public wall: reading it, periodic refresh, the tablet layout, posting with its
 * login and validation gates, and reporting a post. Each test seeds the server, then opens the
 * chat through MainActivity's Chat row; openChat checks the started intent and builds the
 * GenericActivity from it. Results are checked in three places: the texts shown in
 * listViewMessageWall, the latest AlertDialog, and the server's own wall or reports. The server
 * state is read with call(), which posts a form directly to an endpoint. The static helpers
 * signIn, nextStarted and call are also used by PushJobsTest.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.fragments.ValidateMyAccountFragment;
import com.torlano.funny.fragments.WallFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.server.InsoliteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

/** The public wall (read, post, report), opened from the menu's Chat row. */
public class WallJobsTest extends AppTestCase {

    /** Signs in through the model as the login screens do. */
    static void signIn(AppTestCase test, String email) {
        // Signs in with the password "secret", the one every test user is created with; apiLogin
        // gets null as its third argument.
        Model model = Model.getModel(test.context);
        model.apiLogin(email, "secret", null);
        // The sign-in is complete only once model.me is set, so callers can rely on the logged-in
        // user right after this returns.
        test.idleUntil(() -> model.me != null);
    }

    /** The latest activity started of the given class, skipping others (the permission request, the welcome screen). */
    static Intent nextStarted(Activity activity, Class<?> cls) {
        // The main looper is idled first, so starts that are still pending get recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started intents are consumed as they are read, so any non-matching ones skipped here are
        // gone for later calls.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component, such as implicit ones, never match.
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        // Fails the test when the queue empties without a start of cls.
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The launcher starts the app; the user taps the menu's Chat row. */
    private GenericActivity openChat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        main.findViewById(R.id.menuChat).performClick();
        Intent intent = nextStarted(main, GenericActivity.class);
        // The Chat row must ask GenericActivity for WallFragment on wall 1; every test here seeds
        // its wall under id 1.
        assertEquals(WallFragment.class.getName(), intent.getStringExtra("CLASS"));
        assertEquals(1, intent.getIntExtra("idWall", 0));
        return Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
    }

    private int post(int idUser, String text) {
        // Posts as idUser on wall 1 and returns the new message's id from the reply, or 0 when the
        // reply carries none (optInt).
        return call(server, "wall_write", "id_user", idUser, "id_wall", 1, "text", text).optInt("id");
    }

    /** What another member's app would send: a form POST to one of the server's endpoints. */
    static JSONObject call(InsoliteServer server, String endpoint, Object... fields) {
        try {
            StringBuilder body = new StringBuilder();
            // fields alternate name and value; names are used as given and only values are
            // URL-encoded. For example, ("id_wall", 1, "text", "Hi all") gives
            // id_wall=1&text=Hi+all.
            for (int i = 0; i < fields.length; i += 2)
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
            // The endpoint name is appended to the server URL with ".php" added.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + endpoint + ".php").openConnection();
            // Turning on output makes HttpURLConnection send the body as a POST.
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // The reply body is read as UTF-8 and must be a JSON object, otherwise the parse
            // fails.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            // Any failure, whether I/O, an HTTP error surfacing from getInputStream, or a JSON
            // parse error, fails the test as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private String wallOnServer() {
        // last_id 0 asks for the wall from the start; an empty wall prints as "[]", which the
        // tests compare against.
        return call(server, "wall_read", "id_wall", 1, "last_id", 0).optJSONArray("wall").toString();
    }

    private static String texts(Activity activity) {
        return shownTexts(activity.findViewById(R.id.listViewMessageWall));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void readTheWallAndItsNewPostsEveryTenSeconds() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        post(ana, "Hello everyone");
        GenericActivity chat = openChat();
        idleUntil(() -> texts(chat).contains("Hello everyone"));
        assertTrue(texts(chat).contains("Ana"));
        assertEquals(context.getString(R.string.chat), ((TextView) chat.findViewById(R.id.textViewTitre)).getText().toString());

        post(ana, "Anyone here?");
        // Half a second is not enough for the new post to appear; only the ten-second step of the
        // main looper below brings the next read.
        idleFor(500);
        assertFalse(texts(chat).contains("Anyone here?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> texts(chat).contains("Anyone here?"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void onATabletTheChatOpensBesideTheMenu() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        post(ana, "Hello tablets");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        main.findViewById(R.id.menuChat).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile) instanceof WallFragment
                && texts(main).contains("Hello tablets"));
        // The back arrow is hidden because the menu stays beside the chat.
        assertEquals(View.GONE, main.findViewById(R.id.imageViewBack).getVisibility());
    }

    @Test
    public void postOnTheWall() {
        server.addWall(1, "Chat", "General", false);
        server.addUser("bob@example.com", "secret", "Bob", true);
        signIn(this, "bob@example.com");
        GenericActivity chat = openChat();
        EditText field = chat.findViewById(R.id.publicMessage);
        // A touch from a signed-in, validated member unlocks typing.
        touch(field);
        assertTrue(field.isFocusableInTouchMode());
        // The surrounding spaces are trimmed before sending, so the server stores "Hi all" and the
        // field is cleared.
        field.setText("  Hi all  ");
        chat.findViewById(R.id.sendButton).performClick();
        idleUntil(() -> texts(chat).contains("Hi all") && field.getText().length() == 0);
        assertTrue(wallOnServer().contains("\"text\":\"Hi all\""));
    }

    @Test
    public void postingAsksForALoginThenAValidatedAccount() {
        server.addWall(1, "Chat", "General", false);
        // Carl is created with false as the last argument, so his account is not validated when he
        // signs in below.
        server.addUser("carl@example.com", "secret", "Carl", false);
        GenericActivity chat = openChat();
        EditText field = chat.findViewById(R.id.publicMessage);
        // Touching the field while signed out shows the login dialog instead of enabling typing.
        touch(field);
        AlertDialog login = latestDialog();
        assertEquals(context.getString(R.string.connection_to_add_message), message(login));
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(chat, SelectLoginActivity.class);
        // The field stays locked after the dialog leads to SelectLoginActivity.
        assertFalse(field.isFocusableInTouchMode());

        signIn(this, "carl@example.com");
        touch(field);
        AlertDialog validation = latestDialog();
        assertEquals(context.getString(R.string.validate_account_to_add_message), message(validation));
        validation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent setup = nextStarted(chat, SetupActivity.class);
        assertEquals(ValidateMyAccountFragment.class.getName(), setup.getStringExtra("CLASS"));
        // fromMessageComment marks that validation was requested from a posting screen.
        assertTrue(setup.getBooleanExtra("fromMessageComment", false));
        assertFalse(field.isFocusableInTouchMode());
    }

    @Test
    public void blankTextIsNotSentAndRefusalsAreShown() {
        server.addWall(1, "Chat", "General", false);
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        signIn(this, "bob@example.com");
        GenericActivity chat = openChat();
        EditText field = chat.findViewById(R.id.publicMessage);
        View send = chat.findViewById(R.id.sendButton);
        touch(field);
        // Blank text disables the send button, and the keyboard's send action below must not post
        // either.
        field.setText("   ");
        assertFalse(send.isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleFor(300);
        assertEquals("[]", wallOnServer());

        // With the CHAT restriction on, sending non-blank text gives the account_restricted_chat
        // dialog.
        server.setRestricted(bob, InsoliteServer.CHAT, true);
        field.setText("Hi");
        assertTrue(send.isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleUntil(() -> latestDialog() != null && message(latestDialog()).equals(context.getString(R.string.account_restricted_chat)));

        server.setRestricted(bob, InsoliteServer.CHAT, false);
        // Adding wall 1 again with true as the last argument closes it; a send then shows
        // wall_closed, posts nothing, and leaves the text in the field.
        server.addWall(1, "Chat", "General", true);
        send.performClick();
        idleUntil(() -> message(latestDialog()).equals(context.getString(R.string.wall_closed)));
        assertEquals("[]", wallOnServer());
        assertEquals("Hi", field.getText().toString());
    }

    @Test
    public void reportAPost() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        server.addUser("bob@example.com", "secret", "Bob", true);
        int spam = post(ana, "Buy cheap stuff");
        signIn(this, "bob@example.com");
        GenericActivity chat = openChat();
        idleUntil(() -> texts(chat).contains("Buy cheap stuff"));
        // Bob reports Ana's post; confirming the dialog sends the report and then shows a thanks
        // dialog.
        reportLinkOf(chat, "Ana").performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(context.getString(R.string.report_wall_message), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> message(latestDialog()).equals(context.getString(R.string.report_wall_message_thanks)));
        // The server keeps ids as strings, so the expected ids are turned into strings to compare.
        Map<String, String> report = server.reports().get(0);
        assertEquals("wall_message", report.get("kind"));
        assertEquals("" + spam, report.get("id_message"));
        assertEquals("" + ana, report.get("id_reported_user"));
    }

    @Test
    public void reportingNeedsALoginAndOwnPostsHaveNoReportLink() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        post(ana, "Hello");
        GenericActivity chat = openChat();
        idleUntil(() -> texts(chat).contains("Hello"));
        // Signed out, the report link asks for a login first.
        reportLinkOf(chat, "Ana").performClick();
        AlertDialog login = latestDialog();
        assertEquals(context.getString(R.string.connection_to_report_message), message(login));
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(chat, SelectLoginActivity.class);

        signIn(this, "ana@example.com");
        GenericActivity again = openChat();
        idleUntil(() -> texts(again).contains("Hello"));
        // Ana's own post keeps its row but hides the report link as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, reportLinkOf(again, "Ana").getVisibility());
    }

    /** The report link of the shown row whose author is name. */
    private static View reportLinkOf(Activity chat, String name) {
        ListView list = chat.findViewById(R.id.listViewMessageWall);
        // Only rows currently laid out as children of the ListView are searched, and the first one
        // whose owner text matches exactly wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.owner)).getText().toString()))
                return row.findViewById(R.id.report);
        }
        throw new AssertionError("no row of " + name);
    }

    private static void touch(View view) {
        // Both events share one timestamp and hit the point (1, 1) inside the view, which makes a
        // tap that the view's touch handling sees.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
