/*
 * Drives the comments screen through its real activities against the test server. seed builds
 * three members, an accepted image, votes and two comments through the Model's API, each step
 * waited for by call. openComments walks from the main menu through the categories and the image
 * list to the comments activity, and keeps its controller so that addAComment can pause and
 * restart it around the composer. The member signed in last decides whose calls follow, so the
 * order of seed's logins matters. Started intents, the shown content fragment and dialogs are read
 * through helpers borrowed from ImageJobsTest.
 */
package com.torlano.funny;

import static com.torlano.funny.ImageJobsTest.assertDialog;
import static com.torlano.funny.ImageJobsTest.content;
import static com.torlano.funny.ImageJobsTest.follow;
import static com.torlano.funny.ImageJobsTest.messageOfLatestDialog;
import static com.torlano.funny.ImageJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.funny.activities.AddCommentActivity;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.activities.SetupActivity;
import com.torlano.funny.fragments.CommentsFragment;
import com.torlano.funny.fragments.ValidateMyAccountFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.server.InsoliteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.Consumer;

/** Jobs of the comments screen: read, add (with its gates and checks), delete one's own, report another's. */
public class CommentJobsTest extends AppTestCase {

    /**
     * Ids handed back by the server, set by seed. Tests compare them with intent extras and with
     * the fields of recorded reports.
     */
    private int ana, bob, cy, image;
    /**
     * Set only by openComments, so addAComment can pause and stop the comments activity while the
     * composer runs, then restart and resume it.
     */
    private ActivityController<GenericActivity> comments;

    /** Ana's picture in "new"; Cy likes it and comments, Bob dislikes it and comments. */
    private void seed() {
        // All three are made with the last flag true. addACommentRefused makes one with false and
        // meets the validate-account gate, so seed's members pass that gate.
        ana = server.addUser("ana@example.com", "secret", "Ana", true);
        bob = server.addUser("bob@example.com", "secret", "Bob", true);
        cy = server.addUser("cy@example.com", "secret", "Cy", true);
        image = server.addImage(ana, jpeg(Color.BLUE));
        // The only category seeded here. With the client's own random category added, the list
        // holds 2 rows, which openComments waits for.
        server.acceptImage(image, server.addCategory("new", ""));
        // Each vote and comment goes out as the member signed in just before it. Cy likes, Ana
        // likes and Bob dislikes, which gives 2 comments, 2 likes and 1 dislike. Bob stays signed
        // in at the end.
        login("cy@example.com");
        call(done -> Model.getModel().apiAddLike(image, 1, done));
        call(done -> Model.getModel().apiAddComment(cy, image, "Nice one", done));
        login("ana@example.com");
        call(done -> Model.getModel().apiAddLike(image, 1, done));
        login("bob@example.com");
        call(done -> Model.getModel().apiAddLike(image, -1, done));
        call(done -> Model.getModel().apiAddComment(bob, image, "Not for me", done));
    }

    void login(String email) {
        // The context form of getModel is the first call after AppTestCase clears the static model
        // field. Later calls use the no-argument form.
        call(done -> Model.getModel(context).apiLogin(email, "secret", done));
    }

    /** A model call as a step of the set-up, waited for. */
    void call(Consumer<Model.ApiOnCompletionListener> request) {
        // A one-element array lets the listener set the flag. Only a success ends the wait: a
        // failing call leaves it false and idleUntil fails after 30 s.
        boolean[] ok = {false};
        // The listener's second argument, the result object, is not used by the set-up.
        request.accept((success, o) -> ok[0] = success);
        idleUntil(() -> ok[0]);
    }

    /** Menu Images, the "new" category, then the comments area of its first picture in the large list. */
    GenericActivity openComments() {
        // setup takes the activity through create, start and resume, so its views exist before the
        // click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        main.findViewById(R.id.menuImages).performClick();
        GenericActivity categories = follow(GenericActivity.class);
        ListView cats = categories.findViewById(R.id.listViewCat);
        // Waits for 2 rows: "new" and the client's random category.
        idleUntil(() -> cats.getCount() == 2);
        // Position 0 is "new", since categories sort "new" first (see
        // categoriesSortAndNameThemselves).
        cats.performItemClick(null, 0, 0);
        GenericActivity list = follow(GenericActivity.class);
        ListView images = list.findViewById(R.id.listImageListView);
        idleUntil(() -> images.getChildCount() > 0);
        // In the default large mode a row has three tap zones. bloc3 opens the comments, while
        // bloc1 opens the pager in ImageJobsTest.
        images.getChildAt(0).findViewById(R.id.bloc3).performClick();
        // Robolectric records the intent the click sent instead of starting it, so the activity is
        // built from that intent here.
        comments = Robolectric.buildActivity(GenericActivity.class, started(GenericActivity.class)).setup();
        GenericActivity activity = comments.get();
        assertTrue(content(activity) instanceof CommentsFragment);
        return activity;
    }

