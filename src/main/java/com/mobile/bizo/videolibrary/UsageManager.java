/*
 * Stores app flags, counters, prices, timestamps and id lists in one private SharedPreferences
 * file, which every accessor reaches through getPreferences. Most setters write with commit, which
 * blocks until the value is saved. The feedback, subscription, promo, quarter and new-user promo
 * setters use apply, which saves in the background. Some values have their own encodings: two
 * unlock flags are ints that must equal a specific constant, dates are yyyy-MM-dd strings compared
 * by day, and lists are joined into a single separator-delimited string. Each getter supplies its
 * own default when its key is absent.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class is used for storing and accessing necessary counters, flags and other variables needed for app's purposes.
 *
 */
public class UsageManager {
	/**
	 * Every key in this class lives in this single file, so changing the name means the stored
	 * values are no longer read.
	 */
	private static final String preferencesName = "UsagePreferences";

	/**
	 * Accepted values for fullVersionKey: isFullVersion is true only when the stored int equals
	 * one of these two, and any other int, including the default 0, reads as not full.
	 */
	private static final int fullVersionProValue = 475931349;
	private static final int fullVersionFullValue = 612379411;

	private static final String processedMoviesCountKey = "processedMoviesCount";
	private static final String appLaunchCountKey = "appLaunchCount";
	private static final String lastProVersionReminderDateKey = "lastProVersionReminderDate";
	private static final String hdAdUnlockedKey = "hdAdUnlocked";
	private static final String watermarkAdUnlockedKey = "watermarkAdUnlocked";
	private static final String playerFeedbackClickedKey = "playerFeedbackClicked";

	private static final String fullVersionKey = "fullVersion";

	/**
	 * These four autoload values are cleared together by clearAutoloadState.
	 */
	private static final String autoloadProBuyHandlingNeededKey = "autoloadProBuyHandlingNeeded";
	private static final String autoloadExampleVideoIdKey = "autoloadExampleVideoId";
	private static final String autoloadPageKey = "autoloadPage";
	private static final String autoloadVideoUriKey = "autoloadVideoUri";

	private static final String ffmpegDownloadedKey = "ffmpegDownloaded";
	private static final String ffmpegUsedDecodersKey = "ffmpegUsedDecoders";
	private static final String ffmpegUsedEncodersKey = "ffmpegUsedEncoders";

	private static final String fullVersionFromSubscriptionKey = "fullVersionFromSubscription";
	private static final String subscriptionFreeTrialUsedKey = "subscriptionFreeTrialUsed";
	private static final String subscriptionPriceKey = "subscriptionPrice";
	private static final String subscriptionPriceMicrosKey = "subscriptionPriceMicros";
	private static final String fullVersionFromPromoKey = "fullVersionFromPromoSubscription";
	private static final String promoPriceKey = "promoSubscriptionPrice";
	private static final String promoPriceMicrosKey = "promoSubscriptionPriceMicros";
	/**
	 * End-time keys hold absolute epoch milliseconds, computed from a duration when they are set.
	 */
	private static final String promoEndTimeKey = "promoSubscriptionEndTime";
	private static final String fullVersionFromNewUserPromoKey = "fullVersionFromNewUserPromoSubscription";
	private static final String newUserPromoPriceKey = "NewUserPromoSubscriptionPrice";
	private static final String newUserPromoPriceMicrosKey = "NewUserPromoSubscriptionPriceMicros";
	private static final String newUserPromoEndTimeKey = "NewUserPromoSubscriptionEndTime";
	private static final String fullVersionFromQuarterKey = "fullVersionFromQuarterSubscription";
	private static final String quarterPriceKey = "quarterSubscriptionPrice";
	private static final String quarterPriceMicrosKey = "quarterSubscriptionPriceMicros";

	/**
	 * Returns true if the date of the last Pro Version reminder is today or later.
	 * @param context current context
	 * @return false if no reminder date is stored
	 */
	public static boolean isProVersionReminderDue(Context context){
		// An absent key yields the empty string, which parseDate cannot parse, so it returns null.
		String dateString = getPreferences(context).getString(lastProVersionReminderDateKey, "");
		Calendar lastDate = parseDate(dateString);
		if(lastDate == null){
			return false;
		} else {
			Calendar today = getCurrentCalendar();

			// Only year, month and day are compared, so a stored date equal to today gives 0 and
			// the reminder counts as due on the same day it was refreshed.
			int result = compareDates(lastDate, today);
			if(result >= 0){
				return true;
			} else{
				return false;
			}
		}
	}

