/*
 * Draws a thumbnail cropped to fill the view while keeping the image's aspect ratio, centred on
 * the image. It prefers the bitmap inside the current BitmapDrawable and falls back to a default
 * bitmap set from outside. The drawing is done entirely in onDraw.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class YoutubeThumbImageView extends android.widget.ImageView {
    /**
     * Drawn when the current drawable is not a BitmapDrawable or has no bitmap.
     */
    private Bitmap defaultThumbBitmap;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public YoutubeThumbImageView(Context context) {
        super(context);
    }

    public YoutubeThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubeThumbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does not call super, so ImageView's own scaling never applies. Nothing is drawn when there
     * is no bitmap or the view has zero width or height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap imageToDraw = defaultThumbBitmap;

        // Prefer displayed drawable if it is BitmapDrawable instance
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                imageToDraw = bitmap;
            }
        }

        try {
            int imgViewWidth = getWidth();
            int imgViewHeight = getHeight();
            if (imageToDraw != null && imgViewWidth > 0 && imgViewHeight > 0) {
                int imgWidth = imageToDraw.getWidth();
                int imgHeight = imageToDraw.getHeight();

                // If YouTube thumb image's aspect ratio is different than image view's aspect ratio then clip it horizontally or vertically
                float scaleRatio = Math.min(imgWidth / (float) imgViewWidth, imgHeight / (float) imgViewHeight);
                // Example: a 480×360 image in a 320×180 view gives ratios of 1.5 and 2.0, so the
                // scale is 1.5. The source size is 480×270 with offsetY 45, so the rows from 45 to
                // 315 fill the view.
                int newWidth = (int) (imgViewWidth * scaleRatio);
                int newHeight = (int) (imgViewHeight * scaleRatio);
                int offsetX = (imgWidth - newWidth) / 2;
                int offsetY = (imgHeight - newHeight) / 2;
                int left = offsetX;
                int top = offsetY;
                int right = offsetX + newWidth;
                int bottom = offsetY + newHeight;
                srcRect.set(left, top, right, bottom);
                dstRect.set(0, 0, imgViewWidth, imgViewHeight);
                canvas.drawBitmap(imageToDraw, srcRect, dstRect, null);
            }
        } catch (Exception e) {
            // Drawing errors are logged with their message only, and the view stays blank for that
            // frame.
            Log.e("YoutubeThumbImageView", "Exception while drawing view: " + e.getMessage());
        }
    }

    public void setDefaultThumbBitmap(Bitmap bitmap) {
        this.defaultThumbBitmap = bitmap;
    }
}