    ListView rows(GenericActivity activity) {
        return activity.findViewById(R.id.listComments);
    }

    /** The row (below the header) whose text is the given one. */
    View row(GenericActivity activity, String text) {
        // Only the list's attached children are searched, so the row must be laid out. The header
        // at index 0 is checked too but holds no comment text.
        ListView list = rows(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (shownTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // Fails at once instead of returning null, so a missing row reads as such rather than as a
        // later crash.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void readComments() {
        seed();
        GenericActivity activity = openComments();
        // Bob's comment is the last one seed added, so once it shows, both comments have loaded.
        idleUntil(() -> shownTexts(rows(activity)).contains("Not for me"));
        View header = rows(activity).getChildAt(0);
        assertEquals("Ana", text(header, R.id.owner));
        // From seed: 2 comments, 2 likes (Cy, Ana) and 1 dislike (Bob), read in that order.
        assertEquals("2 2 1", text(header, R.id.nbComments) + " " + text(header, R.id.nbLikes) + " " + text(header, R.id.nbDislikes));
        // The bar is drawn into a bitmap. At 2 likes to 1 dislike, a point a tenth across lies on
        // the green share and one nine tenths across on the red.
        Bitmap bar = draw(header.findViewById(R.id.rate_bar));
        assertEquals(0xff00cc00, bar.getPixel(bar.getWidth() / 10, bar.getHeight() / 2));
        assertEquals(Color.RED, bar.getPixel(bar.getWidth() * 9 / 10, bar.getHeight() / 2));
        assertTrue(shownTexts(row(activity, "Nice one")).contains("Cy"));
        // Bob is signed in, so Cy's comment offers a report and his own offers delete. Both go
        // through the same R.id.report button, as deleteMyComment shows.
        assertTrue(shownTexts(row(activity, "Nice one")).contains(context.getString(R.string.report)));
        assertTrue(shownTexts(row(activity, "Not for me")).contains(context.getString(R.string.delete_comment)));
        assertTrue(!activity.findViewById(R.id.noComment).isShown());
    }

    /** Opened by the image's id alone, as a push opens it: the cached header stays when the image's info fails (its owner deleted it meanwhile). */
    @Test
    public void readCommentsOpenedById() {
        seed();
        // Loads the image's info before Ana deletes it, so the screen's own info request fails
        // while the header comes from what this call left in the Model.
        call(done -> Model.getModel().apiInfoImage(image, done));
        call(done -> Model.getModel().apiDeleteImage(image, ana, done));
        // Only the fragment class and the image id are given; no category or list position.
        Intent push = new Intent(context, GenericActivity.class).putExtra("CLASS", CommentsFragment.class.getName()).putExtra("idImage", image);
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, push).setup().get();
        call(done -> Model.getModel().apiInfoUser(ana, done)); // answered after the screen's own requests
        View header = rows(activity).getChildAt(0);
        assertEquals("Ana", text(header, R.id.owner));
        // Tapping the owner opens a member page whose userId extra is Ana's id.
        header.findViewById(R.id.owner).performClick();
        assertEquals(ana, started(GenericActivity.class).getIntExtra("userId", 0));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void addAComment() {
        seed();
        GenericActivity activity = openComments();
        // The right icon on the comments screen opens the composer; Bob, from seed, passes both
        // gates.
        activity.findViewById(R.id.rightImage).performClick();
        Intent intent = started(AddCommentActivity.class);
        assertEquals(image, intent.getIntExtra("idImage", 0));
        // The composer covers the comments screen, so the controller takes it through pause and
        // stop, then restart and resume after the composer finishes. The new comment is awaited
        // only after that resume.
        comments.pause().stop();
        AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.editTextComment)).setText("  Ha ha, great  ");
        add.findViewById(R.id.textViewAjouter).performClick();
        // The composer finishes once the server accepts the comment.
        idleUntil(add::isFinishing);
        comments.restart().resume();
        idleUntil(() -> shownTexts(rows(activity)).contains("Ha ha, great"));
    }

