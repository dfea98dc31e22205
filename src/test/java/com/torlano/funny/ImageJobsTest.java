/*
 * Drives the images screens against the test server. seed gives Ana three pictures, each in "new"
 * and in one date category, the first also in "top", plus a second date category with no pictures.
 * Tests start at MainActivity and follow each intent the app sends by building its activity by
 * hand through started and follow, which CommentJobsTest also uses. Helpers read shown text, the
 * fragment in the content container and the latest dialog. pager() waits until the page's picture
 * has loaded, and login waits until the Model's signed-in member changes. The last test calls
 * InsoliteCategory directly, without the server.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.activities.SelectLoginActivity;
import com.torlano.funny.fragments.ListCategoriesFragment;
import com.torlano.funny.fragments.ListImageFragment;
import com.torlano.funny.fragments.PagerFragment;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.server.InsoliteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Jobs of the images group: the categories (phone list, tablet grid), a category's images in the
 * three phone modes, followed members' images, the full-screen pager (swipe, like, dislike, report,
 * share), and the rules the categories sort and name themselves by.
 */
public class ImageJobsTest extends AppTestCase {

    /**
     * catNew is kept so browseImagesOfFollowedMembers can add another member's picture to "new".
     */
    private int ana, catNew;
    /**
     * Ids of the red, green and blue pictures, in the order added.
     */
    private final int[] imageIds = new int[3];

