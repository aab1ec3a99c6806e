/*
 * A RecyclerView scroll listener that reports the adapter position of the view its SnapHelper
 * would snap to. Depending on notifyMode, it checks on every scroll callback or only when
 * scrolling becomes idle, and it notifies the listener only when the position differs from the one
 * reported last.
 */
package com.mobile.bizo.videolibrary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class SnapPositionListener extends RecyclerView.OnScrollListener {
  private OnPositionChangedListener listener;
  private SnapHelper snapHelper;
  /**
   * Starts at NO_POSITION, so the first real snap position is always reported.
   */
  private int lastPosition = RecyclerView.NO_POSITION;
  private NotifyMode notifyMode;

  public SnapPositionListener(SnapHelper snapHelper, NotifyMode notifyMode, OnPositionChangedListener listener) {
    this.snapHelper = snapHelper;
    this.notifyMode = notifyMode;
    this.listener = listener;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    if (notifyMode == NotifyMode.NOTIFY_ON_SCROLL_STATE_IDLE &&
        newState == RecyclerView.SCROLL_STATE_IDLE) {
      notifySnapPosition(recyclerView);
    }
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    if (notifyMode == NotifyMode.NOTIFY_ON_SCROLL) {
      notifySnapPosition(recyclerView);
    }
  }

  /**
   * Returns NO_POSITION when there is no layout manager or no view to snap to; that value can be
   * passed on to the listener.
   */
  int findSnapPosition(RecyclerView recyclerView, SnapHelper snapHelper) {
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager == null) return RecyclerView.NO_POSITION;
    View snapView = snapHelper.findSnapView(layoutManager);
    if (snapView == null) return RecyclerView.NO_POSITION;
    return layoutManager.getPosition(snapView);
  }

  void notifySnapPosition(RecyclerView recyclerView) {
    int snapPosition = findSnapPosition(recyclerView, snapHelper);
    // The position is remembered even when listener is null, so attaching a listener later will
    // not replay an unchanged position.
    if (lastPosition == snapPosition) return;
    if (listener != null) {
      listener.onPositionChanged(snapPosition);
    }
    lastPosition = snapPosition;
  }

  public interface OnPositionChangedListener {
     void onPositionChanged(int position);
  }

  public enum NotifyMode { NOTIFY_ON_SCROLL, NOTIFY_ON_SCROLL_STATE_IDLE }
}
