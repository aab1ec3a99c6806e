/*
 * A RecyclerView that intercepts a drag only when its main direction is an axis the layout manager
 * can scroll, and leaves other drags to its children. A scroll listener keeps a scrolling flag.
 * While a scroll is running, a new ACTION_DOWN reaches the base class as an ACTION_UP copy
 * instead.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MenuExamplesRecyclerView extends RecyclerView {
    private boolean scrolling = false;
    /**
     * Every constructor calls initScrollListener; this flag makes sure the listener and lastTouch
     * are set up only once.
     */
    protected boolean initialized;
    /**
     * Where the current gesture started; set on ACTION_DOWN and used for the ACTION_MOVE direction
     * test.
     */
    protected PointF lastTouch;

    public MenuExamplesRecyclerView(Context context) {
        super(context);

        initScrollListener();
    }

    public MenuExamplesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScrollListener();
    }

    public MenuExamplesRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initScrollListener();
    }

    /**
     * Registers a listener that keeps track of whether the list is currently scrolling.
     */
    protected void initScrollListener() {
        if (!initialized) {
            lastTouch = new PointF();
            
            addOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Any state other than idle (dragging or settling) counts as scrolling.
                    scrolling = newState != SCROLL_STATE_IDLE;
                }
            });

            initialized = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a layout manager, the default interception applies.
        LayoutManager mgr = getLayoutManager();
        if (mgr == null) {
            return super.onInterceptTouchEvent(event);
        }

        boolean callSuper = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // The distance is measured from the down point, not from the previous move. For
                // example, dx 10 and dy 30 is treated as vertical, so a horizontal-only list does
                // not intercept.
                float xDiff = Math.abs(event.getX() - lastTouch.x);
                float yDiff = Math.abs(event.getY() - lastTouch.y);


                if (yDiff > xDiff) {
                    callSuper = mgr.canScrollVertically();
                } else {
                    callSuper = mgr.canScrollHorizontally();
                }

                break;
            }
            case MotionEvent.ACTION_DOWN: {
                lastTouch.set(event.getX(), event.getY());

                // while the list is scrolling, pass an ACTION_UP copy to super instead of the ACTION_DOWN event
                if (scrolling) {
                    MotionEvent upEvent = MotionEvent.obtain(event);
                    upEvent.setAction(MotionEvent.ACTION_UP);
                    return super.onInterceptTouchEvent(upEvent);
                }

                break;
            }
        }

        // Returning false leaves the gesture to the child views.
        if (!callSuper) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }
}