    private void seed() {
        ana = server.addUser("ana@example.com", "secret", "Ana", true);
        // Four server categories. The client adds its random one, so phone lists hold 5 rows.
        catNew = server.addCategory("new", "");
        int catTop = server.addCategory("top", "");
        int catDate = server.addCategory("date", "2026-03");
        server.addCategory("date", "2026-04");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            imageIds[i] = server.addImage(ana, jpeg(colors[i]));
            // acceptImage takes several categories and puts the picture into each.
            server.acceptImage(imageIds[i], catNew, catDate);
        }
        // "top" gets only the first picture, hence "1 image" for Top rated.
        server.acceptImage(imageIds[0], catTop);
    }

    /** The next started activity of the given class, others (such as the welcome screen) passed over. */
    static Intent started(Class<? extends Activity> cls) {
        // Runs posted work first, so a startActivity queued on the main looper has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the queue: intents of other classes, and those with no component, are taken off
        // and lost, so a later call won't find them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The next activity of the given class that the app started, set up. */
    static <T extends Activity> T follow(Class<T> cls) {
        // setup takes the activity through create, start and resume, so its first requests are
        // sent.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    static Fragment content(FragmentActivity activity) {
        // Container of the screen's content. On a tablet MainActivity swaps categories, images and
        // pager in it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile);
    }

    String shown(Activity activity) {
        // The decor view includes the title bar, so a title such as "Random" comes first in the
        // text, which startsWith relies on.
        return shownTexts(activity.getWindow().getDecorView());
    }

    MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
    }

    /** Menu Images row, then the categories list of the phone. */
    GenericActivity categories() {
        MainActivity main = main();
        main.findViewById(R.id.menuImages).performClick();
        GenericActivity activity = follow(GenericActivity.class);
        assertTrue(content(activity) instanceof ListCategoriesFragment);
        return activity;
    }

    @Test
    public void browseCategoriesOnPhone() {
        seed();
        GenericActivity activity = categories();
        // "3 images" is the count of "new" (or of the date category holding all three), shown once
        // the server's list has loaded.
        idleUntil(() -> shown(activity).contains("3 images"));
        ListView list = activity.findViewById(R.id.listViewCat);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            titles.append(((InsoliteCategory) list.getItemAtPosition(i)).getDisplayName(context)).append('|');
        // Display names in sorted order: new, rand, top, then the date categories newest first.
        assertEquals("Newest|Random|Top rated|April 2026|March 2026|", titles.toString());
        assertTrue(shown(activity).contains("50 images"));
        // One picture gives the singular label.
        assertTrue(shown(activity).contains("Top rated\n1 image\n"));

        // the client's own random category lists from the server like the others
        list.performItemClick(null, 1, 0);
        GenericActivity images = follow(GenericActivity.class);
        assertTrue(content(images) instanceof ListImageFragment);
        // The CATEGO extra carries the category's key; the random row's key is "rand".
        assertEquals("rand", images.getIntent().getStringExtra("CATEGO"));
        idleUntil(() -> shown(images).contains("Ana"));
        assertTrue(shown(images).startsWith("Random"));
        // All three seeded pictures are in the random list.
        assertEquals(3, ((ListView) images.findViewById(R.id.listImageListView)).getCount());
    }

    /** The categories cached at the last run, the file cut short (the disk was full): the server's list shows. */
    @Test
    public void categoriesCacheCutShort() throws Exception {
        seed();
        File cache = new File(context.getCacheDir(), "listCategories");
        // The cached JSON stops in the middle of an object. The wait below passes only once the
        // server's list has replaced it.
        Files.write(cache.toPath(), "{\"status\":\"OK\",\"categories\":[{\"id\":1,\"cat".getBytes(StandardCharsets.UTF_8));
        cache.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        GenericActivity activity = categories();
        idleUntil(() -> shown(activity).contains("3 images"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void browseCategoriesOnTablet() {
        seed();
        MainActivity main = main();
        // The banner counts as shown only when its container has a first child that is shown.
        idleUntil(() -> shown(main).contains("3 images") && showsBanner(main));
        GridView grid = main.findViewById(R.id.gridViewCat);
        // Position 1 is the random category, as on the phone.
        assertEquals("rand", ((InsoliteCategory) grid.getItemAtPosition(1)).getCatego());
        grid.performItemClick(null, 0, 0);
        idleUntil(() -> content(main) instanceof ListImageFragment);
        GridView images = main.findViewById(R.id.listImageGridView);
        idleUntil(() -> images.getCount() == 3 && images.isShown() && showsBanner(main));
        // Position 2 is the third picture, so the pager reads "3 of 3".
        images.performItemClick(null, 2, 0);
        idleUntil(() -> content(main) instanceof PagerFragment);
        idleUntil(() -> shown(main).contains("3 of 3"));

        // Back to the categories: their banner shows again.
        main.onBackPressed();
        main.onBackPressed();
        idleUntil(() -> content(main) instanceof ListCategoriesFragment && showsBanner(main));
    }

    static boolean showsBanner(Activity activity) {
        ViewGroup banner = activity.findViewById(R.id.admob_linear_fragment);
        // Null when the layout has no banner container.
        return banner != null && banner.getChildCount() > 0 && banner.getChildAt(0).isShown();
    }

    /** A category's list in large, list and grid mode: the right icon cycles them, each opens the pager, the last one chosen is kept. */
    @Test
    public void switchImageListModes() {
        seed();
        GenericActivity categories = categories();
        ListView cats = categories.findViewById(R.id.listViewCat);
        // 5 rows: three named categories plus two dates.
        idleUntil(() -> cats.getCount() == 5);
        // The last row is the older date category, since dates sort in descending order.
        cats.performItemClick(null, 4, 0);
        GenericActivity activity = follow(GenericActivity.class);
        assertEquals("date", activity.getIntent().getStringExtra("CATEGO"));
        assertEquals("2026-03", activity.getIntent().getStringExtra("PARAM"));
        ListView list = activity.findViewById(R.id.listImageListView);
        GridView grid = activity.findViewById(R.id.listImageGridView);
        idleUntil(() -> shown(activity).contains("Ana") && list.getChildCount() > 1);
        assertTrue(shown(activity).contains("March 2026"));

        // large: rows with the three tap zones; the picture opens the pager at its index
        assertTrue(list.isShown() && list.getChildAt(0).findViewById(R.id.bloc1) != null);
        // The picture zone of the second row opens the pager at index 1, "2 of 3".
        list.getChildAt(1).findViewById(R.id.bloc1).performClick();
        assertPagerAt(1);

        // list
        activity.findViewById(R.id.rightImage).performClick();
        // The right icon cycles the stored mode: large to list gives 2, list to grid 1, and grid
        // to large 3.
        assertEquals(2, Model.getModel().getUserNavigationModeFromSharedPreferences());
        // List-mode rows have no bloc1 zone, which marks the switch as done.
        idleUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.bloc1) == null);
        // List mode opens on the item click itself, which gets the row view.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertPagerAt(2);

        // grid
        activity.findViewById(R.id.rightImage).performClick();
        assertEquals(1, Model.getModel().getUserNavigationModeFromSharedPreferences());
        idleUntil(() -> grid.isShown() && !list.isShown());
        grid.performItemClick(null, 0, 0);
        assertPagerAt(0);

        // the grid is what the next list opens in; one more tap goes back to large
        cats.performItemClick(null, 0, 0);
        GenericActivity next = follow(GenericActivity.class);
        idleUntil(() -> ((GridView) next.findViewById(R.id.listImageGridView)).getCount() == 3);
        // The new list opens in grid mode, read from the stored mode.
        assertTrue(next.findViewById(R.id.listImageGridView).isShown());
        // The first list's icon is tapped; the mode is one setting shared by both lists.
        activity.findViewById(R.id.rightImage).performClick();
        assertEquals(3, Model.getModel().getUserNavigationModeFromSharedPreferences());
        idleUntil(() -> list.isShown() && list.getChildAt(0).findViewById(R.id.bloc1) != null);
    }

    private void assertPagerAt(int index) {
        GenericActivity pager = follow(GenericActivity.class);
        assertTrue(content(pager) instanceof PagerFragment);
        idleUntil(() -> shown(pager).contains((index + 1) + " of 3"));
        // Finishing the pager keeps it from staying on top for the next step.
        pager.finish();
    }

    @Test
    public void browseImagesOfFollowedMembers() {
        seed();
        // Bob follows only Ana. Cy's picture sits in "new" but is not followed, so the list shows
        // Ana's 3 alone.
        server.addUser("bob@example.com", "secret", "Bob", true);
        int other = server.addUser("cy@example.com", "secret", "Cy", true);
        server.acceptImage(server.addImage(other, jpeg(Color.BLACK)), catNew);
        login("bob@example.com");
        boolean[] followed = {false};
        Model.getModel().apiFollow(ana, (ok, o) -> followed[0] = ok);
        idleUntil(() -> followed[0]);

        MainActivity main = main();
        main.findViewById(R.id.menuMembers).performClick();
        GenericActivity members = follow(GenericActivity.class);
        // On the members screen item4 opens the images of followed members.
        members.findViewById(R.id.item4).performClick();
        GenericActivity activity = follow(GenericActivity.class);
        assertTrue(content(activity) instanceof ListImageFragment);
        idleUntil(() -> shown(activity).contains("Ana"));
        ListView list = activity.findViewById(R.id.listImageListView);
        assertEquals(3, list.getCount());
        assertTrue(shown(activity).startsWith(context.getString(R.string.title_images)));

        // Another member, who follows no one and has nothing cached, signs in on the open list.
        Model.getModel().logout();
        login("cy@example.com");
        // After the switch the open list reloads for Cy and shows its empty view.
        idleUntil(() -> activity.findViewById(R.id.noImage).isShown());
    }

    /** Signs in with e-mail and password through the model, as the login screen does. */
    void login(String email) {
        Model model = Model.getModel(context);
        // No listener: the wait is on the Model's signed-in member instead.
        model.apiLogin(email, "secret", null);
        idleUntil(() -> model.me != null && email.equals(model.me.getEmail()));
    }

    // ------------------------------------------------------------------ the pager

    /** The newest images' list in its default (large) mode, then the first picture: the pager at 1 of 3. */
    GenericActivity pager() {
        GenericActivity categories = categories();
        ListView cats = categories.findViewById(R.id.listViewCat);
        idleUntil(() -> cats.getCount() == 5);
        // Row 0 is "new". Its first row is the blue picture, the last one added, as
        // swipeBetweenImages checks.
        cats.performItemClick(null, 0, 0);
        GenericActivity list = follow(GenericActivity.class);
        ListView images = list.findViewById(R.id.listImageListView);
        idleUntil(() -> images.getChildCount() > 0);
        images.getChildAt(0).findViewById(R.id.bloc1).performClick();
        GenericActivity pager = follow(GenericActivity.class);
        // The page counter shows before the picture loads, so the drawable is awaited too.
        idleUntil(() -> shown(pager).contains("1 of 3") && page(pager).getDrawable() != null);
        return pager;
    }

    /** The picture of the page shown. */
    static ImageView page(GenericActivity pager) {
        ViewPager viewPager = pager.findViewById(R.id.pager);
        // Pages are tagged "itemPager" plus their index. Null while the current page has no view
        // yet.
        View page = viewPager.findViewWithTag("itemPager" + viewPager.getCurrentItem());
        return page == null ? null : page.findViewById(R.id.imageView);
    }

    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // Starts at 90% of the width and moves 10% left in each of 8 steps, 10 ms apart. The
        // finger lifts at 10% after 90 ms, a drag of 80% that turns the page.
        float y = view.getHeight() / 2f, x = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - view.getWidth() * 0.1f * i, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - view.getWidth() * 0.8f, y, 0));
    }

    @Test
    public void swipeBetweenImages() {
        seed();
        GenericActivity pager = pager();
        // Page 1 is blue, page 2 green: the newest first.
        assertTrue(Color.blue(centre(page(pager))) > 200);
        swipeLeft(pager.findViewById(R.id.pager));
        idleUntil(() -> shown(pager).contains("2 of 3") && page(pager).getDrawable() != null);
        assertTrue(Color.green(centre(page(pager))) > 200);
    }

    static int centre(ImageView view) {
        // Assumes the loader put a BitmapDrawable on the view.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Like and dislike: asked to sign in first; then each counts once on the server. */
    @Test
    public void likeAndDislikeAnImage() {
        seed();
        server.addUser("bob@example.com", "secret", "Bob", true);
        GenericActivity pager = pager();
        pager.findViewById(R.id.like).performClick();
        // Signed out, liking asks to sign in; the positive button opens the login choice.
        assertDialog(R.string.connection_to_like_image).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(SelectLoginActivity.class);
        login("bob@example.com");

        pager.findViewById(R.id.like).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(context.getString(R.string.thank_you_rating), ShadowToast.getTextOfLatestToast());
        // imageIds[2] is the picture at "1 of 3".
        assertVotes(imageIds[2], 1, 0);
        // A second like of the same picture shows no toast. Nothing marks the end, so the looper
        // just runs for 300 ms.
        pager.findViewById(R.id.like).performClick();
        idleFor(300);
        assertEquals(1, ShadowToast.shownToastCount());

        // The dislike replaces the like: 1/0 becomes 0/1.
        pager.findViewById(R.id.dislike).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertVotes(imageIds[2], 0, 1);
        pager.findViewById(R.id.dislike).performClick();
        idleFor(300);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(Model.getModel().isImageDisliked(imageIds[2]) && !Model.getModel().isImageLiked(imageIds[2]));

        // Signed out while a like is on its way: the server, held meanwhile, counts it after.
        synchronized (server) {
            pager.findViewById(R.id.like).performClick();
            Model.getModel().logout();
        }
        idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertVotes(imageIds[2], 1, 0);
    }

    void assertVotes(int idImage, int likes, int dislikes) {
        InsoliteImage[] image = {null};
        // The ok flag is ignored: a failed call leaves image[0] null and the wait fails after 30
        // s.
        Model.getModel().apiInfoImage(idImage, (ok, o) -> image[0] = (InsoliteImage) o);
        idleUntil(() -> image[0] != null);
        assertEquals(likes + "/" + dislikes, image[0].getNbLikes() + "/" + image[0].getNbDislikes());
    }

    static AlertDialog assertDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, not just created.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void reportAnImage() {
        seed();
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        login("bob@example.com");
        GenericActivity pager = pager();
        pager.findViewById(R.id.report).performClick();
        // Confirming sends the report. It names Bob as reporter, the shown picture, and Ana as its
        // owner.
        assertDialog(R.string.report_image_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.reports().isEmpty());
        Map<String, String> report = server.reports().get(0);
        assertEquals("image " + bob + " " + imageIds[2] + " " + ana,
                report.get("kind") + " " + report.get("id_user") + " " + report.get("id_image") + " " + report.get("id_reported_user"));
        // Confirmation of the sent report, shown once the server answers.
        idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(context.getString(R.string.report_done)));
    }

    /** Signed out: asked to sign in; one's own image: refused; a restricted reporter: told so. */
    @Test
    public void reportAnImageRefused() {
        seed();
        int bob = server.addUser("bob@example.com", "secret", "Bob", true);
        GenericActivity pager = pager();
        View report = pager.findViewById(R.id.report);
        report.performClick();
        assertDialog(R.string.connection_to_report_image);

        // Ana owns the shown picture, so her report is refused before any dialog to confirm.
        login("ana@example.com");
        report.performClick();
        assertDialog(R.string.alert_report_my_image);

        login("bob@example.com");
        // The confirm dialog still shows; the refusal comes from the server's reply.
        server.setRestricted(bob, InsoliteServer.REPORT, true);
        report.performClick();
        assertDialog(R.string.report_image_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> messageOfLatestDialog().equals(context.getString(R.string.account_restricted_report)));

        server.setRestrictedUntil(bob, InsoliteServer.REPORT, System.currentTimeMillis() + 3600000);
        report.performClick();
        assertDialog(R.string.report_image_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> messageOfLatestDialog().equals(context.getString(R.string.account_temporarily_restricted_report)));
        // Neither refused report reached the server's records.
        assertTrue(server.reports().isEmpty());
    }

    static String messageOfLatestDialog() {
        // valueOf turns a null message into "null", so a comparison fails instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Share: the chooser wraps ACTION_SEND image/jpeg of the shown picture with its watermark; the file goes once the chooser returns. */
    @Test
    public void shareAnImage() throws Exception {
        seed();
        GenericActivity pager = pager();
        pager.findViewById(R.id.rightImage).performClick();
        // Sharing starts the chooser for a result; the file is removed only once that result
        // arrives.
        ShadowActivity.IntentForResult chooser = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is served by the app's FileProvider under this authority.
        assertEquals("com.torlano.insolite.provider", uri.getAuthority());
        Bitmap shared;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            shared = BitmapFactory.decodeStream(in);
        }
        Bitmap shown = ((BitmapDrawable) page(pager).getDrawable()).getBitmap();
        // The shared picture keeps the shown picture's size.
        assertEquals(shown.getWidth() + "x" + shown.getHeight(), shared.getWidth() + "x" + shared.getHeight());
        int marked = 0;
        // Counts pixels whose red channel differs by more than 40. Over 20 such pixels means the
        // watermark was drawn.
        for (int x = 0; x < shown.getWidth(); x++)
            for (int y = 0; y < shown.getHeight(); y++)
                marked += Math.abs(Color.red(shared.getPixel(x, y)) - Color.red(shown.getPixel(x, y))) > 40 ? 1 : 0;
        assertTrue("watermarked pixels: " + marked, marked > 20);
        // The provider's file sits in the external cache directory under the URI's last segment.
        File file = new File(pager.getExternalCacheDir(), uri.getLastPathSegment());
        assertTrue(file.exists());
        // Delivering the chooser's result makes the pager delete the file.
        shadowOf(pager).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idleFor(100);
        assertTrue(!file.exists());
    }

    /** How categories sort (new, rand, top, then the others by param, descending) and name themselves. */
    @Test
    public void categoriesSortAndNameThemselves() throws Exception {
        // Given out of order, with season and date keys mixed in.
        String[][] given = {{"saison", "2025-07"}, {"top", ""}, {"date", "2026-01"}, {"rand", ""}, {"date", "2026-02"}, {"new", ""}, {"saison", "2025-10"}};
        List<InsoliteCategory> list = new ArrayList<>();
        for (String[] g : given)
            list.add(InsoliteCategory.fromJSONObject(new JSONObject().put("catego", g[0]).put("param", g[1])));
        Collections.sort(list);
        StringBuilder names = new StringBuilder();
        for (InsoliteCategory c : list)
            names.append(c.getDisplayName(context)).append('|');
        assertEquals("Newest|Random|Top rated|February 2026|January 2026|Autumn 2025|Summer 2025|", names.toString());
        // Months 1 and 3 give Winter, 4 Spring, 9 Summer and 12 Autumn of the same year. A param
        // with no month part gives an empty name.
        String[][] seasons = {{"2024-1", "Winter 2024"}, {"2024-3", "Winter 2024"}, {"2024-4", "Spring 2024"}, {"2024-9", "Summer 2024"}, {"2024-12", "Autumn 2024"}, {"2024", ""}};
        for (String[] s : seasons) {
            InsoliteCategory c = InsoliteCategory.fromJSONObject(new JSONObject().put("catego", "saison").put("param", s[0]));
            assertEquals(s[1], c.getDisplayName(context));
        }
        // A date param is named by month name and year.
        InsoliteCategory month = InsoliteCategory.fromJSONObject(new JSONObject().put("catego", "date").put("param", "2014-12"));
        assertEquals("December 2014", month.getDisplayName(context));
    }
}
