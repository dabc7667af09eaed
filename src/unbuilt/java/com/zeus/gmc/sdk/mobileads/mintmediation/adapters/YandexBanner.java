/*
 * Loads a Yandex banner for the mediation layer and relays its events. loadAd validates inputs,
 * picks a size from the banner descriptor, creates a BannerAdView on the application context with
 * the instance key as ad unit, and registers this object as its listener. Load, error, click and
 * impression events then become the base class's onIns calls. destroy releases the view and sets
 * isDestroyed, which each relayed event checks, so nothing is reported after destruction.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseBannerEvent;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.Map;

public class YandexBanner extends BaseBannerEvent implements  BannerAdEventListener {
    private static final String TAG = "YandexBanner";
    private BannerAdView adView;

    /**
     * LEADERBOARD gives 728x90 and RECTANGLE gives 300x250. SMART gives 728x90 on large screens
     * and 320x50 otherwise, and any other descriptor falls back to 320x50.
     */
    private AdSize getAdSize(Context context, Map<String, String> serverExtras) {
        String banner_type = getBannerDesc(serverExtras);

        AdSize adSize;
        switch (banner_type) {
            case "LEADERBOARD":
                adSize = AdSize.BANNER_728x90;
                break;
            case "RECTANGLE":
                adSize = AdSize.BANNER_300x250;
                break;

            case "SMART": {
                boolean isLarge = BaseBannerEvent.isLargeScreen(context);
                adSize = isLarge ? AdSize.BANNER_728x90 : AdSize.BANNER_320x50;
            }break;

            default:
                adSize = AdSize.BANNER_320x50;
                break;
        }
        return adSize;
    }

    @Override
    public void destroy(Activity context) {
        if(adView != null){
            adView.destroy();
            adView = null;
        }
        isDestroyed = true;
    }

    private void log(String msg) {
        MLog.v(TAG, msg);
    }
    @Override
    public void loadAd(Activity context, Map<String, String> serverExtras) throws Throwable {
        super.loadAd(context, serverExtras);
        // When validation fails, the load stops before any view is created.
        if(!check(context, serverExtras, "Banner")) return;

        AdSize adSize = getAdSize(context, serverExtras);

        // Each load builds a new view and overwrites the reference, so destroy only releases the
        // most recent one.
        adView = new BannerAdView(context.getApplicationContext());
        adView.setAdUnitId(mInstancesKey);
        adView.setAdSize(adSize);
        adView.setBannerAdEventListener(this);

        adView.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onAdLoaded() {
        // This method is called when ad is loaded successfully
        log("Banner onAdLoaded");
        if(isDestroyed) return;

        // Hands the loaded view to the base class as the ready banner.
        onInsReady(adView);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        // This method is called when a ad loading error occurs

        log("Banner onAdFailedToLoad error=" + adRequestError);
        if (isDestroyed) return;
        onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName,
                YandexAdapter.loadCode2Mint(adRequestError.getCode()),
                "code=" + adRequestError.getCode() + ",message=" + adRequestError.getDescription()));
    }

    @Override
    public void onAdClicked() {
        // This method is called when a user taps an ad
        log("Banner onAdClicked");
        if (isDestroyed) return;
        onInsClicked();
    }

    @Override
    public int getMediation() {
        return 24;
    }

    @Override
    public void onLeftApplication() {
        // This method is called in case the app switched to another app
    }

    @Override
    public void onReturnedToApplication() {
        // This method is called when returning to the app

    }

    @Override
    public void onImpression(ImpressionData impressionData) {
        // This method is called when ad impression event occurs
        log("Banner onImpression");
        if (isDestroyed) return;
        // The impression, not the load, is what counts as a successful show.
        onInsShowSuccess();
    }
}
