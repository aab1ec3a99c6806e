package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size is the largest one between MIN_SIZE and the max size (sp) at which the
 * text fits its bounds: on one line, or on up to getMaxLines() lines when set. Labels styled by one
 * TabLabelStyler all take the smallest of their sizes.
 */
public class TextFitTextView extends TextView {
	public static final float MIN_SIZE = 6f;

	private float maxSize = Float.MAX_VALUE;
	private boolean fitOnlyHeight;
	private float fittedSize;
	TabLabelStyler styler;

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param maxSize largest text size in sp
	 */
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
		refit();
	}

	/**
	 * Fit the height only; the text may be wider than the view.
	 */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
		refit();
	}

	/**
	 * Draws a dark outline around the text (kept readable over pictures and video).
	 */
	public void setOutlineEnabled(boolean enabled) {
		setShadowLayer(enabled ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()) : 0f,
				0f, 0f, Color.BLACK);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	float getFittedSize() {
		return fittedSize;
	}

	void applySize(float px) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}

	protected void refit() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Not laid out yet (also while TextView's constructor sets the text).
		if (width <= 0 || height <= 0) {
			return;
		}
		float lo = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SIZE, getResources().getDisplayMetrics());
		float hi = Math.min(height, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSize, getResources().getDisplayMetrics()));
		if (hi > lo && fits(hi, width, height)) {
			lo = hi;
		}
		while (hi - lo > 0.5f) {
			float mid = (lo + hi) / 2;
			if (fits(mid, width, height)) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		fittedSize = lo;
		if (styler != null) {
			styler.sync();
		} else {
			applySize(lo);
		}
	}

	private boolean fits(float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		int lines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : 1;
		StaticLayout layout = new StaticLayout(getText(), paint, fitOnlyHeight ? 1 << 20 : width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getLineCount() <= lines && layout.getHeight() <= height;
	}
}
