package com.torlano.funny;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.torlano.funny.model.Model;
import com.torlano.funny.server.InsoliteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test gets a fresh server stand-in on loopback and a fresh Model
 * pointed at it through the "insolite_server" setting, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected InsoliteServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new InsoliteServer();
        server.start();
        // The Model singleton is cleared so the next getModel builds a new one on this test's
        // server; otherwise the last test's instance, aimed at a stopped server, would be reused.
        Field field = Model.class.getDeclaredField("model");
        field.setAccessible(true);
        field.set(null, null);
        // Written after the reset and before any screen or call asks the Model for the server
        // address.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("insolite_server", server.getUrl()).commit();
        // FileProvider keeps its roots in a static cache, which outlives the storage folders that
        // Robolectric gives each test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // Locked as FileProvider itself locks the map, so no lookup sees it half cleared.
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        // A file decoded off the main thread, as ImageLoader does: the first such decode sets up
        // Robolectric's native runtime, and run on several loader threads at once that set-up hung
        // the JVM on Arm. Done here first, on one thread alone, it can't.
        File picture = new File(context.getCacheDir(), "warm-up.jpg");
        Files.write(picture.toPath(), jpeg(Color.WHITE));
        Thread decoder = new Thread(() -> BitmapFactory.decodeFile(picture.getPath()));
        decoder.start();
        decoder.join();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock going on as the real one, until the condition holds, the
     * server's replies arriving meanwhile.
     */
    protected void idleUntil(BooleanSupplier condition) {
        // Wall-clock limit: the looper's clock is moved by hand below, so only real time bounds
        // the wait.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock 20 ms, then sleeps 20 ms, so main-thread timers
            // keep pace with real time while server threads reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked only after idling, so even a condition already true runs the queue once.
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 30 s");
    }

    /** Runs the main looper for the given time, for work that ends in nothing a test can wait for. */
    protected void idleFor(long millis) {
        // A zero or negative time runs nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Intent launcherIntent(Context context, Class<?> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, activity);
    }

    /** A small JPEG of one colour, as a picture a member sends. */
    public static byte[] jpeg(int color) {
        // One colour throughout, so a test can tell pictures apart by any one pixel.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The texts of the shown TextViews under view, one a line. */
    public static String shownTexts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        // isShown is false for a hidden view, one under a hidden parent, or one not in a window,
        // so whole hidden branches are skipped.
        if (!view.isShown())
            return;
        // Empty texts add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
    }

    public static Bitmap draw(View view) {
        // createBitmap refuses a zero width or height, as a view not yet laid out has, hence at
        // least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // White underneath, so transparent parts of the view read as white pixels.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
