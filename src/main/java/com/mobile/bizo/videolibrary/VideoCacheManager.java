/*
 * Builds ExoPlayer media source factories that read video through one shared disk cache, and runs
 * a background thread that fills that cache with the start of queued example videos. A lazily
 * opened SimpleCache backs the cached progressive and DASH factories as well as the preload
 * worker. enqueue feeds a priority queue that the single worker thread drains. release() ends the
 * worker loop and closes the cache, and enqueue is ignored after that. getLocationType separately
 * sorts a Uri into local file or remote.
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.core.math.MathUtils;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.mobile.bizo.common.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCacheManager {
    private static final String DOCUMENT_PROVIDER_AUTHORITIES = "com.android.providers.downloads.documents:" +
            "com.android.providers.media.documents:" +
            "com.android.externalstorage.documents";


    public static final int LOCATION_FILE = 0;
    public static final int LOCATION_REMOTE = 1;
    public static final int LOCATION_UNKNOWN = 2;

    public static int getLocationType(Uri uri) {
        try {
            if((uri.getAuthority() == null || !DOCUMENT_PROVIDER_AUTHORITIES.contains(uri.getAuthority().toLowerCase()))
                    && ((uri.getScheme() == null) || !(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())))){
                return LOCATION_REMOTE;
            } else
                return LOCATION_FILE;
        } catch (Exception e) {
            Logger.error("VideoCacheManager", "Got exception determining fileLocationType for uri: " + uri.toString(), e);
        }
        return LOCATION_UNKNOWN;
    }

    public static final String CACHE_DIR_NAME = "media_cache";

    /**
     * 10 MiB, i.e. 10485760 bytes. It is the largest single file a CacheDataSink writes here, and
     * one tenth of the eviction limit set in getCache().
     */
    public static final int CACHE_FRAGMENT_SIZE = 10 * 1024 * 1024;
    public static final int PRELOAD_LIMIT = 100;

    protected static class PreloadRequest {
        public final VideoEditorExamples.VideoItem request;
        public final int priority;

        public PreloadRequest(VideoEditorExamples.VideoItem request, int priority) {
            this.request = request;
            this.priority = priority;
        }

        public static Comparator<PreloadRequest> comparator() {
            return new Comparator<PreloadRequest>() {

                @Override
                public int compare(PreloadRequest r1, PreloadRequest r2) {
                    // The difference is taken in long and clamped, so it cannot wrap. For r1 =
                    // Integer.MIN_VALUE and r2 = 1, an int subtraction would wrap to a positive
                    // value, but here the result stays negative. Lower priority numbers therefore
                    // sort first and leave the queue first.
                    return (int) MathUtils.clamp((long)r1.priority - r2.priority, Integer.MIN_VALUE, Integer.MAX_VALUE);
                }
            };
        }
    }

    public static class CachingDataSourceFactory implements DataSource.Factory {
        private final Cache cache;
        private final long maxCacheBytes;
        private final DefaultDataSourceFactory upstreamFactory;
        private final CacheDataSource.EventListener transferListener;

        /**
         * Wraps a CacheDataSource and forwards every call to it unchanged, except that open()
         * rewrites the DataSpec flags.
         */
        private static class CachingDataSource implements DataSource {
            private final CacheDataSource cacheDataSource;

            CachingDataSource(CacheDataSource cacheDataSource) {
                this.cacheDataSource = cacheDataSource;
            }

            @Override
            public void close() throws IOException {
                cacheDataSource.close();
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Reopen with FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN cleared, everything else unchanged
                final DataSpec adjustedDataSpec =
                        new DataSpec(dataSpec.uri, dataSpec.httpMethod, dataSpec.httpBody, dataSpec.absoluteStreamPosition,
                                dataSpec.position, dataSpec.length, dataSpec.key,
                                dataSpec.flags & (~DataSpec.FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN), dataSpec.httpRequestHeaders);

                return cacheDataSource.open(adjustedDataSpec);
            }

            @Override
            public void addTransferListener(TransferListener transferListener) {
                cacheDataSource.addTransferListener(transferListener);
            }

            @Override
            public Uri getUri() {
                return cacheDataSource.getUri();
            }

            @Override
            public Map getResponseHeaders() {
                return cacheDataSource.getResponseHeaders();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return cacheDataSource.read(buffer, offset, readLength);
            }


        }

        public CachingDataSourceFactory(Context context, Cache cache, long maxCacheBytes, CacheDataSource.EventListener transferListener) {
            this.cache = cache;
            this.maxCacheBytes = maxCacheBytes;
            this.transferListener = transferListener;
            upstreamFactory = new DefaultDataSourceFactory(context, "-");
        }

        @Override
        public DataSource createDataSource() {
            // Each call builds a fresh CacheDataSource. It serves hits from cache files, fetches
            // misses through the default upstream source, and writes fetched data into the cache
            // in files of at most maxCacheBytes.
            final CacheDataSource cacheDataSource = new CacheDataSource(cache, upstreamFactory.createDataSource(),
                    new FileDataSource(),
                    new CacheDataSink(cache, maxCacheBytes),
                    3,
                    transferListener);
            return new CachingDataSource(cacheDataSource);
        }
    }

    protected AtomicBoolean released = new AtomicBoolean(false);
    protected Context context;
    protected SimpleCache cache;
    protected ProgressiveMediaSource.Factory cachedSourceFactory;
    protected ProgressiveMediaSource.Factory plainSourceFactory;
    protected DashMediaSource.Factory dashSourceFactory;

    protected PlayerView playerView;

    protected PriorityBlockingQueue<PreloadRequest> preloadQueue;
    protected ScheduledExecutorService executor;

    public DashMediaSource.Factory getDashSourceFactory(Context context, CacheDataSource.EventListener transferListener) {
        // The factory is created on the first call only. Later calls return the same factory and
        // ignore their context and listener arguments, so the first caller's listener stays
        // attached.
        if(dashSourceFactory == null) {
            dashSourceFactory = new DashMediaSource.Factory(new CachingDataSourceFactory(context, getCache(), VideoCacheManager.CACHE_FRAGMENT_SIZE, transferListener));
        }
        return dashSourceFactory;
    }

    public ProgressiveMediaSource.Factory getCachedSourceFactory(Context context, CacheDataSource.EventListener transferListener) {
        // Same lazy pattern as the DASH factory: the listener from the first call is kept for the
        // life of this manager.
        if(cachedSourceFactory == null) {
            cachedSourceFactory = new ProgressiveMediaSource.Factory(new CachingDataSourceFactory(context, getCache(), VideoCacheManager.CACHE_FRAGMENT_SIZE, transferListener));


            cachedSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(){

                @Override
                public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
                    // Retry delay is capped at 500 ms
                    return Math.min(super.getRetryDelayMsFor(loadErrorInfo), 500L);
                }

                // At least two retries are allowed for every data type before the load fails.
                @Override
                public int getMinimumLoadableRetryCount(int dataType) {
                    return 2;
                }
            });
        }


        return cachedSourceFactory;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Built once; it streams straight over HTTP and never touches the disk cache.
     */
    public ProgressiveMediaSource.Factory getPlainSourceFactory(Context context) {
        if(plainSourceFactory == null) {
            plainSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent("-"));
        }
        return plainSourceFactory;
    }

    /**
     * Opens the cache on first use in the app cache directory under media_cache. Least recently
     * used data is evicted once the total passes 10 × 10485760 = 104857600 bytes. ExoPlayer allows
     * only one SimpleCache per folder, so this one must be closed through release() before another
     * manager opens the same folder. release() also nulls the field, so a later call reopens the
     * cache.
     */
    public SimpleCache getCache() {
        if(cache == null) {
            File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(10L * CACHE_FRAGMENT_SIZE));
        }
        return cache;
    }

    public VideoCacheManager(final Context context) {
        this.context = context;
        // The initial capacity of 1 only sizes the backing array; the queue grows as needed and
        // orders entries by PreloadRequest.comparator().
        preloadQueue = new PriorityBlockingQueue(1, PreloadRequest.comparator());
        executor = Executors.newSingleThreadScheduledExecutor();

        // The cache is opened eagerly here, and the worker keeps this reference for its whole life
        // instead of calling getCache() again.
        final SimpleCache dataCache = getCache();
        final CacheDataSource cachingSource = new CacheDataSource(dataCache,
                new DefaultDataSourceFactory(context, "-").createDataSource(),
                new FileDataSource(),
                new CacheDataSink(dataCache, CACHE_FRAGMENT_SIZE),
                3,
                null);

        executor.submit(new Runnable() {

            @Override
            public void run() {

                // The 500 ms poll timeout lets the loop notice release() within about half a
                // second even when the queue is empty. An interrupted poll is treated as an empty
                // one.
                while(!released.get()) {
                    PreloadRequest preloadRequest = null;
                    try {
                        preloadRequest = preloadQueue.poll(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        preloadRequest = null;
                    }


                    // Items whose precache setting is off are dropped without any caching.
                    if(preloadRequest != null && UsageManager.isMenuExamplesPrecacheVideo(context, preloadRequest.request)) {

                        // videoUrl is tried first, and streamUrl only if that fails; both are
                        // written under the same videoId cache key.
                        Uri[] manifestUris = new Uri[] {Uri.parse(preloadRequest.request.videoUrl), Uri.parse(preloadRequest.request.streamUrl)};

                        for(Uri manifestUri : manifestUris) {
                            // Only the first 35 * 10 * 1024 = 358400 bytes from position 0 are
                            // requested.
                            final DataSpec dataSpec =
                                    new DataSpec(manifestUri, 0, 35 * 10 * 1024, preloadRequest.request.videoId);
                            CacheWriter cacheTask = new CacheWriter(cachingSource, dataSpec, null, new CacheWriter.ProgressListener() {
                                @Override
                                public void onProgress(long requestLength, long bytesCached, long newBytesCached) {

                                }
                            });
                            // Checked before each URI, so a released manager does not start
                            // another download.
                            if(released.get()) {
                                break;
                            }
                            try {
                                cacheTask.cache();
                                break;
                            } catch (Exception e) {
                                Logger.debug("test", preloadRequest.request.videoId + " CacheUtil.cache exception", e);
                                // An EOFException, whether thrown directly or as the cause, turns
                                // off precaching for this item so later requests skip it. Any
                                // failure also removes the partial data stored under the key
                                // before the next URI is tried.
                                if(e instanceof EOFException || e.getCause() instanceof EOFException) {
                                    UsageManager.setMenuExamplesPrecacheVideo(context, preloadRequest.request, false);
                                }
                                dataCache.removeResource(dataSpec.key);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests made after release() are ignored. The queue accepts the same item more than once,
     * and each copy is then handled.
     */
    public void enqueue(VideoEditorExamples.VideoItem request, int priority) {
        if(!released.get()) {
            PreloadRequest preloadRequest = new PreloadRequest(request, priority);
            preloadQueue.add(preloadRequest);
        }
    }

    /**
     * Drops pending requests only; a download the worker has already started is not stopped.
     */
    public void clearQueue() {
        preloadQueue.clear();
    }

    public void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * shutdown() does not halt the running loop, so setting released is what ends it, at the next
     * poll or after the current download returns. The cache is then closed and the field cleared.
     */
    public void release() {
        try {
            executor.shutdown();
        } catch (Exception e) {
        }

        released.set(true);

        if(cache != null) {
            cache.release();
            cache = null;
        }
    }
}
