package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * TextFitTextView with an optional icon drawn over it and padding relative to its size.
 */
public class TextFitButton extends TextFitTextView {
	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap icon;
	private RectF iconInsets;
	private Matrix.ScaleToFit iconScale;
	private TextFitLayout.Padding relPadding;

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param insets the icon's insets as fractions of width (left, right) and height (top, bottom)
	 */
	public void setOverlayBitmap(Bitmap icon, RectF insets, Matrix.ScaleToFit scale) {
		this.icon = icon;
		this.iconInsets = insets;
		this.iconScale = scale;
		invalidate();
	}

	/**
	 * Removes the icon, recycling its bitmap if asked.
	 */
	public void recycleIcon(boolean recycle) {
		if (recycle && icon != null && !icon.isRecycled()) {
			icon.recycle();
		}
		icon = null;
		invalidate();
	}

	public void setRelPadding(TextFitLayout.Padding padding) {
		relPadding = padding;
		applyRelPadding(getWidth(), getHeight());
		refit();
	}

	private void applyRelPadding(int w, int h) {
		if (relPadding != null) {
			setPadding((int) (relPadding.left * w), (int) (relPadding.top * h), (int) (relPadding.right * w), (int) (relPadding.bottom * h));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		applyRelPadding(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (icon != null && !icon.isRecycled()) {
			int w = getWidth(), h = getHeight();
			RectF dst = new RectF(iconInsets.left * w, iconInsets.top * h, w - iconInsets.right * w, h - iconInsets.bottom * h);
			Matrix matrix = new Matrix();
			matrix.setRectToRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()), dst, iconScale);
			canvas.save();
			// TextView draws scrolled by its scroll offset.
			canvas.translate(getScrollX(), getScrollY());
			canvas.drawBitmap(icon, matrix, iconPaint);
			canvas.restore();
		}
	}
}
