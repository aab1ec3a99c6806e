/*
 * AlertDialog that builds its content from the rate_dialog layout, a message text view plus a
 * rating bar, and exposes both so RatingActivity can set the message and read the chosen rating.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mobile.bizo.videolibrary.R;

public class RatingDialog extends AlertDialog {
  
  private TextView ratingText;
  private RatingBar ratingBar;
  
  protected RatingDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The view and the no-title feature are set before super.onCreate, since a window feature must
    // be requested before AlertDialog installs its content.
    LinearLayout linearLayout = (LinearLayout)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rate_dialog, null);
    ratingText = (TextView)linearLayout.findViewById(R.id.rate_text);
    ratingBar = (RatingBar)linearLayout.findViewById(R.id.rate_rating);
    setView(linearLayout);
    requestWindowFeature(Window.FEATURE_NO_TITLE); 
    super.onCreate(savedInstanceState);
  }

  /**
   * Null until onCreate has run.
   */
  public TextView getRatingText() {
    return ratingText;
  }

  public RatingBar getRatingBar() {
    return ratingBar;
  }
}