    /** The gates before the composer (sign in, validated account) and the checks of the composer: its own, then the server's codes 1 to 5. */
    @Test
    public void addACommentRefused() {
        seed();
        // Signed out, the write icon stops at the first gate: sign in.
        Model.getModel().logout();
        GenericActivity activity = openComments();
        View write = activity.findViewById(R.id.rightImage);
        write.performClick();
        // The dialog's positive button leads to the login choice screen.
        assertDialog(R.string.connection_to_add_comment).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(SelectLoginActivity.class);

        // The last flag false gives an unvalidated account, the second gate.
        int dee = server.addUser("dee@example.com", "secret", "Dee", false);
        login("dee@example.com");
        write.performClick();
        assertDialog(R.string.validate_account_to_add_comment).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The validation screen opens on ValidateMyAccountFragment, marked as coming from a
        // comment.
        Intent setup = started(SetupActivity.class);
        assertEquals(ValidateMyAccountFragment.class.getName(), setup.getStringExtra("CLASS"));
        assertTrue(setup.getBooleanExtra("fromMessageComment", false));

        login("bob@example.com");
        write.performClick();
        AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, started(AddCommentActivity.class)).setup().get();
        EditText text = add.findViewById(R.id.editTextComment);
        View send = add.findViewById(R.id.textViewAjouter);
        // Pairs of text and string-resource name. assertDialog runs right after each click without
        // idling, so these checks are made in the composer before any request is sent.
        String[][] local = {{"   ", "add_comment_please"}, {"see www.example.com", "no_url_please"}, {"see HTTP://example.com", "no_url_please"}};
        for (String[] c : local) {
            text.setText(c[0]);
            send.performClick();
            // getIdentifier turns the resource name into its id.
            assertDialog(context.getResources().getIdentifier(c[1], "string", context.getPackageName()));
        }

        text.setText("Fine");
        // From here each refusal comes from the server and is awaited by assertRefused: restricted
        // without end, then until an hour (3600000 ms) ahead.
        server.setRestricted(bob, InsoliteServer.COMMENT, true);
        assertRefused(send, R.string.account_restricted_comment);
        server.setRestrictedUntil(bob, InsoliteServer.COMMENT, System.currentTimeMillis() + 3600000);
        assertRefused(send, R.string.account_temporarily_restricted_comment);
        server.setRestricted(bob, InsoliteServer.COMMENT, false);
        // A quota of 1 is already used up by the comment Bob added in seed. 50 lifts it again.
        server.setCommentQuota(1);
        assertRefused(send, R.string.quota_exceeded);
        server.setCommentQuota(50);
        text.setText("Fine \uD83D\uDE00");
        // A text with a character the server refuses.
        assertRefused(send, R.string.forbidden_caractere);
        text.setText("Fine");
        server.closeComments(image);
        assertRefused(send, R.string.comment_not_accepted_on_image);
        // No refusal closes the composer.
        assertTrue(!add.isFinishing());
    }

    private void assertRefused(View send, int message) {
        send.performClick();
        // Only the latest dialog's message is compared, so a dialog shown earlier by the same
        // screen does not match by mistake.
        idleUntil(() -> messageOfLatestDialog().equals(context.getString(message)));
    }

    @Test
    public void deleteMyComment() {
        seed();
        GenericActivity activity = openComments();
        idleUntil(() -> shownTexts(rows(activity)).contains("Not for me"));
        // On one's own comment the report button deletes, after a confirm dialog.
        row(activity, "Not for me").findViewById(R.id.report).performClick();
        assertDialog(R.string.delete_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !shownTexts(rows(activity)).contains("Not for me"));
        assertTrue(shownTexts(rows(activity)).contains("Nice one"));
        // The header count goes from 2 to 1.
        assertEquals("1", text(rows(activity).getChildAt(0), R.id.nbComments));
    }

    /** Report another's comment: asked to sign in first; then the report reaches the server. */
    @Test
    public void reportAComment() {
        seed();
        Model.getModel().logout();
        GenericActivity activity = openComments();
        idleUntil(() -> shownTexts(rows(activity)).contains("Nice one"));
        row(activity, "Nice one").findViewById(R.id.report).performClick();
        // Signed out, the report button asks to sign in first.
        assertDialog(R.string.connection_to_report_comment);

        // Bob signs in on the open screen; the same row's button now asks to confirm the report.
        login("bob@example.com");
        row(activity, "Nice one").findViewById(R.id.report).performClick();
        assertDialog(R.string.report_comment_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> messageOfLatestDialog().equals(context.getString(R.string.report_done)));
        // The first recorded report. It names Bob as reporter, the image, and Cy as the reported
        // member.
        Map<String, String> report = server.reports().get(0);
        assertEquals("comment " + bob + " " + image + " " + cy,
                report.get("kind") + " " + report.get("id_user") + " " + report.get("id_image") + " " + report.get("id_reported_user"));
    }
}
