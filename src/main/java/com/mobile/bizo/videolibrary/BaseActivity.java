/*
 * Abstract base activity that routes purchase and feature-unlock callbacks from its parent class
 * into one unlocked flag, and shows or hides a banner ad to match it. Billing and Batch callbacks
 * end in applyUnlock, which sets UnlockState, updates ad visibility and, unless restoring, posts
 * OnUnlockedRunnable on the UI thread. Keys, the billing switch and the logger come from the
 * application object cast to VideoLibraryApp, so the app must run with that Application class.
 * Subclasses implement refreshUi and may call loadAd to place a banner, whose view then follows
 * the activity lifecycle.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LoggerSP;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity handling billing, unlocking and ads.
 *
 */
public abstract class BaseActivity extends AppLibraryActivity {

	/**
	 * Null until loadAd creates a view, and reset to null if loading throws, so every lifecycle
	 * use checks for null first.
	 */
	private AdView adView;

	/**
	 * Dialog for displaying info about fully unlocking application.
	 */
	protected static final int UNLOCK_CONFIRMATION_DIALOG = 781293;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Only the unlock confirmation is built here; its OK button has no listener and just
		// dismisses, and other ids go to the superclass.
		switch (id) {
		case UNLOCK_CONFIRMATION_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.unlock_confirmation_dialog_title)
					.setMessage(R.string.unlock_confirmation)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		}
		return super.onCreateDialog(id, args);
	}
	
	/*
	 * Lifecycle
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLogger().log(getClass().getSimpleName() + " onCreate");
		// Runs inside super.onCreate of any subclass, before the rest of the subclass's onCreate,
		// so refreshUi must cope with views not yet set up.
		refreshUi();
	}
	
	@Override
	protected void onDestroy() {
		getLogger().log(getClass().getSimpleName() + " onDestroy");
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		getLogger().log(getClass().getSimpleName() + " onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		getLogger().log(getClass().getSimpleName() + " onStop");
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		getLogger().log(getClass().getSimpleName() + " onBackPressed");
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume so the screen reflects an unlock that happened while the activity
		// was paused.
		refreshUi();
		if (adView != null)
			adView.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Empty bundle workaround for bug #19917
		if (outState.isEmpty()) {
			// Added only when nothing else was saved, so real saved state is left untouched.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
	}
	
	/*
	 * Preferences
	 */

	protected final boolean shouldShowDialog(int dialogId) {
		// Defaults to true, so a dialog is shown until the user opts out; the key is the id in
		// decimal, e.g. 781293 becomes "781293".
		return getSharedPreferences("dialogPreferences", Context.MODE_PRIVATE).getBoolean(String.valueOf(dialogId), true);
	}
	
	protected final void saveDialogPreference(int dialogId, boolean show) {
		// commit writes synchronously, so the choice is stored before this returns.
		getSharedPreferences("dialogPreferences", Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(dialogId), show).commit();
	}
	
	/**
	 * Create dialog with checkbox to hide a dialog.
	 */
	protected final Dialog createHideableDialog(final int dialogId, String title, String message, DialogInterface.OnClickListener positiveListener, boolean showNegativeButton) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.hideable_dialog, null);
		
		CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.hideabledialog_dont_show_checkbox);
		dontShowAgain.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the inverse of the checkbox: ticking saves false, so shouldShowDialog
				// returns false next time, and unticking saves true again. Callers must check
				// shouldShowDialog themselves before showing.
				saveDialogPreference(dialogId, !isChecked);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialogView).setTitle(title).setMessage(message).setPositiveButton(R.string.hideabledialog_continue, positiveListener);
		// The cancel button has no listener, so it only dismisses the dialog.
		if(showNegativeButton)
			builder.setNegativeButton(R.string.hideabledialog_cancel, null);
		
		return builder.create();
	}
	
	
	/*
	 * In-App billing
	 */

	@Override
	protected boolean isBillingEnabled() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.isBillingEnabled();
	}

	protected final LoggerSP getLogger() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.getLogger();
	}

	@Override
	protected String getBillingEncodedPublicKey() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.getBillingEncodedPublicKey();
	}

	protected final String getUnlockKey() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.getUnlockKey();
	}

	@Override
	protected String[] getAmazonSkus() {
		// No Amazon SKU is configured
		return null;
	}

	@Override
	protected void onAmazonItemBought(String sku, boolean restoring) {
		// No Amazon SKU is configured, so this never matches
		if (sku.equalsIgnoreCase(null)) {
			applyUnlock(restoring);
		}
	}

	@Override
	protected void onAmazonItemRevoked(String sku, long quantity) {
		// do nothing
	}

	@Override
	protected void onItemBought(String sku, boolean restoring) {
		// The SKU is not checked, so any bought item unlocks the full version.
		applyUnlock(restoring);
	}
	
	/**
	 * Unlocks full version.
	 */
	protected void applyUnlock(boolean restoring) {
		// The flag must be set before updateAdVisibility, which reads it to choose the ad's
		// visibility.
		UnlockState.setUnlocked(this, true);

		// Update ads view visibility
		updateAdVisibility(); 
		
		// Restored purchases unlock silently; only a fresh unlock runs the notification on the UI
		// thread.
		if (!restoring) {
			runOnUiThread(new OnUnlockedRunnable(this));
		}
	}

	protected final boolean isPurchaseAvailable() {
		// True only when billing is on and the app is not yet unlocked.
		return isBillingEnabled() && !UnlockState.isUnlocked(this);
	}

	/*
	 * Batch.com
	 */

	@Override
	protected String getBatchKey() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.getBatchKey();
	}

	@Override
	protected boolean isBatchEnabled() {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.isBillingEnabled();
	}

	@Override
	protected void onBatchFeatureUnlocked(String type, boolean silently) {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		// Compared case-insensitively with the app's unlock key; other feature types are ignored,
		// and silently is passed as the restoring flag.
		if (app.getUnlockKey().equalsIgnoreCase(type)) {
			// Catching Throwable means a failing unlock is only logged instead of escaping the
			// callback.
			try {
				applyUnlock(silently);
				Log.i("batch", "onUnlockBought succeeded");
			} catch (Throwable e) {
				Log.i("batch", "onUnlockBought failed", e);
			}
		}
	}

	@Override
	protected void onBatchFeatureRestoreNeeded() {
		// A restore reapplies the unlock without the notification.
		applyUnlock(true);
	}

	@Override
	protected void unlockAllItems() {
		// Passes false, so the notification runnable is posted.
		applyUnlock(false);
	}

	@Override
	protected void unlockSomeItems(List types) {
		// do nothing
	}

	@Override
	protected void onUnlockAllItems() {
		// do nothing
	}

	@Override
	protected void onUnlockSomeItems() {
		// do nothing
	}

	@Override
	protected void onBatchConnectionError() {
		Toast.makeText(this, R.string.key_unlock_connection_error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBatchKeyError() {
		Toast.makeText(this, R.string.key_unlock_key_error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBatchServerError() {
		Toast.makeText(this, R.string.key_unlock_server_error, Toast.LENGTH_LONG).show();
	}

	/*
	 * Ad mob
	 */
	
	protected final boolean loadAd(String adUnitId, AdSize size, ViewGroup adsLayout) {
		boolean adLoaded = false;
		// When already unlocked no view is created, the field is left as it was, and false is
		// returned.
		if (!UnlockState.isUnlocked(this)) {

			adView = new AdView(this);
			adView.setAdSize(size);
			adView.setAdUnitId(adUnitId);

			// The view joins the layout before the request, so it stays there even if loadAd
			// throws and the field is cleared.
			adsLayout.addView(adView);

			AdRequest adRequest = (new AdRequest.Builder())
					.build();
			
			try {
				adView.loadAd(adRequest);
				// True means the request was issued without throwing; the ad itself loads
				// asynchronously.
				adLoaded = true;
			} catch (Exception e) {
				adView = null;
			}
		}
		
		return adLoaded;
	}
	
	protected final void updateAdVisibility() {
		if (adView != null) {
			// GONE also frees the layout space the banner took.
			adView.setVisibility(UnlockState.isUnlocked(this) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onBillingNotSupported() {
		Toast.makeText(this, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onLaunchPurchaseException(Throwable e) {
		Toast.makeText(this, R.string.billing_launch_purchase_error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getUpgradeToFullVersionBuyMessage(String itemSku) {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		return app.getString(R.string.upgrade_dialog_message_buy);
	}

	protected abstract void refreshUi();

	@Override
	protected List createDefaultAdsData() {
		List defaultData = new ArrayList();
		defaultData.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.example.tattoo.two", R.drawable.tattoo, R.string.tattoo_ad));
		return defaultData;
	}

}
