// Stand-in for the AppLovin SDK: com.applovin.sdk.AppLovinAd (never received).
package com.applovin.sdk;

public interface AppLovinAd {
}
