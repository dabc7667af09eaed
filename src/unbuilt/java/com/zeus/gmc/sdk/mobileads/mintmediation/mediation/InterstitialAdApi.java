/*
 * Interstitial contract: load with extras and a callback, show by ad unit, and ask whether an ad
 * unit is ready to show.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import android.content.Context;

import java.util.Map;

/**
 * 插屏 API
 */
public interface InterstitialAdApi {

    void loadInterstitialAd(Context context, String adUnit, Map<String, Object> extras,
                            InterstitialAdCallback callback);

    void showInterstitialAd(Context context, String adUnit, InterstitialAdCallback callback);

    boolean isInterstitialAdAvailable(String adUnit);

}