	public static void refreshProVersionReminderDate(Context context){
		// Written with Locale.US in the same pattern parseDate uses, so the string can be read
		// back whatever the device locale is.
		String dateString = formatDate(getCurrentCalendar());
		getPreferences(context).edit().putString(lastProVersionReminderDateKey, dateString).commit();
	}

	public static boolean isHdAdUnlocked(Context context){
		return getPreferences(context).getBoolean(hdAdUnlockedKey, false);
	}

	public static void setHdAdUnlocked(Context context, boolean value){
		getPreferences(context).edit().putBoolean(hdAdUnlockedKey, value).commit();
	}

	public static boolean isWatermarkAdUnlocked(Context context){
		return getPreferences(context).getBoolean(watermarkAdUnlockedKey, false);
	}

	public static void setWatermarkAdUnlocked(Context context, boolean value){
		getPreferences(context).edit().putBoolean(watermarkAdUnlockedKey, value).commit();
	}

	public static boolean isPlayerFeedbackClicked(Context context){
		return getPreferences(context).getBoolean(playerFeedbackClickedKey, false);
	}

	public static void setPlayerFeedbackClicked(Context context, boolean value){
        // Unlike most setters here, this one uses apply, so it returns before the value reaches
        // disk.
        getPreferences(context).edit().putBoolean(playerFeedbackClickedKey, value).apply();
	}

	public static boolean isAutoloadProBuyHandlingNeeded(Context context){
		return getPreferences(context).getBoolean(autoloadProBuyHandlingNeededKey, false);
	}

	public static void setAutoloadProBuyHandlingNeeded(Context context, boolean value){
		getPreferences(context).edit().putBoolean(autoloadProBuyHandlingNeededKey, value).commit();
	}

	/**
	 * Returns null when no id is stored.
	 */
	public static String getAutoloadExampleVideoId(Context context){
		return getPreferences(context).getString(autoloadExampleVideoIdKey, null);
	}

	public static void setAutoloadExampleVideoId(Context context, String value){
		getPreferences(context).edit().putString(autoloadExampleVideoIdKey, value).commit();
	}

	public static String getAutoloadPage(Context context){
		return getPreferences(context).getString(autoloadPageKey, null);
	}

	public static void setAutoloadPage(Context context, String value){
		getPreferences(context).edit().putString(autoloadPageKey, value).commit();
	}

	public static Uri getAutoloadVideoUri(Context context){
		String result = getPreferences(context).getString(autoloadVideoUriKey, null);
		// A stored string is parsed back into a Uri, and an absent value stays null.
		return result != null ? Uri.parse(result) : null;
	}

	public static void setAutoloadVideoUri(Context context, Uri value){
		// A null Uri is written as a null string, which SharedPreferences treats as removing the
		// key, so the getter then returns null.
		getPreferences(context).edit().putString(autoloadVideoUriKey, value != null ? value.toString() : null).commit();
	}

	/**
	 * Each of the four setters commits its own edit, so the reset is four separate writes rather
	 * than one atomic edit.
	 */
	public static void clearAutoloadState(Context context){
		setAutoloadProBuyHandlingNeeded(context, false);
		setAutoloadExampleVideoId(context, null);
		setAutoloadVideoUri(context, null);
		setAutoloadPage(context, null);
	}

	public static boolean isFfmpegDownloaded(Context context){
		return getPreferences(context).getBoolean(ffmpegDownloadedKey, false);
	}

	public static void setFfmpegDownloaded(Context context, boolean value){
		getPreferences(context).edit().putBoolean(ffmpegDownloadedKey, value).commit();
	}

	public static Set<String> getFfmpegUsedDecoders(Context context) {
        // When nothing is stored, the caller gets a new empty HashSet.
        return getPreferences(context).getStringSet(ffmpegUsedDecodersKey, new HashSet<String>());
    }

