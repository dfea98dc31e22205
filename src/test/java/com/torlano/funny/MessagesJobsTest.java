/*
 * Robolectric tests that drive the private-message screens against the local test server held in
 * the base class's server field. Each test first sets up members and their messages. The users
 * helper creates Ana and Bob and signs Ana in, and send, sendPicture and post play the other
 * member's app through plain HTTP calls. The test then clicks and taps through the inbox, the
 * conversation, the picture pickers and the popup menus, and checks both what the screens show and
 * what the server returns. On a phone each screen opens as a new activity that follow builds.
 * Under the TABLET qualifiers everything stays inside MainActivity's fragmentMobile container,
 * which content reads.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.activities.ShowImageActivity;
import com.torlano.funny.fragments.ContactTabFragment;
import com.torlano.funny.fragments.ListContactsFragment;
import com.torlano.funny.fragments.ListMessagesFragment;
import com.torlano.funny.fragments.MemberFragment;
import com.torlano.funny.fragments.ValidateMyAccountFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.server.InsoliteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Private messages: inbox, conversation, sending, pictures, block, delete, from a profile. */
public class MessagesJobsTest extends AppTestCase {

    /**
     * Robolectric resource qualifiers: smallest width 600dp, width 960dp, height 600dp, landscape.
     * Tests annotated with them get the tablet layout, where the inbox and the conversation open
     * inside MainActivity rather than in new activities.
     */
    private static final String TABLET = "sw600dp-w960dp-h600dp-land";

    /**
     * Server ids returned by server.addUser in users(); every test that uses them calls users()
     * first, otherwise both are still 0.
     */
    private int ana, bob;

    // ---------------------------------------------------------------- inbox and badge

    @Test
    public void phoneInboxShowsConversationsWithUnreadCountsAndTheMenuBadge() throws Exception {
        // Ana is signed in before startMain so that the main screen loads her unread count at
        // once.
        users(true);
        // Cid exists only to receive Ana's message, so that the inbox holds a conversation in
        // which Ana has nothing unread.
        send(ana, server.addUser("cid@example.com", "secret", "Cid", true), "See you");
        send(bob, ana, "Hello Ana");
        send(bob, ana, "Are you there?");
        MainActivity main = startMain();
        TextView badge = main.findViewById(R.id.menuUnread);
        // Both of Bob's texts are unread for Ana, so the badge must reach "2"; Ana's own message
        // to Cid adds nothing to the count.
        idleUntil(() -> badge.isShown() && "2".equals(badge.getText().toString()));

        // On a phone the messages menu starts a GenericActivity whose fragment is the contact
        // list; follow builds that activity.
        main.findViewById(R.id.menuMessages).performClick();
        GenericActivity inbox = follow(main);
        assertTrue(content(inbox) instanceof ListContactsFragment);
        ListView list = inbox.findViewById(R.id.listViewListContacts);
        idleUntil(() -> list.getChildCount() == 2);
        // Bob's two messages were sent after Ana's message to Cid, and his row is expected first,
        // showing his latest text and his 2 unread.
        assertRow(list.getChildAt(0), "Bob", "Are you there?", "2");
        // A null unread means the counter view must be hidden, as Ana sent the only message of
        // this conversation.
        assertRow(list.getChildAt(1), "Cid", "See you", null);
    }

