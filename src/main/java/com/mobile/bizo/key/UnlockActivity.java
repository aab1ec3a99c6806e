/*
 * Adds an unlock-code dialog, error toasts and a verifying progress dialog to a billing activity.
 * The dialog hands the typed code to an UnlockListener together with API_NOT_AVAILABLE, and shows
 * an error toast through handleUnlockError unless the listener reports the case handled.
 * notifyUnavailable reports the same error for a given key without a dialog. Subclasses change
 * messages and behaviour by overriding the protected hooks. They open the progress dialog through
 * the DIALOG_PROGRESS id, which onCreateDialog builds.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.mobile.bizo.billing.BillingActivity;
import com.mobile.bizo.common.ViewUtils;

import com.mobile.bizo.videolibrary.R;

public abstract class UnlockActivity extends BillingActivity {
	/**
	 * Dialog id handled by onCreateDialog; other ids go to the superclass.
	 */
	protected static final int DIALOG_PROGRESS = 1723948106;
	
	private ProgressDialog progressDialog;
	
	public interface UnlockListener {
		public void onUnlockAccepted(String keyData);
		public void onUnlockDenied(String keyData);
		
		/**
		 * @return true if error was handled, false otherwise
		 */
		public boolean handleKey(String key, UnlockError error);
	}
	
	public static enum UnlockError {
		NETWORK_ERROR, INVALID_CODE, MISMATCH_CONDITIONS, API_NOT_AVAILABLE, UNEXPECTED_ERROR;
	}
	
	protected String getVerifyingMessage() {
		return getString(R.string.batch_veryfing);
	}
	
	protected String getFeatureName() {
		return null;
	}
	
	/**
	 * False by default, since getFeatureName returns null unless overridden.
	 */
	protected boolean hasFeatureName() {
		return getFeatureName() != null;
	}
	
	protected boolean shouldShowUnlockDialog() {
		return true;
	}
	
	/**
	 * NETWORK_ERROR gives the connection toast, and INVALID_CODE and MISMATCH_CONDITIONS give the
	 * key toast. Every other value, including API_NOT_AVAILABLE, gives the server toast.
	 */
	protected void handleUnlockError(UnlockError error){
		if (error == UnlockError.NETWORK_ERROR) {
			showConnectionError();
		} else if (error == UnlockError.INVALID_CODE || error == UnlockError.MISMATCH_CONDITIONS) {
			showKeyError();
		} else {
			showServerError();
		}
	}

	protected void onUnlockStarted() {
	}

	protected void onUnlockFinished() {
	}

	protected void showConnectionError() {
		showToast(getString(R.string.batch_unlock_connection_error));
	}
	
	protected void showKeyError() {
		showToast(getString(R.string.batch_unlock_key_error));
	}

	protected void showServerError() {
		showToast(getString(R.string.batch_unlock_server_error));
	}
	
	protected void showUnlockSuccess(String featureName, boolean disableNewFeature) {
		String message = getString(R.string.batch_unlock_success);
		// The feature name and restore flag are appended to the localized success text, so a null
		// name prints as "null".
		message += " featureName=" + featureName + ", restored=" + disableNewFeature;
		showToast(message);
	}

	public void notifyUnavailable(String unlockKey, boolean verifyingDialog, UnlockListener callback) {
		if (callback != null) {
			// Only the listener is told; its return value changes nothing here.
			callback.handleKey(unlockKey, UnlockError.API_NOT_AVAILABLE);
		}
	}
	
	/**
	 * Synchronized on the activity. The positive button uses the builder's listener, so the dialog
	 * closes on every click whatever the outcome.
	 */
	public synchronized void showUnlockDialog(boolean showSendButton, final UnlockListener callback) {
		final EditText input = new EditText(this);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.batch_unlock_title)
			.setMessage(R.string.batch_unlock_message)
			.setView(input)
			.setPositiveButton(R.string.batch_unlock_unlock_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String key = input.getText().toString();
					if (key == null) {
						key = "";
					}
					
					boolean error = true;
					// Every attempt is reported as API_NOT_AVAILABLE. With no listener, or one
					// returning false, the server-error toast follows.
					UnlockError unlockError = UnlockError.API_NOT_AVAILABLE;
					
					if(callback != null) {
						boolean resolved = callback.handleKey(key, unlockError);
						if(resolved) {
							error = false;
						}
					} 
					
					if(error) {
						handleUnlockError(unlockError);
					}
				}
			})
			.setNegativeButton(R.string.batch_unlock_cancel_button, null)
			.create();

		dialog.show();
		ViewUtils.applyDialogStyle(dialog);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The framework calls this only the first time an id is shown, so the verifying message is
		// read once. The dialog is an indeterminate spinner that cannot be cancelled by back or an
		// outside touch.
		if (id == DIALOG_PROGRESS) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getVerifyingMessage());
			
			return progressDialog;
		}
		
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
