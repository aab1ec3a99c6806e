/*
 * Hands a video to another installed app. When that app is missing, it remembers the video for
 * that package and opens its store page. The remembered URI, path and save time live in private
 * shared preferences, under keys built from the package name. getSavedUri returns them only while
 * the save is recent, and clearSavedVideo removes all three keys.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.FileUtils;

import java.io.File;

public class VideoPlayerAppManager
{
    protected static final String PREFS_NAME = "VideoPlayerAppManagerPreferences";
    protected static final String URI_SUFFIX = "_uri";
    protected static final String PATH_SUFFIX = "_path";
    protected static final String SAVE_TIME_SUFFIX = "_saveTime";

    /**
     * Each key is the package name plus a suffix, such as com.example.player_uri, so entries for
     * different packages never collide.
     */
    protected static String uriKey(String packageName)
    {
        return packageName + URI_SUFFIX;
    }

    protected static String pathKey(String packageName)
    {
        return packageName + PATH_SUFFIX;
    }

    protected static String saveTimeKey(String packageName)
    {
        return packageName + SAVE_TIME_SUFFIX;
    }

    protected static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAppInstalled(Activity activity, String packageName)
    {
        // An app counts as installed only when it has a launcher entry.
        return activity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * The default time window for using a saved video.
     * After this time, the saved video is no longer returned.
     */
    public static long defaultMaxAgeMillis = 15 * 60 * 1000; // 15 minutes
    
    /**
     * Retrieves a saved URI for a package if allowed by time restrictions (default window).
     */
    public static Uri getSavedUri(Context context, String packageName)
    {
        return getSavedUriIfFresh(context, packageName, defaultMaxAgeMillis);
    }

    /**
     * Retrieves a saved URI for a package if allowed by time-based restrictions.
     * Allows overriding the time window via parameter.
     */
    public static Uri getSavedUriIfFresh(Context context, String packageName, long maxAgeMillis)
    {
        // The stored URI string takes priority; the file path is used only when no URI string is
        // stored.
        Uri fileUri = null;
        String uriStr = getPrefs(context).getString(uriKey(packageName), null);
        if (!TextUtils.isEmpty(uriStr))
            fileUri = Uri.parse(uriStr);

        if (fileUri == null)
        {
            String pathStr = getPrefs(context).getString(pathKey(packageName), null);
            if (!TextUtils.isEmpty(pathStr))
                fileUri = Uri.fromFile(new File(pathStr));
        }
        
        if (fileUri != null)
        {
            // A missing save time reads as 0, which makes its age far larger than any normal
            // window, so nothing is returned.
            long saveTime = getPrefs(context).getLong(saveTimeKey(packageName), 0);
            // With the default window of 900000 ms, a video saved 16 minutes ago (960000 ms) is
            // dropped.
            if (System.currentTimeMillis() - saveTime > maxAgeMillis)
                fileUri = null;
        }
        return fileUri;
    }

    /**
     * fileUri must not be null. A null filePath leaves no path entry, because putString with null
     * removes the key. commit writes synchronously before the method returns.
     */
    protected static boolean saveVideoInfo(Context context, String packageName, Uri fileUri, String filePath)
    {
        getPrefs(context).edit()
            .putString(uriKey(packageName), fileUri.toString())
            .putString(pathKey(packageName), filePath)
            .putLong(saveTimeKey(packageName), System.currentTimeMillis())
            .commit();
        return true;
    }

    /**
     * Clears saved video info for a package.
     */
    public static void clearSavedVideo(Context context, String packageName)
    {
        getPrefs(context).edit()
            .remove(uriKey(packageName))
            .remove(pathKey(packageName))
            .remove(saveTimeKey(packageName))
            .commit();
    }

    public static boolean openVideoInApp(Activity activity, String packageName, Uri videoUri, int requestCode)
    {
        // Resolved before the install check so that it can be saved when the receiving app is
        // missing.
        String filePath = FileUtils.getPathFromUri(activity, videoUri);

        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
        {
            // Receiving application is not installed, save video file path and uri for later
            saveVideoInfo(activity, packageName, videoUri, filePath);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Opens the store page only if some activity can handle market links; otherwise
            // returns false, with the video info still saved.
            if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            {
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
            return false;
        }
        
        // Launch the installed app with the video to load.
        launchIntent.putExtra(VideoEditor.autoloadVideoUriKey, videoUri);
        // NEW_TASK with CLEAR_TASK starts the receiving app in a fresh task, replacing any
        // activities it already had open.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(launchIntent, requestCode);
        return true;
    }
}
