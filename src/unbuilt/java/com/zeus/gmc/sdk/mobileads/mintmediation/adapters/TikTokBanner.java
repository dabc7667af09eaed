/*
 * Loads one express banner through TTAdSdk, serving as both the load listener and the interaction
 * listener. loadAd validates the params, remembers the Activity, creates the loader once and
 * requests a single ad sized from the banner description. onNativeExpressAdLoad passes the first
 * ad's view to onInsReady and then renders it; later render failures, clicks and impressions are
 * forwarded to the base event. destroy releases the Activity, the ad and the loader, and a result
 * that arrives after that is reported as an error.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.banner.AdSize;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseBannerEvent;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.List;
import java.util.Map;

public class TikTokBanner extends BaseBannerEvent implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {

    private final String TAG = "TikTokBanner";
    private Activity mActivity;
    private TTAdNative mNativeAd;
    private TTNativeExpressAd mExpressAd;

    /**
     * Unknown descriptions fall back to BANNER. SMART picks LEADERBOARD on large screens and
     * BANNER otherwise, so the same unit can request different sizes on different devices.
     */
    private AdSize getAdSize(Context context, Map<String, String> params) {
        String size = getBannerDesc(params);
        switch (size) {
            case "LEADERBOARD":
                return AdSize.LEADERBOARD;
            case "BANNER":
                return AdSize.BANNER;
            case "SMART":
                if (isLargeScreen(context)) {
                    return AdSize.LEADERBOARD;
                } else {
                    return AdSize.BANNER;
                }
            case "RECTANGLE":
                return AdSize.MEDIUM_RECTANGLE;
            default:
                return AdSize.BANNER;
        }
    }

    @Override
    public void destroy(Activity context) {
        mActivity = null;
        // the loaded banner and the loader built from the Activity are released with it
        if (mExpressAd != null) {
            mExpressAd.destroy();
            mExpressAd = null;
        }
        mNativeAd = null;
    }

    @Override
    public void loadAd(Activity context, Map<String, String> params) throws Throwable {
        super.loadAd(context, params);

        // A false result ends the load here, and no ad request is sent.
        boolean checkResult = check(context, params, "Banner");
        if (!checkResult) {
            return;
        }

        mActivity = context;
        // The loader is created from the Activity and reused for later loads until destroy clears
        // it.
        if (mNativeAd == null) {
            mNativeAd = TTAdSdk.getAdManager().createAdNative(context);
        }

        AdSize size = getAdSize(context, params);
        AdSlot myAdSlot = new AdSlot.Builder()
                .setCodeId(mInstancesKey) // 广告位id
                .setExpressViewAcceptedSize(size.getWidth(), size.getHeight())
                .setAdCount(1) // 请求1条广告
                .build();


        mNativeAd.loadBannerExpressAd(myAdSlot, this);
    }

    @Override
    public int getMediation() {
        return 13;
    }

    private void log(String msg) {
        MLog.v(TAG, msg);
    }

    @Override
    public void onError(int code, String message) {
        log("onError code=" + code + " message=" + message);

        // Reuses the full-screen adapter's load mapping, so banner load errors share those
        // mediation codes.
        int mintErrCode = TikTokAdapter.loadCode2Mint(code);
        onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName, mintErrCode, "code=" + code + ",message=" + message));
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        log("onNativeExpressAdLoad ad=" + list);
        if (list == null || list.isEmpty()) {
            onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName, 261, "No Fill"));
            return;
        }

        // mActivity is null if destroy ran before the result arrived, so a late result is reported
        // as an error instead of being shown.
        if (mActivity == null) {
            onInsError(AdapterErrorBuilder.buildShowError("Banner", mAdapterName, 311, "Context is null"));
            return;
        }

        // Only the first ad is used, which matches the single ad requested with setAdCount(1).
        TTNativeExpressAd ttNativeExpressAd = list.get(0);
        mExpressAd = ttNativeExpressAd;
        ttNativeExpressAd.setExpressInteractionListener(this);
        View view = ttNativeExpressAd.getExpressAdView();
        // Readiness is reported before render() is called, so a later render failure reaches the
        // base event as an error after onInsReady has already fired.
        onInsReady(view);

        ttNativeExpressAd.render();
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Only logged; readiness was already reported when the ad loaded.
        log("onRenderSuccess view=" + view + " " + width + " " + height);
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        log("onRenderFail view=" + view + " code=" + code + " message=" + msg);
        onInsError(AdapterErrorBuilder.buildShowError("Banner", mAdapterName, 351, "code=" + code + ",message=" + msg));
    }

    @Override
    public void onAdClicked(View view, int type) {
        log("onAdClicked view=" + view + " " + type);

        onInsClicked();
    }

    @Override
    public void onAdShow(View view, int type) {
        log("onAdShow view=" + view + " " + type);
        onInsShowSuccess();
    }
}
