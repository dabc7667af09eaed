/*
 * Connects ironSource banners to the mediation banner event. loadAd initializes the SDK once per
 * instance, then either reports the cached banner view as ready or builds a new layout. A
 * non-empty pay_load selects a demand-only bidding load; otherwise a standard banner load is used.
 * The SDK callbacks update the failure flag, register the attach listener and forward ready, error
 * and click events to the base class. Attaching the view to a window reports a show, and destroy
 * releases whichever layout type is cached.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseBannerEvent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceBanner extends BaseBannerEvent implements BannerListener, ISDemandOnlyBannerListener, View.OnAttachStateChangeListener {

    /**
     * Holds either a demand-only or a standard layout; loadAd reuses it when no reload is needed,
     * and destroy nulls it.
     */
    private View mIrBannerLayout;
    /**
     * getAndSet flips the flag before init runs, so a throwing init is not retried by later loads
     * on this instance.
     */
    private final AtomicBoolean mDidBannerInited = new AtomicBoolean(false);
    private static final String PAY_LOAD = "pay_load";
    /**
     * Set by the load-failure callback and cleared on success, which forces the next loadAd to
     * build a new layout.
     */
    private boolean isFailed;

    /**
     * Any description other than the three named cases falls back to BANNER; "LEADERBOARD" is
     * built explicitly as 728x90.
     */
    private ISBannerSize getAdSize(Map<String, String> map) {
        ISBannerSize adSize;
        String bannerDesc = getBannerDesc(map);
        switch (bannerDesc) {
            case "LEADERBOARD":
                adSize = new ISBannerSize(728, 90);
                break;
            case "RECTANGLE":
                adSize = ISBannerSize.RECTANGLE;
                break;
            case "SMART":
                adSize = ISBannerSize.SMART;
                break;
            default:
                adSize = ISBannerSize.BANNER;
        }
        return adSize;
    }

    @Override
    public void destroy(Activity activity) {
        try {
            // A null field matches neither instanceof check, so destroying before any load makes
            // no SDK call.
            if (mIrBannerLayout instanceof ISDemandOnlyBannerLayout) {
                IronSource.destroyISDemandOnlyBanner((ISDemandOnlyBannerLayout) mIrBannerLayout);
            } else if (mIrBannerLayout instanceof IronSourceBannerLayout) {
                IronSource.destroyBanner((IronSourceBannerLayout) mIrBannerLayout);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Clearing in finally, even after a failed destroy, makes the next loadAd create a
            // fresh layout.
            mIrBannerLayout = null;
        }
    }

    @Override
    public void loadAd(Activity activity, Map<String, String> map) throws Throwable {
        super.loadAd(activity, map);
        if (!check(activity, map, "Banner")) {
            return;
        }
        try {
            if (!mDidBannerInited.getAndSet(true)) {
                IronSource.init(activity, map.get("AppKey"), IronSource.AD_UNIT.BANNER);
            }

            // Any non-empty pay_load value marks this request as bidding.
            boolean isBidding = !TextUtils.isEmpty(map.get(PAY_LOAD));
            // A refresh-available instance reloads even when a good layout is cached.
            boolean reloadRequired = mIrBannerLayout == null || isFailed || isRefreshAvailableInstance(map);
            // a bidding request always needs a demand-only layout, so any other cached layout is replaced
            boolean needReLoad = isBidding ? !(mIrBannerLayout instanceof ISDemandOnlyBannerLayout) || reloadRequired : reloadRequired;
            if (needReLoad) {
                ISBannerSize size = getAdSize(map);
                if (isBidding) {
                    ISDemandOnlyBannerLayout bannerLayout = IronSource.createBannerForDemandOnly(activity, size);
                    bannerLayout.setBannerDemandOnlyListener(this);
                    IronSource.loadISDemandOnlyBannerWithAdm(activity, bannerLayout, mInstancesKey, map.get(PAY_LOAD));
                    mIrBannerLayout = bannerLayout;
                } else {
                    IronSourceBannerLayout bannerLayout = IronSource.createBanner(activity, size);
                    bannerLayout.setBannerListener(this);
                    IronSource.loadBanner(bannerLayout);
                    mIrBannerLayout = bannerLayout;
                }
            } else {
                // The cached layout is reported ready again without a new SDK request.
                onInsReady(mIrBannerLayout);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any exception from init, layout creation or the load call is reported as a load
            // error.
            onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName, 245, e.getMessage()));
        }
    }

    @Override
    public void onBannerAdLoaded() {
        if (isDestroyed) {
            return;
        }
        isFailed = false;
        // Removing before adding keeps a single registration across repeated loads, so each attach
        // reports only one show.
        mIrBannerLayout.removeOnAttachStateChangeListener(this);
        mIrBannerLayout.addOnAttachStateChangeListener(this);
        onInsReady(mIrBannerLayout);
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError error) {
        if (isDestroyed) {
            return;
        }
        // Marks the cached layout as unusable so the next loadAd rebuilds it.
        isFailed = true;
        onInsError(AdapterErrorBuilder.buildLoadError("Banner",
                mAdapterName,
                IronSourceAdapter.loadCode2Mint(error.getErrorCode()),
                "code=" + error.getErrorCode() + ",message=" + error.getErrorMessage()));
    }

    @Override
    public void onBannerAdClicked() {
        if (isDestroyed) {
            return;
        }
        onInsClicked();
    }

    @Override
    public void onBannerAdScreenPresented() {

    }

    @Override
    public void onBannerAdScreenDismissed() {

    }

    @Override
    public void onBannerAdLeftApplication() {

    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (isDestroyed) {
            return;
        }
        // Reports a show each time the view is attached, including re-attachment of the same view.
        onInsShowSuccess();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }

    @Override
    public int getMediation() {
        return 15;
    }

    @Override
    public void setGDPRConsent(Context context, boolean hasConsent) {
        super.setGDPRConsent(context, hasConsent);
        IronSource.setConsent(hasConsent);
    }

    @Override
    public void setUSPrivacyLimit(Context context, boolean privacyLimited) {
        super.setUSPrivacyLimit(context, privacyLimited);
        // The privacy limit is passed as the string "true" or "false" under the do_not_sell
        // metadata key.
        IronSource.setMetaData("do_not_sell", privacyLimited ? "true" : "false");
    }
}
