/*
 * Drives the members and profile screens end to end under Robolectric, against the seeded server,
 * tapping through the app as a user does. Each test first seeds users, pictures and follows on the
 * server, then calls start, which optionally signs in. It then walks the screens with membersMenu,
 * usersList and tapUser. Each of these clicks a view and builds the activity that the click
 * started, through started and next. Because screens fill in only after idle work, checks wait
 * with idleUntil before reading shown texts, dialog messages, grid cells, or the server's own
 * replies fetched through post. main is set by start and read by membersMenu and pane.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.ModifyProfileActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SendPictureActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.fragments.ListCategorieMemberFragment;
import com.torlano.funny.fragments.ListUsersFragment;
import com.torlano.funny.fragments.MemberFragment;
import com.torlano.funny.fragments.PagerFragment;
import com.torlano.funny.fragments.ValidateMyAccountFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.server.InsoliteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

/** The member and profile jobs, run from MainActivity's menu as a user runs them. */
@Config(shadows = MembersJobsTest.FrameworkGetBitmap.class)
public class MembersJobsTest extends AppTestCase {

    /**
     * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100 x 100 bitmap whatever
     * the Uri holds; this does what the framework does, so the picked file is the one decoded.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkGetBitmap {
        /**
         * Opens the Uri through the resolver and decodes its bytes. For bytes that are not an
         * image, decodeStream gives null, as pictureChecks relies on. The stream is closed either
         * way.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream input = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(input);
            }
        }
    }

    /**
     * Set by start; membersMenu and pane read it, so they need start to have run first.
     */
    private MainActivity main;

    /** Starts the app as the launcher does, the welcome screen already seen; signs in email when given. */
    private MainActivity start(String email) {
        // Committed synchronously before the activity is built, so MainActivity already finds the
        // flag when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("insolite_welcome_shown", true).commit();
        main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        if (email != null) {
            // Every seeded account here uses the password "secret". Waiting until me is set shows
            // the login reply has been applied.
            Model.getModel().apiLogin(email, "secret", null);
            idleUntil(() -> Model.getModel().me != null);
        }
        // A short extra settle, so work queued by the login or the start has run before the caller
        // clicks.
        idleFor(200);
        return main;
    }

