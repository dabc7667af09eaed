/*
 * Native ad callbacks for a load of one or several AdInfo, a load failure, a show with or without
 * an ecpm, a show failure and a click.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.AdInfo;

import java.util.List;

/**
 * Native 广告相关回调
 */
public interface NativeAdCallback {
    // 广告位相关回调
    void onNativeAdLoadSuccess(AdInfo nativeAd);

    void onNativeAdsLoadSuccess(List<AdInfo> nativeAds);

    void onNativeAdLoadFailed(AdapterError adapterError);

    void onNativeAdShowSuccess();

    void onNativeAdShowSuccess(double ecpm);

    void onNativeAdShowFailed(AdapterError adapterError);

    void onNativeAdClick();
}
