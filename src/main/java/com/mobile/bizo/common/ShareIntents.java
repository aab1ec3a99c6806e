/*
 * Builds ACTION_SEND intents aimed at particular apps for sharing an image or video URI. Every
 * create method goes through buildShareIntent. That method fills in the extras, sets the target
 * package to the primary one if it is installed and otherwise to the fallback, and returns null
 * when no activity can handle the result. getShareTargets gathers the intents that resolve and
 * pairs each with a drawable resource id.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.videolibrary.R;

import java.util.ArrayList;
import java.util.List;

public class ShareIntents {

	/**
	 * Pairs a ready intent with a resource id. In the callers shown, that id is always a drawable
	 * selector.
	 */
	public static class ShareTarget {
		public final Intent intent;
		public final int titleResId;

		public ShareTarget(Intent intent, int titleResId) {
			this.intent = intent;
			this.titleResId = titleResId;
		}
	}

	public static final String packageAndroidMail = "com.android.mail";
	public static final String packageAndroidMms = "com.android.mms";
	public static final String packageBluetooth = "com.android.bluetooth";
	public static final String packageFacebook = "com.facebook.katana";
	public static final String packageGmail = "com.google.android.gm";
	public static final String packageGooglePlus = "com.google.android.apps.plus";
	public static final String packageGoogleTalk = "com.google.android.talk";
	public static final String packageYouTube = "com.google.android.youtube";
	public static final String packageInstagram = "com.instagram.android";
	public static final String packageTikTok = "com.ss.android.ugc.trill";
	public static final String packageMusically = "com.zhiliaoapp.musically";

	/**
	 * Skips null intents, so apps that aren't installed never become targets. The boolean result
	 * reports whether a target was added.
	 */
	private static boolean addShareTarget(List<ShareTarget> shareTargets, Intent intent, int titleResId) {
		if (intent != null) {
			shareTargets.add(new ShareTarget(intent, titleResId));
			return true;
		}
		return false;
	}

	/**
	 * Safe to call with null. resolveActivity returns null when no installed activity matches,
	 * including when the package set on the intent has no matching activity.
	 */
	public static boolean isIntentResolvable(Context context, Intent intent) {
		return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Passes null for both packages. Unlike getShareTargets, it wraps the intent in a ShareTarget
	 * even when the intent is null.
	 */
	public static ShareTarget createOtherShareTarget(Context context, Uri imageUri, String subject, String text) {
		return new ShareTarget(createShareIntent(context, imageUri, true, subject, text, null, null),
				R.drawable.share_other_selector);
	}

	public static final String mimePng = "image/png";
	public static final String mimeVideo = "video/*";

	/**
	 * Shortcut for buildShareIntent with the image/png type.
	 */
	private static Intent createShareIntent(Context context, Uri imageUri, boolean addEmail, String subject,
			String text, String primaryPackage, String fallbackPackage) {
		return buildShareIntent(context, imageUri, addEmail, subject, text, primaryPackage, fallbackPackage, mimePng);
	}

	/**
	 * When addEmail is set, EXTRA_EMAIL gets an empty string. The subject is added only when it is
	 * non-null. The text defaults to an empty string, and the URI always goes into EXTRA_STREAM.
	 * For createEmailIntent, the intent targets packageGmail if getPackageInfo finds it and
	 * packageAndroidMail otherwise. If neither can handle it, the method returns null.
	 */
	private static Intent buildShareIntent(Context context, Uri imageUri, boolean addEmail, String subject,
			String text, String primaryPackage, String fallbackPackage, String mimeType) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
		if (addEmail) {
			shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
		}
		if (subject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		try {
			context.getPackageManager().getPackageInfo(primaryPackage, 0);
			shareIntent.setPackage(primaryPackage);
		} catch (PackageManager.NameNotFoundException e) {
			shareIntent.setPackage(fallbackPackage);
		}

		return !isIntentResolvable(context, shareIntent) ? null : shareIntent;
	}

	/**
	 * Tries the create methods for packageInstagram, packageFacebook, packageGooglePlus, email and
	 * MMS, always in that order. Targets that don't resolve are left out, so the list may be
	 * empty. Bluetooth, TikTok and YouTube are never included.
	 */
	public static List<ShareTarget> getShareTargets(Context context, Uri imageUri, String subject, String text) {
		List<ShareTarget> result = new ArrayList<ShareIntents.ShareTarget>();
		addShareTarget(result, createInstagramIntent(context, imageUri, subject, text), R.drawable.share_instagram_selector);
		addShareTarget(result, createFacebookIntent(context, imageUri, subject, text), R.drawable.share_fb_selector);
		addShareTarget(result, createGooglePlusIntent(context, imageUri, text), R.drawable.share_gplus_selector);
		addShareTarget(result, createEmailIntent(context, imageUri, subject, text), R.drawable.share_email_selector);
		addShareTarget(result, createMmsIntent(context, imageUri, text), R.drawable.share_mms_selector);
		return result;
	}

	/**
	 * The subject argument is placed in the text position, so it ends up in EXTRA_TEXT, and no
	 * EXTRA_SUBJECT or EXTRA_EMAIL is added.
	 */
	public static Intent createBluetoothIntent(Context context, Uri imageUri, String subject) {
		return createShareIntent(context, imageUri, false, null, subject, packageBluetooth, "");
	}

	public static Intent createEmailIntent(Context context, Uri imageUri, String subject, String text) {
		return createShareIntent(context, imageUri, true, subject, text, packageGmail, packageAndroidMail);
	}

	/**
	 * subject becomes EXTRA_SUBJECT and subject2 becomes EXTRA_TEXT; no EXTRA_EMAIL is added.
	 */
	public static Intent createFacebookIntent(Context context, Uri imageUri, String subject, String subject2) {
		return createFacebookIntentWithType(context, imageUri, subject, subject2, mimePng);
	}

	public static Intent createFacebookIntentWithType(Context context, Uri imageUri, String subject, String subject2,
			String mimeType) {
		return buildShareIntent(context, imageUri, false, subject, subject2, packageFacebook, "", mimeType);
	}

	public static Intent createGooglePlusIntent(Context context, Uri imageUri, String shareText) {
		return createShareIntent(context, imageUri, true, null, shareText, packageGooglePlus, "");
	}

	/**
	 * fbShareText becomes EXTRA_SUBJECT, imageBrand becomes EXTRA_TEXT, and EXTRA_EMAIL is also
	 * added.
	 */
	public static Intent createInstagramIntent(Context context, Uri imageUri, String fbShareText, String imageBrand) {
		return createInstagramIntentWithType(context, imageUri, fbShareText, imageBrand, mimePng);
	}

	public static Intent createInstagramIntentWithType(Context context, Uri imageUri, String fbShareText,
			String imageBrand, String mimeType) {
		return buildShareIntent(context, imageUri, true, fbShareText, imageBrand, packageInstagram, "", mimeType);
	}

	/**
	 * Falls back to packageGoogleTalk when packageAndroidMms isn't installed.
	 */
	public static Intent createMmsIntent(Context context, Uri imageUri, String tattooIntroductionText) {
		return createShareIntent(context, imageUri, true, null, tattooIntroductionText, packageAndroidMms,
				packageGoogleTalk);
	}

	public static Intent createTikTokIntent(Context context, Uri videoUri) {
		return buildShareIntent(context, videoUri, false, null, null, packageTikTok, packageMusically, mimeVideo);
	}
	
	/**
	 * subject becomes EXTRA_SUBJECT and title becomes EXTRA_TEXT.
	 */
	public static Intent createYouTubeIntent(Context context, Uri videoUri, String subject, String title) {
		return buildShareIntent(context, videoUri, false, subject, title, packageYouTube, "", mimeVideo);
	}

	/**
	 * The private constructor blocks instantiation, since all members are static.
	 */
	private ShareIntents() {
	}
}
