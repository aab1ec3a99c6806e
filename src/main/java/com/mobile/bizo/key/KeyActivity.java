/*
 * Lets the user type an unlock key in a dialog, checks its format locally, and runs a KeyTask
 * through a TaskManager that shows a spinner while the server is asked. Results come back through
 * the TaskManager callback built in onCreate, which turns each KeyStatus into a toast unless a
 * subclass claims it in handleKeyStatus. The running task is the only state carried across a
 * configuration change. onRetainCustomNonConfigurationInstance detaches the task and returns it,
 * and the next onCreate reattaches it, so a pending or finished result still reaches the new
 * instance. keyTask is cleared whenever a result or cancel arrives.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.key.KeyTask.KeyStatus;
import com.mobile.bizo.mail.NewsletterSubscriptionDialog;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends NewsletterSubscriptionDialog {
	/**
	 * The task currently in flight, or null. It is set by verifyKey or restored in onCreate, and
	 * cleared by the result and cancel callbacks through setKeyTask.
	 */
	private KeyTask keyTask;
	/**
	 * Text shown by showLastMessage. showKeyDialogFull sets it to the malformed-key text of the
	 * dialog being shown.
	 */
	private String lastMessage;
	private TaskManager taskManager;
	
	public static final String MALFORMED_KEY_MESSAGE = "Malformed key. Make sure it's typed correctly.";
	
	/**
	 * Replaces or clears the held task from the TaskManager callback built in onCreate.
	 */
	static void setKeyTask(KeyActivity keyActivity, KeyTask keyTask) {
		keyActivity.keyTask = keyTask;
	}
	
	/**
	 * Rejects null or empty input, and any key whose trimmed text holds a character other than an
	 * ASCII letter or digit. For example, "ab 12" fails because of the inner space, while " ab12 "
	 * passes and is trimmed later in verifyKey.
	 */
	protected boolean isInvalidKeyFormat(String key) {
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
		return key == null || key.length() == 0 || pattern.matcher(key.trim()).find();
	}
	
	/**
	 * Posts the toast to the UI thread, so the show methods may be called from any thread.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	protected void showConnectionFailed() {
		showToast(KeyTask.MSG_CONNECTION_ERROR);
	}
	
	protected void showDeviceNotSupported() {
		showToast(KeyTask.MSG_DEVICE_ERROR);
	}
	
	protected void showHashError() {
		showToast(KeyTask.MSG_HASH_ERROR);
	}
	
	protected void showKeyIncorrect() {
		showToast(KeyTask.MSG_KEY_ERROR);
	}
	
	protected void showLastMessage() {
		showToast(lastMessage);
	}
	
	protected void showServerNoResponse() {
		showToast(KeyTask.MSG_SERVER_ERROR);
	}
	
	protected void showAllItemsUnlocked() {
		showToast(KeyTask.MSG_ALL_ITEMS_UNLOCKED);
	}
	
	protected void showSomeItemsUnlocked() {
		showToast(KeyTask.MSG_SOME_ITEMS_UNLOCKED);
	}
	
	public void showKeyDialog(String appName) {
		showKeyDialogWithLabels(appName, "Unlock", "Type your key:", "Ok", "Cancel", MALFORMED_KEY_MESSAGE);
	}
	
	public void showKeyDialogWithLabels(
			String appName, String title, String message, 
			String positiveText, String negativeText, String malformedKeyText) {
		showKeyDialogWithListener(appName, title, message, 
				positiveText, negativeText, malformedKeyText, null);
	}
	
	public void showKeyDialogWithListener(
			String appName, String title, String message, 
			String positiveText, String negativeText, String malformedKeyText, 
			DialogCustomizer customizer) {
		showKeyDialogFull(appName, title, message, positiveText, negativeText, malformedKeyText, null, customizer);
	}
	
	/**
	 * The verifyingKey argument is passed through verifyKey and becomes the KeyTask's progress
	 * text; null falls back to KeyTask.MSG_VERIFYING.
	 */
	public void showKeyDialogFull(
			final String appName, String title, String message, String positiveText, 
			String negativeText, final String malformedKeyText,
			final String verifyingKey, final DialogCustomizer customizer) {
		// Stored before the dialog opens, so a later format failure in verifyKey shows this
		// dialog's wording.
		this.lastMessage = malformedKeyText;
    	final EditText input = new EditText(this);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    	.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing here. We want to override this button later.
				}
			})
			.setNegativeButton(negativeText, null);
    	
    	// The customizer may change the builder before the dialog is created, and is handed the
    	// dialog again after it is shown and styled.
    	if (customizer != null) {
    		customizer.customizeDialog(builder);
    	}
    	
    	final AlertDialog alert = builder.create();
                    
        alert.show();
        
        // The click handler is replaced only after show(), because the button view exists only
        // once the dialog has been shown. This handler keeps the dialog open on a malformed key
        // and dismisses it only when verifyKey started a task.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = input.getText().toString();
				if (verifyKey(appName, key, malformedKeyText, verifyingKey)) {
					alert.dismiss();
				}
			}
		});
        
        ViewUtils.applyDialogStyle(alert);
        
        if (customizer != null) {
			customizer.onDialogCreated(alert);
		}
	}

	/**
	 * Hooks for subclasses: onKeyTaskFinished runs when the server unlocks all items, and
	 * onItemsUnlocked receives the parsed ids otherwise. Both are invoked from inside KeyTask's
	 * response parsing.
	 */
	protected void onKeyTaskFinished() {}
	protected void onItemsUnlocked(List<Integer> itemIds) {}
	
	/**
	 * Returns true once a task has been started. Returns false when the format check failed and
	 * the malformed-key toast was shown. The key is trimmed before it is sent.
	 */
	public boolean verifyKey(
			String appName, 
			String key, String malformedKeyText, 
			String verifyingKey) {
		boolean available = false;
		if (isInvalidKeyFormat(key)) {
			showLastMessage();
		} else {
			keyTask = new KeyTask(KeyActivity.this, appName, key.trim(), verifyingKey) {
				
				@Override
				protected void onAllItemsUnlocked() {
					onKeyTaskFinished();
				}
				
				@Override
				protected void onItemsUnlocked(List<Integer> itemIds) {
					KeyActivity.this.onItemsUnlocked(itemIds);
				}
			};
			
			// Starting through the TaskManager attaches its callback and shows the progress
			// spinner before the task executes.
			taskManager.start(keyTask);
			available = true;
		}
		return available;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the spinner constructor: indeterminate progress, not cancelable, and no cancel
		// button.
		taskManager = new TaskManager(this, new TaskCallback() {
			
			@Override
			public void onResult(CopyResult result) {
				// On success, only the two unlock statuses produce a toast. On failure, a subclass
				// gets the first chance through handleKeyStatus, and otherwise the switch shows
				// the matching KeyTask message.
				if (result.isSuccess()) {
					if (result.getStatus().equals(KeyStatus.ALL_ITEMS_UNLOCKED)) {
						showAllItemsUnlocked();
					} else if (result.getStatus().equals(KeyStatus.SOME_ITEMS_UNLOCKED)) {
						showSomeItemsUnlocked();
					}
				} else {
					KeyStatus status = (KeyStatus)result.getStatus();
					if (!handleKeyStatus(status)) {
						switch (status) {
						case SERVER_ERROR:
							showServerNoResponse();
							break;
						case CONNECTION_ERROR:
							showConnectionFailed();
							break;
						case DEVICE_ERROR:
							showDeviceNotSupported();
							break;
						case HASH_ERROR:
							showHashError();
							break;
						case KEY_ERROR:
							showKeyIncorrect();
							break;
						default:
							break;
						}
					}
				}
				// Clearing the task here means a later configuration change retains nothing.
				KeyActivity.setKeyTask(KeyActivity.this, null);
			}
			
			@Override
			public void onCancel() {
				KeyActivity.setKeyTask(KeyActivity.this, null);
			}
			
			@Override
			public void onProgress(String status, Integer value) {}
		});
		
		// A task retained by onRetainCustomNonConfigurationInstance is reattached. This re-shows
		// its progress and, if its result is already marked finished, delivers that result now.
		if (getLastCustomNonConfigurationInstance() != null && getLastCustomNonConfigurationInstance() instanceof KeyTask) {
			keyTask = (KeyTask)getLastCustomNonConfigurationInstance();
			taskManager.attach(keyTask);
		}
	}
	
	/**
	 * @return true, if status was handled and regular error message shouldn't
	 * be shown; false otherwise
	 */
	protected boolean handleKeyStatus(KeyStatus status) {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog and drops the activity reference held by the manager.
		taskManager.release();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching stops the task from calling into this instance. The task itself is returned so
		// the next instance can reattach it.
		taskManager.detach();
		return keyTask;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The progress dialog is dismissed before state is saved; onStart brings it back while a
		// task is still attached.
		if (taskManager != null && taskManager.isRunning()) {
			taskManager.dismissDialog();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (taskManager.isRunning()) {
			// Passing nulls keeps the current message and progress and only shows the dialog
			// again.
			taskManager.onProgress(null, null);
		}
	}
	
	/**
	 * Lets callers adjust the builder before creation and the dialog after it is shown and styled.
	 */
	public interface DialogCustomizer {
		public void customizeDialog(AlertDialog.Builder builder);
		public void onDialogCreated(AlertDialog dialog);
	}
}
