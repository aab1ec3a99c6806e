package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A built-in promoted app: its image and title are resources of this app.
 */
public class StoreProduct extends AdButtonLinks {
	private static final long serialVersionUID = 1L;

	protected int drawableRes;
	protected Integer titleRes;

	public StoreProduct(int id, String packageName, ContentType type, String link, int drawableRes) {
		this(id, packageName, type, link, drawableRes, null);
	}

	/**
	 * @param drawableRes a drawable or raw image resource.
	 */
	public StoreProduct(int id, String packageName, ContentType type, String link, int drawableRes, Integer titleRes) {
		super(packageName, type, link, null, null);
		this.drawableRes = drawableRes;
		this.titleRes = titleRes;
	}

	@Override
	public Drawable getDrawable(Context context) {
		return context.getDrawable(drawableRes);
	}

	@Override
	public String getTitle(Context context) {
		return titleRes != null ? context.getString(titleRes) : null;
	}
}
