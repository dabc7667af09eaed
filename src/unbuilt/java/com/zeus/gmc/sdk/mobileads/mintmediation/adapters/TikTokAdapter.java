/*
 * Connects the mediation layer to TTAdSdk for interstitial (full-screen video) ads and rewarded
 * video ads. initSDKInternal starts the SDK with the consent flags and test devices. Each load
 * first runs check, then either reports an ad already cached for that unit as loaded, or asks a
 * lazily created TTAdNative to fetch one. The inner load listeners then store the result in a
 * per-unit map. Each show moves to the main thread, attaches a listener that forwards SDK events
 * to the mediation callback, shows the cached ad on an Activity and removes it from the map. SDK
 * error codes are translated into mediation codes by two static mappers, and TikTokBanner reuses
 * the load mapper.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.InterstitialAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.RewardedVideoCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TikTokAdapter extends BaseAdsAdapter {

    private static final String TAG = "TikTokAdapter";
    /**
     * The loader for both ad formats. buildAdSlotReq creates it from the application context on
     * first use, and every later load reuses it.
     */
    private TTAdNative mTTAdNative;
    /**
     * Loaded rewarded ads that have not been shown yet, keyed by ad unit id. InnerLoadRvAdListener
     * writes entries, the availability and show paths read them, and a successful show removes its
     * key. It is a concurrent map because it is written from SDK load callbacks and read and
     * cleared from main-thread runnables.
     */
    private ConcurrentMap<String, TTRewardVideoAd> mTTRvAds = new ConcurrentHashMap<>();
    /**
     * The interstitial counterpart of mTTRvAds. InnerIsAdListener fills it, and showInterstitialAd
     * removes the entry once the ad has been shown.
     */
    private ConcurrentMap<String, TTFullScreenVideoAd> mTTFvAds = new ConcurrentHashMap<>();

    /**
     * Besides building the request, this creates the shared loader on first call, so the realLoad
     * methods must call it before they use mTTAdNative. The slot carries only the unit id,
     * deep-link support and a fixed accepted image size of 1080 by 1920.
     */
    private AdSlot buildAdSlotReq(Context context, String codeId) {
        if (mTTAdNative == null) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
        }

        int orientation = context.getResources().getConfiguration().orientation;
        return new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();

    }

    /**
     * Each consent flag is passed as 1 or 0 only when it is non-null, so an unknown consent state
     * leaves the SDK's own setting in place. Test device ids are packed into a JSON array string
     * and passed through data(). For example, the list ["abc"] becomes
     * [{"name":"device_id","value":"abc"}].
     */
    private static TTAdConfig buildConfig(Context context, String appKey, Boolean gdpr, Boolean coppa, Boolean ccpa, boolean debug, List<String> testDeviceList) {
        TTAdConfig.Builder paramsBuilder = new TTAdConfig.Builder()
                .appId(appKey)
                .appName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

        if (gdpr != null) {
            paramsBuilder.setGDPR(gdpr ? 1 : 0);
        }

        if (coppa != null) {
            paramsBuilder.coppa(coppa ? 1 : 0);
        }

        if (ccpa != null) {
            // A true mUSPrivacyLimit (the user opted out of data sale) is sent as 1, like the
            // GDPR and COPPA flags above.
            paramsBuilder.setCCPA(ccpa ? 1 : 0);
        }

        paramsBuilder.debug(debug);

        // A null or empty list skips data() entirely, so no device entries are sent.
        if (testDeviceList != null && !testDeviceList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (String testDeviceId : testDeviceList) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", "device_id");
                    jsonObject.put("value", testDeviceId);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            paramsBuilder.data(jsonArray.toString());
        }
        return paramsBuilder.build();
    }

    /**
     * Works cache-first: if an ad is already stored for this unit, success is reported at once and
     * no request is made. A non-empty check result fails the load, with that text as the reason.
     */
    private void loadInterstitial(final Context context, String codeId, final InterstitialAdCallback adCallback) {
        final String checkCode = check(context, codeId);
        if (TextUtils.isEmpty(checkCode)) {
            TTFullScreenVideoAd fullScreenVideoAd = mTTFvAds.get(codeId);
            if (fullScreenVideoAd == null) {
                realLoadFullScreenVideoAd(context, codeId, adCallback);
            } else {
                // 广告已缓存
                if (adCallback != null) {
                    adCallback.onInterstitialAdLoadSuccess();
                }
            }
        } else {
            if (adCallback != null) {
                adCallback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadCheckError("Interstitial", mAdapterName, checkCode));
            }
        }
    }

    /**
     * Follows the same cache-first rule as loadInterstitial, applied to mTTRvAds. A non-empty
     * check result is passed into the load-check error.
     */
    private void loadRvAd(Context context, String codeId, final RewardedVideoCallback rewardedVideoCallback) {
        final String checkCode = check(context, codeId);
        if (TextUtils.isEmpty(checkCode)) {
            TTRewardVideoAd ttRvAd = mTTRvAds.get(codeId);
            if (ttRvAd == null) {
                // 不存在缓存
                realLoadRvAd(context, codeId, rewardedVideoCallback);
            } else {
                //已存在缓存
                if (rewardedVideoCallback != null) {
                    rewardedVideoCallback.onRewardedVideoLoadSuccess();
                }
            }
        } else {
            if (rewardedVideoCallback != null) {
                rewardedVideoCallback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadCheckError("Rewarded Video", mAdapterName, checkCode));
            }
        }
    }

    /**
     * If mTTAdNative is still null after buildAdSlotReq, no request is sent and adCallback
     * receives no result.
     */
    private void realLoadFullScreenVideoAd(Context context, String codeId, final InterstitialAdCallback adCallback) {
        AdSlot adSlot = buildAdSlotReq(context, codeId);
        // The listener keeps codeId so that the loaded ad is cached under the same unit id it was
        // requested with.
        InnerIsAdListener isAdListener = new InnerIsAdListener(adCallback, codeId);
        if (mTTAdNative != null) {
            mTTAdNative.loadFullScreenVideoAd(adSlot, isAdListener);
        }

    }

    private void realLoadRvAd(Context context, String codeId, RewardedVideoCallback rewardedVideoCallback) {
        AdSlot adSlot = buildAdSlotReq(context, codeId);
        // The map is handed over explicitly here, whereas InnerIsAdListener writes to the outer
        // mTTFvAds field. Both paths therefore write into this adapter's own maps.
        InnerLoadRvAdListener listener = new InnerLoadRvAdListener(rewardedVideoCallback, codeId, mTTRvAds);
        mTTAdNative.loadRewardVideoAd(adSlot, listener);
    }

    @Override
    public String getMediationVersion() {
        // Reports the version of the SDK itself, read at runtime rather than fixed in the adapter.
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    @Override
    public String getAdapterVersion() {
        return "4.5.0.4.1";
    }

    @Override
    public int getAdNetworkId() {
        // TikTokBanner.getMediation returns the same value, so banners and full-screen ads share
        // one network id.
        return 13;
    }

    /**
     * Consent comes from the inherited fields mUserConsent, mAgeRestricted and mUSPrivacyLimit,
     * which buildConfig maps in that order to its GDPR, COPPA and CCPA flags. The outcome arrives
     * asynchronously through the SDK's InitCallback.
     */
    @Override
    protected void initSDKInternal(Context context, Map<String, Object> extras, final CustomAdInitCallback callback) throws Exception {
        boolean debugMode = isTestMode(extras);
        TTAdSdk.init(context, buildConfig(context, mAppKey, mUserConsent, mAgeRestricted, mUSPrivacyLimit, debugMode, getTestDeviceList(extras)),
                new TTAdSdk.InitCallback() {
                    @Override
                    public void fail(int code, String msg) {
                        log("init fail code=" + code + " message=" + msg);
                        // The error code is the mapped mediation code, while the raw SDK code and
                        // message are kept in the text for diagnosis.
                        callback.onAdapterInitFailed(getAdNetworkId(), AdapterErrorBuilder.buildInitError("", mAdapterName, initCode2Mint(code), "code=" + code + ",message=" + msg));
                    }

                    @Override
                    public void success() {
                        log("init success");
                        callback.onAdapterInitSucceed(getAdNetworkId());
                    }
                });
    }

    // 将TikTok初始化错误码映射为Mint错误码
    static int initCode2Mint(int code) {
        // Many SDK codes collapse into one mediation code. For example, 40005 and -3 both return
        // 133, -2 returns 121, and any code not listed here, such as 20001, falls through to 151.
        switch (code) {
            case 40001:
            case -3:
            case 40005:
            case 40006:
            case 40009:
            case 40004:
            case 40018:
            case 40019:
            case 40021:
            case 40025:
            case 40026:
            case 40034:
            case 40016:
                return 133;

            case -2:
                return 121;

            case 50001:
                return 131;

            default:
                return 151;
        }
    }

    // 将TikTok加载错误码映射为Mint错误码
    static int loadCode2Mint(int code) {
        // Uses the same grouping idea as initCode2Mint but with load-side results. For example,
        // 40025 returns 245 here but 133 in initCode2Mint, 20001 returns 241, and unlisted codes
        // return 251.
        switch (code) {
            case 40001:
            case 40006:
            case 40009:
            case 40004:
            case 40026:
            case 40034:
            case 40021:
            case 40005:
            case 40019:
            case 40018:
            case 40016:
            case -3:
                return 211;

            case -2:
                return 221;

            case 50001:
                return 231;

            case 20001:
                return 241;

            case 40007:
            case 40022:
            case 40024:
            case 40025:
            case 40029:
                return 245;

            default:
                return 251;
        }
    }

    @Override
    public boolean isInterstitialAdAvailable(String adUnitId) {
        // An empty or null unit id counts as unavailable without looking up the map.
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        // True only while a loaded ad is still cached. Because a successful show removes the
        // entry, this turns false after a show until the next load completes.
        return mTTFvAds.get(adUnitId) != null;
    }

    @Override
    public boolean isRewardedVideoAvailable(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        // Applies the same rule as isInterstitialAdAvailable to the rewarded map.
        return mTTRvAds.get(adUnitId) != null;
    }

    @Override
    public boolean isSDKInitSucceed() {
        return TTAdSdk.isInitSuccess();
    }

    @Override
    public void loadInterstitialAd(Context context, String adUnitId, Map<String, Object> extras, InterstitialAdCallback adCallback) {
        // The base-class load runs first, and the adapter's own load follows it.
        super.loadInterstitialAd(context, adUnitId, extras, adCallback);

        loadInterstitial(context, adUnitId, adCallback);
    }

    @Override
    public void loadRewardedVideo(Context context, String adUnitId, Map<String, Object> extras, final RewardedVideoCallback rewardedVideoCallback) {
        super.loadRewardedVideo(context, adUnitId, extras, rewardedVideoCallback);

        loadRvAd(context, adUnitId, rewardedVideoCallback);
    }

    @Override
    public void showInterstitialAd(final Context context, final String adUnitId, final InterstitialAdCallback adCallback) {
        super.showInterstitialAd(context, adUnitId, adCallback);
        // The show is posted to the main looper, so this method returns before anything is shown
        // and every outcome arrives through adCallback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String checkCode = check(context, adUnitId);
                    if (!TextUtils.isEmpty(checkCode)) {
                        if (adCallback != null) {
                            // The show paths use these codes: 311 for a failed check, 351 for a
                            // missing Activity, 341 when nothing is cached and 345 for any
                            // exception.
                            adCallback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 311, checkCode));
                        }
                        return;
                    }

                    TTFullScreenVideoAd fullScreenVideoAd = mTTFvAds.get(adUnitId);
                    if (fullScreenVideoAd != null) {
                        // The listener is attached before showFullScreenVideoAd so that events
                        // raised during the show reach adCallback.
                        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new InnerAdInteractionListener(adCallback));
                        // If no Activity is returned, the show fails and the ad stays cached for a
                        // later attempt.
                        Activity activity = requireActivity(context);
                        if (activity == null) {
                            adCallback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 351, "Show Unknown Internal Error"));
                            return;
                        }

                        fullScreenVideoAd.showFullScreenVideoAd(activity);
                        // The entry is removed only after the show call returns. If showing
                        // throws, the catch reports 345 and the ad remains in the map.
                        mTTFvAds.remove(adUnitId);
                    } else {
                        if (adCallback != null) {
                            adCallback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 341, "No Ad Ready"));
                        }
                    }
                } catch (Exception e) {
                    // The exception message becomes the error text and may be null.
                    if (adCallback != null) {
                        adCallback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 345, e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void showRewardedVideo(final Context context, final String adUnitId, final RewardedVideoCallback rewardedVideoCallback) {
        super.showRewardedVideo(context, adUnitId, rewardedVideoCallback);
        // Posts to the main looper in the same way as showInterstitialAd, with the same check,
        // Activity and removal order, using the rewarded map and callbacks.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String checkCode = check(context, adUnitId);
                    if (!TextUtils.isEmpty(checkCode)) {
                        if (rewardedVideoCallback != null) {
                            rewardedVideoCallback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 311, checkCode));
                        }
                        return;
                    }

                    TTRewardVideoAd ttRewardVideoAd = mTTRvAds.get(adUnitId);
                    if (ttRewardVideoAd != null) {
                        // Rewarded events, including the reward itself, reach the mediation
                        // callback only through this listener.
                        ttRewardVideoAd.setRewardAdInteractionListener(new InnerRvAdShowListener(rewardedVideoCallback));
                        Activity activity = requireActivity(context);
                        if (activity == null) {
                            rewardedVideoCallback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 351, "Show Unknown Internal Error"));
                            return;
                        }

                        ttRewardVideoAd.showRewardVideoAd(activity);
                        // Removing the entry here means a second show for this unit reports 341
                        // until a new load finishes.
                        mTTRvAds.remove(adUnitId);
                    } else {
                        if (rewardedVideoCallback != null) {
                            rewardedVideoCallback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 341, "No Ad Ready"));
                        }
                    }
                } catch (Exception e) {
                    if (rewardedVideoCallback != null) {
                        rewardedVideoCallback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 345, e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Forwards rewarded show events. A single onAdShow produces both show-success and started,
     * completion produces ended, and a reward is reported only when the SDK verifies it. Skips are
     * only logged.
     */
    private class InnerRvAdShowListener implements TTRewardVideoAd.RewardAdInteractionListener {
        private final RewardedVideoCallback callback;

        private InnerRvAdShowListener(RewardedVideoCallback rewardedVideoCallback) {
            this.callback = rewardedVideoCallback;
        }

        @Override
        public void onAdShow() {
            log("RewardedVideo onAdShow");
            if (callback != null) {
                callback.onRewardedVideoAdShowSuccess();
                callback.onRewardedVideoAdStarted();
            }
        }

        @Override
        public void onAdVideoBarClick() {
            log("RewardedVideo onAdVideoBarClick");
            if (callback != null) {
                callback.onRewardedVideoAdClicked();
            }
        }

        @Override
        public void onAdClose() {
            log("RewardedVideo onAdClose");
            if (callback != null) {
                callback.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onVideoComplete() {
            log("RewardedVideo onVideoComplete");
            if (callback != null) {
                callback.onRewardedVideoAdEnded();
            }
        }

        @Override
        public void onVideoError() {
            log("RewardedVideo onVideoError");
            if (callback != null) {
                // The error label here is TAG rather than mAdapterName, unlike the load and show
                // errors raised in the outer class.
                callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", TAG, 351, "TikTok rewardedVideo play failed"));
            }
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            log("RewardedVideo onRewardVerify reward=" + rewardVerify + " rewardAmount=" + rewardAmount + " rewardName=" + rewardName + " " + errorCode + " " + errorMsg);
            if (callback != null) {
                // When rewardVerify is false, the SDK's error code and message are only logged and
                // nothing is passed to the callback.
                if (rewardVerify) {
                    callback.onRewardedVideoAdRewarded();
                }
            }
        }

        @Override
        public void onSkippedVideo() {
            log("RewardedVideo onSkippedVideo");
        }

    }

    /**
     * Receives the result of one rewarded load request, and keeps the unit id and target map
     * needed to cache the returned ad.
     */
    private class InnerLoadRvAdListener implements TTAdNative.RewardVideoAdListener {
        private final RewardedVideoCallback mCallback;
        private final String mCodeId;
        private final ConcurrentMap<String, TTRewardVideoAd> mTTRvAds;

        private InnerLoadRvAdListener(RewardedVideoCallback callback, String codeId, ConcurrentMap<String, TTRewardVideoAd> ttRvAdConcurrentMap) {
            this.mCallback = callback;
            this.mCodeId = codeId;
            this.mTTRvAds = ttRvAdConcurrentMap;
        }

        @Override
        public void onError(int code, String message) {
            log("RewardedVideo onError code=" + code + " message=" + message);
            if (mCallback != null) {
                // The SDK code is translated through loadCode2Mint, and the raw code and message
                // are kept in the error text.
                mCallback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", TAG, loadCode2Mint(code), "code=" + code + ",message=" + message));
            }
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
            log("RewardedVideo onRewardVideoAdLoad ad=" + ttRewardVideoAd);
            // A null ad delivered to a success callback is reported as no fill (261), and nothing
            // is cached.
            if (ttRewardVideoAd == null) {
                if (mCallback != null) {
                    mCallback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", TAG, 261, "No Fill"));
                }
                return;
            }

            // The ad is cached before success is reported, so an availability check or show made
            // from inside onRewardedVideoLoadSuccess already finds it.
            mTTRvAds.put(mCodeId, ttRewardVideoAd);
            if (mCallback != null) {
                mCallback.onRewardedVideoLoadSuccess();
            }
        }

        @Override
        public void onRewardVideoCached() {
            // Only logged; load success is reported from onRewardVideoAdLoad, not from here.
            log("RewardedVideo onRewardVideoCached");
        }
    }

    /**
     * Receives the result of one interstitial load request and caches the returned ad in the outer
     * mTTFvAds under mAdUnitId.
     */
    private class InnerIsAdListener implements TTAdNative.FullScreenVideoAdListener {
        private InterstitialAdCallback mCallback;
        private String mAdUnitId;

        InnerIsAdListener(InterstitialAdCallback callback, String adUnitId) {
            this.mCallback = callback;
            this.mAdUnitId = adUnitId;
        }

        @Override
        public void onError(int code, String message) {
            log("Interstitial onError code=" + code + " message=" + message);
            if (mCallback != null) {
                mCallback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName, loadCode2Mint(code), "code=" + code + ",message=" + message));
            }
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
            log("Interstitial onFullScreenVideoAdLoad ad=" + ttFullScreenVideoAd);
            if (ttFullScreenVideoAd == null) {
                if (mCallback != null) {
                    mCallback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName, 261, "No Fill"));
                }
                return;
            }

            // As with rewarded ads, the ad is cached before success is reported so that code
            // running inside the callback can see it.
            mTTFvAds.put(mAdUnitId, ttFullScreenVideoAd);
            if (mCallback != null) {
                mCallback.onInterstitialAdLoadSuccess();
            }
        }

        @Override
        public void onFullScreenVideoCached() {
            // Only logged; success has already been decided in onFullScreenVideoAdLoad.
            log("Interstitial onFullScreenVideoCached");
        }
    }

    /**
     * Forwards interstitial show events to the mediation callback. Unlike the rewarded listener,
     * video completion and skips are only logged and reach no callback.
     */
    private class InnerAdInteractionListener implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        private InterstitialAdCallback mCallback;

        private InnerAdInteractionListener(InterstitialAdCallback adCallback) {
            this.mCallback = adCallback;
        }

        @Override
        public void onAdShow() {
            log("Interstitial onAdShow");
            if (mCallback != null) {
                mCallback.onInterstitialAdShowSuccess();
            }
        }

        @Override
        public void onAdVideoBarClick() {
            log("Interstitial onAdVideoBarClick");
            if (mCallback != null) {
                mCallback.onInterstitialAdClick();
            }
        }

        @Override
        public void onAdClose() {
            log("Interstitial onAdClose");
            if (mCallback != null) {
                mCallback.onInterstitialAdClosed();
            }
        }

        @Override
        public void onVideoComplete() {
            log("Interstitial onVideoComplete");
        }

        @Override
        public void onSkippedVideo() {
            log("Interstitial onSkippedVideo");
        }
    }
}
