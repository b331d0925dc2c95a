/*
 * DisplayImage records each view's latest URL in a weak map, then either takes the bitmap from the
 * shared MemoryCache or downloads it on a cached thread pool. A finished download is stored in the
 * cache and posted to the main looper, where it is set only if the map still holds that URL for
 * the view. The weak keys let views that are gone be collected without being removed by hand.
 */
package com.melnetor.m469cdac01;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a placeholder at once and the image from its URL once it has loaded off the UI thread.
 * A recycled view shows only the image of the URL it was last given.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // This runs before the early returns, so a null or empty URL also replaces the view's
        // entry and makes any earlier download for this view be dropped when it arrives.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty())
            return;

        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download (an IOException, or a stream BitmapFactory cannot decode)
                // leaves the placeholder and caches nothing, so the next DisplayImage for that URL
                // tries again.
                if (bitmap == null)
                    return;
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a view given URL A and then URL B holds B here when A's
                        // bitmap arrives, so A is not shown, although it stays in the cache.
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
