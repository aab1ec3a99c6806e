/*
 * Base activity that keeps rating-prompt state in a private SharedPreferences file and shows a
 * rating dialog through the activity's managed-dialog calls (showDialog, onCreateDialog,
 * onPrepareDialog). The public show overloads all funnel into showRatingDialog, which copies
 * texts, threshold, finish flag, feedback listener and contact prompt into fields before calling
 * showDialog. onPrepareDialog and the button handlers read those fields later, so they always
 * reflect the most recent show call. On the rate button, a rating above the threshold opens the
 * store page; a lower one leads to the contact prompt, the feedback form or a thanks toast, in
 * that order of preference. onCreate records the first-run time once.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.AsyncTaskRunner;

import com.mobile.bizo.videolibrary.R;

/**
 * Base activity which helps displaying a ratings dialog for the application:
 * <ul>
 * <li>remembers the first run time, the last time the dialog was shown and whether it was ever shown or hidden</li>
 * <li>has button for dismissing ratings dialog</li>
 * <li>a rating above the threshold (3 by default) opens the market page of the app, a lower one leads to a contact or feedback form</li>
 * </ul>
 */
public abstract class RatingActivity extends FragmentActivity {
  /**
   * Id passed to showDialog and dismissDialog; onCreateDialog and onPrepareDialog handle only this
   * id and hand any other id to super.
   */
  public static final int DIALOG_ID = 1723948103;

  /**
   * Request code of the email chooser; onActivityResult matches it to finish the activity when
   * finishOnDone is set.
   */
  public static final int EMAIL_REQUEST_CODE = 1913;

  /**
   * Assigned in onCreateDialog and read by onPrepareDialog and the rate button; null until the
   * dialog is first created.
   */
  private RatingDialog ratingDialog;
  /**
   * Optional; when set it is told the rating and finish flag before the rate button routes on the
   * rating.
   */
  private RatingCallback callback = null;

  private static final String PREFS_NAME = "rating_preferences";
  private static final String KEY_HIDE = "rating_hide";
  private static final String KEY_EVER_SHOWN = "rating_ever_shown";
  private static final String KEY_FIRST_RUN_TIME = "rating_first_run_time";
  private static final String KEY_LAST_SHOWN_TIME = "rating_last_shown_time";

  public static final String DEFAULT_MESSAGE = "Please rate this application. Thank you!";
  public static final int DEFAULT_THRESHOLD = 3;
  public static final String DEFAULT_THANKS_TEXT = "Thank you!";
  public static final int DEFAULT_DELAY = 2000;
  public static final String DEFAULT_DISMISS_TEXT = "Don't show it again";
  public static final String DEFAULT_RATE_TEXT = "Rate";

  /**
   * Overwritten by each showRatingDialog call; the initial defaults matter only if the dialog is
   * shown some other way.
   */
  private String message = DEFAULT_MESSAGE;
  private int threshold = DEFAULT_THRESHOLD;
  private String thanksText = DEFAULT_THANKS_TEXT;
  private boolean finishOnDone = false;
  private int delay = DEFAULT_DELAY;
  private String dismissText = DEFAULT_DISMISS_TEXT;
  private String rateText = DEFAULT_RATE_TEXT;

  /**
   * At most one of these two is non-null after a public show call, because the listener overloads
   * pass a null prompt and the prompt overloads pass a null listener.
   */
  private FeedbackListener feedbackListener;
  private ContactPrompt contactPrompt;

  public interface FeedbackListener {
    /**
     * The rating is boxed and may be null; the analytics listener maps null to 0.
     */
    void submit(String feedbackText, Integer rating);
  }
  
  public static class ContactPrompt {
    public final int titleResId, messageResId, positiveResId, negativeResId;
    public final String emailAddress, emailSubject;
    
    public ContactPrompt(String emailAddress, String emailSubject) {
      // Uses the library's own string resources and the system cancel label.
      this(R.string.rate_contact_title, R.string.rate_contact_message, R.string.rate_contact_contact, android.R.string.cancel, emailAddress, emailSubject);
    }
    
