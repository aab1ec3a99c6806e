package com.mobile.bizo.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Reports the position of the item the SnapHelper snaps to whenever it changes, either while
 * scrolling or once the scroll comes to rest.
 */
public class SnapOnScrollListener extends RecyclerView.OnScrollListener {

	public enum Behavior {
		NOTIFY_ON_SCROLL, NOTIFY_ON_SCROLL_STATE_IDLE
	}

	public interface OnSnapPositionChangeListener {
		void onSnapPositionChange(int position);
	}

	private final SnapHelper snapHelper;
	private final Behavior behavior;
	private final OnSnapPositionChangeListener listener;
	private int snapPosition = RecyclerView.NO_POSITION;

	public SnapOnScrollListener(SnapHelper snapHelper, Behavior behavior, OnSnapPositionChangeListener listener) {
		this.snapHelper = snapHelper;
		this.behavior = behavior;
		this.listener = listener;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		if (behavior == Behavior.NOTIFY_ON_SCROLL) {
			checkSnapPosition(recyclerView);
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
			checkSnapPosition(recyclerView);
		}
	}

	private void checkSnapPosition(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		View snapView = layoutManager != null ? snapHelper.findSnapView(layoutManager) : null;
		if (snapView == null) {
			return;
		}
		int position = layoutManager.getPosition(snapView);
		if (position != snapPosition) {
			snapPosition = position;
			listener.onSnapPositionChange(position);
		}
	}
}
