package com.mobile.bizo.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes a group of labels alike: every label keeps fitting its own bounds, and all of them show
 * the smallest of those sizes. Labels may be added in several calls.
 */
public class TabLabelStyler {
	private final List<TextFitTextView> labels = new ArrayList<>();
	private final float maxSize;

	public TabLabelStyler() {
		this(0f);
	}

	/**
	 * @param maxSize largest text size in sp for the labels (0: no limit)
	 */
	public TabLabelStyler(float maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Adds the labels (null ones are skipped) to the group.
	 */
	public void styleGroup(TextFitTextView... views) {
		for (TextFitTextView view : views) {
			if (view != null && !labels.contains(view)) {
				labels.add(view);
				view.styler = this;
				if (maxSize > 0) {
					view.setMaxSize(maxSize);
				} else {
					view.refit();
				}
			}
		}
	}

	/**
	 * Applies the smallest fitted size to every label laid out so far.
	 */
	void sync() {
		float size = 0f;
		for (TextFitTextView label : labels) {
			float fitted = label.getFittedSize();
			if (fitted > 0 && (size == 0 || fitted < size)) {
				size = fitted;
			}
		}
		for (TextFitTextView label : labels) {
			if (label.getFittedSize() > 0) {
				label.applySize(size);
			}
		}
	}
}
