/*
 * In-memory bitmap cache for Volley's ImageLoader, keyed by the string Volley supplies. It holds
 * at most 100 entries and evicts the least recently used first.
 */
package com.valrovo.net;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

final class ImageCache implements ImageLoader.ImageCache {
    final private LruCache<String, Bitmap> cache;
    final ApiClient owner;

    ImageCache(ApiClient owner) {
        this.owner = owner;
        cache = new LruCache<>(100);
    }

    public final Bitmap getBitmap(String url)
    {
        return cache.get(url);
    }

    public final void putBitmap(String url, Bitmap bitmap)
    {
        cache.put(url, bitmap);
    }
}