    public ContactPrompt(int titleResId, int messageResId, int positiveResId, int negativeResId, String emailAddress, String emailSubject) {
      this.titleResId = titleResId;
      this.messageResId = messageResId;
      this.positiveResId = positiveResId;
      this.negativeResId = negativeResId;
      this.emailAddress = emailAddress;
      this.emailSubject = emailSubject;
    }
  }

  /**
   * Forces the AsyncTask class to load during onCreate; any Throwable is swallowed so activity
   * creation continues regardless.
   */
  private void preloadAsyncTask() {
    try {
      Class.forName("android.os.AsyncTask");
    } catch (Throwable e) {
      // ignore
    }
  }

  private long getFirstRunTime() {
    return readFirstRunTime(this);
  }

  private static long readFirstRunTime(Context c) {
    // -1 means "not yet recorded"; recordFirstRunTime relies on it being negative.
    return getPreferences(c).getLong(KEY_FIRST_RUN_TIME, -1);
  }

  private long getLastShownTime() {
    return readLastShownTime(this);
  }

  private static long readLastShownTime(Context c) {
    return getPreferences(c).getLong(KEY_LAST_SHOWN_TIME, -1);
  }

  public static SharedPreferences getPreferences(Context c) {
    return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static long readSecondsSinceFirstRun(Context c) {
    long now = System.currentTimeMillis();
    long firstRunTime = readFirstRunTime(c);
    // Wall-clock milliseconds truncated to whole seconds, e.g. now 10 000 ms and first run 4 000
    // ms gives 6; 2 999 ms gives 2. With nothing recorded the -1 default makes this roughly the
    // seconds since the epoch.
    return ((now - firstRunTime) / 1000);
  }

  public static long readSecondsSinceLastShown(Context c) {
    long now = System.currentTimeMillis();
    long lastShownTime = readLastShownTime(c);
    // Before the prompt was ever shown the -1 default yields a very large value, so a "long enough
    // since last shown" check passes.
    return ((now - lastShownTime) / 1000);
  }

  public static boolean readHidden(Context c) {
    return getPreferences(c).getBoolean(KEY_HIDE, false);
  }

  public static boolean readEverShown(Context c) {
    return getPreferences(c).getBoolean(KEY_EVER_SHOWN, false);
  }
  
  private void markEverShown() {
    SharedPreferences.Editor ed = getPreferences(this).edit();
    ed.putBoolean(KEY_EVER_SHOWN, true);
    ed.apply();
  }
  
  public static void writeHidden(Context c, boolean val) {
    SharedPreferences.Editor ed = getPreferences(c).edit();
    ed.putBoolean(KEY_HIDE, val);
    ed.apply();
  }

  /**
   * @return true if it was first run, otherwise false
   */
  private boolean recordFirstRunTime() {
    // Writes only when no value exists, so the first-run time stays fixed across later launches.
    if (getFirstRunTime() < 0) {
      SharedPreferences.Editor ed = getPreferences(this).edit();
      ed.putLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis());
      ed.apply();
      return true;
    }
    return false;
  }

  private void recordLastShownTime() {
    SharedPreferences.Editor ed = getPreferences(this).edit();
    ed.putLong(KEY_LAST_SHOWN_TIME, System.currentTimeMillis());
    ed.apply();
  }

  /**
   * Fields are set before showDialog because onPrepareDialog reads message, rateText and
   * dismissText from them. The ever-shown flag and last-shown time are written as soon as the
   * dialog is requested, whether or not the user answers.
   */
  private void showRatingDialog(String message, String thanksText, int threshold, int delay, String dismissText, String rateText, boolean finishOnDone, FeedbackListener listener, ContactPrompt contactPrompt) {
    this.message = message;
    this.thanksText = thanksText;
    this.threshold = threshold;
    this.delay = delay;
    this.dismissText = dismissText;
    this.rateText = rateText;
    this.finishOnDone = finishOnDone;
    this.feedbackListener = listener;
    this.contactPrompt = contactPrompt;
    showDialog(DIALOG_ID);
    markEverShown();
    recordLastShownTime();
  }

