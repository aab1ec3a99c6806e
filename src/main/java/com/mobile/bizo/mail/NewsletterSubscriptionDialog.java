/*
 * Shows a managed subscription dialog with an email field and sends the entered address to a
 * newsletter server. Callers pick the texts through showSubscriptionDialog or its default and "if
 * not hidden" variants, which store them in fields and call showDialog; onCreateDialog builds the
 * dialog once and onPrepareDialog reapplies the texts and installs the positive-button listener on
 * each show. That listener checks connectivity and the address, then calls submitEmail on a worker
 * thread, which builds a GET URL carrying a salted MD5 of the address. A successful send, or a
 * press on the negative button, sets a private preference that suppresses later "if not hidden"
 * calls.
 */
package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class NewsletterSubscriptionDialog extends AdsWindowActivity {
	private static final String PREFS_NAME = "mail_preferences";
	/**
	 * Once this flag is true, showSubscriptionDialogIfNotHidden returns false without showing
	 * anything; it is never reset to false here.
	 */
	private static final String PREF_DIALOG_HIDE = "mail_dialog_hide";
	/**
	 * Id of the managed dialog; onCreateDialog and onPrepareDialog act only on this id and pass
	 * every other id to super.
	 */
	public static final int DIALOG_ID2 = 1723948105;
	/**
	 * Public and mutable, so a change affects every later submission from any instance.
	 */
	public static String newsletterHost = "newsletter.example";
	
	public static final String DEFAULT_TITLE = "Newsletter";
	public static final String DEFAULT_MESSAGE2 = "If you want to receive information about our applications, please provide your email address.";
	public static final String DEFAULT_POSITIVE_TEXT = "Subscribe";
	public static final String DEFAULT_NEUTRAL_TEXT = "Later";
	public static final String DEFAULT_NEGATIVE_TEXT = "No, thanks";
	public static final String DEFAULT_INVALID_EMAIL_TEXT = "Email address seems to be invalid.";
	public static final String DEFAULT_NETWORK_ERROR_TEXT = "Network error while subscribing to newsletter. Check your Internet connection and try again.";
	public static final String DEFAULT_SUCCESS_TEXT = "Subscription has been successfully completed.";
	
	/**
	 * Current dialog texts: showSubscriptionDialog overwrites all of them before each show, and
	 * onPrepareDialog and the positive listener read them.
	 */
	private String title = DEFAULT_TITLE;
	private String message = DEFAULT_MESSAGE2;
	private String positiveText = DEFAULT_POSITIVE_TEXT;
	private String neutralText = DEFAULT_NEUTRAL_TEXT;
	private String negativeText = DEFAULT_NEGATIVE_TEXT;
	private String invalidEmailText = DEFAULT_INVALID_EMAIL_TEXT;
	private String networkErrorText = DEFAULT_NETWORK_ERROR_TEXT;
	private String successText = DEFAULT_SUCCESS_TEXT;
	
	/**
	 * Both are created once in onCreateDialog and then reused by onPrepareDialog and the positive
	 * listener, so those rely on the dialog having been created first.
	 */
	private AlertDialog dialog;
	private EditText emailInput;

    private String getAppPackageName() {
        return this.getPackageName();
    }

    /**
     * Returns only the language part of the default locale, for example "en", which becomes the j
     * parameter of the submission URL.
     */
    protected String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns null only when the platform has no MD5 implementation; submitEmail then sends no
     * request.
     */
    private String hashWithSalt(String s) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Salted MD5 of the address, sent along with it
        String salt = "<SALT_PREFIX>";
        salt += s;
        salt += "<SALT_SUFFIX>";
        md5.update(salt.getBytes());
        byte[] digest = md5.digest();
        // Signum 1 treats the 16 digest bytes as an unsigned value, so the hex text never starts
        // with a minus sign.
        BigInteger bigInt = new BigInteger(1, digest);
        // Width is digest.length << 1 = 32, so "%032x" zero-pads the result and restores leading
        // zero bytes that BigInteger drops.
        String md5Hex = String.format("%0" + (digest.length << 1) + "x", bigInt);
        return md5Hex;
    }

    /**
     * Blocking network call, run from the worker thread the positive listener starts; any
     * exception, including a timeout or a non-success HTTP status raised by getInputStream, leads
     * to a network-error toast and false.
     */
    private boolean submitEmail(String email) {
        try {
            String hash = this.hashWithSalt(email);
            if (hash != null) {
                // Query carries the package name as n, the URL-encoded address as k, the salted
                // hash as h and the language code as j.
                String urlString = String.format("https://%s/emails/index.php?n=%s&k=%s&h=%s&j=%s", newsletterHost, this.getAppPackageName(), URLEncoder.encode(email, "UTF-8"), hash, this.getLanguageCode());
                Logger.debug("test", "urlString=" + urlString);
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                // Both connect and read stop after 9 seconds, and the resulting exception is
                // handled by the catch below.
                conn.setConnectTimeout(9000);
                conn.setReadTimeout(9000);
                conn.connect();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                // Reads the whole reply, but its content is never examined, so any reply read
                // without an exception counts as success.
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error("MailActivity", "Exception while sending email address: " + e);

            showNetworkError();

            return false;
        }
    }
    
    /**
     * True only when there is an active network that is connected or connecting; the positive
     * listener checks this before looking at the address.
     */
    protected boolean isNetworkAvailable() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo nInfo = cm.getActiveNetworkInfo();
    	return nInfo != null && nInfo.isConnectedOrConnecting();
    }
    
    private void saveDialogHidden() {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(PREF_DIALOG_HIDE, true);
    	// apply writes asynchronously, but the in-memory value is visible to isDialogHidden at
    	// once.
    	editor.apply();
    }
    
    private void showNetworkError() {
    	showToast(networkErrorText);
    }
    
    /**
     * Posts to the UI thread, so the worker thread started by the positive listener can call this
     * too.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    private boolean isValidEmail(Editable text) {
    	if(text == null) {
    		return false;
    	}
    	
    	String s = text.toString().trim();
        // Valid only when the trimmed text contains "@" and no whitespace: " a@b " passes, while
        // "abc" and "a b@c" fail.
        return !(!s.contains("@") || Pattern.compile("\\s").matcher(s).find());
    }
    
    /**
     * Defaults to false, so the dialog counts as not hidden until saveDialogHidden has run once.
     */
    public boolean isDialogHidden() {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getBoolean(PREF_DIALOG_HIDE, false);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Runs once for this id while the activity keeps the dialog, so later calls to
        // showSubscriptionDialog change texts through onPrepareDialog rather than here.
        if (id == DIALOG_ID2) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	
        	emailInput = new EditText(this);
        	alert.setView(emailInput);
        	
        	dialog = alert.setTitle(title)
        		.setMessage(message)
        		.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			// Only the negative button stores the hidden flag; the neutral button has
            			// no listener, so it just dismisses and the dialog may be offered again.
            			saveDialogHidden();
            		}
            	})
            	.setNeutralButton(neutralText, null)
            	.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) {
            			// Empty so will be overriden after creating dialog
            		}
            	}).create();
        	
            return dialog;
        } else {
            return super.onCreateDialog(id, args);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	// The dialog argument is the one built in onCreateDialog, and this.dialog refers to the
    	// same object.
    	if (id == DIALOG_ID2) {
        	// Update dialog values
    		this.dialog.setTitle(title);
    		this.dialog.setMessage(message);
    		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(positiveText);
   			this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(negativeText);
   			installPositiveListener();
        }
    	
    	super.onPrepareDialog(id, dialog, args);
    }
    
    /**
     * Returns true when the dialog was shown and false when the hidden flag is set.
     */
    public boolean showDefaultDialogIfNotHidden() {
        return showSubscriptionDialogIfNotHidden(DEFAULT_TITLE, DEFAULT_MESSAGE2, DEFAULT_POSITIVE_TEXT, DEFAULT_NEUTRAL_TEXT, DEFAULT_NEGATIVE_TEXT, DEFAULT_INVALID_EMAIL_TEXT, DEFAULT_NETWORK_ERROR_TEXT, DEFAULT_SUCCESS_TEXT);
    }

    public boolean showSubscriptionDialogIfNotHidden(String title, String message, String positiveText, String neutralText, String negativeText, String invalidEmailText, String networkErrorText, String successText) {
        if (!isDialogHidden()) {
            this.showSubscriptionDialog(title, message, positiveText, neutralText, negativeText, invalidEmailText, networkErrorText, successText);
            return true;
        } else {
            return false;
        }
    }
    
    public void showDefaultDialog() {
    	showSubscriptionDialog(DEFAULT_TITLE, DEFAULT_MESSAGE2, DEFAULT_POSITIVE_TEXT, DEFAULT_NEUTRAL_TEXT, DEFAULT_NEGATIVE_TEXT, DEFAULT_INVALID_EMAIL_TEXT, DEFAULT_NETWORK_ERROR_TEXT, DEFAULT_SUCCESS_TEXT);
    }
    
    /**
     * The fields must be set before showDialog, because onCreateDialog and onPrepareDialog read
     * them during that call.
     */
    public void showSubscriptionDialog(String title, String message, String positiveText, String neutralText, String negativeText, String invalidEmailText, String networkErrorText, String successText) {
    	this.title = title;
        this.message = message;
    	this.positiveText = positiveText;
    	this.neutralText = neutralText;
    	this.negativeText = negativeText;
    	this.invalidEmailText = invalidEmailText;
    	this.networkErrorText = networkErrorText;
    	this.successText = successText;
    	
        showDialog(DIALOG_ID2);
    }

    /**
     * Called from onPrepareDialog, which runs on every show and when a dialog is restored after
     * recreation; the dialog and its buttons exist by then.
     */
    private void installPositiveListener() {
        // Override default on click listener, so dialog is not automatically dismissed after hitting positive button
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the address so that no thread is started while offline; the
                // dialog stays open.
                if(!isNetworkAvailable()) {
                    showNetworkError();
                    return;
                }
                
                final Editable text = emailInput.getText();
                if(isValidEmail(text)) {
                	// The network request runs off the UI thread; the hidden flag and success
                	// toast follow only when submitEmail returns true.
                	new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(submitEmail(text.toString().trim())) {
                                saveDialogHidden();
                                showToast(NewsletterSubscriptionDialog.this.successText);
                            }
                        }
                    }).start();
                	
                	// Dismisses at once, before the request finishes, so the outcome reaches the
                	// user only as a toast.
                	dialog.dismiss();
                } else {
                	// The dialog stays open here, so the user can correct the address and press
                	// the button again.
                	showToast(NewsletterSubscriptionDialog.this.invalidEmailText);
                }
            }
        });
    }
}
