/*
 * Shows a Columbus banner for the mediation layer. loadAd creates or reuses one BannerAdView for
 * this event, and this same object receives the view's listener events and forwards them to the
 * base event's onIns methods. The isDestroyed flag, set by destroy and by the ad's close event,
 * stops any later listener event from reaching the mediation layer.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;

import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.AdSize;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdView;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseBannerEvent;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.Map;

public class ColumbusBanner extends BaseBannerEvent implements BannerAdListener {
    /**
     * The one banner view owned by this event. It is null before the first load and after destroy
     * or close.
     */
    private BannerAdView mBannerView;

    private String TAG = ColumbusBanner.class.getSimpleName();

    @Override
    public int getMediation() {
        return 18;
    }

    private void log(String msg) {
        MLog.v(TAG, msg);
    }

    @Override
    public void destroy(Activity activity) {
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
        isDestroyed = true;
    }

    /**
     * Maps the requested banner description onto an SDK size. "RECTANGLE" gives MEDIUM_RECTANGLE,
     * "SMART" gives LEADERBOARD on a large screen and BANNER otherwise, and any other description
     * gives BANNER.
     */
    private AdSize getAdSize(Context context, Map<String, String> extraMap) {
        String bannerDesc = getBannerDesc(extraMap);
        switch (bannerDesc) {
            case "LEADERBOARD":
                return AdSize.LEADERBOARD;
            case "RECTANGLE":
                return AdSize.MEDIUM_RECTANGLE;
            case "SMART":
                if (isLargeScreen(context)) {
                    return AdSize.LEADERBOARD;
                }
                return AdSize.BANNER;
            default:
                return AdSize.BANNER;
        }
    }

    @Override
    public void loadAd(Activity activity, Map<String, String> extraMap) throws Throwable {
        super.loadAd(activity, extraMap);

        // When check fails, the load stops before any view is created.
        if (!check(activity, extraMap, "Banner")) {
            return;
        }

        // An existing view is reloaded with the size and place id it was built with, so a changed
        // size description has no effect until the view is gone.
        if (mBannerView != null) {
            mBannerView.loadAd();
        } else {
            AdSize adSize = getAdSize(activity, extraMap);
            if (mBannerView != null) {
                mBannerView.destroy();
                mBannerView = null;
            }
            mBannerView = new BannerAdView(activity);
            mBannerView.setPlaceId(mInstancesKey);
            mBannerView.setAdSize(adSize);
            // The listener is set before loadAd so that the load's events reach this object.
            mBannerView.setAdEventListener(this);
            mBannerView.loadAd();
        }
    }

    @Override
    public void onLoggingImpression() {
        log("Banner onLoggingImpression");
        if (!isDestroyed) {
            onInsShowSuccess();
        }
    }

    @Override
    public void onAdLoaded(int width, int height) {
        log("Banner onAdLoaded " + width + " " + height);
        if (!isDestroyed) {
            // Hands the loaded view to the mediation layer as the ready instance.
            onInsReady(mBannerView);
        }
    }

    @Override
    public void onAdError(BannerAdError error) {
        log("Banner onAdError error=" + error);
        if (!isDestroyed) {
            // Banner error codes go through the adapter's shared mapping, which compares them
            // against NativeAdError codes.
            onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName,
                    ColumbusAdapter.loadCode2Mint(error.getErrorCode()),
                    "code=" + error.getErrorCode() + ",message=" + error.getErrorMessage()));
        }
    }

    @Override
    public void onAdClicked() {
        log("Banner onAdClicked");
        if (!isDestroyed) {
            onInsClicked();
        }
    }

    @Override
    public void onAdClosed() {
        log("Banner onAdClosed");
        // Closing tears the view down and marks the event destroyed, so listener events after this
        // point are dropped.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
        isDestroyed = true;
    }
}