	public static Set<String> getFfmpegUsedEncoders(Context context) {
        return getPreferences(context).getStringSet(ffmpegUsedEncodersKey, new HashSet<String>());
    }

	public static void setFfmpegUsedDecoders(Context context, Set<String> value) {
		getPreferences(context).edit().putStringSet(ffmpegUsedDecodersKey, value).commit();
    }

	public static void setFfmpegUsedEncoders(Context context, Set<String> value) {
		getPreferences(context).edit().putStringSet(ffmpegUsedEncodersKey, value).commit();
    }

	/**
	 * Increments the processed movies counter.
	 * @param context current context.
	 */
	public static void incrementProcessedMoviesCount(Context context){
		// Starts from the default 0, so the first call stores 1.
		int counter = getProcessedMoviesCount(context);
		counter++;
		getPreferences(context).edit().putInt(processedMoviesCountKey, counter).commit();
	}

	/**
	 * Returns the number of processed movies.
	 * @param context current context.
	 */
	public static int getProcessedMoviesCount(Context context){
		int result = getPreferences(context).getInt(processedMoviesCountKey, 0);
		return result;
	}

	public static void incrementAppLaunchCount(Context context){
		// Uses the same read-then-write increment as the processed movies counter, also starting
		// from 0.
		getPreferences(context).edit().putInt(appLaunchCountKey, getAppLaunchCount(context) + 1).commit();
	}

	public static int getAppLaunchCount(Context context){
		return getPreferences(context).getInt(appLaunchCountKey, 0);
	}

	public static boolean isFullVersion(Context context){
		int value = getPreferences(context).getInt(fullVersionKey, 0);
		return value == fullVersionProValue || value == fullVersionFullValue;
	}

	public static void setFullVersionFlag(Context context, boolean value){
		// True writes fullVersionProValue and false writes 0, overwriting whatever value was
		// stored before.
		getPreferences(context).edit().putInt(fullVersionKey, value ? fullVersionProValue : 0).commit();
	}

	public static void setFullVersion(Context context, boolean value){
		// A stored fullVersionProValue is left untouched, so this method can neither replace it
		// nor clear it; only setFullVersionFlag can. Otherwise true stores fullVersionFullValue
		// and false stores 0.
		if(getPreferences(context).getInt(fullVersionKey, 0) != fullVersionProValue) {
			getPreferences(context).edit().putInt(fullVersionKey, value ? fullVersionFullValue : 0).commit();
		}
	}

	/**
	 * Every notion of "today" in this class comes from here: the current time in the default time
	 * zone.
	 */
	protected static Calendar getCurrentCalendar(){
		return Calendar.getInstance();
	}

	/**
	 * Orders calendars by date alone: year first, then month, then day of month, returning the raw
	 * difference of the first field that differs. Two dates in the same year three months apart
	 * give plus or minus 3. The day difference counts only when both year and month match.
	 */
	private static class DateComparator implements Comparator<Calendar> {
		@Override
		public int compare(Calendar lhs, Calendar rhs) {
			if(lhs.get(Calendar.YEAR) != rhs.get(Calendar.YEAR)){
				return lhs.get(Calendar.YEAR) - rhs.get(Calendar.YEAR);
			} else if(lhs.get(Calendar.MONTH) != rhs.get(Calendar.MONTH)){
				return lhs.get(Calendar.MONTH) - rhs.get(Calendar.MONTH);
			} else{
				return lhs.get(Calendar.DAY_OF_MONTH) - rhs.get(Calendar.DAY_OF_MONTH);
			}
		}
	};

	/**
	 * The result is negative, zero or positive as date1 falls before, on or after date2.
	 */
	private static int compareDates(Calendar date1, Calendar date2){
		DateComparator comparator = new DateComparator();
		return comparator.compare(date1, date2);
	}

	private static final String dateFormatPattern = "yyyy-MM-dd";

