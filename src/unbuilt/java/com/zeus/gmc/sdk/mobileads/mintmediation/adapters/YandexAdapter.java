/*
 * Bridges the Yandex Mobile Ads SDK into the mediation layer for interstitial and rewarded video
 * ads. A load stores the caller's callback under the instance key, then fetches or lazily creates
 * one cached Yandex ad object per key. If that object is already loaded, it reports success at
 * once; otherwise it starts a new request. Yandex events reach the mediation callbacks through the
 * two nested listener classes. Availability and show calls read the same cached maps. The
 * error-code mapping and network id 24 are also used by the banner class.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.InterstitialAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.RewardedVideoCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class YandexAdapter extends BaseAdsAdapter {
    private static final String TAG = "YandexAdapter";

    /**
     * Yandex ad objects keyed by instance key, which doubles as the Yandex ad unit id; nothing in
     * this class removes entries, so a key keeps its object for the adapter's lifetime.
     */
    private ConcurrentMap<String, RewardedAd> mYandexRvAds = new ConcurrentHashMap<>();
    private ConcurrentMap<String, InterstitialAd> mYandexIsAds = new ConcurrentHashMap<>();

    /**
     * getRv reads this map when it first creates a rewarded ad, so the callback must be stored
     * here before that happens.
     */
    private ConcurrentMap<String, RewardedVideoCallback> mRvCallbacks = new ConcurrentHashMap<>();
    private ConcurrentMap<String, InterstitialAdCallback> mIsCallbacks = new ConcurrentHashMap<>();

    {
        // Instance initializer; it runs before the constructor body on every construction.
        mAppKey = "yandex";
    }

    public YandexAdapter() {
        super();
    }

    /**
     * Returns the cached interstitial for the key or creates and caches a new one; no listener is
     * attached here because loadIs replaces it on every load.
     */
    private InterstitialAd getIs(Context applicationContext, String instanceKey) {
        InterstitialAd is = mYandexIsAds.get(instanceKey);
        if (is != null) {
            return is;
        }

        is = new com.yandex.mobile.ads.interstitial.InterstitialAd(applicationContext);
        is.setAdUnitId(instanceKey);
        mYandexIsAds.put(instanceKey, is);
        return is;
    }

    /**
     * Unlike getIs, the listener is bound once at creation with whatever callback is stored for
     * the key at that moment; later loads for the same key reuse this object and keep that first
     * listener.
     */
    private RewardedAd getRv(Context applicationContext, String instanceKey) {
        RewardedAd rv = mYandexRvAds.get(instanceKey);
        if (rv != null) {
            return rv;
        }

        rv = new com.yandex.mobile.ads.rewarded.RewardedAd(applicationContext);
        rv.setAdUnitId(instanceKey);

        rv.setRewardedAdEventListener(new YandexRVAdListener(mRvCallbacks.get(instanceKey)));

        mYandexRvAds.put(instanceKey, rv);

        return rv;
    }

    /**
     * check returns an empty result when the context and key pass validation, otherwise an error
     * message that is reported as a load-check failure.
     */
    private void loadIs(Context context, String instanceKey, Map<String, Object> localExtras, InterstitialAdCallback callback) {
        String cErrStr = check(context, instanceKey);
        if (TextUtils.isEmpty(cErrStr)) {
            InterstitialAd is = getIs(context, instanceKey);
            // Replacing the listener on each call routes later Yandex events to the newest
            // callback for this key.
            is.setInterstitialAdEventListener(new YandexISListener(callback));
            // An interstitial already loaded from an earlier request is reported as a success
            // without issuing another request.
            if (is.isLoaded()) {
                if (callback != null) callback.onInterstitialAdLoadSuccess();
            } else {
                is.loadAd(new AdRequest.Builder().build());
            }

        } else if (callback != null) {
            callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadCheckError("Interstitial",
                    mAdapterName, cErrStr));
        }
    }

    /**
     * Same flow as loadIs, but the listener is not replaced, so events go to the callback captured
     * when getRv created the object.
     */
    private void loadRv(Context context, String instanceKey, Map<String, Object> localExtras, RewardedVideoCallback callback) {
        String cErrStr = check(context, instanceKey);
        if (TextUtils.isEmpty(cErrStr)) {
            RewardedAd rv = getRv(context, instanceKey);
            if (rv.isLoaded()) {
                if (callback != null) callback.onRewardedVideoLoadSuccess();
            } else {
                rv.loadAd(new AdRequest.Builder().build());
            }

        } else if (callback != null) {
            callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadCheckError("Rewarded Video",
                    mAdapterName, cErrStr));
        }
    }


    @Override
    public String getMediationVersion() {
        // Reports the Yandex library version, not this adapter's version.
        return MobileAds.getLibraryVersion();
    }

    @Override
    public void setGDPRConsent(Context context, boolean hasUserConsent) {
        super.setGDPRConsent(context, hasUserConsent);
        // The base class records consent first, then the same flag is forwarded to Yandex.
        MobileAds.setUserConsent(hasUserConsent);

    }
    @Override
    protected void initSDKInternal(Context context, Map<String, Object> localExtras, final CustomAdInitCallback callback) throws Exception {
        // Test mode turns on Yandex logging and its on-screen debug error indicator before
        // initialization starts.
        if (isTestMode(localExtras)) {
            MobileAds.enableLogging(true);
            MobileAds.enableDebugErrorIndicator(true);
        }
        // Success is reported only from the completion listener, using network id 24; no failure
        // path is wired here.
        MobileAds.initialize(context, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                logCallback();
                if (callback != null) {
                    callback.onAdapterInitSucceed(getAdNetworkId());
                }
            }
        });
    }

    @Override
    public boolean isInterstitialAdAvailable(String instanceKey) {
        if (TextUtils.isEmpty(instanceKey)) {
            return false;
        }
        InterstitialAd is = mYandexIsAds.get(instanceKey);
        // Available only when an object was created for the key by an earlier load and Yandex says
        // it is loaded.
        return is != null && is.isLoaded();
    }

    @Override
    public boolean isRewardedVideoAvailable(String instanceKey) {
        if (TextUtils.isEmpty(instanceKey)) {
            return false;
        }
        RewardedAd adOpt = mYandexRvAds.get(instanceKey);
        return adOpt != null && adOpt.isLoaded();
    }

    @Override
    public void loadInterstitialAd(Context context, String instanceKey, Map<String, Object> localExtras, InterstitialAdCallback callback) {
        super.loadInterstitialAd(context, instanceKey, localExtras, callback);
        mIsCallbacks.put(instanceKey, callback);
        loadIs(context, instanceKey, localExtras, callback);
    }

    @Override
    public void loadRewardedVideo(Context context, String instanceKey, Map<String, Object> localExtras, RewardedVideoCallback callback) {
        super.loadRewardedVideo(context, instanceKey, localExtras, callback);
        // Must come before loadRv, because getRv reads the callback from this map when it creates
        // the rewarded ad.
        mRvCallbacks.put(instanceKey, callback);
        loadRv(context, instanceKey, localExtras, callback);
    }

    protected void logCallback() {
        // Stack frame 0 is logCallback itself, so frame 1 names the method that called it, here
        // onInitializationCompleted.
        MLog.d(TAG, new Throwable().getStackTrace()[1].getMethodName());

    }
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
    }


    @Override
    public void showInterstitialAd(Context context, String instanceKey, InterstitialAdCallback callback) {
        super.showInterstitialAd(context, instanceKey, callback);
        InterstitialAd is = mYandexIsAds.get(instanceKey);
        // Shows only a loaded ad; otherwise the caller receives a show failure with code 341 and
        // the message "No Ad Ready".
        if (is != null && isInterstitialAdAvailable(instanceKey)) {
            is.show();
        } else if (callback != null) {
            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName,
                            341,
                            "No Ad Ready"));
        }
    }

    @Override
    public void showRewardedVideo(Context context, String instanceKey, RewardedVideoCallback callback) {
        super.showRewardedVideo(context, instanceKey, callback);
        RewardedAd adOpt = mYandexRvAds.get(instanceKey);
        // Same rule as the interstitial: show only when loaded, else report code 341.
        if (adOpt != null && isRewardedVideoAvailable(instanceKey)) {
            adOpt.show();
        } else if (callback != null) {
            callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video",
                    mAdapterName, 341,
                    "No Ad Ready"));
        }
    }


    /**
     * Translates interstitial events into mediation callbacks. Show success is reported from
     * onImpression rather than onAdShown, and leaving the app is only logged. Every callback is
     * null-checked because loadIs may pass a null callback.
     */
    private static class YandexISListener implements InterstitialAdEventListener {
        private final InterstitialAdCallback isCallback;

        @Override
        public void onAdShown() {
            slog();
        }


        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            slog(adRequestError.toString());
            // The Yandex error code is mapped through loadCode2Mint, and the raw code and
            // description are kept in the message.
            if(isCallback != null)
                isCallback.onInterstitialAdLoadFailed(
                        AdapterErrorBuilder.buildLoadError("Interstitial",
                                "YandexAdapter",
                                loadCode2Mint(adRequestError.getCode()),
                                "code=" + adRequestError.getCode() + ",message=" + adRequestError.getDescription()
                        ));
        }

        @Override
        public void onAdLoaded() {
            slog();
            if(isCallback != null)
                isCallback.onInterstitialAdLoadSuccess();
        }

        @Override
        public void onAdDismissed() {
            slog();
            if(isCallback != null)
                isCallback.onInterstitialAdClosed();
        }

        @Override
        public void onAdClicked() {
            if(isCallback != null)
                isCallback.onInterstitialAdClick();
        }

        @Override
        public void onLeftApplication() {
            slog();
        }

        @Override
        public void onReturnedToApplication() {

        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            if(isCallback != null)
                isCallback.onInterstitialAdShowSuccess();
        }


        public YandexISListener(InterstitialAdCallback callback) {
            this.isCallback = callback;
        }
    }

    private static void slog() {
        slog(null);
    }

    /**
     * Frame 2 is the listener method only when entered through slog(). A direct slog(info) call
     * skips one frame less, so it logs the caller of the listener method instead.
     */
    private static void slog(String info) {
        String methodName = new Throwable().getStackTrace()[2].getMethodName();
        MLog.v(TAG, methodName + (info == null ? "" : (": " + info)));
    }

    /**
     * Translates rewarded events into mediation callbacks for the callback captured when the ad
     * object was created.
     */
    private static class YandexRVAdListener implements RewardedAdEventListener {
        /**
         * Guards against reporting a close more than once per showing; onAdShown clears it for the
         * next showing.
         */
        private final AtomicBoolean mDidRvCloseCallbacked;//是否已回调忽略的onRewardedVideoAdClosed
        private final RewardedVideoCallback rvCallback;

        public YandexRVAdListener(RewardedVideoCallback rvCallback) {
            this.rvCallback = rvCallback;
            this.mDidRvCloseCallbacked = new AtomicBoolean(false);
        }

        @Override
        public void onAdShown() {
            slog("RewardedVideo onAdShown");
            mDidRvCloseCallbacked.set(false);
            if (rvCallback != null) {
                // Show success is reported once, from onImpression, as for the interstitial.
                rvCallback.onRewardedVideoAdStarted();
            }
        }


        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            // Load failures use the same code mapping and message format as the interstitial
            // listener.
            slog("Interstitial onAdFailedToLoad error=" + adRequestError);
            if (rvCallback != null) {
                rvCallback.onRewardedVideoLoadFailed(
                        AdapterErrorBuilder.buildLoadError("Interstitial",
                                "YandexAdapter",
                                loadCode2Mint(adRequestError.getCode()),
                                "code=" + adRequestError.getCode() + ",message=" + adRequestError.getDescription()
                        ));
            }

        }

        @Override
        public void onAdLoaded() {
            slog("RewardedVideo onAdLoaded");
            if (rvCallback != null) rvCallback.onRewardedVideoLoadSuccess();

        }

        @Override
        public void onAdDismissed() {
            slog("RewardedVideo onAdDismissed");
            // The flag is set before the callback, so a second dismissal for the same showing is
            // dropped.
            if (rvCallback != null && !mDidRvCloseCallbacked.get()) {
                mDidRvCloseCallbacked.set(true);
                rvCallback.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onAdClicked() {
            if (rvCallback != null) {
                rvCallback.onRewardedVideoAdClicked();
            }
        }

        @Override
        public void onLeftApplication() {
            slog("RewardedVideo onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {

        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            slog("RewardedVideo onImpression");
            if (rvCallback != null) {
                rvCallback.onRewardedVideoAdShowSuccess();
            }
        }

        @Override
        public void onRewarded(Reward reward) {
            slog("RewardedVideo onRewarded");
            if (rvCallback != null) {
                rvCallback.onRewardedVideoAdRewarded();
                rvCallback.onRewardedVideoAdEnded();
            }
        }
    }

    // Maps a Yandex request error code to a mint error code
    static int loadCode2Mint(int yandexCode){
        int mintCode;
        // Example trace: code 3 gives 221, 4 gives 261, 5 gives 231, and any other code, such as
        // 2, falls to the default 251; package-private static so YandexBanner can share it.
        switch (yandexCode){
            case 3:
            {
                mintCode = 221;
            }
            break;

            case 4:
            {
                mintCode = 261;
            }
            break;
            case 5:
            {
                mintCode = 231;
            }
            break;
            default:
            {
                mintCode = 251;
            }
        }
        return mintCode;
    }
    @Override
    public int getAdNetworkId() {
        // Also passed to the init success callback and returned by YandexBanner.getMediation, so
        // the values must stay in step.
        return 24;
    }

    @Override
    public String getAdapterVersion() {
        // Adapter's own version string, separate from the Yandex library version that
        // getMediationVersion returns.
        return "5.1.1.1";
    }
}