    /** A call to the server as another member's app makes it; returns the reply. */
    private String post(String endpoint, String form) {
        try {
            // The endpoint name gets ".php" appended to the server URL, so "follow" calls
            // follow.php.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + endpoint + ".php").openConnection();
            // With output enabled, HttpURLConnection sends a POST. The form is written unescaped,
            // so its values must not contain '&' or '='.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    private void follow(int who, int whom) {
        // The first id follows the second, and the reply must contain "OK".
        assertTrue(post("follow", "id_user=" + who + "&id_follow=" + whom).contains("OK"));
    }

    /** A member who signed in with Google now (so with a last connection); returns the id. */
    private int googleMember(String name) throws Exception {
        // The Google id is "gp" plus the name, so each name gets its own account. The id is read
        // from the reply's user object. gender=F is what later shows the F gender icon on this
        // member.
        return new JSONObject(post("login", "id_gp=gp" + name + "&full_name=" + name + "&gender=F")).getJSONObject("user").getInt("id");
    }

    /** The next activity that was started (the notification permission request left aside). */
    private static Intent started(Activity from) {
        Intent intent;
        // Skips the permission requests. Once nothing is left it returns null, so callers
        // expecting a start then fail.
        do
            intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Builds the activity that from started last, as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from) {
        Intent intent = started(from);
        try {
            // Needs an explicit component in the intent. The class is loaded by name and built
            // with that same intent, so its extras reach the new activity.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String texts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    private Activity membersMenu() {
        // On a phone the members entry starts a separate activity instead of swapping a fragment.
        main.findViewById(R.id.menuMembers).performClick();
        return next(main);
    }

    /** The cell of the images grid at index (0 based, row after row, nbCol 3 on a phone). */
    private static View cell(Activity profile, int index, int part) {
        ListView grid = profile.findViewById(R.id.memberGridView);
        // The grid's first row holds no pictures, so picture index i sits in row 1 + i / 3.
        // getChildAt counts only laid-out rows, hence the first visible position is subtracted.
        // Example: index 4 gives row 2 and column 4 % 3 = 1, so the second set of ids.
        View row = grid.getChildAt(1 + index / 3 - grid.getFirstVisiblePosition());
        // The first index picks the kind of view (see ELEMENT to DELETE below) and the second the
        // column.
        int[][] ids = {{R.id.element1, R.id.element2, R.id.element3}, {R.id.img1, R.id.img2, R.id.img3}, {R.id.cover1, R.id.cover2, R.id.cover3}, {R.id.delete1, R.id.delete2, R.id.delete3}};
        return row.findViewById(ids[part][index % 3]);
    }

    /**
     * Row indexes into the ids table of cell.
     */
    private static final int ELEMENT = 0, IMAGE = 1, COVER = 2, DELETE = 3;

    private static boolean showsPicture(Activity profile, int index) {
        return picture(profile, index) != null;
    }

    /** The picture a grid cell shows, null while it loads. */
    private static Bitmap picture(Activity profile, int index) {
        Drawable d = ((ImageView) cell(profile, index, IMAGE)).getDrawable();
        // Any drawable that is not a BitmapDrawable counts as no picture yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Whether the middle of the bitmap has about that colour (JPEG is lossy). */
    private static boolean about(Bitmap bitmap, int color) {
        // Only the centre pixel is compared, so the test pictures must have a solid colour there.
        int px = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The summed channel gap must stay under 60. Example: pure red against a decoded (250, 10,
        // 5) gives 5 + 10 + 5 = 20, a match; alpha is ignored.
        return Math.abs(Color.red(px) - Color.red(color)) + Math.abs(Color.green(px) - Color.green(color)) + Math.abs(Color.blue(px) - Color.blue(color)) < 60;
    }

    private static int drawableRes(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void viewMyProfile() {
        int me = server.addUser("ana@example.com", "secret", "Ana", true);
        // One accepted red picture and one blue one left pending. The blue one, added later, is
        // expected at cell 1, ahead of the red one at cell 2.
        server.acceptImage(server.addImage(me, jpeg(Color.RED)));
        server.addImage(me, jpeg(Color.BLUE));
        // Bob follows Ana, which gives her profile its one follower.
        follow(server.addUser("bob@example.com", "secret", "Bob", true), me);
        start("ana@example.com");
        Activity profile = myProfile().get();
        // The count and both pictures load separately, so all three are awaited together.
        idleUntil(() -> texts(profile).contains(context.getString(R.string.one_follower)) && showsPicture(profile, 1) && showsPicture(profile, 2));
        String shown = texts(profile);
        assertTrue(shown, shown.contains(context.getString(R.string.me)) && shown.contains("Ana") && shown.contains(context.getString(R.string.no_subscription)));
        assertEquals(View.GONE, profile.findViewById(R.id.reportButton).getVisibility());
        // On my own profile cell 0 is the add tile, not a picture.
        assertEquals(R.drawable.add_image, drawableRes(cell(profile, 0, IMAGE)));
        // The cover marks the pending picture; the accepted one at cell 2 has none.
        assertEquals(View.VISIBLE, cell(profile, 1, COVER).getVisibility());
        assertEquals(View.GONE, cell(profile, 2, COVER).getVisibility());
        assertTrue(about(picture(profile, 1), Color.BLUE) && about(picture(profile, 2), Color.RED));

        // A pending picture says so before it opens full screen.
        cell(profile, 1, ELEMENT).performClick();
        // Clicking OK lets the full-screen pager start.
        assertEquals(context.getString(R.string.picture_waiting_validation), dialog(true));
        Intent pager = started(profile);
        assertEquals(PagerFragment.class.getName(), pager.getStringExtra("CLASS"));
        // The pager counts pictures without the add tile, so grid cell 1 is picture 0.
        assertEquals(0, pager.getIntExtra("INDEX_IMAGE", -1));
        // The list holds both pictures, the pending one included.
        assertEquals(2, pager.getParcelableArrayListExtra("LIST_IMAGE").size());
    }

    /** My own profile, opened from the members menu, loaded. */
    private ActivityController<GenericActivity> myProfile() {
        Activity menu = membersMenu();
        menu.findViewById(R.id.item1).performClick();
        // The intent that item1 started is built into a controller, so callers can pause and
        // resume the profile.
        ActivityController<GenericActivity> profile = Robolectric.buildActivity(GenericActivity.class, started(menu)).setup();
        // On my own profile btnFollow is the edit button (editScreen clicks it). Its showing marks
        // the profile as loaded.
        idleUntil(() -> profile.get().findViewById(R.id.btnFollow).isShown());
        return profile;
    }

    /** Opens a members menu entry and waits for its list to show rows (or its empty text). */
    private Activity usersList(Activity from, int view, boolean empty) {
        from.findViewById(view).performClick();
        Activity list = next(from);
        // With empty set, the noMember text is awaited in place of the rows.
        idleUntil(() -> list.findViewById(empty ? R.id.noMember : R.id.listViewUsers).isShown());
        return list;
    }

    /** The names and infos the list shows, row after row. */
    private static String rows(Activity list) {
        return shownTexts(list.findViewById(R.id.listViewUsers));
    }

    /** Taps the row of the named member, which opens the profile. */
    private Activity tapUser(Activity list, String name) {
        ListView listView = list.findViewById(R.id.listViewUsers);
        for (int i = 0; i < listView.getChildCount(); i++)
            if (((TextView) listView.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().equals(name)) {
                // Position and id are both the child index, which fits while the list is not
                // scrolled.
                listView.performItemClick(listView.getChildAt(i), i, i);
                Activity profile = next(list);
                idleUntil(() -> profile.findViewById(R.id.btnFollow).isShown());
                return profile;
            }
        // The message lists the rows shown, to tell a missing member from a slow list.
        throw new AssertionError(name + " not in " + rows(list));
    }

    @Test
    public void rankings() throws Exception {
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        // Cleo signs in once through Google, so she is the only one with a last connection.
        int cleo = googleMember("Cleo");
        for (int i = 0; i < 2; i++)
            server.acceptImage(server.addImage(bob, jpeg(Color.RED)));
        server.acceptImage(server.addImage(cleo, jpeg(Color.RED)));
        follow(bob, cleo);
        // Signed out: the rankings need no account.
        start(null);
        Activity menu = membersMenu();
        // item5 ranks by picture count: Bob with 2 ahead of Cleo with 1.
        assertEquals("Bob\n2 images\nCleo\n1 image\n", rows(usersList(menu, R.id.item5, false)));
        // item6 ranks by followers; only Cleo has one (Bob), so Bob is absent.
        assertEquals("Cleo\n1 follower\n", rows(usersList(menu, R.id.item6, false)));
        String last = rows(usersList(menu, R.id.item7, false));
        // item7 lists by last connection. Bob was only added on the server and never signed in, so
        // he is left out.
        assertTrue(last, last.startsWith("Cleo\n" + context.getString(R.string.today)) && !last.contains("Bob"));
    }

    @Test
    public void viewAnotherMember() {
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        server.acceptImage(server.addImage(bob, jpeg(Color.RED)));
        server.addImage(bob, jpeg(Color.BLUE));
        // Bob is made a moderator; his profile is still reportable.
        server.setModerator(bob, true);
        server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        Activity profile = tapUser(usersList(membersMenu(), R.id.item5, false), "Bob");
        idleUntil(() -> showsPicture(profile, 0));
        String shown = texts(profile);
        assertTrue(shown, shown.contains(context.getString(R.string.member)) && shown.contains("Bob") && shown.contains(context.getString(R.string.follow)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.reportButton).getVisibility());
        // Bob has no gender set, and his profile shows the w variant of the gender icon.
        assertEquals(R.drawable.momo_gender_w, drawableRes(profile.findViewById(R.id.img)));
        // Another member's profile has no add tile, so Bob's pending blue picture is cell 1, drawn
        // faded.
        assertTrue(cell(profile, 1, IMAGE).getAlpha() < 1);
    }

    /** A phone held sideways has room for six columns, but a row has five cells: every picture still shows. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void viewAnotherMemberSideways() {
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        // Six accepted pictures: more than one sideways row can hold.
        for (int i = 0; i < 6; i++)
            server.acceptImage(server.addImage(bob, jpeg(Color.RED)));
        server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        Activity profile = tapUser(usersList(membersMenu(), R.id.item5, false), "Bob");
        ListView grid = profile.findViewById(R.id.memberGridView);
        // More than one child means at least one picture row below the first row is laid out.
        idleUntil(() -> grid.getChildCount() > 1 && cellsShown(grid) == 6);
    }

    /** The cells that show a picture, over all the rows that the grid gives as it scrolls. */
    private static int cellsShown(ListView grid) {
        int n = 0;
        // Starts at 1, skipping the first row as cell does.
        for (int row = 1; row < grid.getCount(); row++) {
            // With a null convertView each row is built fresh from the adapter, so rows scrolled
            // off screen count too.
            View cells = grid.getAdapter().getView(row, null, grid);
            // A sideways row can use up to five cells, so all five ids are checked.
            for (int id : new int[] {R.id.element1, R.id.element2, R.id.element3, R.id.element4, R.id.element5})
                n += cells.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    @Test
    public void followAndUnfollow() throws Exception {
        // Cleo signs in through Google, which puts her in the last-connection list (item7) and
        // gives her gender F.
        int cleo = googleMember("Cleo");
        server.acceptImage(server.addImage(cleo, jpeg(Color.RED)));
        server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        Activity profile = tapUser(usersList(membersMenu(), R.id.item7, false), "Cleo");
        Button follow = profile.findViewById(R.id.btnFollow);
        assertEquals(context.getString(R.string.follow), follow.getText().toString());
        follow.performClick();
        // The label and the follower count change only after the server replies.
        idleUntil(() -> follow.getText().toString().equals(context.getString(R.string.unfollow)) && texts(profile).contains(context.getString(R.string.one_follower)));
        assertEquals(R.drawable.momo_gender_f, drawableRes(profile.findViewById(R.id.img)));
        // The server's own follower list is checked, not only the screen.
        assertTrue(post("list_followers", "id_user=" + cleo).contains("Ana"));
        follow.performClick();
        idleUntil(() -> follow.getText().toString().equals(context.getString(R.string.follow)) && texts(profile).contains(context.getString(R.string.no_follower)));
        // Unfollowing removes Ana from the server's list as well.
        assertTrue(!post("list_followers", "id_user=" + cleo).contains("Ana"));
    }

    private AlertDialog reportBob(Activity profile) {
        profile.findViewById(R.id.reportButton).performClick();
        // Reporting first asks for confirmation with a fixed message.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.report_user_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The outcome is a new dialog, so this waits until the latest dialog is no longer the
        // confirmation.
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != confirm);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void reportMemberAndItsRestrictions() {
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        server.acceptImage(server.addImage(bob, jpeg(Color.RED)));
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        Activity profile = tapUser(usersList(membersMenu(), R.id.item5, false), "Bob");
        // The first report goes through and is stored once, as a user report naming Bob's id.
        assertEquals(context.getString(R.string.report_done), shadowOf(reportBob(profile)).getMessage().toString());
        assertEquals(1, server.reports().size());
        assertEquals("user", server.reports().get(0).get("kind"));
        assertEquals("" + bob, server.reports().get(0).get("id_reported_user"));
        // A permanent report restriction on Ana changes the answer.
        server.setRestricted(ana, InsoliteServer.REPORT, true);
        assertEquals(context.getString(R.string.account_restricted_report), shadowOf(reportBob(profile)).getMessage().toString());
        // A restriction ending one minute from now gives the temporary message.
        server.setRestrictedUntil(ana, InsoliteServer.REPORT, System.currentTimeMillis() + 60000);
        assertEquals(context.getString(R.string.account_temporarily_restricted_report), shadowOf(reportBob(profile)).getMessage().toString());
        // Neither restricted attempt added a report.
        assertEquals(1, server.reports().size());
    }

    /** The message of the dialog shown last; its OK button is clicked when ok. */
    private static String dialog(boolean ok) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dialog must be showing; a closed one fails here.
        assertTrue(dialog.isShowing());
        if (ok)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else
            dialog.dismiss();
        // Runs the work the click posted, such as starting the next activity, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // The message is still readable from the shadow after the dialog closed.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signedOutMembersMenuAndLoginGates() {
        server.acceptImage(server.addImage(server.addUser("bob@example.com", "secret", "Bob", true), jpeg(Color.RED)));
        start(null);
        Activity menu = membersMenu();
        // Signed out, the subscriptions, followers and followed-images entries are hidden.
        for (int item : new int[] {R.id.item2, R.id.item3, R.id.item4})
            assertEquals(View.GONE, menu.findViewById(item).getVisibility());
        menu.findViewById(R.id.item1).performClick();
        // My profile asks for a login first; OK opens the login choice.
        assertEquals(context.getString(R.string.connection_to_view_profile), dialog(true));
        assertEquals(SelectLoginActivity.class.getName(), started(menu).getComponent().getClassName());
        Activity profile = tapUser(usersList(menu, R.id.item5, false), "Bob");
        profile.findViewById(R.id.btnFollow).performClick();
        // Follow and report each ask for a login; dismissing leaves no report on the server.
        assertEquals(context.getString(R.string.connection_to_follow), dialog(false));
        profile.findViewById(R.id.reportButton).performClick();
        assertEquals(context.getString(R.string.connection_to_report_user), dialog(false));
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void followersAndSubscriptions() throws Exception {
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        // Bob follows Ana and Ana follows Cleo, so Ana has one subscription and one follower.
        follow(bob, ana);
        follow(ana, googleMember("Cleo"));
        start("ana@example.com");
        Activity menu = membersMenu();
        // item2 lists whom Ana follows, item3 who follows her.
        assertEquals("Cleo\n", rows(usersList(menu, R.id.item2, false)));
        Activity followers = usersList(menu, R.id.item3, false);
        assertEquals("Bob\n", rows(followers));
        Activity bobProfile = tapUser(followers, "Bob");
        // Bob's profile counts one subscription, Ana.
        idleUntil(() -> texts(bobProfile).contains(context.getString(R.string.one_subscription)));
        assertEquals("Ana\n", rows(usersList(bobProfile, R.id.subscription, false)));
        // Nobody follows Bob, so that list shows its empty text.
        usersList(bobProfile, R.id.followers, true);
    }

    @Test
    public void imagesOfFollowedMembers() throws Exception {
        int cleo = googleMember("Cleo");
        // Bob's picture is accepted too, so his absence shows the list keeps only followed
        // members.
        server.acceptImage(server.addImage(cleo, jpeg(Color.RED)));
        server.acceptImage(server.addImage(server.addUser("bob@example.com", "secret", "Bob", true), jpeg(Color.BLUE)));
        follow(server.addUser("ana@example.com", "secret", "Ana", true), cleo);
        start("ana@example.com");
        Activity menu = membersMenu();
        menu.findViewById(R.id.item4).performClick();
        Activity images = next(menu);
        // The images load after the screen opens, so Cleo's name is awaited.
        idleUntil(() -> texts(images).contains("Cleo"));
        assertTrue(texts(images).contains(context.getString(R.string.title_images)) && !texts(images).contains("Bob"));
    }

    /** The edit screen of my profile, from its Edit button, loaded. */
    private ActivityController<GenericActivity> editScreen() {
        Activity profile = myProfile().get();
        // On my own profile this button opens the edit screen.
        profile.findViewById(R.id.btnFollow).performClick();
        ActivityController<GenericActivity> edit = Robolectric.buildActivity(GenericActivity.class, started(profile)).setup();
        // A fixed settle for the edit screen to fill its fields.
        idleFor(300);
        return edit;
    }

    /** Opens the field's editor from the edit screen (which goes to the background meanwhile). */
    private ModifyProfileActivity modify(ActivityController<GenericActivity> edit, int icon) {
        edit.get().findViewById(icon).performClick();
        // Paused while the editor is in front, as the system would; save resumes it.
        edit.pause();
        return (ModifyProfileActivity) Robolectric.buildActivity(ModifyProfileActivity.class, started(edit.get())).setup().get();
    }

    /** Saves with OK; the modal closes, the edit screen comes back and shows the field as the server has it. */
    private void save(ActivityController<GenericActivity> edit, ModifyProfileActivity modal, View ok, int field, String shown) {
        ok.performClick();
        // The editor finishes only once the server accepted the change.
        idleUntil(modal::isFinishing);
        edit.resume();
        // Resuming makes the edit screen show the saved value, so its field text is awaited.
        idleUntil(() -> ((TextView) edit.get().findViewById(field)).getText().toString().equals(shown));
    }

    @Test
    public void editMyProfile() throws Exception {
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        ActivityController<GenericActivity> edit = editScreen();
        assertTrue(texts(edit.get()).contains(context.getString(R.string.my_profile)));

        // Recreated meanwhile (a configuration change), the editor keeps its field and buttons.
        edit.get().findViewById(R.id.editMemberName).performClick();
        edit.pause();
        // recreate() destroys and rebuilds the editor, as a configuration change does, before any
        // field is touched.
        ModifyProfileActivity modal = Robolectric.buildActivity(ModifyProfileActivity.class, started(edit.get())).setup().recreate().get();
        ((EditText) modal.findViewById(R.id.editTextName)).setText("  Ana Maria ");
        save(edit, modal, modal.findViewById(R.id.textViewOk), R.id.memberName, "Ana Maria");

        modal = modify(edit, R.id.editMemberGender);
        // Gender has no OK step: tapping the F icon saves it. The model's me then reads "F".
        save(edit, modal, modal.findViewById(R.id.momo_gender_f), R.id.memberGender, context.getString(R.string.girl));
        assertEquals("F", Model.getModel().me.getGender());

        modal = modify(edit, R.id.editMemberCity);
        ((EditText) modal.findViewById(R.id.editCityName)).setText("Rabat ");
        save(edit, modal, modal.findViewById(R.id.textViewOk), R.id.memberCity, "Rabat");

        modal = modify(edit, R.id.editMemberCountry);
        ((EditText) modal.findViewById(R.id.editCountryName)).setText("Morocco");
        // memberCoutry is the id as the layout names it.
        save(edit, modal, modal.findViewById(R.id.textViewOk), R.id.memberCoutry, "Morocco");

        modal = modify(edit, R.id.editMemberAbout);
        ((EditText) modal.findViewById(R.id.editAbout)).setText("I like odd pictures.");
        save(edit, modal, modal.findViewById(R.id.textViewOk), R.id.memberAbout, "I like odd pictures.");

        JSONObject user = new JSONObject(post("info_user", "id_user=" + ana)).getJSONObject("user");
        // All fields are joined with '|', so one failure shows every saved value at once.
        assertEquals("Ana Maria|F|Rabat|Morocco|I like odd pictures.", user.getString("full_name") + "|" + user.getString("gender") + "|"
                + user.getString("city") + "|" + user.getString("country") + "|" + user.getString("about"));
    }

    @Test
    public void nameAndBirthDateChecks() throws Exception {
        server.addUser("bob@example.com", "secret", "Bob", true);
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        ActivityController<GenericActivity> edit = editScreen();
        ModifyProfileActivity modal = modify(edit, R.id.editMemberName);
        EditText name = modal.findViewById(R.id.editTextName);
        // " ab " is four characters, but after trimming only two, so it is still too short.
        name.setText(" ab ");
        modal.findViewById(R.id.textViewOk).performClick();
        assertEquals(context.getString(R.string.less_three_caractere_name), dialog(false));
        name.setText("The Moderator");
        // The keyboard's Done action runs the same checks as OK.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.contain_reserved_name), dialog(false));
        // A reserved name is also cleared from the field.
        assertEquals("", name.getText().toString());
        // "bob" in lower case still clashes with the seeded Bob.
        name.setText("bob");
        modal.findViewById(R.id.textViewOk).performClick();
        // This answer needs the server, so the dialog appears only after idle work.
        idleUntil(() -> ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.user_name_used), dialog(false));
        // After a refused name the editor stays open for another try.
        assertTrue(!modal.isFinishing());
        modal.findViewById(R.id.imageViewClose).performClick();
        // Closing without saving and resuming the edit screen leaves the name unchanged on the
        // server.
        edit.resume();

        // The birth date: the picker goes no later than the day 13 years ago.
        modal = modify(edit, R.id.editMemberAge);
        Calendar now = Calendar.getInstance();
        ((DatePicker) modal.findViewById(R.id.selectDate)).updateDate(now.get(Calendar.YEAR) - 5, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        save(edit, modal, modal.findViewById(R.id.textViewOk), R.id.memberAge, "13 " + context.getString(R.string.years));
        JSONObject user = new JSONObject(post("info_user", "id_user=" + ana)).getJSONObject("user");
        // The refused name edits above left the name as seeded.
        assertEquals("Ana", user.getString("full_name"));
        // Calendar months start at 0, hence + 1. Example: month index 5 is written as 06, with the
        // year 13 back.
        assertEquals(String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR) - 13, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), user.getString("birth"));
    }

    /** A camera app and a gallery app on the device, which the picture screen looks for. */
    private void cameraAndGallery() {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Each app needs an activity and an intent filter; with both, intents for capture or pick
        // resolve to it.
        pm.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT is required for an implicit startActivity to match.
        pm.addIntentFilterForActivity(camera, capture);
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        pm.addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Image types are declared so a GET_CONTENT request for images resolves to the
            // gallery.
            pick.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(gallery, pick);
    }

    /** From my profile's add tile to the picture screen, which offers the camera and the gallery; which is 0 or 1. */
    private SendPictureActivity pictureScreen(Activity profile, int which) {
        // Cell 0 is the add tile, which starts the picture screen.
        cell(profile, 0, ELEMENT).performClick();
        SendPictureActivity send = next(profile);
        send.findViewById(R.id.imageViewPicture).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 is the camera and item 1 the gallery. Idling then lets the screen start the
        // chosen app.
        shadowOf(choice).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        return send;
    }

    /** Sends the shown picture; the screen closes and my profile, back in front, shows it pending. */
    private void sendAndSeePending(ActivityController<GenericActivity> profile, SendPictureActivity send, int me, int color) {
        // The profile goes to the background while the picture screen is in front, as it would on
        // a device.
        profile.pause();
        send.findViewById(R.id.btnSendPicture).performClick();
        idleUntil(send::isFinishing);
        // A toast tells that the picture awaits validation.
        assertEquals(context.getString(R.string.picture_waiting_validation), ShadowToast.getTextOfLatestToast());
        profile.resume();
        // Back in front, the profile reloads and shows the new picture at cell 1 with the pending
        // cover.
        idleUntil(() -> cell(profile.get(), 1, COVER).isShown() && showsPicture(profile.get(), 1));
        assertTrue(about(picture(profile.get(), 1), color));
        // The server also holds it as not yet accepted.
        assertTrue(post("info_user", "id_user=" + me).contains("\"accepted\":0"));
    }

    @Test
    public void addPictureFromGallery() throws Exception {
        int me = server.addUser("ana@example.com", "secret", "Ana", true);
        cameraAndGallery();
        start("ana@example.com");
        ActivityController<GenericActivity> profile = myProfile();
        SendPictureActivity send = pictureScreen(profile.get(), 1);
        // Choosing the gallery starts a GET_CONTENT request.
        Intent pick = started(send);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(context.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), jpeg(Color.GREEN));
        // The gallery answers with a file Uri; the shadow getBitmap decodes that file.
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageViewPicture)).getDrawable()).getBitmap();
        // The screen shows the decoded green picture, not a blank one.
        assertTrue(shown.getWidth() == 64 && about(shown, Color.GREEN));
        sendAndSeePending(profile, send, me, Color.GREEN);
    }

    @Test
    public void addPictureWithTheCamera() throws Exception {
        int me = server.addUser("ana@example.com", "secret", "Ana", true);
        cameraAndGallery();
        start("ana@example.com");
        ActivityController<GenericActivity> profile = myProfile();
        SendPictureActivity send = pictureScreen(profile.get(), 0);
        Intent capture = started(send);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera intent carries the Uri where the photo must be written.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            // Written before the result arrives, as a camera app would.
            out.write(jpeg(Color.YELLOW));
        }
        // A null data intent: the screen must read the photo from that output Uri.
        shadowOf(send).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Again, with a camera that answers with an empty intent: that photo shows and is sent.
        send.findViewById(R.id.imageViewPicture).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        capture = started(send);
        try (OutputStream out = context.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(Color.CYAN));
        }
        // This time the data intent is empty instead of null; the cyan photo, not the earlier
        // yellow one, must be sent.
        shadowOf(send).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        sendAndSeePending(profile, send, me, Color.CYAN);
    }

