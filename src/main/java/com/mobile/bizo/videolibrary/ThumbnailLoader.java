/*
 * Decodes thumbnails from assets, files or content URIs on one background thread and stores them
 * in a BitmapLruCache keyed by the asset path string, the File or the Uri. Each load*Async call
 * queues a task that first asks the callback whether the key still needs loading, then decodes and
 * reports through onLoaded or onError on the worker thread, not the caller's. Each source is
 * decoded in two passes: a bounds-only pass reads the image size, the current SampleSizer turns
 * that size into inSampleSize, and a second pass decodes the reduced bitmap.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
    /**
     * Ignores the image size and returns the same configured value every time.
     */
    private static class FixedSampler implements SampleSizer {

        public final int sampleSize;

        public FixedSampler(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        @Override
        public int computeSampleSize(int width, int height) {
            return sampleSize;
        }
    }

    /**
     * All three methods run on the loader's worker thread, and key is the same object that was
     * passed to the load call.
     */
    public static interface LoadCallback {
        public void onLoaded(Object key, Bitmap bitmap);

        public void onError(Object key, Exception exception);

        /**
         * Returning false ends the task without calling onLoaded or onError.
         */
        public boolean shouldLoad(Object key);
    }

    /**
     * BitmapFactory treats inSampleSize as a reduction factor, so 4 decodes a 1600x1200 image as
     * 400x300; values below 1 act as 1.
     */
    public static interface SampleSizer {
        public int computeSampleSize(int width, int height);
    }

    private BitmapLruCache cache;
    private Context context;
    /**
     * A single thread, so tasks run one at a time in submission order and their decodes never
     * overlap.
     */
    private ExecutorService executor;
    private SampleSizer sampler;

    public ThumbnailLoader(Context context, int cacheSizeKB) {
        this.context = context;
        cache = new BitmapLruCache(cacheSizeKB);
        executor = Executors.newSingleThreadExecutor();
        // The default of 1 means bitmaps are decoded at full resolution.
        setFixedSampleSize(1);
    }

    private Bitmap decodeAsset(String assetPath) throws IOException {
        Bitmap result = getCached(assetPath);
        if (result == null) {
            InputStream in = context.getAssets().open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // outWidth and outHeight are -1 if the bounds pass could not read the image, and the
            // sampler still receives those values.
            options.inSampleSize = sampler.computeSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            try {
                result = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            cache.put(assetPath, result);
        }
        return result;

    }

    private Bitmap decodeFile(File file) {
        Bitmap result = getCached(file);
        if (result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // decodeFile throws nothing for a missing or unreadable file; it yields null, which
            // loadFileAsync reports as onError with a null exception.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampler.computeSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            cache.put(file, result);
        }
        return result;
    }

    private Bitmap decodeUri(Uri uri) throws IOException, SecurityException {
        Bitmap result = getCached(uri);
        if (result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            options.inSampleSize = sampler.computeSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            try {
                in = context.getContentResolver().openInputStream(uri);
                result = BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            cache.put(uri, result);
        }
        return result;

    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Bitmap getCached(Object key) {
        return cache.get(key);
    }

    public void loadAssetAsync(final String assetPath, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The check happens when the task runs, not when it is queued, so a key that is no
                // longer wanted by then costs no decoding.
                if (!callback.shouldLoad(assetPath)) {
                    return;
                }
                try {
                    Bitmap result = decodeAsset(assetPath);
                    callback.onLoaded(assetPath, result);
                } catch (IOException exception) {
                    callback.onError(assetPath, exception);
                }
            }
        });
    }

    public void loadFileAsync(final File file, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!callback.shouldLoad(file)) {
                    return;
                }
                Bitmap result = decodeFile(file);
                if (result != null) {
                    callback.onLoaded(file, result);
                } else {
                    callback.onError(file, null);
                }
            }
        });
    }

    public void loadUriAsync(final Uri uri, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!callback.shouldLoad(uri)) {
                    return;
                }
                Bitmap result = null;
                try {
                    // Any exception, including a SecurityException from the content resolver, is
                    // swallowed and reported as onError with a null exception.
                    result = decodeUri(uri);
                } catch (Exception e) {
                }
                if (result != null) {
                    callback.onLoaded(uri, result);
                } else {
                    callback.onError(uri, null);
                }
            }
        });
    }

    /**
     * Replaces the current sampler; decodes that start after this call use the new size.
     */
    public void setFixedSampleSize(int sampleSize) {
        sampler = new ThumbnailLoader.FixedSampler(sampleSize);

    }

    public void setSampler(SampleSizer sampler) {
        this.sampler = sampler;
    }

}
