/*
 * Layers consent, age, permission, upgrade and onboarding dialogs on top of the billing activity
 * it extends. Consent and age answers persist in one private SharedPreferences file through static
 * getters and setters, so other code can read them with only a Context. The public show and
 * request methods check those stored values, then call showDialog with an id. onCreateDialog maps
 * each id to a static builder, and onPrepareDialog adjusts cancelability and styling before each
 * display. Permission requests are tracked by a rotating request code in a callback map that
 * onRequestPermissionsResult drains, and the User Messaging Platform consent form is requested and
 * shown in sequence only when the app enables its extra feature.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.KeyTask.KeyStatus;
import com.mobile.bizo.key.UnlockActivity.UnlockError;
import com.mobile.bizo.key.UnlockActivity.UnlockListener;

import com.mobile.bizo.videolibrary.R;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses learn about answers by overriding onConsentAccepted and onAgeSelected, and can set
 * the age list's text color through getDefaultAgeSelection.
 */
public abstract class CommonDialogActivity extends AmazonBillingActivity {
	/**
	 * Age brackets in display order, oldest first. The ordinal is the list position used by the
	 * age dialog and saved across recreation, and the constant name is what setUserAge stores, so
	 * reordering changes restored positions and renaming makes stored ages unreadable.
	 */
	public static enum AgeGroup {
		_18_AND_MORE(R.string.userage_18_more),
		_16_17(R.string.userage_16_17),
		_12_15(R.string.userage_12_15),
		_7_11(R.string.userage_7_11),
		_0_6(R.string.userage_0_6);

		/**
		 * String resource shown for this bracket in the age list in place of the enum name.
		 */
		public final int stringResId;

		private AgeGroup(int stringResId) {
			this.stringResId = stringResId;
		}

		/**
		 * Only the first bracket counts as adult.
		 */
		public boolean isAdult() {
			return this == _18_AND_MORE;
		}
	}

	/**
	 * Name of the private preferences file that holds every persisted flag and the stored age.
	 */
	private static final String PREFS_NAME = "CookiesPreferences";
	private static final String KEY_ACCEPTED = "Accepted";
	private static final String KEY_GDPR_ACCEPTED = "gdprAccepted";
	private static final String KEY_GDPR_ONLY_TOS = "gdprOnlyToS";
	private static final String KEY_PERSONALIZED_ADS = "personalizedAdsAccepted";
	private static final String KEY_ONBOARDING_SHOWED = "onboardingShowed";
	/**
	 * These two keys live in the saved-instance Bundle, not in preferences.
	 */
	private static final String KEY_RESTORE_UPGRADE_DIALOG = "restoreUpgradeDialog";
	private static final String KEY_RESTORE_AGE_POSITION = "restoreSelectedUserAgePosition";
	private static final String KEY_USER_AGE = "userAge";
	/**
	 * Keys for dialog argument Bundles, read back in onCreateDialog and onPrepareDialog.
	 */
	private static final String KEY_CANCELABLE = "cancelable";
	private static final String KEY_SELECTION = "selection";

	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; a subclass handling its own ids must
	 * avoid these values.
	 */
	protected static final int DIALOG_PLACEHOLDER = 48912421;
	protected static final int DIALOG_UPGRADE = 48912422;
	protected static final int DIALOG_GDPR = 48912423;
	protected static final int DIALOG_AGE = 48912424;
	protected static final int DIALOG_BILLING_CONSENT = 48912425;
	private static final int DIALOG_ONBOARDING = 48912426;

	/**
	 * Request codes cycle through 0 to 1023, so a pending callback is overwritten only if 1024
	 * further requests are issued before its result arrives.
	 */
	private static final int MAX_PENDING_REQUESTS = 1024;
	
	/**
	 * Lower-case two-letter codes matched by isEuCountry after the detected country is lower-cased
	 * in the US locale.
	 */
	public static final String[] EU_COUNTRY_CODES = {
		"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", 
		"gb", "us"
	};
		

	
	/**
	 * Shared by every static accessor below, so all flags land in the same file.
	 */
	private static SharedPreferences getPrefs(Context context) {
	    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * apply writes to disk asynchronously, but the new value is visible to the next read in this
	 * process at once.
	 */
	public static void setAccepted(Context context, boolean value) {
	    getPrefs(context).edit().putBoolean(KEY_ACCEPTED, value).apply();
	}
	
	public static boolean isAccepted(Context context) {
	    // Defaults to false, so a fresh install reports not accepted.
	    return getPrefs(context).getBoolean(KEY_ACCEPTED, false);
	}
	
	/**
	 * A country missing from the list returns false; a null country returns true.
	 */
	public static boolean isEuCountry(Context context) {
		String country = CountryUtil.getCountry(context);
		if(country == null) {  // unknown country is treated as requiring consent
			return true;
		}

		// Example: "FR" becomes "fr", which is in the list, so true; "br" is not, so false.
		return Arrays.asList(EU_COUNTRY_CODES).contains(country.toLowerCase(Locale.US));
	}

		
	public static void setGdprAccepted(Context context, boolean value) {
	    getPrefs(context).edit().putBoolean(KEY_GDPR_ACCEPTED, value).apply();
	}
	
	public static boolean isGdprAccepted(Context context) {
	    return getPrefs(context).getBoolean(KEY_GDPR_ACCEPTED, false);
	}

	public static boolean isGdprRequired(Context context) {
		// Uses the same country test as isEuCountry, including true for an unknown country.
		return isEuCountry(context);
	}
	
	public static void setOnboardingShown(Context context, boolean value) {
	    getPrefs(context).edit().putBoolean(KEY_ONBOARDING_SHOWED, value).apply();
	}
	
	public static boolean isOnboardingShown(Context context) {
	    return getPrefs(context).getBoolean(KEY_ONBOARDING_SHOWED, false);
	}
	
	public static void setPersonalizedAdsAccepted(Context context, boolean value) {
	    getPrefs(context).edit().putBoolean(KEY_PERSONALIZED_ADS, value).apply();
	}
	
	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getPrefs(context).getBoolean(KEY_PERSONALIZED_ADS, false);
	}
	
