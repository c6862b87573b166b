/*
 * Keeps decoded bitmaps keyed by URL for Volley's ImageLoader, evicting the least recently used
 * ones once their total size passes the constructor's limit.
 */
package com.zenvevik;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley's image memory cache, holding at most maxBytes of bitmaps.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

    public BitmapLruImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Measures entries in bytes, so maxBytes is a byte budget: a 100 by 100 ARGB_8888 bitmap
        // counts as 40000.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
