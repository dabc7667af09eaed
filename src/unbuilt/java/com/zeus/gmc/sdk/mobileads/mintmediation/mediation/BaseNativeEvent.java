/*
 * Base for native ad events; each instance starts with its own empty AdInfo in mAdInfo, and
 * subclasses bind a NativeAdView with or without an AdInfo.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.AdInfo;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdView;

public abstract class BaseNativeEvent extends BaseAdEvent {

    protected AdInfo mAdInfo = new AdInfo();

    public abstract void registerNativeView(AdInfo adInfo, NativeAdView nativeView);

    public abstract void registerNativeView(NativeAdView nativeAdView);
}
