/*
 * Image view whose height follows its width: once a drawable is set, the height becomes 1.2 times
 * the height the drawable's own aspect ratio would give at the measured width; with no drawable it
 * measures normally.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

class AspectRatioImageView extends ImageView {
	
	private Drawable drawable;
	
	public AspectRatioImageView(Context context) {
		super(context);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (drawable != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Example: width 800 and a 500x250 drawable give 800 * 1.2 * 250 / 500 = 480; the
			// height spec is ignored.
			int height = (int) (width * 1.2f * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}
}