    @Test
    public void deletePendingPicture() {
        int me = server.addUser("ana@example.com", "secret", "Ana", true);
        server.acceptImage(server.addImage(me, jpeg(Color.RED)));
        // The pending picture's id, used to check its deletion on the server.
        int pending = server.addImage(me, jpeg(Color.BLUE));
        start("ana@example.com");
        Activity profile = myProfile().get();
        idleUntil(() -> cell(profile, 1, COVER).isShown());
        Button delete = profile.findViewById(R.id.delete);
        // The delete button switches the grid to delete mode, and its label turns to OK.
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.ok), delete.getText().toString());
        // The accepted picture at cell 2 offers no delete.
        assertEquals(View.GONE, cell(profile, 2, DELETE).getVisibility());
        cell(profile, 1, DELETE).performClick();
        assertEquals(context.getString(R.string.delete_image_message), dialog(true));
        idleUntil(() -> !cell(profile, 1, COVER).isShown() && cell(profile, 2, IMAGE).getAlpha() < 1);
        // The trailing comma keeps a longer id from matching; pending id 1 must not match "id":12.
        assertTrue(!post("info_user", "id_user=" + me).contains("\"id\":" + pending + ","));
    }

    @Test
    public void pictureChecks() throws Exception {
        // Ana's only picture is accepted, and her account is seeded with the flag false.
        server.acceptImage(server.addImage(server.addUser("ana@example.com", "secret", "Ana", false), jpeg(Color.RED)));
        start("ana@example.com");
        Activity profile = myProfile().get();
        profile.findViewById(R.id.delete).performClick();
        // With only accepted pictures there is nothing to delete.
        assertEquals(context.getString(R.string.no_image_to_delete), dialog(false));
        cell(profile, 0, ELEMENT).performClick();
        // This account must validate first; OK opens the validation screen.
        assertEquals(context.getString(R.string.validate_account_to_add_image), dialog(true));
        Intent validate = started(profile);
        assertEquals(SetupActivity.class.getName() + " " + ValidateMyAccountFragment.class.getName(), validate.getComponent().getClassName() + " " + validate.getStringExtra("CLASS"));

        // The picture screen as the add tile starts it, with a gallery on the device.
        cameraAndGallery();
        // Built directly, since the add tile is gated for this account.
        SendPictureActivity send = Robolectric.buildActivity(SendPictureActivity.class, new Intent(context, SendPictureActivity.class)).setup().get();
        send.findViewById(R.id.btnSendPicture).performClick();
        // Sending with no picture chosen is refused.
        assertEquals(context.getString(R.string.select_picture_first), dialog(false));
        send.findViewById(R.id.imageViewPicture).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        File file = new File(context.getCacheDir(), "notes.jpg");
        // The file has a .jpg name but holds text, so it decodes to no bitmap.
        Files.write(file.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(send).receiveResult(started(send), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.image_format), dialog(false));
    }

    @Test
    public void pictureNotSentWhenTheServerSettingIsMistyped() throws Exception {
        server.addUser("ana@example.com", "secret", "Ana", true);
        start("ana@example.com");
        // The app started again, its server setting mistyped: no connection can be made.
        Field field = Model.class.getDeclaredField("model");
        field.setAccessible(true);
        field.set(null, null);
        // The setting lacks the colon after http, so no connection can be made.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("insolite_server", "http//127.0.0.1/").commit();
        // An array holds the callback's answer, since a lambda can only capture effectively final
        // locals.
        Object[] result = {null};
        Model.getModel(context).uploadFile(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), (success, data) -> result[0] = success);
        // The upload must report failure through its callback.
        idleUntil(() -> Boolean.FALSE.equals(result[0]));
    }

    /** The fragment the tablet shows in its content pane. */
    private Fragment pane() {
        // fragmentMobile exists only in the tablet layout; on a phone this gives null.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletMembersMenuProfileAndLists() {
        int ana = server.addUser("ana@example.com", "secret", "Ana", true);
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        server.acceptImage(server.addImage(bob, jpeg(Color.RED)));
        follow(bob, ana);
        start("ana@example.com");
        // On a tablet the menu swaps the content pane instead of starting an activity.
        main.findViewById(R.id.menuMembers).performClick();
        idleUntil(() -> pane() instanceof ListCategorieMemberFragment);
        // item3 opens Ana's followers in the pane.
        main.findViewById(R.id.item3).performClick();
        idleUntil(() -> pane() instanceof ListUsersFragment && main.findViewById(R.id.listViewUsers).isShown());
        ListView list = main.findViewById(R.id.listViewUsers);
        assertEquals("Bob\n", shownTexts(list));
        // This list has no first row to skip, so child 0 is Bob.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Bob's profile replaces the list in the same pane, showing his one subscription and his
        // picture.
        idleUntil(() -> pane() instanceof MemberFragment && texts(main).contains(context.getString(R.string.one_subscription)) && showsPicture(main, 0));
        main.findViewById(R.id.subscription).performClick();
        // Bob's subscription list shows Ana, again in the pane.
        idleUntil(() -> pane() instanceof ListUsersFragment && main.findViewById(R.id.listViewUsers).isShown() && shownTexts(main.findViewById(R.id.listViewUsers)).equals("Ana\n"));
    }
}