	/**
	 * Ads are allowed outright when the extra feature is off; otherwise the answer comes from the
	 * consent information's canRequestAds.
	 */
	public static boolean canRequestAds(Context context) {
		AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
		return !app.isExtraFeatureEnabled() || UserMessagingPlatform.getConsentInformation(context).canRequestAds();
	}
	
	public static void setUserAge(Context context, AgeGroup ageGroup) {
		// Stores the constant name for getUserAge to parse back with valueOf; ageGroup must be
		// non-null because name() is called on it.
		getPrefs(context).edit().putString(KEY_USER_AGE, ageGroup.name()).apply();
	}
	
	public static AgeGroup getUserAge(Context context) {
		try {
			// The empty default makes valueOf throw IllegalArgumentException when nothing is
			// stored, which becomes null; an unrecognized stored name also yields null.
			String ageGroup = getPrefs(context).getString(KEY_USER_AGE, "");
			return AgeGroup.valueOf(ageGroup);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}
	
	public static boolean isAdult(Context context) {
		AgeGroup ageGroup = getUserAge(context);
		// False when no age is stored.
		return ageGroup != null && ageGroup.isAdult();
	}

	public static AlertDialog createInfoDialog(Activity activity) {
		return buildInfoDialog(activity, R.string.info_popup_message, android.R.string.ok);
	}

	/**
	 * Clicking the button stores acceptance; cancelling, such as with Back, finishes the whole
	 * activity, and touches outside are ignored, so the user can only accept or leave.
	 */
	public static AlertDialog buildInfoDialog(final Activity activity, int messageResId, int buttonResId) {
		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setMessage(messageResId)
			.setPositiveButton(buttonResId, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					setAccepted(activity, true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					activity.finish();
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(false);
		// The message view exists only once the dialog is shown, so its links are made clickable
		// in the show listener.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});

		return dialog;
	}
	
	public static AlertDialog createGdprDialog(Activity activity) {
		return createGdprDialogWithOptions(activity, false);
	}
	
	/**
	 * With gdprOnlyToS the dialog omits the partner paragraph and the disagree button, and
	 * agreeing sets only the GDPR flag, leaving the personalized-ads flag unchanged.
	 */
	public static AlertDialog createGdprDialogWithOptions(final Activity activity, final boolean gdprOnlyToS) {
		return buildGdprDialog(activity, gdprOnlyToS, !gdprOnlyToS,
			new Runnable() {
				@Override
				public void run() {
					setGdprAccepted(activity, true);
					if(!gdprOnlyToS) {
						setPersonalizedAdsAccepted(activity, true);
					}
					if(activity instanceof CommonDialogActivity) {
						((CommonDialogActivity) activity).onConsentAccepted();
					}
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// Disagreeing still marks GDPR as answered, so the dialog is not offered
					// again, and records personalized ads as refused.
					setGdprAccepted(activity, true);
					setPersonalizedAdsAccepted(activity, false);
					if(activity instanceof CommonDialogActivity) {
						((CommonDialogActivity) activity).onConsentAccepted();
					}
				}
			});
	}
	
	/**
	 * Builds the text from the app's HTML GDPR message and, unless onlyToS, appends a partner
	 * paragraph filled from three resource strings and the partner policy URL. Both runnables may
	 * be null. The dialog cannot be dismissed without a button press.
	 */
	public static AlertDialog buildGdprDialog(final Activity activity, boolean onlyToS, boolean withDisagree, final Runnable onAgree, final Runnable onDisagree) {
		CharSequence message = Html.fromHtml(((AppLibraryApp) activity.getApplication()).getGdprMessage());
		if (!onlyToS) {
			String url = ((AppLibraryApp) activity.getApplication()).getAdPartnersPolicyUrl();
			CharSequence partnerPolicy = Html.fromHtml(activity.getString(R.string.gdpr_personalized_data_base,
					activity.getString(R.string.gdpr_personalized_data_1), activity.getString(R.string.gdpr_personalized_data_2),
					activity.getString(R.string.gdpr_personalized_data_3), url));

			// TextUtils.concat keeps the spans of both HTML results, so links from either part
			// stay clickable.
			message = TextUtils.concat(message, "\n\n", partnerPolicy);
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(R.string.gdpr_agree, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(onAgree != null) {
								onAgree.run();
							}
						}
					})
					.setCancelable(false);

		// Without the negative button the dialog can only be closed by agreeing.
		if (withDisagree) {
			builder.setNegativeButton(R.string.gdpr_disagree, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onDisagree != null) {
						onDisagree.run();
					}
				}
			});
		}

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

