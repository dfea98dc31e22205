package com.torlano.funny.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.torlano.funny.model.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server into ImageViews. The memory cache, the disk cache (its own folder
 * under getCacheDir(), beside Model's JSON cache) and the download threads are shared by every
 * instance, so a bitmap saved through one loader is shown by all. A list row that was reused for
 * another URL before its download ended keeps the newer picture.
 */
public class ImageLoader {

    public interface OnCompletionListener {
        void onCompletion(boolean success, ImageView imageView);
    }

    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * The last URL asked for each view; weak keys let views that are gone be collected.
     */
    private static final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final File cacheDir;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Sets the picture of url into imageView. Returns true when it was in memory and is set already;
     * otherwise it is fetched in the background and listener (may be null) is told on the UI thread.
     */
    public boolean DisplayImage(final String url, final ImageView imageView, boolean flag, final OnCompletionListener listener) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // Clears a request still running for this view, so its older picture cannot replace
            // this one.
            pending.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return true;
        }
        // Recorded before the download starts, so the latest request for a view is the one
        // honoured.
        pending.put(imageView, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                // Cached even when the view has moved on, so the next request for this URL is a
                // memory hit.
                if (loaded != null)
                    memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view given another URL or a memory hit meanwhile drops this result,
                        // and the listener is not called.
                        if (!url.equals(pending.get(imageView)))
                            return;
                        pending.remove(imageView);
                        if (loaded != null)
                            imageView.setImageBitmap(loaded);
                        if (listener != null)
                            listener.onCompletion(loaded != null, imageView);
                    }
                });
            }
        });
        return false;
    }

    public void saveBitmapToCache(String url, Bitmap bitmap) {
        if (url == null || bitmap == null)
            return;
        memoryCache.put(url, bitmap);
        try (OutputStream os = new FileOutputStream(fileFor(url))) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap getBitmap(String url) {
        File file = fileFor(url);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null)
                return bitmap;
        }
        try {
            HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
            uc.setConnectTimeout(G.IMG_TIMEOUT_CONNECT);
            uc.setReadTimeout(G.IMG_TIMEOUT_READ);
            if (uc.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream is = uc.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = is.read(buffer)) > 0; )
                    os.write(buffer, 0, n);
            }
            // null when the bytes are not a picture; the file then stays, fails to decode next
            // time and is downloaded again.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file on any failure.
            file.delete();
            return null;
        }
    }

    private File fileFor(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
