/*
 * Wraps a list of data items for an ArrayAdapter and splices native ad rows into it at positions
 * set by an AdPlacement. ArrayAdapter and this class share the same list, so inserting into it or
 * removing from it changes what the adapter shows. Ads are inserted once, during construction,
 * using ads from NativeAdsLoader and views from NativeAdViewBuilder. getView then routes ad rows
 * and data rows to separate renderers, with subclasses supplying getItemView.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdSize;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class NativeAdsAdapter<T> extends ArrayAdapter<AdapterItem<T>> {
    private int adsCount;
    private List<AdapterItem<T>> items;
    private NativeAdsLoader adsLoader;
    private NativeAdViewBuilder viewBuilder;

    public NativeAdsAdapter(Context context, List<T> list, AdPlacement placement, NativeAdsLoader adsLoader, NativeAdViewBuilder viewBuilder) {
        this(context, 0, 0, AdapterItem.wrap(list), placement, adsLoader, viewBuilder);
    }

    /**
     * The default returns null. An override runs from inside this class's constructor through
     * insertAds, before the subclass's own fields are initialized.
     */
    protected View createAdContainer(Context context, AdPlacement placement) {
        return null;
    }

    /**
     * Walks the shared list with an iterator so ad entries can be removed in place, destroying
     * each one before it is dropped; data items keep their relative order.
     */
    public synchronized void removeAds() {
        Iterator<AdapterItem<T>> iterator = items.iterator();
        while (iterator.hasNext()) {
            AdapterItem<T> item = iterator.next();
            if (item.isAd()) {
                item.destroy();
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public View getAdItemView(View adView, int position, View convertView, ViewGroup parent) {
        return adView;
    }

    public T getItemData(Object object) {
        if (object instanceof AdapterItem) {
            try {
                return (T) ((AdapterItem) object).item;
            } catch (ClassCastException e) {
                return null;
            }
        }
        return null;
    }

    // Inserts ads at regular intervals, starting at the placement's first position
    protected void insertAds(Context context, AdPlacement placement) {
        // Remote or configured ads come first; the bundled local ads are used only when that list
        // is null or empty.
        List ads = this.adsLoader.getNativeAds();
        if (ads == null || ads.isEmpty()) {
            ads = this.adsLoader.getLocalAds();
        }
        Collections.shuffle(ads);
        int maxAds = placement.maxAds;
        int firstPosition = placement.firstPosition;
        int count = getCount();
        int i = 0;
        // The count is read before any insertion. Example: 10 items, firstPosition 2, interval 4
        // and maxAds 5 give min(5, 1 + (10-2-1)/4) = min(5, 2) = 2 ads. When firstPosition is not
        // below the count, the first term is 0.
        adsCount = Math.min(maxAds, (firstPosition < count ? 1 : 0) + (getCount() - placement.firstPosition - 1) / placement.interval);
        for (; i < adsCount; i++) {
            // Positions index the list as it grows, so each earlier ad shifts the later ones; with
            // firstPosition 2 and interval 4, ads land at 2 and 6, leaving three data items
            // between them.
            int position = placement.firstPosition + placement.interval * i;
            View adContainer = createAdContainer(context, placement);
            AdapterItem<T> item = new AdapterItem<>(adContainer);
            items.add(position, item);
            // After shuffling, ads are reused round-robin when there are fewer ads than slots.
            NativeAd nativeAd = (NativeAd) ads.get(i % ads.size());
            int widthInPixels = placement.adSize.getWidthInPixels(context);
            int heightInPixels = placement.adSize.getHeightInPixels(context);
            item.setAdView(viewBuilder.buildAdView(context, nativeAd, widthInPixels, heightInPixels));
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItem<T> item = getItem(position);
        if (item.isAd()) {
            return getAdItemView(item.getAdView(), position, convertView, parent);
        }
        return getItemView(item.item, position, convertView, parent);
    }

    private NativeAdsAdapter(Context context, int resource, int textViewResourceId, List<AdapterItem<T>> items, AdPlacement placement, NativeAdsLoader adsLoader, NativeAdViewBuilder viewBuilder) {
        super(context, resource, textViewResourceId, items);
        this.items = items;
        this.adsLoader = adsLoader;
        this.viewBuilder = viewBuilder;
        insertAds(context, placement);
    }

    public abstract View getItemView(T item, int position, View convertView, ViewGroup parent);

    public static class AdPlacement {
        public static final AdSize DEFAULT_AD_SIZE = new AdSize(280, 80);
        public final int firstPosition;
        public final int interval;
        public final int maxAds;
        public final AdSize adSize;
        public final String adUnitId;

        public AdPlacement(int firstPosition, int interval, int maxAds, AdSize adSize, String adUnitId) {
            this.firstPosition = firstPosition;
            this.interval = interval;
            this.maxAds = maxAds;
            this.adSize = adSize;
            this.adUnitId = adUnitId;
        }
    }
}
