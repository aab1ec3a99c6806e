/*
 * An ImageView that draws its thumbnail center-cropped to fill the view at the bitmap's aspect
 * ratio, and then the normal ImageView content on top. setThumbBitmap swaps the bitmap and
 * triggers a redraw. Any exception thrown while drawing is logged and that frame is skipped.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {

	private Bitmap thumbBitmap;
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	
    public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryImageView(Context context) {
        super(context);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	try
    	{
	    	int w = getWidth();
	    	int h =  getHeight();
	    	
	    	if(thumbBitmap != null && w > 0 && h > 0) {
	    		int bitmapW = thumbBitmap.getWidth();
	    		int bitmapH = thumbBitmap.getHeight();
	    		
	    		// Uses the smaller scale so the source region fits inside the bitmap. For example,
	    		// a 640×480 bitmap in a 300×150 view gives zoom = min(2.133, 3.2) = 2.133, so the
	    		// source is 640×320 at (0, 80).
	    		float zoomW = (float)bitmapW / (float)w;
	    		float zoomH = (float)bitmapH / (float)h;
	    		float zoom = Math.min(zoomW, zoomH);
	    		
	    		int srcW = (int)(w * zoom);
	    		int srcH = (int)(h * zoom);
	    		int srcX = (bitmapW - srcW) / 2;
	    		int srcY = (bitmapH - srcH) / 2;
	    		
	    		srcRect.set(srcX, srcY, srcW + srcX, srcH + srcY);
	    		dstRect.set(0f, 0f, w, h);
	    		
	    		canvas.drawBitmap(thumbBitmap, srcRect, dstRect, null);
	    	}
	    		
	    	// Runs after the thumbnail, so any drawable set on the ImageView is drawn over it.
	    	super.draw(canvas);
    	}
    	catch(Exception e) {
    		Log.e("GalleryImageView", "Exception while drawing view: " + e.getMessage());
    	}
    }

    public void setThumbBitmap(Bitmap bitmap) {
    	thumbBitmap = bitmap;
    	invalidate();
    }
}