				// Restrict the dialog to 75% of the screen height in portrait
				if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
					return; // Nothing to do
				}

				// Example: on a 2000-pixel-tall portrait screen the cap is 1500 pixels; a decor
				// view 1800 pixels tall is set to 1500, while a 1200-pixel one is left alone.
				int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.75f);
				if (dialog.getWindow().getDecorView().getHeight() > maxHeight) {
					WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
					// Copying the current attributes keeps the width the window already has when
					// only the height is capped.
					wlp.copyFrom(dialog.getWindow().getAttributes());

					dialog.getWindow().setLayout(wlp.width, maxHeight);
				}
			}
		});

		return dialog;
	}
	
	/**
	 * Either answer stores the selected age, marks GDPR accepted, sets personalized ads to true
	 * for accept or false for decline, and then notifies the activity.
	 */
	public static AgeDialog createConsentPopup(final Activity activity) {
		final AgeDialog dialog = new AgeDialog(activity);
		dialog.setListener(new AgeDialog.Listener() {
			@Override
			public void onAccept(AgeDialog dialog) {
				handleResult(dialog, true);
			}

			@Override
			public void onDecline(AgeDialog dialog) {
				handleResult(dialog, false);
			}
			
			void handleResult(final AgeDialog dialog, boolean showsPersonalizedAds) {
				setUserAge(activity, dialog.getSelectedGroup());
				setGdprAccepted(activity, true);
				setPersonalizedAdsAccepted(activity, showsPersonalizedAds);

				if (activity instanceof CommonDialogActivity) {
					((CommonDialogActivity) activity).onConsentAccepted();
				}

				// Dismissal is posted to the current thread's message queue, so it runs only after
				// onConsentAccepted and the rest of this callback have returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		});
		
		return dialog;
	}

	/**
	 * List position picked in the age dialog but not yet confirmed, or -1 for none. It is saved
	 * and restored across recreation so the pick survives rotation, and reset to -1 on
	 * confirmation.
	 */
	protected int selectedAgePosition = -1;
	
	public AlertDialog createCurrentAgeDialog() {
		// The value from getDefaultAgeSelection is passed as the list text color; null keeps the
		// default color.
		return createAgeDialogWithColor(this, getDefaultAgeSelection());
	}
	
	public static AlertDialog createAgeDialog(Activity activity) {
		return createAgeDialogWithColor(activity, null);
	}

	public static AlertDialog createAgeDialogWithColor(Activity activity, final Integer textColor) {
		return createAgeDialogWithSelection(activity, textColor, false);
	}

	/**
	 * Starts from the activity's unconfirmed pick; with selectCurrent, that is replaced by the
	 * stored age's position when an age is stored.
	 */
	public static AlertDialog createAgeDialogWithSelection(final Activity activity, final Integer textColor, boolean selectCurrent) {
		final ListView listView = new ListView(activity);
		listView.setScrollbarFadingEnabled(false);
		final AgeGroup[] ages = AgeGroup.values();
		// A one-element array lets the adapter, the click listener and the confirm listener read
		// and update the same selection from inner classes.
		final Integer[] selection = new Integer[] {
			(activity instanceof CommonDialogActivity) ? ((CommonDialogActivity)activity).selectedAgePosition : -1 };

		if (selectCurrent) {
			AgeGroup age = getUserAge(activity);
			// If no age is stored, age is null, nothing matches and the starting selection stays.
			for (int i = 0; i < ages.length; i++) {
				if (ages[i] == age) {
					selection[0] = i;
				}
			}
		}
		
		final ArrayAdapter<AgeGroup> adapter = new ArrayAdapter<AgeGroup>(activity, android.R.layout.simple_list_item_single_choice, ages) {
			
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills the row with the enum constant's toString, so the text is
				// replaced with the localized string.
				CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
				//Replacing text in view with proper localized string
				view.setText(ages[position].stringResId);

				if(textColor != null) {
					view.setTextColor(textColor);
				}
				
				// Checked state is set from the shared selection each time a row is bound, so
				// recycled rows never keep a stale check.
				view.setChecked(selection[0] == position);
				
				return view;
			}
		};
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Updates the shared selection and the activity field, then redraws the rows so
				// only the new row is checked.
				selection[0] = position;
				if(activity instanceof CommonDialogActivity) {
					((CommonDialogActivity)activity).selectedAgePosition = position;
				}
				adapter.notifyDataSetChanged();
			}
		});

		// The positive button gets a null listener here and is rewired when shown; the dialog
		// cannot be cancelled, so a choice must be confirmed.
		final AlertDialog dialog = new AlertDialog.Builder(activity)
		.setMessage(R.string.userage_message)
		.setView(listView)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		
		dialog.setOnShowListener(new AgeDialogShowListener(dialog, selection, ages, activity, listView));

		return dialog;
	}
	
	/**
	 * Holds what the confirm button needs, because the button can only be fetched once the dialog
	 * is shown.
	 */
	static class AgeDialogShowListener implements OnShowListener {
		final AlertDialog dialog;
		final Integer[] selection;
		final AgeGroup[] ages;
		final Activity activity;
		final ListView listView;

		AgeDialogShowListener(AlertDialog dialog, Integer[] selection, AgeGroup[] ages, Activity activity, ListView listView) {
			this.dialog = dialog;
			this.selection = selection;
			this.ages = ages;
			this.activity = activity;
			this.listView = listView;
		}
		
		@Override
		public void onShow(DialogInterface dialogInterface) {
			// Setting the button's own click listener bypasses AlertDialog's automatic dismiss, so
			// pressing OK with nothing selected shows a toast and keeps the dialog open.
			Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(new AgeConfirmListener(this));

			// Cap the list height so the title and buttons stay visible

			float screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
			// The cap is the larger of a third of the screen height and 90% of it less 160dp, each
			// step truncated to int. Example: 2000 pixels where 1dp is 2 pixels gives 1800 - 320 =
			// 1480 against 660, so 1480.
			int maxHeight = Math.max((int) (screenHeight * 0.33f),	// 33% minimal height
					(int) ((int) ((int) ((int) (0.9f * screenHeight)	// 90% of screen
					- dpToPx(activity, 80))							// less 80dp
					- dpToPx(activity, 40))							// less 40dp
					- dpToPx(activity, 40)));						// less 40dp

			// Only shrinks the list; a shorter list keeps its measured height.
			if (listView.getHeight() > maxHeight) {
				ViewGroup.LayoutParams lvlp = listView.getLayoutParams();
				lvlp.height = maxHeight;
				listView.setLayoutParams(lvlp);
			}
		}

		private static float dpToPx(Context context, float dp) {
			return ViewUtils.dpToPx(context, dp);
		}

		static class AgeConfirmListener implements View.OnClickListener {
			final AgeDialogShowListener showListener;

			AgeConfirmListener(AgeDialogShowListener showListener) {
				this.showListener  = showListener;
			}

			@Override
			public void onClick(View v) {
				// A negative selection means nothing has been picked yet.
				AgeGroup ageGroup = (showListener.selection[0] >= 0) ? showListener.ages[showListener.selection[0]] : null;

				if(ageGroup == null) {
					Toast.makeText(showListener.activity, R.string.userage_none_selected, Toast.LENGTH_SHORT).show();
				} else {
					setUserAge(showListener.activity, ageGroup);
					if(showListener.activity instanceof CommonDialogActivity) {
						CommonDialogActivity activity = ((CommonDialogActivity)showListener.activity);
						// Clearing the pending pick means a later dialog starts empty unless
						// selectCurrent finds the stored age.
						activity.selectedAgePosition = -1;
						activity.onAgeSelected(ageGroup);
					}
					showListener.dialog.dismiss();
				}
			}
		}
	}

	/**
	 * Hook run after any consent dialog records an answer; empty here.
	 */
	protected void onConsentAccepted() {

	}
	
	/**
	 * onCreateDialog reads the arguments only when the dialog is first created for this id, while
	 * onPrepareDialog reads them on every show, so the selection flag applies once but cancelable
	 * applies each time.
	 */
	public void showAgeDialog(boolean cancelable, boolean selection) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_CANCELABLE, cancelable);
		args.putBoolean(KEY_SELECTION, selection);
		
		if(!isFinishing()) {
			try {
				showDialog(DIALOG_AGE, args);
			} catch (WindowManager.BadTokenException e) { 
				// Failed to show dialog
			}
		}
	}
	
	/**
	 * Returns true only when the dialog was requested; that dialog is not cancelable and does not
	 * preselect a stored age.
	 */
	public boolean requestAgeIfMissing() {
		if(getUserAge(this) == null) {
			if(!isFinishing()) {
				showAgeDialog(false, false);
				return true;
			}
		}
		return false;
	}
	
	public String getStoragePermission() {
		// Below Android 13 the write-storage permission is used; from 13 on, the video read
		// permission.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_VIDEO;
	}

	public boolean requestStorageWithRationale(String message) {
		return requestPermissionWithRationale(getStoragePermission(), message);
	}

	public boolean requestStorageWithRationaleView(String message, View container) {
		return requestPermissionSnackbar(getStoragePermission(), message, container);
	}

	public boolean hasStoragePermission() {
		return hasPermission(getStoragePermission());
	}
	
	public boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static interface PermissionCallback {
		void onPermissionResult(String[] permissions, int[] results);
	}

	/**
	 * Next code to hand out; together with the map it lets each result find the callback of its
	 * own request.
	 */
	private int nextRequestCode;
	private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

	/**
	 * The callback is stored before the system request so onRequestPermissionsResult can find it
	 * later; a null callback is stored too and simply skipped. Example: after code 1023 the next
	 * code is 0.
	 */
	public void requestPermissionsWithCallback(PermissionCallback callback, String... permissions) {
		int requestCode = nextRequestCode;
		permissionCallbacks.put(requestCode, callback);
		nextRequestCode = (nextRequestCode+1) % MAX_PENDING_REQUESTS;

		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	public boolean requestStoragePermission(final Runnable onGranted, final Runnable onDenied) {
		return requestPermission(getStoragePermission(), onGranted, onDenied);
	}

	public boolean requestNotificationPermission(final Runnable onGranted, final Runnable onDenied) {
		return requestPermission(Manifest.permission.POST_NOTIFICATIONS, onGranted, onDenied);
	}

	/**
	 * Returns true and runs onGranted at once when already granted; otherwise returns false and
	 * runs onGranted or onDenied later, when the system replies.
	 */
	public boolean requestPermission(final String permission, final Runnable onGranted, final Runnable onDenied) {
		if (hasPermission(permission)) {
			if (onGranted != null) {
				onGranted.run();
			}
			return true;
		}
		else {
			requestPermissionsWithCallback(new PermissionCallback() {
				@Override
				public void onPermissionResult(String[] permissions, int[] results) {
					// Only entries for this permission are acted on; the min guards against arrays
					// of different lengths.
					for (int i = 0; i < Math.min(permissions.length, results.length); i++) {
						if (permissions[i].equals(permission)) {
							if (results[i] == PackageManager.PERMISSION_GRANTED) {
								if (onGranted != null) {
									onGranted.run();
								}
							}
							else {
								if (onDenied != null) {
									onDenied.run();
								}
							}
						}
					}
				}
			}, permission);

			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);

		// remove makes each callback fire at most once; codes not issued by
		// requestPermissionsWithCallback find no entry and are ignored.
		PermissionCallback callback = permissionCallbacks.remove(requestCode);
		if (callback != null) {
			callback.onPermissionResult(permissions, results);
		}
	}
	
	public void showBillingConsentDialog() {
		Bundle args = new Bundle();
		if(!isFinishing()) {
			try {
				showDialog(DIALOG_BILLING_CONSENT, args);
			} catch (WindowManager.BadTokenException e) { 
				// Failed to show dialog
			}
		}
	}
	
	public boolean showConsentIfRequired() {
		// Shows the combined dialog when GDPR applies and is unanswered, or when no age is stored
		// regardless of country.
		if((isGdprRequired(this) && !isGdprAccepted(this) || getUserAge(this) == null)) {
			if (!isFinishing()) {
				showBillingConsentDialog();
				return true;
			}
		}
		
	    return false;
	}
	
	public boolean showUpgradeIfNeeded() {
		// Uses the info dialog under the DIALOG_UPGRADE id; in listed countries it keeps appearing
		// until its button stores acceptance.
		if(isEuCountry(this) && !isAccepted(this)) {
			if (!isFinishing()) {
				showDialog(DIALOG_UPGRADE);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean showGdprIfNeeded() {
		return showGdprDialog(false);
	}
	
	/**
	 * The terms-only flag travels in the argument Bundle, but onCreateDialog reads it only when
	 * this activity first creates the GDPR dialog.
	 */
	public boolean showGdprDialog(boolean showTermsOfServiceOnly) {
		if(isGdprRequired(this) && !isGdprAccepted(this)) {
			if (!isFinishing()) {
				Bundle args = new Bundle();
				args.putBoolean(KEY_GDPR_ONLY_TOS, showTermsOfServiceOnly);
				showDialog(DIALOG_GDPR, args);
				return true;
			}
		}
		return false;
	}

	/**
	 * Last dialog built by buildUpgradeDialog, null until one is built; onDestroy and
	 * onSaveInstanceState catch any failure from using it.
	 */
	protected AlertDialog upgradeDialog;
	
	/**
	 * Opens this app's system details screen so the user can change its permissions there; false
	 * when no activity can handle that screen.
	 */
	protected boolean openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		try {
			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Returns false without showing anything when already granted. The action asks again when the
	 * rationale flag is true; when it is false, as happens both before any request and after a
	 * permanent refusal, it opens app settings.
	 */
	public boolean requestPermissionSnackbar(final String permission, String message, View container) {
		if (hasPermission(permission)) {
			return false;
		}

		// Read once when the snackbar is built, not when the action is tapped.
		final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
		Snackbar snackbar = Snackbar.with(this)
				.type(SnackbarType.MULTI_LINE)
				.text(message)
				.actionLabel(R.string.permission_grant)
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar value) {
						if (shouldShowRationale) {
							requestPermissionsWithCallback(null, permission);
						}
						else {
							openAppSettings();
						}
					}
				})
				.duration(Snackbar.SnackbarDuration.LENGTH_LONG);

		// A null or non-group container falls back to the manager's default placement.
		if (container instanceof ViewGroup) {
			SnackbarManager.show(snackbar, (ViewGroup) container);
		}
		else {
			SnackbarManager.show(snackbar);
		}

		return true;
	}

	public boolean requestPermissionWithRationale(final String permission, String rationale) {
		// Same snackbar flow with no container.
		return requestPermissionSnackbar(permission, rationale, null);
	}

	/**
	 * Hook for subclasses; the default ignores sku.
	 */
	protected String getUpgradeMessage(String sku) {
		return getString(R.string.upgrade_dialog_message_buy);
	}
	
	protected Integer getDefaultAgeSelection() {
		return null;
	}
	
	public AppLibraryApp getBizoApp() {
		return (AppLibraryApp) getApplication();
	}
	
	protected AlertDialog createUpgradeDialog(String sku) {
		return createUpgradeDialogWithMessage(sku, null);
	}
	
	protected AlertDialog createUpgradeDialogWithMessage(String sku, String amazonSku) {
		return createUpgradeDialogFull(sku, amazonSku, false, false, null, null, null);
	}
	
	/**
	 * Buy goes to Amazon only when an Amazon SKU is given, the app was installed from Amazon and
	 * Amazon billing is on; otherwise the regular sku is purchased. The dialog is shown here and
	 * kept in upgradeDialog.
	 */
	protected synchronized AlertDialog buildUpgradeDialog(
			final String sku, final String amazonSku, String message, View view,
			String neutralText, OnClickListener neutralListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.upgrade_dialog_title)
			.setPositiveButton(R.string.upgrade_dialog_buy, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (amazonSku != null && isInstalledFromAmazon() && isAmazonBillingEnabled())
						purchaseAmazonItem(amazonSku);
					else
						purchaseItem(sku);
				}
			})
			.setNegativeButton(R.string.upgrade_dialog_cancel, null);
		
			// A custom view replaces the message entirely.
			if (view != null) {
				builder.setView(view);
			} else {
				builder.setMessage(message);
			}
			
			// The neutral button appears only for non-empty text.
			if (!TextUtils.isEmpty(neutralText)) {
				builder.setNeutralButton(neutralText, neutralListener);
			}
		
		upgradeDialog = builder.create();
		upgradeDialog.show();
		
		return upgradeDialog;
	}
	
	/**
	 * With unlockOption the message gains an unlock paragraph and a neutral unlock button that
	 * opens the key-entry dialog through PurchaseClickListener.
	 */
	protected synchronized AlertDialog createUpgradeDialogFull(
			final String sku, final String amazonSku, boolean unlockOption,
			boolean showVideo, UnlockListener unlockListener, final String purchaseKey, View view) {

		String dialogMessage = getUpgradeMessage(sku);

		if (unlockOption)
			dialogMessage += "\n\n" + getString(R.string.upgrade_dialog_message_unlock);

		String neutralText = null;
		OnClickListener neutralListener = null;
		if (unlockOption) {
			neutralText = getString(R.string.upgrade_dialog_unlock);
			neutralListener = new PurchaseClickListener(this, showVideo, unlockListener, purchaseKey);
		}
		
		return buildUpgradeDialog(sku, amazonSku, dialogMessage, view, neutralText, neutralListener);
	}
	
	protected AlertDialog createUnlockDialogForFeature(
			String unlockSku, boolean showVideo, UnlockListener unlockListener,
			String purchaseKey) {
		return createUnlockDialog(unlockSku, null, showVideo, unlockListener, purchaseKey);
	}
	
	/**
	 * Displays dialog with message
	 * @return Created dialog
	 */
	protected AlertDialog createUnlockDialog(String unlockSku, String amazonSku,
			boolean showVideo, UnlockListener unlockListener, String purchaseKey) {
		return createUpgradeDialogFull(unlockSku, amazonSku, true, showVideo, unlockListener, purchaseKey, null);
	}
	
	/**
	 * Displays dialog with given view (message etc.should be parts of view)
	 * @return Created dialog
	 */
	protected AlertDialog createUnlockDialogWithView(String unlockSku, String amazonSku,
			boolean showVideo, UnlockListener unlockListener, String purchaseKey,
			View view) {
		return createUpgradeDialogFull(unlockSku, amazonSku, true, showVideo, unlockListener, purchaseKey, view);
	}
	
	@Override
	protected boolean handleKeyStatus(KeyStatus status) {
		// A key check started from the unlock flow leaves pendingPurchase set; its status is then
		// reported through handleUnlockError with the saved error, the field is cleared, and the
		// superclass handling is skipped.
		if (pendingPurchase != null) {
			handleUnlockError(pendingPurchase);
			pendingPurchase = null;
			
			return true;
		} else  {
			return super.handleKeyStatus(status);
		}
	}
	
	/**
	 * Set by PurchaseCallback just before verifyKey and consumed by the next handleKeyStatus.
	 */
	protected UnlockError pendingPurchase;

	/**
	 * Neutral-button handler of the unlock upgrade dialog; it opens the unlock dialog and routes
	 * the entered key through PurchaseCallback.
	 */
	static class PurchaseClickListener implements OnClickListener {

		final CommonDialogActivity activity;
		final boolean unlockFlag;
		final UnlockListener listener;
		final String purchaseKey;

		PurchaseClickListener(CommonDialogActivity activity, boolean unlockFlag,
				UnlockListener listener, String purchaseKey) {
			this.activity = activity;
			this.unlockFlag = unlockFlag;
			this.listener = listener;
			this.purchaseKey = purchaseKey;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showUnlockDialog(unlockFlag,
				new PurchaseCallback(this));
		}

		static class PurchaseCallback implements UnlockListener {
			final PurchaseClickListener clickListener;

			PurchaseCallback(PurchaseClickListener clickListener) {
				this.clickListener = clickListener;
			}

			@Override
			public boolean handleKey(String key, UnlockError unlockError) {
				// With a purchase key and a well-formed entry the activity verifies the key
				// against purchaseKey itself; otherwise the caller's listener decides, and without
				// one the key is reported as not handled.
				if (clickListener.purchaseKey != null && !clickListener.activity.isInvalidKeyFormat(key)) {
					clickListener.activity.pendingPurchase = unlockError;
					clickListener.activity.verifyKey(clickListener.purchaseKey, key, "", clickListener.activity.getVerifyingMessage());
					return true;
				} else if (clickListener.listener != null) {
					return clickListener.listener.handleKey(key, unlockError);
				} else {
					return false;
				}
			}

			@Override
			public void onUnlockAccepted(String key) {
				// Accept and deny results are forwarded only when a listener was given.
				if (clickListener.listener != null)
					clickListener.listener.onUnlockAccepted(key);
			}

			@Override
			public void onUnlockDenied(String key) {
				if (clickListener.listener != null)
					clickListener.listener.onUnlockDenied(key);
			}
		}
	}

	/**
	 * Hook run after an age is confirmed and stored; the pending pick is already cleared.
	 */
	protected void onAgeSelected(AgeGroup ageGroup) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the unconfirmed pick so a recreated age dialog shows it checked.
		if(savedInstanceState != null) {
			selectedAgePosition = savedInstanceState.getInt(KEY_RESTORE_AGE_POSITION, -1);
		}
	}

	/**
	 * Assigned only when onCreateDialog builds the onboarding dialog, null otherwise; onStart,
	 * onStop and onPrepareDialog use it.
	 */
	private OnboardingDialog onboardingFlow;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if(id == DIALOG_UPGRADE) {
			return createInfoDialog(this);
		} else if(id == DIALOG_GDPR) {
			boolean showTermsOfServiceOnly = false;
			if(args != null) {
				showTermsOfServiceOnly = args.getBoolean(KEY_GDPR_ONLY_TOS, false);
			}
			
			return createGdprDialogWithOptions(this, showTermsOfServiceOnly);
		} else if(id == DIALOG_AGE) {
			boolean selectCurrent = false;
			if(args != null) {
				selectCurrent = args.getBoolean(KEY_SELECTION, false);
			}
			
			// As in createCurrentAgeDialog, getDefaultAgeSelection supplies the text color.
			return createAgeDialogWithSelection(this, getDefaultAgeSelection(), selectCurrent);
		} else if(id == DIALOG_BILLING_CONSENT) {
			return createConsentPopup(this);
		} else if(id == DIALOG_ONBOARDING) {
			onboardingFlow = createOnboardingFlow();
			return onboardingFlow;
		}

		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// upgradeDialog is null until an upgrade dialog was built; the catch absorbs that and
			// any dismiss failure during teardown.
			upgradeDialog.dismiss();
		} catch (Throwable e) {
			
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		
		// Cancelability is set on every showing, defaulting to not cancelable when no arguments
		// were given.
		if(id == DIALOG_AGE) {
			if(args != null) {
				dialog.setCancelable(args.getBoolean(KEY_CANCELABLE, false));
			} else {
				dialog.setCancelable(false);
			}
		} else if(id == DIALOG_ONBOARDING) {
			// The finish listener is set on each preparation; on finish it dismisses the flow,
			// drops the listener and marks onboarding as shown.
			onboardingFlow.setFinishListener(new OnboardingDialog.OnFinishListener() {
				@Override
				public void onFinish(OnboardingDialog dialog) {
					getOnboardingFlow(CommonDialogActivity.this).dismiss();
					getOnboardingFlow(CommonDialogActivity.this).setFinishListener(null);
					finishOnboarding(true);
				}
			});
		}
		
		// Applies the shared dialog style to every alert dialog this activity manages, including
		// those of subclasses.
		if(dialog instanceof AlertDialog) {
			ViewUtils.applyDialogStyle((AlertDialog) dialog);
		}
	}

	/**
	 * True when the activity was saved while the upgrade dialog was showing, so a subclass can
	 * rebuild it; this class does not reshow it.
	 */
	protected boolean wasUpgradeDialogRestored(Bundle savedInstanceState) {
		return savedInstanceState != null && savedInstanceState.getBoolean(KEY_RESTORE_UPGRADE_DIALOG, false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		boolean upgradeDialogShowing = false;
		try {
			upgradeDialogShowing = upgradeDialog.isShowing();
		} catch (Throwable e) { }
		
		outState.putBoolean(KEY_RESTORE_UPGRADE_DIALOG, upgradeDialogShowing);
		// Persists the unconfirmed age pick for onCreate to restore.
		outState.putInt(KEY_RESTORE_AGE_POSITION, selectedAgePosition);
	}
	
	/**
	 * The flow flag is not read here; marking onboarding as shown stops showOnboardingIfNeeded
	 * from showing it again.
	 */
	public void finishOnboarding(boolean flow) {
		getBizoApp().logAnalyticsEvent("onboarding_closed");
		setOnboardingShown(this, true);
	}
	
	/**
	 * The default flow has no pages; subclasses supply their own.
	 */
	public OnboardingDialog createOnboardingFlow() {
		return new OnboardingDialog(this, new OnboardingDialog.OnboardingPage[0]);
	}

	static OnboardingDialog getOnboardingFlow(CommonDialogActivity activity) {
		return activity.onboardingFlow;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forwards the activity lifecycle to the onboarding dialog once it exists.
		if(onboardingFlow != null) {
			onboardingFlow.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(onboardingFlow != null) {
			onboardingFlow.onStop();
		}
	}
	
	public boolean showOnboardingIfNeeded() {
		AppLibraryApp app = getBizoApp();
		// The test event is logged whenever the test flag is on, independent of whether onboarding
		// then shows.
		boolean testEnabled = ConfigUtil.getBoolean(this, AppLibraryApp.ONBOARDING_TEST_ENABLED, false);
		if (testEnabled) {
			app.logAnalyticsEvent("onboarding_test_active");
		}

		// Shows only while not yet marked shown and enabled in config; the shown flag is set later
		// by finishOnboarding, so this keeps returning true until the flow finishes.
		if (!isOnboardingShown(this) && ConfigUtil.getBoolean(this, AppLibraryApp.ONBOARDING_ENABLED, false)) {
			showDialog(DIALOG_ONBOARDING);
			app.logAnalyticsEvent("onboarding_showed");
			return true;
		}

		return false;
	}
	
	protected void requestConsentInfo(boolean underAgeConsent, final ViewUtils.ConsentCallback<Boolean> callback) {
		// Does nothing, and never calls the callback, when the extra feature is off. Otherwise
		// consent info is refreshed first and the form is shown only after that succeeds.
		if (!getBizoApp().isExtraFeatureEnabled())
			return;

		ConsentRequestParameters request = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(underAgeConsent)
				.build();

		UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(
				this,
				request,
				() -> {
					showConsentForm(callback);
				},
				formError -> onConsentInfoError(callback, formError));
	}

	/**
	 * Set on any consent error and never cleared in this class.
	 */
	private boolean consentFailed;

	public boolean isConsentFailed() {
		return consentFailed;
	}

	private void showConsentForm(final ViewUtils.ConsentCallback callback) {
		// The form is loaded and shown only if the consent state requires it; a null formError
		// means it finished or was not needed.
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(
				this,
				formError -> {
					onConsentFormResult(callback, formError);
				}
		);
	}

	private void onConsentInfoError(ViewUtils.ConsentCallback callback, FormError formError) {
		this.consentFailed = true;
		Logger.error("BillingLibActivity", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
		// The callback is optional; when given it receives false and an exception carrying the
		// error code.
		if (callback != null)
			callback.onResult(false, new RuntimeException("requestConsentInfo failed with errorCode=" + formError.getErrorCode()));
	}

	private void onConsentFormResult(ViewUtils.ConsentCallback callback, FormError formError) {
		// A form error marks consent as failed and reports false; otherwise the callback receives
		// true with no error.
		if(formError != null) {
			this.consentFailed = true;
			Logger.error("BillingLibActivity", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
			if (callback != null)
				callback.onResult(false, new RuntimeException("showConsentForm failed with errorCode=" + formError.getErrorCode()));
		} else {
			if (callback != null)
				callback.onResult(true, null);
		}
	}
}