    @Test
    public void inboxAsksForALoginWhenSignedOut() {
        // No users() call here, so the model has no signed-in member.
        MainActivity main = startMain();
        // With nobody signed in, the unread badge must stay hidden.
        assertFalse(main.findViewById(R.id.menuUnread).isShown());
        main.findViewById(R.id.menuMessages).performClick();
        GenericActivity inbox = follow(main);
        // The inbox still opens, and a dialog asks for a login on top of it.
        AlertDialog dialog = dialogSaying(R.string.connection_to_read_message);
        // The empty-inbox placeholder stays visible behind the login dialog.
        assertTrue(inbox.findViewById(R.id.noMessage).isShown());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button of the login dialog starts SelectLoginActivity from the inbox
        // activity.
        assertEquals(SelectLoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletInboxShowsConversationsBesideTheMenu() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        MainActivity main = startMain();
        main.findViewById(R.id.menuMessages).performClick();
        // The fragment change is handled on the main looper, so it must run before content(main)
        // is read.
        idleFor(100);
        // On a tablet no activity is started; the inbox replaces the fragment in MainActivity's
        // own container.
        assertTrue(content(main) instanceof ContactTabFragment);
        ListView list = main.findViewById(R.id.listViewListContacts);
        idleUntil(() -> list.getChildCount() == 1);
        assertRow(list.getChildAt(0), "Bob", "Hello Ana", "1");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletInboxAsksForALoginWhenSignedOut() {
        // Signed out on a tablet: the dialog is raised over MainActivity itself, so the login
        // screen is started from main.
        MainActivity main = startMain();
        main.findViewById(R.id.menuMessages).performClick();
        press(dialogSaying(R.string.connection_to_read_message), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SelectLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- read a conversation

    @Test
    public void phoneConversationOpensFromTheInboxAndRefreshesEvery10Seconds() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        assertEquals("Bob", ((TextView) conversation.findViewById(R.id.textViewTitre)).getText().toString());
        ListView bubbles = conversation.findViewById(R.id.listViewMessageContact);
        idleUntil(() -> shownTexts(bubbles).contains("Hello Ana"));
        // Opening the conversation marks Bob's message as read on the server, which count_unread
        // confirms with 0.
        assertEquals(0, post("count_unread", "id_user", "" + ana).getInt("nb_unread"));

        // A new message sent after the conversation is open is not pushed to the screen.
        send(bob, ana, "Second message");
        idleFor(300);
        // 300 ms of looper time is not enough for the new message to show, which proves the list
        // is not reloaded on each looper pass.
        assertFalse(shownTexts(bubbles).contains("Second message"));
        // Ten seconds of main-looper time fire the timed refresh, after which the new message must
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> shownTexts(bubbles).contains("Second message"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletConversationOpensBesideTheInboxAndRefreshesEvery10Seconds() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        MainActivity main = openTabletInbox();
        TextView badge = main.findViewById(R.id.menuUnread);
        // The badge must be shown before the contact is selected, so that its hiding below is
        // caused by reading the conversation.
        idleUntil(badge::isShown);
        ListView contacts = main.findViewById(R.id.listViewListContacts);
        // Selecting a contact on a tablet fills the conversation pane beside the list instead of
        // starting an activity.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        ListView bubbles = main.findViewById(R.id.listViewMessageContact);
        // Reading the conversation must both show the bubble and hide the menu badge, since Ana
        // has nothing else unread.
        idleUntil(() -> shownTexts(bubbles).contains("Hello Ana") && !badge.isShown());
        // The row's own unread counter is hidden on a later pass, so the test waits for it
        // separately.
        idleUntil(() -> !contacts.getChildAt(0).findViewById(R.id.unread).isShown());
        assertRow(contacts.getChildAt(0), "Bob", "Hello Ana", null);

        send(bob, ana, "Second message");
        idleFor(300);
        assertFalse(shownTexts(bubbles).contains("Second message"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> shownTexts(bubbles).contains("Second message"));
    }

    @Test
    public void inboxAndConversationRepliesArrivingAfterALogoutAreHandedOver() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        Model model = Model.getModel();
        // Index 0 records the contact-list reply and index 1 the message-list reply; each stays
        // false until its callback reports success.
        boolean[] done = new boolean[2];
        // The server, held meanwhile, answers once Ana has logged out.
        synchronized (server) {
            model.apiListContacts((success, contacts) -> done[0] = success);
            // Both requests are issued while the server is held, so neither reply can arrive
            // before logout() runs.
            model.apiListMessages(bob, 0, (success, messages) -> done[1] = success);
            model.logout();
        }
        // The wait happens after the synchronized block so that the server is released and can
        // answer; it passes only once both callbacks report success after the logout.
        idleUntil(() -> done[0] && done[1]);
    }

    // ---------------------------------------------------------------- send a text

    @Test
    public void phoneSendsATextMessage() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        EditText field = conversation.findViewById(R.id.privateMessage);
        View sendButton = conversation.findViewById(R.id.sendButton);
        // The field opens only through a tap that passes the sign-in and validation checks;
        // focusable in touch mode is the sign that it opened.
        tap(field);
        assertTrue(field.isFocusableInTouchMode());
        field.setText("Hi Bob");
        // The send button is enabled as soon as the field holds text that is not blank.
        assertTrue(sendButton.isEnabled());
        sendButton.performClick();
        ListView bubbles = conversation.findViewById(R.id.listViewMessageContact);
        // After a send the bubble appears and the field is emptied, so both conditions are awaited
        // together.
        idleUntil(() -> shownTexts(bubbles).contains("Hi Bob") && field.getText().length() == 0);
        // lastMessage reads from Bob's side, which shows that the text reached the server and not
        // only the screen.
        assertEquals("Hi Bob", lastMessage(bob, ana).getString("text"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSendsATextMessageOnceAContactIsSelected() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        MainActivity main = openTabletInbox();
        EditText field = main.findViewById(R.id.privateMessage);
        tap(field);
        // Before a contact is chosen, a tap on the field raises a dialog asking to select one, and
        // the field stays closed.
        press(dialogSaying(R.string.select_contact_first), AlertDialog.BUTTON_POSITIVE);
        assertFalse(field.isFocusableInTouchMode());

        ListView contacts = main.findViewById(R.id.listViewListContacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // Once a contact is selected, the same tap opens the field.
        tap(field);
        assertTrue(field.isFocusableInTouchMode());
        field.setText("Hi Bob");
        main.findViewById(R.id.sendButton).performClick();
        ListView bubbles = main.findViewById(R.id.listViewMessageContact);
        idleUntil(() -> shownTexts(bubbles).contains("Hi Bob") && field.getText().length() == 0);
        assertEquals("Hi Bob", lastMessage(bob, ana).getString("text"));

        // Signed out (from the settings) with a text typed: the field closes and nothing can be sent.
        field.setText("Still there?");
        // logout() is called on the model directly, the way the settings screen would sign out.
        Model.getModel().logout();
        // The screen learns of the logout on the main looper, so it is given time before the
        // button is checked.
        idleFor(100);
        assertFalse(main.findViewById(R.id.sendButton).isEnabled());
        tap(field);
        assertFalse(field.isFocusableInTouchMode());
        // The call only waits for the login dialog and checks its text; it is not pressed.
        dialogSaying(R.string.connection_to_add_message);
    }

    @Test
    public void unvalidatedOrSignedOutMemberIsAskedToValidateOrLogIn() throws Exception {
        // users(false) creates Ana without validation, while she is still signed in.
        users(false);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        EditText field = conversation.findViewById(R.id.privateMessage);

        // Unvalidated: the field stays closed, and so does the picture button; both lead to validation.
        tap(field);
        assertFalse(field.isFocusableInTouchMode());
        // The negative button only dismisses the dialog; no activity is started from it.
        press(dialogSaying(R.string.validate_account_to_add_private_message), AlertDialog.BUTTON_NEGATIVE);
        // The picture button runs the same validation check as the field and raises the same
        // dialog.
        conversation.findViewById(R.id.chooseTakePicture).performClick();
        press(dialogSaying(R.string.validate_account_to_add_private_message), AlertDialog.BUTTON_POSITIVE);
        Intent validate = shadowOf(conversation).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), validate.getComponent().getClassName());
        // The "CLASS" extra names the fragment that SetupActivity shows, here the
        // account-validation screen.
        assertEquals(ValidateMyAccountFragment.class.getName(), validate.getStringExtra("CLASS"));
        // The fromMessageComment flag is set by the conversation screen when it sends the member
        // to validation.
        assertTrue(validate.getBooleanExtra("fromMessageComment", false));

        // Signed out: the field asks for a login.
        Model.getModel().logout();
        idleFor(100);
        tap(field);
        assertFalse(field.isFocusableInTouchMode());
        // After logout the same field switches to the login dialog, whose positive button starts
        // SelectLoginActivity.
        press(dialogSaying(R.string.connection_to_add_message), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SelectLoginActivity.class.getName(), shadowOf(conversation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blankRestrictedOrBlockedTextIsNotSent() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        EditText field = conversation.findViewById(R.id.privateMessage);
        View sendButton = conversation.findViewById(R.id.sendButton);
        tap(field);

        // Blank text: the button stays disabled and nothing is sent.
        field.setText("   ");
        assertFalse(sendButton.isEnabled());
        // Clicking the disabled button sends nothing, and the server's last message is still
        // Bob's.
        sendButton.performClick();
        idleFor(300);
        assertEquals("Hello Ana", lastMessage(bob, ana).getString("text"));

        // Restricted sender (code 1), then a recipient who blocked the sender (code 2): the text stays.
        server.setRestricted(ana, InsoliteServer.MESSAGE, true);
        field.setText("Hi Bob");
        sendButton.performClick();
        press(dialogSaying(R.string.account_restricted_message), AlertDialog.BUTTON_POSITIVE);
        // The restriction is lifted so that the next failure comes from the block alone.
        server.setRestricted(ana, InsoliteServer.MESSAGE, false);
        // Bob blocks Ana through the server endpoint, the way Bob's app would.
        post("add_blocked_user", "id_user", "" + bob, "id_blocked", "" + ana);
        sendButton.performClick();
        dialogSaying(R.string.user_blocked);
        // After both refusals the typed text stays in the field and nothing was added on the
        // server.
        assertEquals("Hi Bob", field.getText().toString());
        assertEquals("Hello Ana", lastMessage(bob, ana).getString("text"));
    }

    // ---------------------------------------------------------------- send a picture

    @Test
    public void phoneSendsAPhotoFromTheCameraResized() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering an app that handles ACTION_IMAGE_CAPTURE makes the picture button offer a
        // choice between camera and gallery.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(capture, app("com.example.camera"));
        GenericActivity conversation = openPhoneConversation();
        conversation.findViewById(R.id.chooseTakePicture).performClick();
        AlertDialog choice = dialogSaying(R.string.camera_title);
        // Item 0 of the choice dialog is the camera.
        choice.getListView().performItemClick(null, 0, 0);

        // The camera intent carries in EXTRA_OUTPUT the uri where the photo is expected, so the
        // test plays the camera by writing a JPEG there.
        Intent camera = shadowOf(conversation).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(Color.RED, 1280, 960));
        }
        // The result carries no data intent, so the app must read the photo from its own output
        // uri.
        shadowOf(conversation).receiveResult(camera, Activity.RESULT_OK, null);

        ListView bubbles = conversation.findViewById(R.id.listViewMessageContact);
        // Bob's message is bubble 0, so Ana's picture is bubble 1, and it counts as shown once its
        // myImage view has a drawable.
        idleUntil(() -> bubbles.getChildCount() == 2 && ((ImageView) bubbles.getChildAt(1).findViewById(R.id.myImage)).getDrawable() != null);
        JSONObject sent = lastMessage(bob, ana);
        assertEquals("IMG", sent.getString("type"));
        // The 1280 x 960 photo is scaled down keeping its ratio: the long side goes to 1024, a
        // factor of 0.8, so the short side becomes 960 x 0.8 = 768.
        assertEquals(1024, sent.getInt("width"));
        assertEquals(768, sent.getInt("height"));
        // The same conversation then sends two more pictures through the other result paths.
        sendsFromAnEmptyCameraResultAndAFileProvider(conversation);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSendsAPictureFromTheGallery() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        // The intent is built with the same action, type and category as the app's gallery
        // request, so the registered gallery resolves it.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pick, app("com.example.gallery"));
        // A MediaStore entry with an empty row is created and filled with a 300 x 200 blue JPEG,
        // so the picked uri can be read back.
        Uri picture = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = context.getContentResolver().openOutputStream(picture)) {
            out.write(jpeg(Color.BLUE, 300, 200));
        }
        MainActivity main = openTabletInbox();
        ListView contacts = main.findViewById(R.id.listViewListContacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // Selecting the contact loads the conversation on the looper before the picture button is
        // used.
        idleFor(200);

        // No camera app: the gallery opens at once.
        main.findViewById(R.id.chooseTakePicture).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The gallery's answer carries the picked picture's uri as its data.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));

        ListView bubbles = main.findViewById(R.id.listViewMessageContact);
        idleUntil(() -> bubbles.getChildCount() == 2 && ((ImageView) bubbles.getChildAt(1).findViewById(R.id.myImage)).getDrawable() != null);
        // (Robolectric's MediaStore hands any picked picture over as a 100 x 100 bitmap.)
        assertEquals("IMG", lastMessage(bob, ana).getString("type"));
        sendsFromAnEmptyCameraResultAndAFileProvider(main);
    }

    @Test
    public void pictureNotSentWhenTheServerSettingIsMistyped() throws Exception {
        users(true);
        // The app started again, its server setting mistyped: no connection can be made.
        Field field = Model.class.getDeclaredField("model");
        field.setAccessible(true);
        field.set(null, null);
        // commit() writes the preference synchronously, so the new model sees it as soon as it is
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("insolite_server", "http//127.0.0.1/").commit();
        // An Object array holds null until the callback runs, so "not yet answered" stays distinct
        // from an answer of false.
        Object[] result = {null};
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Model.getModel(context).sendMessageImage(picture, bob, (success, data) -> result[0] = success);
        // The test passes only on an explicit failure callback, not on the absence of a reply.
        idleUntil(() -> Boolean.FALSE.equals(result[0]));
    }

    // ---------------------------------------------------------------- view, save, share

    @Test
    public void receivedPictureOpensFullScreenAndIsSavedAndShared() throws Exception {
        users(true);
        // Bob's picture is posted as multipart through the server's image endpoint, the same way
        // the app sends one.
        sendPicture(bob, ana, jpeg(Color.GREEN, 320, 240));
        GenericActivity conversation = openPhoneConversation();
        ListView bubbles = conversation.findViewById(R.id.listViewMessageContact);
        // Bob's picture is the only bubble, and as a received message it is drawn in contactImage,
        // not myImage.
        idleUntil(() -> bubbles.getChildCount() == 1 && ((ImageView) bubbles.getChildAt(0).findViewById(R.id.contactImage)).getDrawable() != null);
        bubbles.getChildAt(0).findViewById(R.id.contactImage).performClick();
        ShowImageActivity show = follow(conversation);
        ImageView image = show.findViewById(R.id.img);
        idleUntil(() -> image.getDrawable() != null);
        // The full-screen view shows the picture at its sent width of 320.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Granting the storage permission up front lets the save go ahead without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show.findViewById(R.id.imageViewSave).performClick();
        clickPopupItem(R.id.save);
        assertEquals(context.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());

        show.findViewById(R.id.imageViewSave).performClick();
        clickPopupItem(R.id.share);
        // Share starts a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(show).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding the shared stream uri proves it points at a readable image, not just a
        // well-formed uri.
        assertNotNull(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(stream)));
    }

