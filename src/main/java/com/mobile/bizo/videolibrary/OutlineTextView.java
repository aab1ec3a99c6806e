package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text gets a dark outline (a centred shadow), so it stays readable over video.
 */
public class OutlineTextView extends TextView {

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        setShadowLayer(radius, 0, 0, Color.BLACK);
    }
}
