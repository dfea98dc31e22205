/*
 * Checks MainActivity's first screen under Robolectric, once in the default phone configuration
 * and once with tablet qualifiers. On a phone only the menu fragment fills the fixed container and
 * there is no second pane. On a tablet the menu sits beside a categories list that fills in from
 * the seeded server.
 */
package com.torlano.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.fragments.ListCategoriesFragment;
import com.torlano.funny.fragments.MenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class MainActivityTest extends AppTestCase {

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        // Gives the startup work a fixed idle time before the caller reads the screen.
        idleFor(500);
        return activity;
    }

    @Test
    public void phoneShowsTheMenuAlone() {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFixe) instanceof MenuFragment);
        assertTrue(shownTexts(activity.getWindow().getDecorView()).contains(context.getString(R.string.members)));
        // The phone layout has no fragmentMobile container at all, so the lookup gives null rather
        // than an empty pane.
        assertEquals(null, activity.findViewById(R.id.fragmentMobile));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletShowsTheMenuBesideTheCategories() {
        // One category is seeded before the start, so the tablet's categories pane has a row to
        // show.
        server.addCategory("top", "");
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFixe) instanceof MenuFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMobile) instanceof ListCategoriesFragment);
        // The categories arrive only after idle work, so this waits for the top category's label
        // instead of asserting once.
        idleUntil(() -> shownTexts(activity.getWindow().getDecorView()).contains(context.getString(R.string.category_top)));
    }
}