  /**
   * Creates default feedback listener that sends a feedback event to Firebase Analytics.
   * 
   * @param c context used to get the analytics instance
   * @param action feedback action trigger placed to analytics
   */
  public FeedbackListener createAnalyticsListener(final Context c, final String action) {
    return new FeedbackListener() {
      
      @Override
      public void submit(String feedbackText, Integer rating) {
        Bundle params = new Bundle();
        // Bundle.putInt needs a primitive, so a null rating is sent as 0; the event name is
        // "Feedback_" plus the action, e.g. "Feedback_Rating" from createDefaultListener.
        params.putInt("Value", rating != null ? rating : 0);
        params.putString("Label", feedbackText);
        FirebaseAnalytics.getInstance(c).logEvent("Feedback_" + action, params);
      }
    };
  }
  
  /**
   * Creates default feedback listener that sends an asynchronous task with a feedback text.
   * 
   * @param action name of the feedback action (name of feedback form)
   * @param listener optional feedback task listener or <code>null</code>
   */
  public FeedbackListener createTaskFeedbackListener(final String action, final FeedbackTask.Listener listener) {
    return new FeedbackListener() {
      
      @Override
      public void submit(String feedbackText, Integer rating) {
        // Runs FeedbackTask on a thread pool with the application context rather than the
        // activity; the rating is not passed on, only the text.
        AsyncTaskRunner.executeOnThreadPool(new FeedbackTask(getApplicationContext(), action, feedbackText, listener), new Void[0]);
      }
    };
  }
  
  /**
   * Creates default feedback listener that sends a feedback event to Firebase Analytics.
   * 
   * @param c context used to get the analytics instance
   */
  public FeedbackListener createDefaultListener(final Context c) {
    return createAnalyticsListener(c, "Rating");
  }
  
  public long getSecondsSinceFirstRun() {
    return readSecondsSinceFirstRun(this);
  }

  public long getSecondsSinceLastShown() {
    return readSecondsSinceLastShown(this);
  }

  public boolean isHidden() {
    return readHidden(this);
  }
  
  public boolean isEverShown() {
    return readEverShown(this);
  }
  
  /**
   * Open the Android market for your app
   * 
   * @return true if the application was launched
   */
  protected boolean openMarketPage(Integer forResultId) {
    // queryIntentActivities checks that something can handle the market URI, so with no store app
    // the method returns false instead of throwing ActivityNotFoundException.
    final Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    if (getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
      // A non-null id makes the result arrive in onActivityResult under that request code.
      if (forResultId != null) {
        startActivityForResult(marketIntent, forResultId);
      } else {
        startActivity(marketIntent);
      }
      return true;
    }
    return false;
  }
  
  protected void finishDelayed(int delay) {
    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
    // that has one, such as the main thread.
    new Handler().postDelayed(new Runnable() {
      
      @Override
      public void run() {
        finish();
      }
    }, delay);
  }
  
  /**
   * Set callback called when the user confirms a rating in the dialog
   */
  public void setCallback(RatingCallback callback) {
    this.callback = callback;
  }
  
  /**
   * Manually hide or show rating prompt.
   */
  public void setHidden(boolean val) {
    writeHidden(this, val);
  }
  
