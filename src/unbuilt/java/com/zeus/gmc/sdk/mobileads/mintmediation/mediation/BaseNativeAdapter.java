/*
 * Base class for native ad adapters: it reads three required ids from the load extras into fields,
 * lets a subclass build a network-specific AdNetworkingNativeAd, loads it, and tracks every ad
 * whose view was registered so that destroy can release them. loadNativeAd runs check first, which
 * fills mPlacementId, mInstancesKey and mInsId; onDestroy, onInsClicked and onInsShowSuccess later
 * send those same fields to CallbackManager, so they report the ids of the most recent load. An ad
 * is added to mShowedNativeAd in registerNativeView, and it leaves the list in either destroy
 * method.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.AdInfo;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseNativeAdapter extends BaseAdsAdapter {
    /**
     * Holds each registered ad once, so destroy() frees each one a single time; ArrayList is not
     * synchronized.
     */
    private final List<AdNetworkingNativeAd> mShowedNativeAd = new ArrayList<>();
    protected String mPlacementId;
    protected String mInstancesKey;
    protected String mInsId;

    /**
     * 检查参数是否为空
     *
     * @param activity Activity
     * @return 错误信息，参数有效时为 null
     */
    private String checkErrorMessage(Activity activity, Map<String, String> extras) {
        // Each field is assigned before it is tested, so on a failed check the earlier fields hold
        // new values and the later ones keep those of the previous load.
        mPlacementId = extras.get("PlacementId");
        if (TextUtils.isEmpty(mPlacementId)) {
            return "PlacementId is empty";
        }

        mInstancesKey = extras.get("InstanceKey");
        if (TextUtils.isEmpty(mInstancesKey)) {
            return "Mediation PlacementId is empty";
        }

        mInsId = extras.get("InstanceId");
        if (TextUtils.isEmpty(mInsId)) {
            return "Mediation InstanceId is empty";
        }
        return null;
    }

    private boolean isDestroyed(Activity activity) {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices fall
        // back to isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (activity == null || activity.isDestroyed());
        } else {
            return (activity == null || activity.isFinishing());
        }
    }

    /**
     * True only for a non-null activity that is not destroyed (API 17+) or finishing (older).
     */
    protected boolean check(Activity activity) {
        return !isDestroyed(activity);
    }

    protected abstract AdNetworkingNativeAd createNativeAd(Activity activity, String adUnit,
                                                           Map<String, String> extras,
                                                           NativeAdOptions options,
                                                           NativeAdCallback callback);

    @Deprecated
    public void destroy() {
        // onDestroy drops the CallbackManager entry for the current mPlacementId before the
        // tracked ads are destroyed and the list is emptied.
        onDestroy();
        for (AdNetworkingNativeAd adNetworkingNativeAd : mShowedNativeAd) {
            adNetworkingNativeAd.destroy();
        }
        mShowedNativeAd.clear();
    }

    @Override
    protected void initSDKInternal(Context context, Map<String, Object> extras, CustomAdInitCallback callback) throws Exception {
        // Reports success at once with the network id and does no SDK setup of its own.
        callback.onAdapterInitSucceed(getAdNetworkId());
    }

    @Override
    public final void loadNativeAd(
            Activity activity, String adUnit, Map<String, String> extras, NativeAdOptions options, NativeAdCallback callback) {
        // On a bad PlacementId, InstanceKey or InstanceId, the callback has already received the
        // load failure, so nothing is created.
        if (!check(activity, extras, "Native", callback)) {
            return;
        }
        // The subclass gets a read-only view of the extras and must return a non-null ad, because
        // load() is called on it right away.
        AdNetworkingNativeAd adapterNativeAd = createNativeAd(activity, adUnit,
                Collections.unmodifiableMap(extras), options, callback);
        adapterNativeAd.load();
    }

    protected void onDestroy() {
        CallbackManager.getInstance().removeCallback(mPlacementId);
    }

    /**
     * Sends the ids stored by the last check.
     */
    protected synchronized void onInsClicked() {
        CallbackManager.getInstance().
                onNativeInsClick(mPlacementId, mInstancesKey, mInsId);
    }

    protected synchronized void onInsShowSuccess() {
        CallbackManager.getInstance().
                onNativeInsShowSuccess(mPlacementId, mInstancesKey, mInsId);
    }

    /**
     * Objects that are not AdNetworkingNativeAd, and null arguments, are ignored.
     */
    public final void registerNativeView(AdInfo info, NativeAdView nativeView) {
        if (info == null || nativeView == null) {
            return;
        }
        Object adObject = info.getAdObject();
        if (adObject instanceof AdNetworkingNativeAd) {
            AdNetworkingNativeAd adapter = (AdNetworkingNativeAd) adObject;
            adapter.registerNativeView(nativeView);
            // The contains check keeps a view registered twice from adding the same ad twice.
            if (!mShowedNativeAd.contains(adapter)) {
                mShowedNativeAd.add(adapter);
            }
        }
    }

    /**
     * 检查接口调入参数
     *
     * @param activity         Activity
     * @param extras           参数（PlacementId、InstanceKey、InstanceId）
     * @param adType           广告类型
     * @param nativeAdCallback 广告回调
     * @return 参数是否有效
     */
    protected boolean check(Activity activity, Map<String, String> extras, String adType,
                            NativeAdCallback nativeAdCallback) {
        String errorMessage = checkErrorMessage(activity, extras);
        if (errorMessage == null) {
            return true;
        }

        // A null callback means the failure is only shown by the false return.
        if (nativeAdCallback != null) {
            nativeAdCallback.onNativeAdLoadFailed(AdapterErrorBuilder.buildLoadCheckError(adType, mAdapterName, errorMessage));
        }
        return false;
    }

    public final void destroy(NativeAd nativeAd) {
        // onDestroy runs even when nativeAd is null or holds no ad object.
        onDestroy();
        if (nativeAd != null) {
            Object adObject = nativeAd.getAdObject();
            if (adObject == null) {
                return;
            }
            if (adObject instanceof AdNetworkingNativeAd) {
                AdNetworkingNativeAd adapter = (AdNetworkingNativeAd) adObject;
                adapter.destroy();
                // Clearing the ad object means a second destroy call with the same NativeAd skips
                // the adapter.
                nativeAd.setAdObject(null);
                mShowedNativeAd.remove(adapter);
            }
        }
    }

    /**
     * Native 广告基类
     */
    public static abstract class AdNetworkingNativeAd {
        protected final Context context;
        protected final String adUnit;
        protected final Map<String, String> extras;
        protected final NativeAdOptions options;
        protected final NativeAdCallback callback;
        /**
         * Set on the first load; the assert against a second load takes effect only when
         * assertions are enabled.
         */
        private boolean alreadyLoad = false;

        protected AdNetworkingNativeAd(
                Context context, String adUnit, Map<String, String> extras,
                NativeAdOptions options, NativeAdCallback callback) {
            this.context = context;
            this.adUnit = adUnit;
            this.extras = extras;
            this.options = options;
            this.callback = callback;
        }

        /**
         * Reached only through loadNativeAd, which calls it once per created ad, right after
         * createNativeAd.
         */
        private void load() {
            assert !alreadyLoad;
            alreadyLoad = true;
            internalLoad();
        }

        protected abstract void internalLoad();

        protected abstract void registerNativeView(NativeAdView nativeView);

        protected abstract void destroy();
    }
}
