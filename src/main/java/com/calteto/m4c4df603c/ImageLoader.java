/*
 * Shows the placeholder at once, then fetches the image on one of three pool threads and posts the
 * bitmap to the main looper. A fetch checks MemoryCache first and stores each decoded result
 * there. Before setting the bitmap, the posted step compares the URL with the one last requested
 * for that view, so a row reused for another song keeps its newer image. A failed download leaves
 * the placeholder.
 */
package com.calteto.m4c4df603c;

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

//Loads a list row's artwork off the main thread and shows it on the main thread
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view was last asked to show, so that a reused row does not get an old image
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        imageView.setImageResource(placeholderResId);
        // Recorded even for an empty URL, so a load still pending for the view's previous URL is
        // dropped when it finishes.
        imageViews.put(imageView, url);
        if (url == null || url.isEmpty())
            return;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            return bitmap;
        try (InputStream input = new URL(url).openStream()) {
            // Data that cannot be decoded yields null; storing null still reads as a miss, so the
            // next request downloads again.
            bitmap = BitmapFactory.decodeStream(input);
            memoryCache.put(url, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
