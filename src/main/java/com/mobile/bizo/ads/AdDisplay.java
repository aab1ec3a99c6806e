/*
 * Common contract for loading, checking and showing an ad, optionally reporting to a listener.
 */
package com.mobile.bizo.ads;

public interface AdDisplay {

    boolean showWithListener(AdListener2 listener);
    boolean canShow();
    boolean showAd();
    boolean loadAd();

}
