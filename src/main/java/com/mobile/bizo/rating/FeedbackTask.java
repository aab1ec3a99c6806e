package com.mobile.bizo.rating;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Records a feedback text as the analytics event "Feedback_" + action (the form
 * RatingActivity.createAnalyticsListener uses) off the UI thread, then tells the listener.
 */
public class FeedbackTask extends AsyncTask<Void, Void, Void> {

	public interface Listener {
		/**
		 * Called in UI thread.
		 */
		void onFeedbackSent();
	}

	private final Context context;
	private final String action;
	private final String feedbackText;
	private final Listener listener;

	public FeedbackTask(Context context, String action, String feedbackText, Listener listener) {
		this.context = context;
		this.action = action;
		this.feedbackText = feedbackText;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Bundle event = new Bundle();
		event.putString("Label", feedbackText);
		FirebaseAnalytics.getInstance(context).logEvent("Feedback_" + action, event);
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (listener != null) {
			listener.onFeedbackSent();
		}
	}
}
