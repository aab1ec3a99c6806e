/*
 * An ImageView that catches any Exception thrown while drawing and logs its message. The draw call
 * returns normally instead of propagating the error through the view hierarchy.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class SafeImageView extends ImageView {

  public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SafeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SafeImageView(Context context) {
    super(context);
  }

  @Override
  public void draw(Canvas canvas) {
    try {
      super.draw(canvas);
    } catch(Exception e) {
      Log.e("SafeImageView", "Exception while drawing view: " + e.getMessage());
    }
  }

}
