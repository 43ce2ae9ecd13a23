/*
 * An unbounded, synchronized map from URL to bitmap, shared by the loader's pool threads. Entries
 * stay until clear, and a stored null reads the same as a miss.
 */
package com.calteto.m4c4df603c;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//Artwork images kept in memory by URL
public class MemoryCache {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
