package com.mobile.bizo.widget;

/**
 * Holder of the relative padding used by the text-fitting views.
 */
public class TextFitLayout {

	/**
	 * Insets as fractions of the view's width (left, right) and height (top, bottom).
	 */
	public static class Padding {
		public final float left, top, right, bottom;

		public Padding(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
