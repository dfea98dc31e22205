/*
 * Starts the app against a server seeded with one validated user, three categories, three
 * solid-colour images accepted into all of them, and wall 1, all before MainActivity is built from
 * the launcher intent. After about three seconds of idling, it prints the server URL and the texts
 * the screen shows, then saves the decor view as target/start.png.
 */
package com.torlano.funny;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.torlano.funny.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start command (README): the app against the server stand-in, started as the launcher starts
 * it; prints what the screen shows and saves it as target/start.png. -Dqualifiers=sw600dp: a tablet.
 */
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The qualifiers must be set before the activity is built; an empty property keeps the
        // default configuration.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        int owner = server.addUser("ana@example.com", "secret", "Ana", true);
        int[] categories = {server.addCategory("new", ""), server.addCategory("top", ""), server.addCategory("date", "2026-12")};
        int[] colors = {Color.rgb(220, 80, 60), Color.rgb(60, 140, 220), Color.rgb(90, 180, 90)};
        // Each image is added for the owner and then accepted into all three categories, so every
        // list has the same three pictures.
        for (int color : colors)
            server.acceptImage(server.addImage(owner, jpeg(color)), categories);
        server.addWall(1, "Chat", "General", false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(context, MainActivity.class)).setup().get();
        idleFor(3000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Server: " + server.getUrl());
        System.out.println("Screen of MainActivity:\n" + shownTexts(screen));
        // The target directory must already exist, otherwise FileOutputStream throws
        // FileNotFoundException; PNG is lossless, so the quality argument 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
