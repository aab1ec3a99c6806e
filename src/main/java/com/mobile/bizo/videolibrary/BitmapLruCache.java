/*
 * An LRU cache of bitmaps whose size budget is counted in bytes, from each bitmap's allocation
 * size, and which recycles every bitmap it drops.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<Object, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    protected void recycleEntry(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
        oldValue.recycle();
    }

    @SuppressLint("NewApi")
    protected int getBitmapSize(Object key, Bitmap bmp) {
        return bmp.getAllocationByteCount();
    }

    /**
     * LruCache calls this on eviction, removal and replacement by put, so a bitmap must not be
     * used after it leaves the cache.
     */
    @Override
    protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
        recycleEntry(evicted, key, oldValue, newValue);
    }

    @SuppressLint("NewApi")
    @Override
    protected int sizeOf(Object key, Bitmap bmp) {
        return getBitmapSize(key, bmp);
    }}