  /**
   * Only the positive button acts; the negative button just closes the prompt, and finishing then
   * happens only if no email app exists or when the email activity returns.
   */
  protected void showContactDialog(final ContactPrompt prompt, final boolean finishOnDone) {
    new AlertDialog.Builder(this).setTitle(prompt.titleResId).setMessage(prompt.messageResId).setPositiveButton(prompt.positiveResId, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { prompt.emailAddress });
        email.putExtra(Intent.EXTRA_SUBJECT, prompt.emailSubject);
        try {
          // Started for result so onActivityResult can finish the activity when the user comes
          // back from the email app.
          startActivityForResult(Intent.createChooser(email, "Send mail..."), EMAIL_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(RatingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
          if (finishOnDone) finish();
        }
      }
    }).setNegativeButton(prompt.negativeResId, null).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Uses the finishOnDone field, which equals the flag the rate button passed to
    // showContactDialog.
    if (requestCode == EMAIL_REQUEST_CODE) {
      if (finishOnDone) finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preloadAsyncTask();
    // Return value ignored; only the first creation ever stores a time.
    recordFirstRunTime();
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    if (id == DIALOG_ID) {
      // Kept in a field so onPrepareDialog and the static accessors can reach it; the managed
      // dialog is cached per id, so this runs once until the dialog is removed.
      final RatingDialog dialog = ratingDialog = new RatingDialog(RatingActivity.this);
      // The label is a placeholder; onPrepareDialog replaces it with rateText before each showing.
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, " ", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The RatingBar's float is truncated, e.g. 3.5 stars becomes 3.
          int rating = (int) getRatingDialog(RatingActivity.this).getRatingBar().getRating();
          if (getCallback(RatingActivity.this) != null) {
              getCallback(RatingActivity.this).onRated(rating, isFinishOnDone(RatingActivity.this));
          }
          // Strictly greater: with the default threshold 3, ratings 4 and 5 open the store and 0
          // to 3 take the low-rating path.
          if (rating > getThreshold(RatingActivity.this)) {
            // The result is ignored, so with no store app nothing opens but the flow still
            // finishes and hides.
            openMarketPage(null);
            if (isFinishOnDone(RatingActivity.this)) RatingActivity.this.finish();
          } else {
            // The contact prompt wins over the feedback listener; with neither, only the thanks
            // toast is shown.
            if (getContactPrompt(RatingActivity.this) != null) {
              showContactDialog(getContactPrompt(RatingActivity.this), isFinishOnDone(RatingActivity.this));
            } else if (getFeedbackListener(RatingActivity.this) != null) {
              RatingActivity.this.showFeedbackDialog(rating, isFinishOnDone(RatingActivity.this));
            } else {
              Toast.makeText(RatingActivity.this.getApplication(), getThanksText(RatingActivity.this), Toast.LENGTH_SHORT).show();
              if (isFinishOnDone(RatingActivity.this)) RatingActivity.this.finish();
            }
          }
          // Any confirmed rating hides the prompt in preferences; showRatingDialog never reads
          // this flag, so callers check isHidden before showing.
          RatingActivity.this.setHidden(true);
          // Dismissed rather than removed, so the same dialog object is reused by the next
          // showDialog.
          RatingActivity.this.dismissDialog(DIALOG_ID);
        }
      });
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, " ", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The dismiss button hides the prompt permanently, just like a confirmed rating.
          RatingActivity.this.setHidden(true);
          RatingActivity.this.dismissDialog(DIALOG_ID);
          if (isFinishOnDone(RatingActivity.this)) RatingActivity.this.finish();
        }
      });
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling by back or outside touch does not set the hidden flag, so the prompt can
          // appear again later.
          if (isFinishOnDone(RatingActivity.this)) RatingActivity.this.finish();
        }
      });
      return dialog;
    } else {
      return super.onCreateDialog(id, args);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if (id == DIALOG_ID) {
      // Runs on every showDialog, pushing the latest texts into the reused dialog; the views exist
      // only after RatingDialog.onCreate has run.
      ratingDialog.getRatingText().setText(message);
      ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(rateText);
      ratingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(dismissText);
    }
    super.onPrepareDialog(id, dialog, args);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      // Work around bug 19917 in Android.
      outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
          "WORKAROUND_FOR_BUG_19917_VALUE");
    }
    super.onSaveInstanceState(outState);
    
  }
  
  /**
   * listener must be non-null, as confirm calls it directly with the typed text and rating.
   * Finishing is tied to dismissal, so it happens after confirm, cancel or back alike.
   */
  public void showFeedbackForm(final int rating, final FeedbackListener listener, String title, String hint, String confirm, final String thanksText, final boolean finishOnDone) {
    final EditText input = new EditText(this);
    
    input.setMinLines(4);
    input.setHint(hint);
    
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(title);
  
    alert.setView(input);
  
    alert.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        
        listener.submit(value, rating);
        
        Toast.makeText(RatingActivity.this.getApplication(), thanksText, Toast.LENGTH_SHORT).show();
      }
    });

    alert.setNegativeButton(android.R.string.cancel, null);

    // Dismissal follows either button as well as back, so finishOnDone applies to every way out of
    // the form.
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (finishOnDone) {
          finish();
        }
      }
    });
    alert.create().show();
  }
  
  /**
   * Passes a null feedback listener, so low ratings go to the contact prompt or, if that is null,
   * the thanks toast.
   */
  public void showRatingPrompt(String message, String thanksText, int threshold, int delay, String dismissText, String rateText, boolean finishOnDone, ContactPrompt contactPrompt) {
    showRatingDialog(message, thanksText, threshold, delay, dismissText, rateText, finishOnDone, null, contactPrompt);
  }
  
  public void showDefaultRatingPrompt(boolean finishOnDone, ContactPrompt contactPrompt) {
    showRatingPrompt(DEFAULT_MESSAGE, DEFAULT_THANKS_TEXT, DEFAULT_THRESHOLD, DEFAULT_DELAY, DEFAULT_DISMISS_TEXT, DEFAULT_RATE_TEXT, finishOnDone, contactPrompt);
  }
  
  public void showRatingWithListener(String message, String thanksText, int threshold, int delay, String dismissText, String rateText, boolean finishOnDone, FeedbackListener listener) {
    showRatingDialog(message, thanksText, threshold, delay, dismissText, rateText, finishOnDone, listener, null);
  }
  
  public void showDefaultRatingWithListener(boolean finishOnDone, FeedbackListener listener) {
    showRatingWithListener(DEFAULT_MESSAGE, DEFAULT_THANKS_TEXT, DEFAULT_THRESHOLD, DEFAULT_DELAY, DEFAULT_DISMISS_TEXT, DEFAULT_RATE_TEXT, finishOnDone, listener);
  }
  
  /**
   * Both listener and contact prompt end up null, so every low rating just shows thanksText.
   */
  public void showRatingWithoutListener(String message, String thanksText, int threshold, int delay, String dismissText, String rateText, boolean finishOnDone) {
    showRatingWithListener(message, thanksText, threshold, delay, dismissText, rateText, finishOnDone, null);
  }
  
  public void showRatingWithDefaults(String message, String thanksText, int threshold, boolean finishOnDone) {
    showRatingWithoutListener(message, thanksText, threshold, DEFAULT_DELAY, DEFAULT_DISMISS_TEXT, DEFAULT_RATE_TEXT, finishOnDone);
  }
  
  public void showDefaultRating(boolean finishOnDone) {
    showRatingWithoutListener(DEFAULT_MESSAGE, DEFAULT_THANKS_TEXT, DEFAULT_THRESHOLD, DEFAULT_DELAY, DEFAULT_DISMISS_TEXT, DEFAULT_RATE_TEXT, finishOnDone);
  }
  
  /**
   * Reached from the rate button only when feedbackListener is non-null, which showFeedbackForm
   * requires.
   */
  protected void showFeedbackDialog(int rating, boolean finishOnDone) {
    showFeedbackForm(rating, feedbackListener, getString(R.string.feedback_title), 
        getString(R.string.feedback_rate_hint), 
        getString(R.string.feedback_confirm), thanksText, finishOnDone);
  }
  
  /**
   * These static accessors let the anonymous dialog listeners in onCreateDialog read the current
   * instance fields.
   */
  static ContactPrompt getContactPrompt(RatingActivity rActivity) {
    return rActivity.contactPrompt;
  }

  static RatingActivity.FeedbackListener getFeedbackListener(RatingActivity rActivity) {
    return rActivity.feedbackListener;
  }

  static boolean isFinishOnDone(RatingActivity rActivity) {
    return rActivity.finishOnDone;
  }

  static int getThreshold(RatingActivity rActivity) {
    return rActivity.threshold;
  }

  static String getThanksText(RatingActivity rActivity) {
    return rActivity.thanksText;
  }

  static RatingDialog getRatingDialog(RatingActivity rActivity) {
    return rActivity.ratingDialog;
  }

  static RatingCallback getCallback(RatingActivity rActivity) {
    return rActivity.callback;
  }
}
