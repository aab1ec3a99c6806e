package com.mobile.bizo.rating;

public interface RatingCallback {

  /**
   * Called when the user confirms a rating in the dialog.
   */
  public void onRated(int rating, boolean finishOnDone);
}
