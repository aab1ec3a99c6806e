/*
 * Keeps a local database of server-listed videos in step with a server, as a background worker.
 * Each run first sends queued likes. When a download is due, it fetches every video changed since
 * the stored last-update time, saves them and stores the server's own time for the next request.
 * It then picks a new free video to show in a notification, and finally sends queued reports.
 * Every request carries a hash, built from the date or video id that the request sends, and
 * failures at each stage are logged without stopping the stages after it.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Parcelable;
import android.text.Html;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.AppUtils;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.HashUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * JSON field names matched exactly against the server's response; changing any of them makes
     * the matching field fail to parse.
     */
    private static final String FILMS_KEY = "films";
    private static final String CURRENT_DATETIME_KEY = "currentDatetime";
    private static final String ID_STRING_KEY = "id_string";
    private static final String CHANNEL_ID_KEY = "id_kanalu";
    private static final String TITLE_KEY = "tytul";
    private static final String THUMB_LINK_KEY = "thumb_link";
    private static final String LIKE_COUNT_KEY = "like_ilosc";
    private static final String PUBLISH_DATE_KEY = "data_publikacji";
    private static final String FEATURED_KEY = "wyroznienie";
    private static final String BLOCKED_KEY = "blokada";
    private static final String DELETED_KEY = "deleted";
    private static final String PAID_KEY = "paid";
    private static final String TRICK_KEY = "trick";

    public UsersContentDownloadingService(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return UsersContentDownloadHelper.CREATOR;
    }

    /**
     * Returns the whole body of showDate.php as the datetime; a network failure comes back as a
     * RuntimeException wrapping the IOException.
     */
    protected String fetchCurrentDatetime() throws RuntimeException {
        String url = String.format(Locale.US, "%s/%s.php", getServerUrl(), "showDate");
        try {
            return readUrlContent(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while getting current datetime from server", e);
        }
    }

    /**
     * Casts the application to VideoLibraryApp, so it throws ClassCastException in any other app;
     * startWork checks the type before any call reaches here.
     */
    protected VideoDatabaseHelper getVideoRepository() {
        return ((VideoLibraryApp) getApplicationContext()).getUsersContentDb();
    }

    // Request signature expected by the server
    protected String createDateRequestHash(String dateString) {
        return HashUtils.hash("<HASH_SALT_PREFIX>" + dateString + "<HASH_SALT_SUFFIX>");
    }

    /**
     * Expects an object with currentDatetime and a films array. A missing or mistyped required
     * field throws JSONException, which is rethrown as RuntimeException, so one bad entry rejects
     * the whole batch. deleted, paid and trick default to 0 when absent, and each integer flag
     * counts as true only when above 0.
     */
    protected VideoListResult fetchVideosByDate(String dateString) throws RuntimeException {
        String jsonStr;
        try {
            // The query carries the percent-encoded date, while the hash is computed over the raw,
            // unencoded string.
            String encodedDate = URLEncoder.encode(dateString, CHARSET_NAME);
            String url = String.format(Locale.US, "%s/%s.php?date=%s&h=%s", getServerUrl(), "showFilmsWithData", encodedDate, createDateRequestHash(dateString));
            jsonStr = readUrlContent(url);
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining videos info from server", e);
        }

        Logger.debug("UsersContentDownloadingService", "jsonStr=" + jsonStr);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String currentDatetime = jsonObject.getString(CURRENT_DATETIME_KEY);
            JSONArray jsonArray = jsonObject.getJSONArray(FILMS_KEY);
            List<VideoInfo> videos = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject videoObject = jsonArray.getJSONObject(i);
                String idString = videoObject.getString(ID_STRING_KEY);
                String channelId = videoObject.getString(CHANNEL_ID_KEY);
                // The title is decoded twice so double-escaped titles end up plain. For example,
                // "&amp;amp;" becomes "&amp;" and then "&".
                String title = Html.fromHtml(Html.fromHtml(videoObject.getString(TITLE_KEY)).toString()).toString();
                String thumbLink = videoObject.getString(THUMB_LINK_KEY);
                int likeCount = videoObject.getInt(LIKE_COUNT_KEY);
                boolean isFeatured = videoObject.getInt(FEATURED_KEY) > 0;
                String publishDate = videoObject.getString(PUBLISH_DATE_KEY);
                boolean blocked = videoObject.getInt(BLOCKED_KEY) > 0;
                boolean deleted = videoObject.optInt(DELETED_KEY, 0) > 0;
                boolean paid = videoObject.optInt(PAID_KEY, 0) > 0;
                boolean trick = videoObject.optInt(TRICK_KEY, 0) > 0;
                // The four literal false arguments are the same for every fetched video; all other
                // values come from the JSON entry.
                VideoInfo videoInfo = new VideoInfo(idString, channelId, title, thumbLink, likeCount, isFeatured, publishDate, blocked, false, false, false, false, deleted, paid, trick);
                videos.add(videoInfo);
            }
            // The server's currentDatetime is returned alongside the list so that it, rather than
            // the device clock, becomes the next last-update value.
            return new VideoListResult(videos, currentDatetime);
        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing videos info", e);
        }
    }

    protected String getServerUrl() {
        return ((VideoLibraryApp) getApplicationContext()).getServerUrl();
    }

    protected String createVideoRequestHash(String idString) {
        return HashUtils.hash("<HASH_SALT_PREFIX>" + idString + "<HASH_SALT_SUFFIX>");
    }

    /**
     * Sends each unsent like to addLike.php and marks it sent only when the body equals "ok",
     * ignoring case. A failed video is logged, stays unsent for the next run, and does not stop
     * the loop. Only a failure to read the queue is thrown.
     */
    protected void likeVideos() throws RuntimeException {
        List<VideoInfo> likedVideos;
        try {
            likedVideos = getVideoRepository().getUnsentLikes();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining videos to like", e);
        }

        for (VideoInfo video : likedVideos) {
            // The value from getTitle() is used both in the request and in setLikeSent, so the
            // same key marks the like as sent.
            String idString = video.getTitle();
             try {
                 String url = String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getServerUrl(), "addLike", idString, createVideoRequestHash(idString));
                 String response = readUrlContent(url);
                 if (!"ok".equalsIgnoreCase(response)) {
                     throw new RuntimeException("Error while liking video, server returned: " + response);
                 }

                 getVideoRepository().setLikeSent(idString, true);
             }  catch (Throwable e) {
                 Logger.error("UsersContentDownloadingService", "Error while liking video", e);
             }
        }
    }

    /**
     * Uses a 5000 ms connect timeout and a 5000 ms read timeout, and decodes with the platform
     * default charset. Lines are joined with "\n" and no trailing newline is added, so a body of
     * "ok\n" comes back as "ok", which is what the "ok" checks compare against.
     */
    protected String readUrlContent(String strUrl) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            URL url = new URL(strUrl);
            URLConnection connection = url.openConnection();

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.connect();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String data;
            boolean afterFirstLine = false;
            while ((data = reader.readLine()) != null) {
                if (afterFirstLine) {
                    buffer.append("\n");
                } else {
                    afterFirstLine = true;
                }

                buffer.append(data);
            }
        } finally {
            // reader is still null if the connection failed before it was created; the
            // NullPointerException from close is swallowed here, so the original IOException is
            // the one that propagates.
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Mirrors likeVideos for reports: each unsent report goes to increase.php and is marked sent
     * only after an "ok" reply. Failed videos are logged and retried on a later run.
     */
    protected void reportVideos() throws RuntimeException {
        List<VideoInfo> videos;
        try {
            videos = getVideoRepository().getUnsentReports();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining videos to report", e);
        }

        for (VideoInfo video : videos) {
            String idString = video.getTitle();
             try {
                 String url = String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getServerUrl(), "increase", idString, createVideoRequestHash(idString));
                 String response = readUrlContent(url);
                 if (!"ok".equalsIgnoreCase(response)) {
                     throw new RuntimeException("Error while reporting video, server returned: " + response);
                 }

                 getVideoRepository().setReportSent(idString, true);
             }  catch (Throwable e) {
                 Logger.error("UsersContentDownloadingService", "Error while reporting video", e);
             }
        }
    }

    /**
     * Returns the future at once and does the network and database work on a new thread. It fails
     * right away if the app is not a VideoLibraryApp, if users' content is disabled, or if the
     * input has no ContentHelper. Otherwise the future is set to success once all stages have run,
     * even if some of them failed.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        Application app = (Application) getApplicationContext();
        if (!(app instanceof VideoLibraryApp) || !((VideoLibraryApp) app).isUsersContentEnabled()) {
            future.set(ListenableWorker.Result.failure());
            return future;
        }

        final ContentHelper contentHelper = extractContentHelper(inputData);
        if (contentHelper == null) {
            Logger.warn("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
            future.set(ListenableWorker.Result.failure());
            return future;
        }
        final ConfigManager configManager = contentHelper.getConfigManager(app);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = getApplicationContext();

                boolean updatedVideos = false;

                try {
                    // Likes are sent first, and their errors are caught so they cannot block the
                    // update or the reports.
                    likeVideos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while liking videos", e);
                }

                // The in-progress flag keeps two workers from updating at once. It is cleared in
                // finally, so an exception cannot leave it stuck on.
                if (contentHelper.isDownloadDue(context) && !configManager.isUpdateInProgress()) {
                    configManager.setUpdateInProgress(true);
                    try {
                        String lastDateStr = getVideoRepository().getLastUpdate();
                        // preserve videos before updating in order to be able to find new ones later
                        List<VideoInfo> existingVideos = getVideoRepository().getVisibleVideos(false, false);
                        // The visible count is taken before saving so that the number of added
                        // videos can be found afterwards.
                        int videosCountBefore = getVideoRepository().getVisibleVideos(false, false).size();
                        VideoListResult result = fetchVideosByDate(lastDateStr);
                        List<VideoInfo> newVideos = result.videos;
                        String currentDatetime = result.datetime;
                        getVideoRepository().saveVideos(newVideos);
                        // The stored time only advances after the videos are saved; if the fetch
                        // or the save throws, the next run asks again from the old date.
                        getVideoRepository().setLastUpdate(currentDatetime);

                        VideoInfo exampleVideo = null;

                        // No example is picked while example videos are suppressed or FrameChooser
                        // is editing; in that case the generic notification flag gets set whenever
                        // videos were added.
                        if (!AppUtils.isExampleVideoSuppressed() && !FrameChooser.isEditing()) {
                            Set<String> existingVideoIds = new HashSet<>();
                            for (VideoInfo v : existingVideos) {
                                existingVideoIds.add(v.getTitle());
                            }

                            // Pick a random new video to use as the notification example
                            Collections.shuffle(newVideos);
                            for (VideoInfo v : newVideos) {
                                // An example must be free, not premium, not offline, and absent
                                // from the visible videos before the update, so re-sent old videos
                                // are never chosen.
                                if (v.isFree() && !v.isPremium() && !v.isOffline() && !existingVideoIds.contains(v.getTitle())) {
                                    exampleVideo = v;
                                    break;
                                }
                            }
                        }

                        boolean hasExample = exampleVideo != null;

                        // For example, 40 visible videos before and 43 after gives 3. A result of
                        // zero or less leaves the notifier settings untouched.
                        final int addedVideosCount = getVideoRepository().getVisibleVideos(false, false).size() - videosCountBefore;

                        if (addedVideosCount > 0) {
                            ExampleVideosNotifier.setNewVideosCount(context, addedVideosCount);
                            // The generic notification is requested only when no example video was
                            // found.
                            ExampleVideosNotifier.setShowGenericNotification(context, !hasExample);
                        }

                        if (hasExample) {
                            ExampleVideosNotifier.setExampleVideo(context, exampleVideo);
                        }

                        Logger.debug("UsersContentDownloadingService", "Updated videos count: " + newVideos.size());
                        updatedVideos = true;
                    } catch (Throwable e) {
                        Logger.error("UsersContentDownloadingService", "Error while updating videos", e);
                    } finally {
                        configManager.setUpdateInProgress(false);
                    }
                }

                try {
                    reportVideos();
                } catch (Throwable e) {
                    Logger.error("UsersContentDownloadingService", "Error while reporting videos", e);
                }

                future.set(ListenableWorker.Result.success());

                // Runs after the future is already completed; updatedVideos is true only if the
                // update stage finished without an exception.
                contentHelper.onDownloadFinished(getApplicationContext(), updatedVideos);
            };
        }).start();

        return future;
    }

    /**
     * Pairs the parsed videos with the server time that came back in the same response.
     */
    private static class VideoListResult {
        List<VideoInfo> videos;
        String datetime;

        public VideoListResult(List<VideoInfo> videos, String datetime) {
            this.videos = videos;
            this.datetime = datetime;
        }
    }
}