	protected static String formatDate(Calendar date){
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads; SimpleDateFormat itself is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern, Locale.US);
		String dateString = formatter.format(date.getTime());
		return dateString;
	}

	protected static Calendar parseDate(String dateString) throws IllegalArgumentException{
		// Any failure, including the empty default string or a null argument, is logged and
		// returned as null rather than thrown, despite the throws clause. A parsed date lands at
		// midnight in the default time zone.
		Calendar calendar = Calendar.getInstance();
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern, Locale.US);
			Date date = formatter.parse(dateString);
			calendar.setTime(date);
			return calendar;
		} catch (Exception e) {
			Log.i("UsageManager", "dateFromString exception: "+e.getMessage());
			return null;
		}
	}

	private static final String menuExamplesPrecachePrefix = "menuExamplesPrecacheVideo_";

	public static boolean isMenuExamplesPrecacheVideo(Context context, VideoEditorExamples.VideoItem item) {
		// Keyed per video id, and defaults to true, so an id reads as true until it is explicitly
		// set to false.
		return getPreferences(context).getBoolean(menuExamplesPrecachePrefix + item.videoId, true);
	}

	public static void setMenuExamplesPrecacheVideo(Context context, VideoEditorExamples.VideoItem item, boolean value) {
		getPreferences(context).edit().putBoolean(menuExamplesPrecachePrefix + item.videoId, value).commit();
	}

	private static final String menuExamplesLikedVideosKey = "menuExamplesLikedVideos";
	private static final String likedVideosSeparator = ";";

	public static LinkedHashSet<String> getMenuExamplesLikedVideos(Context context) {
		LinkedHashSet<String> result = null;
		String savedLikedVideos = getPreferences(context).getString(menuExamplesLikedVideosKey, "");
		// Splitting the empty default on ';' returns one empty token, so when nothing is saved the
		// set holds a single empty string rather than being empty.
		String[] tokens = savedLikedVideos.split(likedVideosSeparator);
		result = new LinkedHashSet<String>(Arrays.asList(tokens));
		return result;
	}

	/**
	 * Joins the video ids with ';' in the set's iteration order, then drops the trailing
	 * separator. An empty set stores an empty string.
	 */
	public static void saveMenuExamplesLikedVideos(Context context, LinkedHashSet<VideoEditorExamples.VideoItem> likedVideos) {
		StringBuilder savedLikedVideos = new StringBuilder();
		for(VideoEditorExamples.VideoItem likedVideo : likedVideos) {
			savedLikedVideos.append(likedVideo.videoId);
			savedLikedVideos.append(likedVideosSeparator);
		}
		if(savedLikedVideos.length()>0) {
			savedLikedVideos.deleteCharAt(savedLikedVideos.length()-1);
		}

		getPreferences(context).edit().putString(menuExamplesLikedVideosKey, savedLikedVideos.toString()).commit();
	}

	private static final String menuExamplesTutorialShownKey = "menuExamplesTutorialShowed";

	public static boolean isMenuExamplesTutorialShown(Context context) {
		return getPreferences(context).getBoolean(menuExamplesTutorialShownKey, false);
	}

	public static void setMenuExamplesTutorialShown(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(menuExamplesTutorialShownKey, value).commit();
	}

	private static final String menuExamplesFeedbackClickedKey = "menuExamplesFeedbackClicked";

	public static boolean isMenuExamplesFeedbackClicked(Context context) {
		return getPreferences(context).getBoolean(menuExamplesFeedbackClickedKey, false);
	}

	public static void setMenuExamplesFeedbackClicked(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(menuExamplesFeedbackClickedKey, value).commit();
	}

	private static final String menuExamplesFeedbackClosedCountKey = "menuExamplesFeedbackClosedCount";

	public static int getMenuExamplesFeedbackClosedCount(Context context) {
		return getPreferences(context).getInt(menuExamplesFeedbackClosedCountKey, 0);
	}

	public static void incrementMenuExamplesFeedbackClosedCount(Context context) {
		getPreferences(context).edit().putInt(menuExamplesFeedbackClosedCountKey, getMenuExamplesFeedbackClosedCount(context) + 1).commit();
	}

	private static final String examplesUnlockedKey = "examplesUnlocked";
	/**
	 * The stored int must equal examplesUnlockedValue to read as unlocked; an absent key defaults
	 * to examplesLockedValue, so a fresh install reads as locked.
	 */
	private static final int examplesUnlockedValue = 1084218419;
	private static final int examplesLockedValue = 32189748;

	public static boolean isExamplesUnlocked(Context context) {
		int value = getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue);
		return value == examplesUnlockedValue;
	}

	public static void unlockExamplesIfNeeded(Context context) {
		// Acts only while the stored value is still the locked default, so the first call fixes
		// the value. With at least one processed movie it writes examplesUnlockedValue; otherwise
		// it writes 1. Since 1 matches neither constant, later calls skip this branch and
		// isExamplesUnlocked returns false.
		int examplesUnlockedCurrentValue = getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue);
		if(examplesUnlockedCurrentValue == examplesLockedValue) {
			int newValue = getProcessedMoviesCount(context) > 0 ? examplesUnlockedValue : 1;
			getPreferences(context).edit().putInt(examplesUnlockedKey, newValue).commit();
		}
	}

	public static void setFullVersionFromSubscription(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(fullVersionFromSubscriptionKey, value).apply();
	}

	public static boolean isFullVersionFromSubscription(Context context) {
		return getPreferences(context).getBoolean(fullVersionFromSubscriptionKey, false);
	}

	public static void setFullVersionFromQuarter(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(fullVersionFromQuarterKey, value).apply();
	}

	public static boolean isFullVersionFromQuarter(Context context) {
		return getPreferences(context).getBoolean(fullVersionFromQuarterKey, false);
	}

	public static void setFullVersionFromPromo(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(fullVersionFromPromoKey, value).apply();
	}

	public static boolean isFullVersionFromPromo(Context context) {
		return getPreferences(context).getBoolean(fullVersionFromPromoKey, false);
	}

	public static void setSubscriptionFreeTrialUsed(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(subscriptionFreeTrialUsedKey, value).apply();
	}

	public static boolean isSubscriptionFreeTrialUsed(Context context) {
		return getPreferences(context).getBoolean(subscriptionFreeTrialUsedKey, false);
	}

	public static void setSubscriptionPrice(Context context, String value) {
		getPreferences(context).edit().putString(subscriptionPriceKey, value).apply();
	}

	/**
	 * Returns null until a price string has been saved.
	 */
	public static String getSubscriptionPrice(Context context) {
		return getPreferences(context).getString(subscriptionPriceKey, null);
	}

	/**
	 * Stored as a long; the getter returns 0 when nothing has been saved.
	 */
	public static void setSubscriptionPriceMicros(Context context, long value) {
		getPreferences(context).edit().putLong(subscriptionPriceMicrosKey, value).apply();
	}

	public static long getSubscriptionPriceMicros(Context context) {
		return getPreferences(context).getLong(subscriptionPriceMicrosKey, 0);
	}

	public static void setPromoPrice(Context context, String value) {
		getPreferences(context).edit().putString(promoPriceKey, value).apply();
	}

	public static String getPromoPrice(Context context) {
		return getPreferences(context).getString(promoPriceKey, null);
	}

	public static void setPromoPriceMicros(Context context, long value) {
		getPreferences(context).edit().putLong(promoPriceMicrosKey, value).apply();
	}

	public static long getPromoPriceMicros(Context context) {
		return getPreferences(context).getLong(promoPriceMicrosKey, 0);
	}

	public static void setPromoEndTime(Context context, long value) {
		// The value is a duration in milliseconds from now, not an absolute time; for example,
		// 86400000 stores now plus one day.
		long endTime = System.currentTimeMillis() + value;
		getPreferences(context).edit().putLong(promoEndTimeKey, endTime).apply();
	}

	public static long getPromoEndTime(Context context) {
		return getPreferences(context).getLong(promoEndTimeKey, 0);
	}

	public static boolean isPromoActive(Context context) {
		// With the default end time of 0 this is false, because the current time is past the
		// epoch. The end instant itself still counts as active.
		return System.currentTimeMillis() <= getPromoEndTime(context);
	}

	public static void setQuarterPrice(Context context, String value) {
		getPreferences(context).edit().putString(quarterPriceKey, value).apply();
	}

	public static String getQuarterPrice(Context context) {
		return getPreferences(context).getString(quarterPriceKey, null);
	}

	public static void setQuarterPriceMicros(Context context, long value) {
		getPreferences(context).edit().putLong(quarterPriceMicrosKey, value).apply();
	}

	public static long getQuarterPriceMicros(Context context) {
		return getPreferences(context).getLong(quarterPriceMicrosKey, 0);
	}

	public static void setFullVersionFromNewUserPromo(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(fullVersionFromNewUserPromoKey, value).apply();
	}

	public static boolean isFullVersionFromNewUserPromo(Context context) {
		return getPreferences(context).getBoolean(fullVersionFromNewUserPromoKey, false);
	}

	public static void setNewUserPromoPrice(Context context, String value) {
		getPreferences(context).edit().putString(newUserPromoPriceKey, value).apply();
	}

	public static String getNewUserPromoPrice(Context context) {
		return getPreferences(context).getString(newUserPromoPriceKey, null);
	}

	public static void setNewUserPromoPriceMicros(Context context, long value) {
		getPreferences(context).edit().putLong(newUserPromoPriceMicrosKey, value).apply();
	}

	public static long getNewUserPromoPriceMicros(Context context) {
		return getPreferences(context).getLong(newUserPromoPriceMicrosKey, 0);
	}

	public static void setNewUserPromoEndTime(Context context, long value) {
		// Follows the same relative-duration rule as setPromoEndTime, so the end time is now plus
		// value.
		long endTime = System.currentTimeMillis() + value;
		getPreferences(context).edit().putLong(newUserPromoEndTimeKey, endTime).apply();
	}

	public static long getNewUserPromoEndTime(Context context) {
		return getPreferences(context).getLong(newUserPromoEndTimeKey, 0);
	}

	public static boolean isNewUserPromoActive(Context context) {
		return System.currentTimeMillis() <= getNewUserPromoEndTime(context);
	}

	private static final String exampleUnlockedPrefix = "exampleUnlocked_";

	/**
	 * These two per-id accessors are the only synchronized methods in the class. They lock on the
	 * UsageManager class, so they exclude each other but not the other accessors.
	 */
	public static synchronized boolean isExampleUnlocked(Context context, String id) {
		return getPreferences(context).getBoolean(exampleUnlockedPrefix + id, false);
	}

	public static synchronized void setExampleUnlocked(Context context, String id, boolean value) {
		getPreferences(context).edit().putBoolean(exampleUnlockedPrefix + id, value).commit();
	}

	private static final String idSeparator = ";";
	private static final String retentionIdsShownKey = "retentionNotificationsIdsShowed";
	private static final String retentionLastShowKey = "retentionNotificationsLastShow";
	private static final String retentionLastUpdateKey = "retentionNotificationsLastUpdate";
	private static final String retentionTimeElapsedKey = "retentionNotificationsTimeElapsed";

	public static List<String> getRetentionIdsShown(Context context) {
		// Ids are stored as one ';'-joined string. An empty stored value splits into a single
		// empty token, so the list then has one empty element.
		String value = getPreferences(context).getString(retentionIdsShownKey, "");
		String[] tokens = value.split(idSeparator);
		return new ArrayList<String>(Arrays.asList(tokens));
	}

	public static void addRetentionIdShown(Context context, String id) {
		// Removing before adding moves an id that was already shown to the end, so the string is
		// ordered by latest show and has no duplicates; for example, stored a;b;c plus a gives
		// b;c;a.
		Set<String> ids = new LinkedHashSet<String>(getRetentionIdsShown(context));
		ids.remove(id);
		ids.add(id);

		StringBuilder value = new StringBuilder();
		for(String savedId : ids) {
			value.append(savedId);
			value.append(idSeparator);
		}
		if(value.length() > 0) {
			value.deleteCharAt(value.length() - 1);
		}

		getPreferences(context).edit().putString(retentionIdsShownKey, value.toString()).commit();
	}

	public static long getRetentionLastShow(Context context) {
		return getPreferences(context).getLong(retentionLastShowKey, 0);
	}

	public static void setRetentionLastShow(Context context, long value) {
		getPreferences(context).edit().putLong(retentionLastShowKey, value).commit();
	}

	public static long getRetentionLastUpdate(Context context) {
		return getPreferences(context).getLong(retentionLastUpdateKey, 0);
	}

	public static void setRetentionLastUpdate(Context context, long value) {
		getPreferences(context).edit().putLong(retentionLastUpdateKey, value).commit();
	}

	public static long getRetentionTimeElapsed(Context context) {
		return getPreferences(context).getLong(retentionTimeElapsedKey, 0);
	}

	public static void addRetentionTimeElapsed(Context context, long elapsed) {
		// Keeps a running total: each call adds elapsed to the stored sum, which starts at 0.
		long fullElapsed = getRetentionTimeElapsed(context) + elapsed;
		getPreferences(context).edit().putLong(retentionTimeElapsedKey, fullElapsed).commit();
	}

	private static final String removeWatermarkAdUnlockedKey = "removeWatermarkAdUnlocked";
	private static final String removeWatermarkUnlockTimesKey = "lastRemoveWatermarkUnlockTimes";

	/**
	 * Times are comma-separated longs. Tokens that fail to parse are skipped silently, duplicates
	 * collapse in the set, and an empty stored string gives an empty set.
	 */
	public static LinkedHashSet<Long> getRemoveWatermarkUnlockTimes(Context context) {
		LinkedHashSet<Long> result = new LinkedHashSet<Long>();
		String savedTimes = getPreferences(context).getString(removeWatermarkUnlockTimesKey, "");
		if(!TextUtils.isEmpty(savedTimes)) {
			String[] tokens = savedTimes.split(",");
			for(String token : tokens) {
				try {
					result.add(Long.parseLong(token));
				} catch(Throwable t) {}
			}
		}
		return result;
	}

	/**
	 * Joins the times with commas in iteration order and trims the trailing comma. Null or empty
	 * input stores an empty string, which reads back as an empty set.
	 */
	protected static void saveRemoveWatermarkUnlockTimes(Context context, LinkedHashSet<Long> unlockTimes) {
		StringBuilder result = new StringBuilder();
		if(unlockTimes != null && !unlockTimes.isEmpty()) {
			for(Long unlockTime : unlockTimes) {
				result.append(unlockTime);
				result.append(",");
			}
			result.deleteCharAt(result.length()-1);
		}
		getPreferences(context).edit().putString(removeWatermarkUnlockTimesKey, result.toString()).commit();
	}

	/**
	 * Returns true if new time was added
	 */
	public static boolean addRemoveWatermarkUnlockTime(Context context, long newTime, int limit) {
		// Re-adding an existing time keeps its old position in the LinkedHashSet, and the result
		// is then false. The loop drops entries from the front, the oldest inserted, until at most
		// limit remain: with [10, 20, 30], newTime 40 and limit 3, it saves [20, 30, 40] and
		// returns true. A limit of 0 or below empties the set, but the result still reports
		// whether newTime was new.
		LinkedHashSet<Long> savedRemoveWatermarkUnlockTimes = getRemoveWatermarkUnlockTimes(context);
		boolean result = !savedRemoveWatermarkUnlockTimes.contains(newTime);
		savedRemoveWatermarkUnlockTimes.add(newTime);
		while (savedRemoveWatermarkUnlockTimes.size() > limit) {
			Long removed = savedRemoveWatermarkUnlockTimes.iterator().next();
			savedRemoveWatermarkUnlockTimes.remove(removed);
		}
		saveRemoveWatermarkUnlockTimes(context, savedRemoveWatermarkUnlockTimes);
		return result;
	}

	public static boolean isRemoveWatermarkAdUnlocked(Context context) {
		return getPreferences(context).getBoolean(removeWatermarkAdUnlockedKey, false);
	}

	public static void setRemoveWatermarkAdUnlocked(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(removeWatermarkAdUnlockedKey, value).commit();
	}

	private static final String menuReturnCountKey = "menuReturnCount";

	public static int getMenuReturnCount(Context context) {
		return getPreferences(context).getInt(menuReturnCountKey, 0);
	}

	public static void incrementMenuReturnCount(Context context) {
		// Uses the same read-then-write increment as the other counters, starting from 0.
		getPreferences(context).edit().putInt(menuReturnCountKey, getMenuReturnCount(context) + 1).commit();
	}

	protected static SharedPreferences getPreferences(Context context){
		// Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
		return context.getSharedPreferences(preferencesName, 0);
	}
}
