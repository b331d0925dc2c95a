/*
 * Keeps an access-ordered LinkedHashMap, so each get or put moves its entry to the newest end,
 * inside a synchronized wrapper.
 */
package com.melnetor.m469cdac01;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by URL, the least recently used dropped past MAX_ENTRIES. Safe to use from several
 * threads.
 */
public class MemoryCache {
    private static final int MAX_ENTRIES = 50;

    private final Map<String, Bitmap> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    // Checked after each insert: the 51st distinct URL evicts whichever was read
                    // or written longest ago.
                    return size() > MAX_ENTRIES;
                }
            });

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
