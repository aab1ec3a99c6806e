/*
 * A UI-thread task that puts a loaded thumbnail into its row only if the row still shows the
 * position the load was started for.
 */
package com.mobile.bizo.videolibrary;

import android.graphics.Bitmap;

class ThumbSetter implements Runnable {
	final ThumbLoadListener listener;
	final Bitmap bitmap;
	
	ThumbSetter(ThumbLoadListener listener, Bitmap bitmap) {
		this.listener = listener;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		if (!ThumbLoadListener.isCancelled(listener)) {
			listener.holder.imageView.setThumbBitmap(bitmap);
		}
	}
}
