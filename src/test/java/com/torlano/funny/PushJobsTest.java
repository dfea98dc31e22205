/*
 * Tests that run the app's FCM service on data pushes and check what each push leads to. push()
 * hands a key/value map to a newly created FcmListenerService, and its effects are then read from
 * Robolectric shadows: posted notifications, the Intent saved in a notification's content
 * PendingIntent, broadcasts, dialogs, and the GenericActivity that MainActivity starts. With no
 * MainActivity running, a push posts a notification, and a tap on it leads to the wall, the
 * conversation or the comments. While the app is in use, the push shows a dialog or refreshes the
 * open wall, and no notification is posted. The server and context come from AppTestCase, and
 * call, nextStarted and signIn are shared with WallJobsTest.
 */
package com.torlano.funny;

import static com.torlano.funny.WallJobsTest.call;
import static com.torlano.funny.WallJobsTest.nextStarted;
import static com.torlano.funny.WallJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.fragments.CommentsFragment;
import com.torlano.funny.fragments.ListMessagesFragment;
import com.torlano.funny.fragments.WallFragment;
import com.torlano.funny.model.FcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push: the token, a push in the background and while the app is in use. */
public class PushJobsTest extends AppTestCase {

    /** A push as FCM delivers it to the app's service: title, text, sound, badge, do, with. */
    private void push(String... keysAndValues) {
        // keysAndValues alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key; a repeated key keeps its later value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Each push builds and creates its own service instance, so no state is held by the test
        // between pushes.
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The posted notification whose text is text. */
    private Notification notification(String text) {
        // The first notification with that exact content text wins, and findFirst().get() throws
        // NoSuchElementException when none was posted.
        return notifications().stream().filter(n -> text.equals(shadowOf(n).getContentText().toString())).findFirst().get();
    }

    /** The user taps the notification: the Intent of its content PendingIntent. */
    private static Intent tap(Notification notification) {
        // Nothing is launched here: the saved Intent is returned so the test can build the
        // receiving activity with it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The screen a GenericActivity started with intent shows; then the user leaves the app. */
    private static Fragment shown(Intent intent) {
        ActivityController<GenericActivity> screen = Robolectric.buildActivity(GenericActivity.class, intent).setup();
        Fragment fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
        // The fragment is looked up before pause and stop; afterwards the tests only check its
        // type.
        screen.pause().stop();
        return fragment;
    }

    @Test
    public void theDeviceTokenIsSentWithUpdateToken() {
        // Launching the app is what makes the token reach the server, so the test polls until the
        // server has recorded one.
        launch();
        idleUntil(() -> server.lastPushToken() != null);
        // The expected token is the one kept in FirebaseMessaging's preferences, and it must equal
        // what the server holds.
        String token = context.getSharedPreferences(FirebaseMessaging.PREFS_NAME, Context.MODE_PRIVATE).getString(FirebaseMessaging.KEY_TOKEN, null);
        assertEquals(token, server.lastPushToken());

        // A renewed token delivered through onNewToken must also be sent, replacing the first one
        // on the server.
        Robolectric.buildService(FcmListenerService.class).create().get().onNewToken("renewed-token");
        idleUntil(() -> "renewed-token".equals(server.lastPushToken()));
    }

    @Test
    public void aWallPushInTheBackgroundPostsANotificationThatOpensTheWall() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        call(server, "wall_write", "id_user", ana, "id_wall", 1, "text", "Hello chat");
        // No activity is running yet, so this push counts as a background one; "do"=wall with
        // "with"=1 names wall 1, and "badge"=3 becomes a broadcast count.
        push("title", "Chat", "text", "Ana: Hello chat", "sound", "tic", "badge", "3", "do", "wall", "with", "1");

        Notification notification = notification("Ana: Hello chat");
        assertEquals("Chat", shadowOf(notification).getContentTitle().toString());
        // Wall pushes use the insolite_others channel, while message pushes use insolite_messages
        // in the next test.
        assertEquals("insolite_others", notification.getChannelId());
        // The badge string "3" must arrive as the int extra badge_count of a BADGE_COUNT_UPDATE
        // broadcast.
        Intent badge = shadowOf((android.app.Application) context.getApplicationContext()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(3, badge.getIntExtra("badge_count", 0));

        // A tap starts MainActivity with the notification's Intent, and MainActivity forwards it
        // to a GenericActivity hosting WallFragment for idWall 1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get();
        Intent wall = nextStarted(main, GenericActivity.class);
        assertEquals(WallFragment.class.getName(), wall.getStringExtra("CLASS"));
        assertEquals(1, wall.getIntExtra("idWall", 0));
        GenericActivity chat = Robolectric.buildActivity(GenericActivity.class, wall).setup().get();
        idleUntil(() -> shownTexts(chat.findViewById(R.id.listViewMessageWall)).contains("Hello chat"));
    }

    @Test
    public void messageAndCommentNotificationsOpenTheConversationAndTheComments() {
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        server.addUser("bob@example.com", "secret", "Bob", true);
        signIn(this, "bob@example.com");
        // For "do"=mess, the "with" value is the sender's user id, and it comes back as the
        // contactId extra.
        push("title", "Ana", "text", "Hi Bob", "do", "mess", "with", "" + ana);
        Notification message = notification("Hi Bob");
        assertEquals("insolite_messages", message.getChannelId());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap(message)).setup();
        Intent conversation = nextStarted(main.get(), GenericActivity.class);
        assertEquals(ListMessagesFragment.class.getName(), conversation.getStringExtra("CLASS"));
        assertEquals(ana, conversation.getIntExtra("contactId", 0));
        assertTrue(shown(conversation) instanceof ListMessagesFragment);

        // The app is in the background; the next tap reaches the running MainActivity.
        main.pause().stop();
        int image = server.addImage(ana, jpeg(0xFF3366CC));
        push("text", "Ana commented your picture", "do", "comment", "with", "" + image);
        Notification comment = notification("Ana commented your picture");
        // The order newIntent, then start and resume mirrors a backgrounded activity coming to the
        // front.
        main.newIntent(tap(comment)).start().resume();
        Intent comments = nextStarted(main.get(), GenericActivity.class);
        assertEquals(CommentsFragment.class.getName(), comments.getStringExtra("CLASS"));
        assertEquals(image, comments.getIntExtra("idImage", 0));
        assertTrue(shown(comments) instanceof CommentsFragment);
        assertEquals(context.getString(R.string.app_name), shadowOf(comment).getContentTitle().toString());
    }

    @Test
    public void aWallPushWhileTheWallIsOpenRefreshesIt() {
        server.addWall(1, "Chat", "General", false);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        MainActivity main = launch().get();
        // The wall is opened from the menu first, so the push below arrives while WallFragment is
        // showing.
        main.findViewById(R.id.menuChat).performClick();
        GenericActivity chat = Robolectric.buildActivity(GenericActivity.class, nextStarted(main, GenericActivity.class)).setup().get();
        idleFor(300);
        // The post is written on the server before the push, so the refresh that the push triggers
        // has something new to show.
        call(server, "wall_write", "id_user", ana, "id_wall", 1, "text", "Fresh news");
        push("title", "Chat", "text", "Ana: Fresh news", "do", "wall", "with", "1");
        idleUntil(() -> shownTexts(chat.findViewById(R.id.listViewMessageWall)).contains("Fresh news"));
        // While the wall itself is open, the push only refreshes it and posts nothing.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPushWhileElsewhereInTheAppShowsItsDialog() {
        MainActivity main = launch().get();
        // MainActivity is showing but the wall is not, so the wall push becomes a dialog titled
        // new_public_message with the push text as its message.
        push("title", "Chat", "text", "Ana: Fresh news", "sound", "tic", "do", "wall", "with", "1");
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.new_public_message), shadowOf(dialog).getTitle().toString());
        assertEquals("Ana: Fresh news", shadowOf(dialog).getMessage().toString());
        // The dialog's positive button opens the same wall screen that a tap on the notification
        // would.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent wall = nextStarted(main, GenericActivity.class);
        assertEquals(WallFragment.class.getName(), wall.getStringExtra("CLASS"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPushWithoutActionShowsItsAlert() {
        launch();
        // Without "do", the push's own title and text are used for the dialog as they arrive.
        push("title", "Insolite", "text", "New pictures today!", "sound", "default");
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Insolite", shadowOf(dialog).getTitle().toString());
        assertEquals("New pictures today!", shadowOf(dialog).getMessage().toString());
        assertTrue(notifications().isEmpty());

        // A push with no text shows no new dialog: the latest dialog is still the first one.
        push("title", "Insolite", "sound", "default");
        idleFor(300);
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }
}
