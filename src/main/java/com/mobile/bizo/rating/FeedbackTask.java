package com.mobile.bizo.rating;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Records a feedback text as the analytics event "Feedback_" + action (the form
 * RatingActivity.createAnalyticsListener uses) off the UI thread.
 */
public class FeedbackTask extends AsyncTask<Void, Void, Void> {

  public interface Listener {
  }

  private final Context context;
  private final String action;
  private final String feedbackText;

  public FeedbackTask(Context context, String action, String feedbackText, Listener listener) {
    this.context = context;
    this.action = action;
    this.feedbackText = feedbackText;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Bundle event = new Bundle();
    event.putString("Label", feedbackText);
    FirebaseAnalytics.getInstance(context).logEvent("Feedback_" + action, event);
    return null;
  }
}
