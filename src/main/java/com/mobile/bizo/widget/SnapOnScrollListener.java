/*
 * Checks on every scroll callback which item the SnapHelper would snap to and calls the listener
 * only when that item's adapter position differs from the last one reported.
 */
package com.mobile.bizo.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Reports the position of the item the SnapHelper snaps to whenever it changes while scrolling.
 */
public class SnapOnScrollListener extends RecyclerView.OnScrollListener {

	public enum Behavior {
		NOTIFY_ON_SCROLL
	}

	public interface OnSnapPositionChangeListener {
		void onSnapPositionChange(int position);
	}

	private final SnapHelper snapHelper;
	private final OnSnapPositionChangeListener listener;
	/**
	 * Starting at NO_POSITION means the first snap view found is always reported.
	 */
	private int snapPosition = RecyclerView.NO_POSITION;

	public SnapOnScrollListener(SnapHelper snapHelper, Behavior behavior, OnSnapPositionChangeListener listener) {
		this.snapHelper = snapHelper;
		this.listener = listener;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		checkSnapPosition(recyclerView);
	}

	private void checkSnapPosition(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		View snapView = layoutManager != null ? snapHelper.findSnapView(layoutManager) : null;
		// With no layout manager or no snap view (e.g. an empty list), the last position is kept
		// and nothing is reported.
		if (snapView == null) {
			return;
		}
		int position = layoutManager.getPosition(snapView);
		// Many scroll callbacks over one item produce one call. Scrolling from item 3 to item 4
		// reports 4 once, when the snap view changes.
		if (position != snapPosition) {
			snapPosition = position;
			listener.onSnapPositionChange(position);
		}
	}
}
