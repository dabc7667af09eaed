/*
 * Connects the mediation layer's interstitial and rewarded video requests to the myTarget SDK.
 * Each load parses the unit id into a numeric slot, replaces any earlier ad for that unit, and
 * records three things: the unit-to-ad entry, a ready flag for the unit, and the ad-to-callback
 * entry. SDK listener events arrive carrying only the ad object. The adapter uses that object to
 * find its callback, and finds its unit id by an identity scan so it can update the ready flag.
 * Load sets the flag to false, onLoad sets it to true, and onDisplay or onNoAd set it back to
 * false. Show goes ahead only while the flag is true.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.my.target.ads.InterstitialAd;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;
import com.my.target.common.BaseAd;
import com.my.target.common.CustomParams;
import com.my.target.common.MyTargetConfig;
import com.my.target.common.MyTargetManager;
import com.my.target.common.MyTargetPrivacy;
import com.my.target.common.MyTargetVersion;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.InterstitialAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.RewardedVideoCallback;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyTargetAdapter extends BaseAdsAdapter implements InterstitialAd.InterstitialAdListener, RewardedAd.RewardedAdListener {

    private final String TAG = "MyTargetAdapter";

    /**
     * -1 means the age was never set, and setAdCustomParams then skips age. Age and gender are
     * only read when an ad is created, so a change affects the next load, not ads already cached.
     */
    private int mUserAge = -1;
    private String mUserGender = null;

    /**
     * Interstitial state is split over three maps: unit id to its current ad, unit id to its ready
     * flag, and ad instance to the callback that receives its events.
     */
    private final Map<String, InterstitialAd> mInterstitialAds = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mInterstitialReady = new ConcurrentHashMap<>();
    private final Map<InterstitialAd, InterstitialAdCallback> mInterstitialAdCallbacks = new ConcurrentHashMap<>();

    /**
     * These hold the same three kinds of rewarded state, kept apart from the interstitial maps so
     * each show path checks only its own format.
     */
    private final Map<String, RewardedAd> mRewardAds = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mRewardReady = new ConcurrentHashMap<>();
    private final Map<RewardedAd, RewardedVideoCallback> mRewardCallbacks = new ConcurrentHashMap<>();

    /**
     * Reverse lookup by reference identity: scans interstitials first, then rewarded ads, and
     * returns the key of the first exact match. It returns null for an ad that has been replaced
     * or cleared. For example, after unit "123" is reloaded, a late event from the old ad finds no
     * unit, so it cannot change the new ad's flag.
     */
    private String getUnitIdWithCachedAd(BaseAd baseAd) {
        if (baseAd == null) {
            return null;
        }

        if (!mInterstitialAds.isEmpty()) {
            for (Map.Entry<String, InterstitialAd> entry : mInterstitialAds.entrySet()) {
                if (baseAd == entry.getValue()) {
                    return entry.getKey();
                }
            }
        }

        if (!mRewardAds.isEmpty()) {
            for (Map.Entry<String, RewardedAd> entry : mRewardAds.entrySet()) {
                if (baseAd == entry.getValue()) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    @Override
    public String getMediationVersion() {
        try {
            // Reads the SDK's static VERSION constant by reflection. Any failure falls back to the
            // literal below.
            Field field = MyTargetVersion.class.getDeclaredField("VERSION");
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "5.15.2";
    }

    @Override
    protected void initSDKInternal(Context context, Map<String, Object> extrasAds, CustomAdInitCallback callback) throws Exception {
        // 添加测试设备
        final MyTargetConfig.Builder builder = new MyTargetConfig.Builder();
        // The test device list comes from the extras. The config is set before initSdk so that
        // initialization picks it up.
        final List<String> testDeviceList = getTestDeviceList(extrasAds);
        if (testDeviceList != null) {
            builder.withTestDevices(testDeviceList.toArray(new String[0]));
        }

        MyTargetManager.setSdkConfig(builder.build());
        MyTargetManager.initSdk(context);

        // Success is reported as soon as initSdk returns, with no wait for any SDK-side completion
        // signal.
        callback.onAdapterInitSucceed(getAdNetworkId());
    }

    @Override
    public boolean isInterstitialAdAvailable(String key) {
        InterstitialAd interstitialAd = mInterstitialAds.get(key);
        if (interstitialAd == null) {
            return false;
        }
        // A missing flag counts as not ready. This covers a unit whose ad exists but has never
        // finished loading.
        final Boolean ready = mInterstitialReady.get(key);
        return ready == null ? false : ready;
    }

    @Override
    public boolean isRewardedVideoAvailable(String key) {
        RewardedAd rewardedAd = mRewardAds.get(key);
        if (rewardedAd == null) {
            return false;
        }
        final Boolean ready = mRewardReady.get(key);
        return ready == null ? false : ready;
    }

    @Override
    public void loadInterstitialAd(final Context context, final String unitId, Map<String, Object> extrasAds, final InterstitialAdCallback callback) {
        super.loadInterstitialAd(context, unitId, extrasAds, callback);
        final int slotId;
        try {
            // The unit id must parse as a decimal int. For example, "123" becomes slot 123, while
            // "abc" fails here with code 211 before any map is touched.
            slotId = Integer.parseInt(unitId);
        } catch (Exception e) {
            callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName, 211, "Can Not Get SoltId"));
            return;
        }

        try {
            // Reloading the same unit destroys the previous ad first and drops its callback entry.
            InterstitialAd interstitialAd = mInterstitialAds.get(unitId);
            // The old ad's callback entry is removed too, so anything it still reports after
            // destroy is dropped rather than sent to the new request's callback.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                mInterstitialAdCallbacks.remove(interstitialAd);
            }

            interstitialAd = new InterstitialAd(slotId, context);
            // The ad must be in mInterstitialAds before updateAdAvailableState runs, because that
            // method finds the unit through this map. The callback and listener are also set
            // before load() so that early events are routed.
            mInterstitialAds.put(unitId, interstitialAd);
            setAdCustomParams(interstitialAd.getCustomParams(), mUserAge, mUserGender);
            mInterstitialAdCallbacks.put(interstitialAd, callback);
            interstitialAd.setListener(this);
            // Resets the unit's flag to false, so a true left over from the previous ad cannot let
            // show run before the new one loads.
            updateAdAvailableState(mInterstitialReady, interstitialAd, false);
            interstitialAd.load();
        } catch (Throwable e) {
            e.printStackTrace();
            callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName, 251, e.getMessage()));
        }
    }

    /**
     * Static so that the banner event can apply the same targeting. Gender matching is exact and
     * case-sensitive: "male" sets 1, "female" sets 2, and any other string, such as "Male", leaves
     * gender unset.
     */
    static void setAdCustomParams(CustomParams customParams, int mUserAge, String mUserGender) {
        if (customParams != null) {
            if (mUserAge != -1) {
                customParams.setAge(mUserAge);
            }
            if (mUserGender != null) {
                if ("male".equals(mUserGender)) {
                    customParams.setGender(1);
                } else if ("female".equals(mUserGender)) {
                    customParams.setGender(2);
                }
            }
        }
    }

    /**
     * Does nothing when the ad is null or is no longer cached under any unit id.
     */
    private void updateAdAvailableState(Map<String, Boolean> readyState, BaseAd baseAd, boolean state) {
        if (baseAd == null) {
            return;
        }

        final String unitId = getUnitIdWithCachedAd(baseAd);
        if (unitId == null) {
            return;
        }

        readyState.put(unitId, state);
    }

    @Override
    public void loadRewardedVideo(final Context context, final String unitId, Map<String, Object> extrasAds, final RewardedVideoCallback callback) {
        super.loadRewardedVideo(context, unitId, extrasAds, callback);
        final int slotId;
        try {
            slotId = Integer.parseInt(unitId);
        } catch (Exception e) {
            callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", mAdapterName, 211, "Can Not Get SoltId"));
            return;
        }

        try {
            RewardedAd rewardedAd = mRewardAds.get(unitId);
            if (rewardedAd != null) {
                rewardedAd.destroy();
                mRewardCallbacks.remove(rewardedAd);
            }
            // Same replace-then-register order as the interstitial load. The new ad is registered
            // before its flag is reset and before load() is called.
            rewardedAd = new RewardedAd(slotId, context);
            mRewardAds.put(unitId, rewardedAd);
            setAdCustomParams(rewardedAd.getCustomParams(), mUserAge, mUserGender);
            mRewardCallbacks.put(rewardedAd, callback);
            rewardedAd.setListener(this);
            updateAdAvailableState(mRewardReady, rewardedAd, false);
            rewardedAd.load();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", mAdapterName, 251, e.getMessage()));
        }
    }

    @Override
    public void onClick(@NonNull InterstitialAd interstitialAd) {
        log("Interstitial onClick ad=" + interstitialAd);
        // Every listener method below looks up the callback by ad instance and quietly returns
        // when it is absent. This happens, for example, after onDestroy or after the ad was
        // replaced.
        InterstitialAdCallback callback = mInterstitialAdCallbacks.get(interstitialAd);
        if (callback == null) {
            return;
        }
        callback.onInterstitialAdClick();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);

        // Every cached ad is destroyed before all six maps are cleared. Once cleared, no late
        // event can find a callback or a unit id.
        for (RewardedAd ad : mRewardAds.values()) {
            ad.destroy();
        }
        for (InterstitialAd ad : mInterstitialAds.values()) {
            ad.destroy();
        }

        mRewardCallbacks.clear();
        mRewardAds.clear();
        mRewardReady.clear();

        mInterstitialAds.clear();
        mInterstitialReady.clear();
        mInterstitialAdCallbacks.clear();
    }

    @Override
    public void onDismiss(@NonNull InterstitialAd interstitialAd) {
        log("Interstitial onDismiss ad=" + interstitialAd);
        InterstitialAdCallback callback = mInterstitialAdCallbacks.get(interstitialAd);
        if (callback == null) {
            return;
        }
        callback.onInterstitialAdClosed();
    }

    @Override
    public void onDisplay(@NonNull InterstitialAd interstitialAd) {
        log("Interstitial onDisplay ad=" + interstitialAd);
        // The flag is cleared before the callback runs. A shown interstitial therefore reports
        // unavailable until the unit is loaded again.
        updateAdAvailableState(mInterstitialReady, interstitialAd, false);
        InterstitialAdCallback callback = mInterstitialAdCallbacks.get(interstitialAd);
        if (callback == null) {
            return;
        }
        callback.onInterstitialAdShowSuccess();
    }

    @Override
    public void onLoad(@NonNull InterstitialAd interstitialAd) {
        log("Interstitial onLoad ad=" + interstitialAd);
        // The flag is set before the success callback, so a show started from inside that callback
        // sees the ad as available.
        updateAdAvailableState(mInterstitialReady, interstitialAd, true);
        InterstitialAdCallback callback = mInterstitialAdCallbacks.get(interstitialAd);
        if (callback == null) {
            return;
        }
        callback.onInterstitialAdLoadSuccess();
    }

    @Override
    public void onNoAd(@NonNull String reason, @NonNull InterstitialAd interstitialAd) {
        log("Interstitial onNoAd ad=" + interstitialAd + " message=" + reason);
        updateAdAvailableState(mInterstitialReady, interstitialAd, false);
        InterstitialAdCallback callback = mInterstitialAdCallbacks.get(interstitialAd);
        if (callback == null) {
            return;
        }
        callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName, 251, reason));
    }

    @Override
    public void onReward(@NonNull Reward reward, @NonNull RewardedAd rewardedAd) {
        log("Rewarded onReward ad=" + rewardedAd + " reward=" + reward);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }
        // A reward is reported as the video ending and then as rewarded, in that order.
        callback.onRewardedVideoAdEnded();
        callback.onRewardedVideoAdRewarded();
    }

    @Override
    public void onVideoCompleted(@NonNull InterstitialAd interstitialAd) {
        // Only logs. Completion of the rewarded video is signalled from onReward, not from this
        // event.
        log("Interstitial onVideoCompleted ad=" + interstitialAd);
    }

    @Override
    public void setAgeRestricted(Context context, boolean restricted) {
        super.setAgeRestricted(context, restricted);
        // Each privacy setter first calls the base class, then forwards the flag to the SDK's
        // process-wide privacy settings.
        MyTargetPrivacy.setUserAgeRestricted(restricted);
    }

    @Override
    public void setGDPRConsent(Context context, boolean consent) {
        super.setGDPRConsent(context, consent);
        MyTargetPrivacy.setUserConsent(consent);
    }

    @Override
    public void setUSPrivacyLimit(Context context, boolean restricted) {
        super.setUSPrivacyLimit(context, restricted);
        MyTargetPrivacy.setCcpaUserConsent(restricted);
    }

    @Override
    public void setUserAge(Context context, int age) {
        super.setUserAge(context, age);
        // Only stored here. It is applied to CustomParams at the next load and by the banner
        // through its own copy.
        mUserAge = age;
    }

    @Override
    public void setUserGender(Context context, String gender) {
        super.setUserGender(context, gender);
        mUserGender = gender;
    }

    @Override
    public void showInterstitialAd(final Context context, final String unitId, InterstitialAdCallback callback) {
        super.showInterstitialAd(context, unitId, callback);

        // Two separate failures: no ad cached for the unit gives "Get Ad failed", and an ad that
        // is present but not flagged ready gives "Not ready". Either one is reported as a show
        // failure without calling the SDK.
        String msg = null;
        InterstitialAd interstitialAd = mInterstitialAds.get(unitId);
        if (interstitialAd == null) {
            msg = "Get Ad failed";
        }

        final boolean available = isInterstitialAdAvailable(unitId);
        if (msg == null && !available) {
            msg = "Not ready";
        }

        if (msg != null) {
            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 311, msg));
            return;
        }

        try {
            // Show success is not reported here. It arrives later through onDisplay. Only an
            // exception thrown by show becomes a failure with code 351.
            interstitialAd.show(context);
        } catch (Throwable e) {
            e.printStackTrace();
            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError("Interstitial", mAdapterName, 351, e.getMessage()));
        }
    }

    @Override
    public void showRewardedVideo(Context context, String unitId, RewardedVideoCallback callback) {
        super.showRewardedVideo(context, unitId, callback);

        String msg = null;
        RewardedAd rewardedAd = mRewardAds.get(unitId);
        if (rewardedAd == null) {
            msg = "Get Ad failed";
        }

        final boolean available = isRewardedVideoAvailable(unitId);
        if (msg == null && !available) {
            msg = "Not ready";
        }

        // Both the missing and the not-ready case are reported with code 341 and the same fixed
        // message.
        if (msg != null) {
            callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 341, "No Ad Ready"));
            return;
        }

        try {
            rewardedAd.show(context);
        } catch (Throwable e) {
            e.printStackTrace();
            callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError("Rewarded Video", mAdapterName, 351, e.getMessage()));
        }
    }

    @Override
    public void onClick(@NonNull RewardedAd rewardedAd) {
        log("Rewarded onClick ad=" + rewardedAd);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }
        callback.onRewardedVideoAdClicked();
    }

    @Override
    public void onDismiss(@NonNull RewardedAd rewardedAd) {
        log("Rewarded onDismiss ad=" + rewardedAd);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }
        callback.onRewardedVideoAdClosed();
    }

    @Override
    public void onDisplay(@NonNull RewardedAd rewardedAd) {
        log("Rewarded onDisplay ad=" + rewardedAd);
        // Readiness is cleared on display, as on the interstitial path, so a shown ad is not
        // offered again; another load is needed.
        updateAdAvailableState(mRewardReady, rewardedAd, false);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }

        // The callback receives show success first, then video started.
        callback.onRewardedVideoAdShowSuccess();
        callback.onRewardedVideoAdStarted();
    }

    @Override
    public void onLoad(@NonNull RewardedAd rewardedAd) {
        log("Rewarded onLoad ad=" + rewardedAd);
        updateAdAvailableState(mRewardReady, rewardedAd, true);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }

        callback.onRewardedVideoLoadSuccess();
    }

    @Override
    public void onNoAd(@NonNull String reason, @NonNull RewardedAd rewardedAd) {
        log("Rewarded onLoad ad=" + rewardedAd + " message=" + reason);
        // A failed load clears the flag, so a later show reports "Not ready" until a reload
        // succeeds.
        updateAdAvailableState(mRewardReady, rewardedAd, false);
        RewardedVideoCallback callback = mRewardCallbacks.get(rewardedAd);
        if (callback == null) {
            return;
        }

        callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", mAdapterName, 251, reason));
    }

    @Override
    public int getAdNetworkId() {
        // The same value is returned by MyTargetBanner.getMediation.
        return 16;
    }

    @Override
    public String getAdapterVersion() {
        return "5.15.2.1";
    }
}