    // ---------------------------------------------------------------- block, delete

    @Test
    public void phoneBlocksTheContact() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        // rightImage opens the conversation's popup menu.
        conversation.findViewById(R.id.rightImage).performClick();
        clickPopupItem(R.id.blockUser);
        press(dialogSaying(R.string.block_user_message), AlertDialog.BUTTON_POSITIVE);
        dialogSaying(R.string.blocked_done_message);
        // Bob's new message is refused with code 2, the code for a recipient who blocked the
        // sender.
        assertEquals(2, send(bob, ana, "Still there?").getInt("code"));
    }

    @Test
    public void phoneDeletesTheConversationAndGoesBack() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        GenericActivity conversation = openPhoneConversation();
        conversation.findViewById(R.id.rightImage).performClick();
        clickPopupItem(R.id.deleteContact);
        press(dialogSaying(R.string.delete_contact_message), AlertDialog.BUTTON_POSITIVE);
        // On a phone the deletion closes the conversation activity.
        idleUntil(conversation::isFinishing);
        // Ana's contact list is empty after the deletion.
        assertEquals(0, post("list_contacts", "id_user", "" + ana).getJSONArray("contacts").length());
        // Bob's list still holds the conversation, so the deletion only affects Ana's side.
        assertEquals(1, post("list_contacts", "id_user", "" + bob).getJSONArray("contacts").length());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDeletesTheConversationAndClearsTheSelection() throws Exception {
        users(true);
        send(bob, ana, "Hello Ana");
        // A message each way gives the conversation two bubbles, so the wait below proves both are
        // loaded before the deletion.
        send(ana, bob, "Hello Bob");
        MainActivity main = openTabletInbox();
        ListView contacts = main.findViewById(R.id.listViewListContacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        ListView bubbles = main.findViewById(R.id.listViewMessageContact);
        idleUntil(() -> bubbles.getChildCount() == 2);
        main.findViewById(R.id.rightImage).performClick();
        clickPopupItem(R.id.deleteContact);
        press(dialogSaying(R.string.delete_contact_message), AlertDialog.BUTTON_POSITIVE);
        // On a tablet the deleted contact leaves the list and the conversation pane is emptied.
        idleUntil(() -> contacts.getChildCount() == 0 && bubbles.getChildCount() == 0);
        assertEquals(0, post("list_contacts", "id_user", "" + ana).getJSONArray("contacts").length());
    }

    // ---------------------------------------------------------------- from a profile

    @Test
    public void phoneProfileStartsAConversationAndShowProfileGoesBack() throws Exception {
        users(true);
        // The extras make GenericActivity show MemberFragment for Bob, the way the app opens a
        // profile from elsewhere than the messages.
        Intent intent = new Intent(context, GenericActivity.class)
                .putExtra("CLASS", MemberFragment.class.getName()).putExtra("comeFromMessages", false)
                .putExtra("userId", bob).putExtra("userName", "Bob").putExtra("userGender", "");
        GenericActivity profile = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        ImageView write = profile.findViewById(R.id.rightImage);
        // rightImage becomes the write button once the profile has loaded; the test waits for it
        // to be shown with its icon.
        idleUntil(() -> write.isShown() && write.getDrawable() != null);
        write.performClick();
        GenericActivity conversation = follow(profile);
        assertTrue(content(conversation) instanceof ListMessagesFragment);
        assertEquals("Bob", ((TextView) conversation.findViewById(R.id.textViewTitre)).getText().toString());
        EditText field = conversation.findViewById(R.id.privateMessage);
        tap(field);
        field.setText("Nice pictures");
        conversation.findViewById(R.id.sendButton).performClick();
        idleUntil(() -> field.getText().length() == 0);
        // The message reaches the server even though the two had no conversation before.
        assertEquals("Nice pictures", lastMessage(bob, ana).getString("text"));

        conversation.findViewById(R.id.rightImage).performClick();
        clickPopupItem(R.id.showProfile);
        // Choosing showProfile from a conversation opened from the profile finishes the
        // conversation activity.
        assertTrue(conversation.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletProfileStartsAConversationBesideTheInbox() throws Exception {
        users(true);
        MainActivity main = startMain();
        MemberFragment member = new MemberFragment();
        Bundle args = new Bundle();
        args.putInt("userId", bob);
        args.putString("userName", "Bob");
        args.putString("userGender", "");
        member.setArguments(args);
        // ajouterFragmentMobile puts the profile into MainActivity's own container, as a tablet
        // shows it.
        main.ajouterFragmentMobile(member);
        ImageView write = main.findViewById(R.id.rightImage);
        idleUntil(() -> write.isShown() && write.getDrawable() != null);
        write.performClick();
        idleFor(100);
        // On a tablet the write button switches the container to the inbox instead of starting an
        // activity.
        assertTrue(content(main) instanceof ContactTabFragment);
        ListView contacts = main.findViewById(R.id.listViewListContacts);
        // Bob shows in the contact list even though no message exists yet.
        idleUntil(() -> contacts.getChildCount() == 1 && shownTexts(contacts).contains("Bob"));
        EditText field = main.findViewById(R.id.privateMessage);
        tap(field);
        field.setText("Nice pictures");
        main.findViewById(R.id.sendButton).performClick();
        idleUntil(() -> field.getText().length() == 0);
        assertEquals("Nice pictures", lastMessage(bob, ana).getString("text"));

        main.findViewById(R.id.rightImage).performClick();
        clickPopupItem(R.id.showProfile);
        idleFor(100);
        // On a tablet, showProfile brings MemberFragment back into the same container.
        assertTrue(content(main) instanceof MemberFragment);
    }

    // ---------------------------------------------------------------- helpers

    private GenericActivity openPhoneConversation() {
        // Opens the first contact of the phone inbox; it asserts exactly one contact row, so
        // callers must have made exactly one conversation.
        MainActivity main = startMain();
        main.findViewById(R.id.menuMessages).performClick();
        GenericActivity inbox = follow(main);
        ListView list = inbox.findViewById(R.id.listViewListContacts);
        idleUntil(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        GenericActivity conversation = follow(inbox);
        assertTrue(content(conversation) instanceof ListMessagesFragment);
        return conversation;
    }

    /**
     * Waits for at least one contact row but selects none, so each caller picks the contact
     * itself.
     */
    private MainActivity openTabletInbox() {
        MainActivity main = startMain();
        main.findViewById(R.id.menuMessages).performClick();
        idleFor(100);
        assertTrue(content(main) instanceof ContactTabFragment);
        ListView contacts = main.findViewById(R.id.listViewListContacts);
        idleUntil(() -> contacts.getChildCount() > 0);
        return main;
    }

    /** A finger put on the view and lifted. */
    private static void tap(View view) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state: a down at 0
        // ms and an up at 10 ms, both at point (1, 1), go through the touch handlers rather than
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Clicks the item of the popup menu shown last. */
    private void clickPopupItem(int itemId) {
        // Gives the popup time to be shown before it is looked up.
        idleFor(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        // The popup's menu items live in a ListView nested somewhere inside its content view.
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem; the one whose id matches is clicked through its row
            // view.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                // The chosen item's handling runs on the looper before control returns to the
                // test.
                idleFor(50);
                return;
            }
        }
        // Reached only when no row carries the id, so the test fails at once instead of waiting.
        throw new AssertionError("no such popup item");
    }

    /**
     * Depth-first search returning the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // The loop condition also checks the type, so a leaf that is not a ViewGroup ends the
        // search of that branch at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /**
     * A camera that writes its file but answers with an empty intent, then a gallery that hands over a
     * FileProvider uri (no file path column): each picture is sent.
     */
    private void sendsFromAnEmptyCameraResultAndAFileProvider(Activity host) throws Exception {
        // Both apps are registered so that the picture button shows the choice dialog, whose item
        // 0 is the camera and item 1 the gallery.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.example.camera"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), app("com.example.gallery"));
        // A FileProvider uri under the external cache, built with the authority
        // "<package>.provider"; the app must read it through the content resolver.
        Uri shared = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(context.getExternalCacheDir(), "shared.jpg"));
        ListView bubbles = host.findViewById(R.id.listViewMessageContact);
        for (int item = 0; item < 2; item++) {
            // The adapter count is taken before each send so that the wait expects exactly one
            // more bubble.
            int count = bubbles.getAdapter().getCount();
            host.findViewById(R.id.chooseTakePicture).performClick();
            dialogSaying(R.string.camera_title).getListView().performItemClick(null, item, 0);
            Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
            // The camera writes to the output uri it was given, while the gallery hands over the
            // FileProvider uri.
            Uri picture = item == 0 ? started.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : shared;
            try (OutputStream out = context.getContentResolver().openOutputStream(picture)) {
                out.write(jpeg(Color.RED, 320, 240));
            }
            // The camera answers with an empty intent and the gallery with the uri as its data.
            shadowOf(host).receiveResult(started, Activity.RESULT_OK, item == 0 ? new Intent() : new Intent().setData(picture));
            idleUntil(() -> bubbles.getAdapter().getCount() == count + 1);
            assertEquals("IMG", lastMessage(bob, ana).getString("type"));
        }
    }

    /**
     * Builds the minimum ResolveInfo the shadow package manager needs to report that an app
     * handles an intent.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * A solid-colour bitmap of the given size, compressed to JPEG at quality 90.
     */
    private static byte[] jpeg(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The last message of the conversation as the other member's app reads it. */
    private JSONObject lastMessage(int reader, int contact) throws Exception {
        // Asks for the whole conversation as read by reader, passing "0" as id_last.
        JSONArray messages = post("list_messages", "id_user", "" + reader, "id_contact", "" + contact, "id_last", "0").getJSONArray("messages");
        // The last array element is the newest message; on an empty conversation getJSONObject(-1)
        // throws a JSONException.
        return messages.getJSONObject(messages.length() - 1);
    }

    /** A picture message sent by another member's app (multipart, as Model.sendMessageImage posts it). */
    private JSONObject sendPicture(int from, int to, byte[] jpeg) throws Exception {
        // Fixed boundary written between the parts and announced in the Content-Type header.
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The two text fields come first, each as a form-data part followed by CRLF.
        for (String[] field : new String[][] {{"id_from", "" + from}, {"id_to", "" + to}})
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The image part carries a filename and its own image/jpeg content type, followed by the
        // raw bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"file.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        // The closing boundary ends with "--", which marks the end of the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "send_message_img.php").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            body.writeTo(out);
        }
        // The server's JSON answer is read whole and parsed.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Ana (validated or not) and Bob; Ana is signed in as she would be after the login screen. */
    private void users(boolean anaValidated) {
        // Passing false leaves Ana unvalidated, which the validation test relies on.
        ana = server.addUser("ana@example.com", "secret", "Ana", anaValidated);
        bob = server.addUser("bob@example.com", "secret", "Bob", true);
        Model model = Model.getModel(context);
        // No callback is passed; the loop below waits until the model's me field is set, which
        // marks the login as done.
        model.apiLogin("ana@example.com", "secret", null);
        idleUntil(() -> model.me != null);
    }

    /** The app as the launcher starts it, its welcome screen (another job) already seen. */
    private MainActivity startMain() {
        // The welcome flag is written with commit() so it is stored before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("insolite_welcome_shown", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        // The start's own work runs on the looper before the started activities are drained.
        idleFor(300);
        // What the start itself opens (the notification permission request) is another job.
        while (shadowOf(activity).getNextStartedActivity() != null);
        return activity;
    }

    /** Starts the GenericActivity (or other) that the given activity started last. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from) {
        // Takes the next intent the activity started; startMain drains earlier ones so this is the
        // one caused by the test's click.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            // The class is loaded from the intent's component; the unchecked cast is only correct
            // when the caller's T matches that class.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() drives the activity through create, start and resume with the same intent,
            // so its extras reach the fragment.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idleFor(100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment content(FragmentActivity activity) {
        // Phone GenericActivity and tablet MainActivity both host their content in the
        // fragmentMobile container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
    }

    /** A conversation row as drawn: name and date side by side after the avatar; unread null when nothing is. */
    private static void assertRow(View row, String name, String text, String unread) {
        View avatar = row.findViewById(R.id.img), owner = row.findViewById(R.id.owner), date = row.findViewById(R.id.date);
        assertEquals(name, ((TextView) owner).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Checks layout, not just text: the name has a width, starts at or after the avatar's
        // right edge, and the date starts at or after the name's right edge.
        assertTrue(owner.getWidth() > 0 && owner.getLeft() >= avatar.getRight() && date.getLeft() >= owner.getRight());
        // The unread counter must be visible exactly when a count is expected.
        assertEquals(unread != null, row.findViewById(R.id.unread).isShown());
        if (unread != null)
            assertEquals(unread, ((TextView) row.findViewById(R.id.unread)).getText().toString());
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click lets the button's handler, which the dialog posts to the main
        // looper, actually run.
        idleFor(50);
    }

    private AlertDialog dialogSaying(int message) {
        // Waits until the latest dialog is showing and its window's texts contain the expected
        // string, then returns it as an AlertDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(context.getString(message)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A text message sent by another member's app. */
    private JSONObject send(int from, int to, String text) throws Exception {
        // Returns the server's JSON answer, whose code field the blocking test reads.
        return post("send_message_txt", "id_from", "" + from, "id_to", "" + to, "text", text);
    }

    private JSONObject post(String endpoint, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs alternate name and value; only values are URL-encoded, and an odd count throws at
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        // Each endpoint name maps to "<name>.php" under the server's base url.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + endpoint + ".php").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws an IOException instead of returning a body.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
