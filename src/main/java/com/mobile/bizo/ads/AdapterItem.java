package com.mobile.bizo.ads;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list item that holds either data or an ad view (then item is null).
 */
public class AdapterItem<T> {
	public final T item;
	protected View adContainer;
	protected View adView;

	public AdapterItem(View adContainer) {
		this(null, adContainer);
	}

	private AdapterItem(T item, View adContainer) {
		this.item = item;
		this.adContainer = adContainer;
	}

	public static <T> List<AdapterItem<T>> wrap(List<T> list) {
		List<AdapterItem<T>> result = new ArrayList<AdapterItem<T>>(list.size());
		for (T item : list) {
			result.add(new AdapterItem<T>(item, null));
		}
		return result;
	}

	public boolean isAd() {
		return item == null;
	}

	/**
	 * The ad view goes into the container when there is one.
	 */
	public void setAdView(View adView) {
		this.adView = adView;
		if (adContainer instanceof ViewGroup) {
			((ViewGroup) adContainer).addView(adView);
		}
	}

	public View getAdView() {
		return adContainer != null ? adContainer : adView;
	}

	public void destroy() {
		if (adContainer instanceof ViewGroup) {
			((ViewGroup) adContainer).removeAllViews();
		}
		adView = null;
	}
}
