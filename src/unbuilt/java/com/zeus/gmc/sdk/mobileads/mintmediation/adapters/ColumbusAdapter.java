/*
 * Bridges the Columbus ad SDK into the mediation layer for interstitial and rewarded video ads. It
 * initialises the SDK from a combined app key and turns SDK listener events into mediation
 * callbacks. Load and show requests are posted to the main looper, so every outcome reaches the
 * caller asynchronously. Each ad unit id keeps at most one SDK instance per format, in
 * mInterstitialAds or mRewardedAds, while mAdUnitReadyStatus records which ids have a loaded ad. A
 * load replaces the stored instance and clears readiness, the listener's onAdLoaded sets it, a
 * show clears it again, and onDestroy empties all three maps.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.a_2;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.InterstitialAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.RewardedVideoCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ColumbusAdapter extends BaseAdsAdapter {

    /**
     * Log tag set to the simple class name, used by MLog for load, show and destroy failures.
     */
    private String TAG = ColumbusAdapter.class.getSimpleName();


    /**
     * Holds one SDK instance per ad unit id for each format. Each load replaces the entry, the
     * listeners remove it (rewarded on close or error, interstitial on error), and onDestroy
     * clears the maps.
     */
    private ConcurrentMap<String, RewardedVideoAd> mRewardedAds = new ConcurrentHashMap<>();
    private ConcurrentMap<String, InterstitialAd> mInterstitialAds = new ConcurrentHashMap<>();

    /**
     * Readiness flags keyed by ad unit id and shared by both formats. Only the presence of a key
     * matters, because the value put is always true, so an entry set by either format's load makes
     * both availability checks true for that id.
     */
    private ConcurrentHashMap<String, Boolean> mAdUnitReadyStatus = new ConcurrentHashMap<>();

    /**
     * Builds the listener that is attached before an interstitial load. It captures the ad unit id
     * so that SDK events update that id's entries, and it skips each forward to the mediation
     * callback when the callback is null.
     */
    private InterstitialAdListener createInterstitialListener(final String adUnitId, final InterstitialAdCallback interstitialAdCallback) {
        return new InterstitialAdListener() {
            @Override
            public void onLoggingImpression() {
                // The SDK's impression event is what the mediation layer receives as a successful
                // show.
                log("Interstitial onLoggingImpression");
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onInterstitialAdShowSuccess();
                }
            }

            @Override
            public void onAdLoaded() {
                log("Interstitial onAdLoaded");
                // Setting readiness here is what later lets isInterstitialAdAvailable and
                // showInterstitialAd accept this id.
                mAdUnitReadyStatus.put(adUnitId, true);
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onInterstitialAdLoadSuccess();
                }
            }

            @Override
            public void onAdError(InterstitialAdError error) {
                log("Interstitial onAdError error=" + error);
                // Drops the failed instance so the next load starts from a fresh one. The SDK
                // error code goes through loadCode2Mint, and the raw code and message are kept in
                // the error text.
                mInterstitialAds.remove(adUnitId);
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError("Interstitial", mAdapterName,
                            loadCode2Mint(error.getErrorCode()), "code=" + error.getErrorCode() + ",message=" + error.getErrorMessage()));
                }
            }

            @Override
            public void onAdClicked() {
                log("Interstitial onAdClicked");
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onInterstitialAdClick();
                }
            }

            @Override
            public void onAdClosed() {
                log("Interstitial onAdClosed");
                if (interstitialAdCallback != null) {
                    interstitialAdCallback.onInterstitialAdClosed();
                }
            }
        };
    }

    /**
     * Builds the listener that is attached before a rewarded video load, bound to one ad unit id.
     * It skips each forward to the mediation callback when the callback is null.
     */
    private RewardedVideoAdListener createRvCallback(final String adUnitId, final RewardedVideoCallback rewardedVideoCallback) {
        return new RewardedVideoAdListener() {
            @Override
            public void onAdLoaded() {
                log("RewardedVideo onAdLoaded");
                mAdUnitReadyStatus.put(adUnitId, true);
                if (rewardedVideoCallback != null) {
                    rewardedVideoCallback.onRewardedVideoLoadSuccess();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                log("RewardedVideo onRewardedVideoCompleted");
                if (rewardedVideoCallback != null) {
                    // Completion of the video is reported as the reward event, and no other event
                    // here grants the reward.
                    rewardedVideoCallback.onRewardedVideoAdRewarded();
                }
            }

            @Override
            public void onLoggingImpression() {
                log("RewardedVideo onLoggingImpression");
                if (rewardedVideoCallback != null) {
                    // One impression yields two mediation events: show success first, then
                    // started.
                    rewardedVideoCallback.onRewardedVideoAdShowSuccess();
                    rewardedVideoCallback.onRewardedVideoAdStarted();
                }
            }

            @Override
            public void onAdClosed() {
                log("RewardedVideo onAdClosed");
                // A closed ad is dropped from the map, and the mediation layer then receives
                // closed followed by ended.
                mRewardedAds.remove(adUnitId);
                if (rewardedVideoCallback != null) {
                    rewardedVideoCallback.onRewardedVideoAdClosed();
                    rewardedVideoCallback.onRewardedVideoAdEnded();
                }
            }

            @Override
            public void onError(NativeAdError error) {
                log("RewardedVideo onError error=" + error);
                // Drops the failed instance and maps the SDK code through loadCode2Mint, the same
                // way as the interstitial error path.
                mRewardedAds.remove(adUnitId);
                if (rewardedVideoCallback != null) {
                    rewardedVideoCallback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError("Rewarded Video", mAdapterName,
                            loadCode2Mint(error.getErrorCode()), "code=" + error.getErrorCode() + ",message=" + error.getErrorMessage()));
                }
            }

            @Override
            public void onAdClicked() {
                log("RewardedVideo onAdClicked");
                if (rewardedVideoCallback != null) {
                    rewardedVideoCallback.onRewardedVideoAdClicked();
                }
            }
        };
    }

    /**
     * Always builds a new instance and replaces any earlier one stored for the same ad unit, which
     * is destroyed; the unit is not ready until the new instance loads.
     */
    private InterstitialAd getInterstitialAd(Context context, String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(context, adUnitId);
        InterstitialAd replaced = mInterstitialAds.put(adUnitId, interstitialAd);
        if (replaced != null) {
            replaced.destroy();
        }
        // Clearing readiness here means a true flag left by the replaced instance cannot make the
        // new, unloaded one look available.
        mAdUnitReadyStatus.remove(adUnitId);
        return interstitialAd;
    }

    /**
     * Always builds a new instance and replaces any earlier one stored for the same ad unit, which
     * is destroyed; the unit is not ready until the new instance loads.
     */
    private RewardedVideoAd getRewardedAd(Context context, String adUnitId) {
        RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(context, adUnitId);
        RewardedVideoAd replaced = mRewardedAds.put(adUnitId, rewardedVideoAd);
        if (replaced != null) {
            replaced.destroy();
        }
        // As with interstitials, readiness now waits for the new instance's onAdLoaded.
        mAdUnitReadyStatus.remove(adUnitId);
        return rewardedVideoAd;
    }

    /**
     * Maps a Columbus SDK error code onto a mediation error code by comparing it with the codes of
     * NativeAdError constants, returning 251 when nothing matches. For example, a code equal to
     * NO_FILL's code returns 261, and a code equal to either LOAD_TOO_FREQUENTLY's or LOADING's
     * returns 243. It is package-private and static so that ColumbusBanner can reuse it for banner
     * errors.
     */
    static int loadCode2Mint(int adxErrorCode) {
        int error = 251;
        if (NativeAdError.NETWORK_ERROR.getErrorCode() == adxErrorCode) {
            error = 221;
        } else if (NativeAdError.NO_FILL.getErrorCode() == adxErrorCode) {
            error = 261;
        } else if (NativeAdError.SERVER_ERROR.getErrorCode() == adxErrorCode) {
            error = 231;
        } else if (NativeAdError.LOAD_TOO_FREQUENTLY.getErrorCode() == adxErrorCode
                || NativeAdError.LOADING.getErrorCode() == adxErrorCode) {
            error = 243;
        }
        return error;
    }

    /**
     * Shared by every adapter instance. It is read only in initSDKInternal, so it takes effect
     * only when set before the SDK is initialised.
     */
    private static boolean sColumbusStagingMode = false;

    static void setColumbusStagingMode(boolean staging) {
        ColumbusAdapter.sColumbusStagingMode = staging;
    }

    @Override
    public String getMediationVersion() {
        // Fallback that is returned when the reflective read below fails for any reason, including
        // a missing field or a value that is not a String.
        String result = "1.5.0.1";
        try {
            // Reads a static field by reflection; setAccessible lets the read succeed even when
            // the field is not public.
            Field field = a_2.class.getDeclaredField("f");
            field.setAccessible(true);
            result = (String) field.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void initSDKInternal(Context context, final Map<String, Object> extraMap, CustomAdInitCallback callback) throws Exception {
        // The app key must hold two parts joined by '#'. For "abc#xyz" the app id is "abc" and the
        // token is "xyz". A key without '#' makes load[1] throw, and the exception leaves this
        // method; text after a second '#' is ignored.
        String[] load = mAppKey.split("#");
        String appId = load[0];
        String appToken = load[1];
        // GDPR consent is passed before initialize, and the staging and debug switches are applied
        // after it.
        AdGlobalSdk.setGDPRConsent(mUserConsent);
        AdGlobalSdk.initialize(context, appId, appToken);
        if (sColumbusStagingMode) {
            AdGlobalSdk.setStaging(true);
        }
        if (isTestMode(extraMap)) {
            AdGlobalSdk.setDebugOn(true);
        }
        // Success is reported as soon as these calls return without throwing; nothing here waits
        // for an SDK completion event.
        callback.onAdapterInitSucceed(getAdNetworkId());
    }

    @Override
    public int getAdNetworkId() {
        // Network id 18, the same value ColumbusBanner returns from getMediation.
        return 18;
    }

    @Override
    public boolean isInterstitialAdAvailable(String adUnitId) {
        // A null or empty id is never available.
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        return mAdUnitReadyStatus.containsKey(adUnitId);
    }

    @Override
    public boolean isRewardedVideoAvailable(String adUnitId) {
        // A null or empty id is never available. Otherwise the answer comes from the shared
        // readiness map, not from the rewarded instance itself.
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        return mAdUnitReadyStatus.containsKey(adUnitId);
    }

    @Override
    public void loadInterstitialAd(final Context context, final String adUnitId, final Map<String, Object> extraMap, final InterstitialAdCallback callback) {
        super.loadInterstitialAd(context, adUnitId, extraMap, callback);

        // The work is posted to the main thread, so this method returns before any callback fires,
        // even for pre-check failures.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // check returns a non-empty message when the request cannot go ahead, and that
                    // message becomes the load error.
                    String preCheck = check(context, adUnitId);
                    if (!TextUtils.isEmpty(preCheck)) {
                        if (callback != null) {
                            callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadCheckError(
                                    "Interstitial", mAdapterName, preCheck));
                        }
                        return;
                    }
                    // This is always a new instance, and this id's readiness has just been
                    // cleared.
                    InterstitialAd interstitialAd = getInterstitialAd(context, adUnitId);
                    // An already-loaded instance reports success at once unless extraMap asks for
                    // a refreshed instance. Otherwise the listener is attached before loadAd, so
                    // no event from this load is missed.
                    if (interstitialAd.isAdLoaded() && !isRefreshAvailableInstance(extraMap)) {
                        mAdUnitReadyStatus.put(adUnitId, true);
                        if (callback != null) {
                            callback.onInterstitialAdLoadSuccess();
                        }
                    } else {
                        interstitialAd.setAdEventListener(createInterstitialListener(adUnitId, callback));
                        interstitialAd.loadAd();
                    }
                } catch (Exception e) {
                    // Any exception during setup or loadAd is reported as load error 245, with the
                    // exception message appended.
                    MLog.e(TAG, "Load Interstitial Failed", e);
                    if (callback != null) {
                        callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError(
                                "Interstitial", mAdapterName, 245, "InterstitialAd Load Failed:" + e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void loadRewardedVideo(final Context context, final String adUnitId, final Map<String, Object> extraMap, final RewardedVideoCallback callback) {
        super.loadRewardedVideo(context, adUnitId, extraMap, callback);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same pre-check as for interstitials; a non-empty message ends the load with
                    // a check error.
                    String preCheck = check(context, adUnitId);
                    if (!TextUtils.isEmpty(preCheck)) {
                        if (callback != null) {
                            callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadCheckError(
                                    "Rewarded Video", mAdapterName, preCheck));
                        }
                        return;
                    }
                    RewardedVideoAd rewardedVideoAd = getRewardedAd(context, adUnitId);
                    if (rewardedVideoAd != null) {
                        // Same rule as for interstitials: success is reported at once only for a
                        // loaded instance when no refresh is requested, and the listener is set
                        // before loadAd.
                        if (rewardedVideoAd.isAdLoaded() && !isRefreshAvailableInstance(extraMap)) {
                            mAdUnitReadyStatus.put(adUnitId, true);
                            if (callback != null) {
                                callback.onRewardedVideoLoadSuccess();
                            }
                        } else {
                            rewardedVideoAd.setAdListener(createRvCallback(adUnitId, callback));
                            rewardedVideoAd.loadAd();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions become load error 245, carrying the exception message.
                    MLog.e(TAG, "Load RewardedVideo Error", e);
                    if (callback != null) {
                        callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError(
                                "Rewarded Video", mAdapterName, 245, "RewardedVideoAd Load Failed: " + e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            // Readiness is cleared first, so availability checks answer false even if destroying
            // an instance later throws.
            if (mAdUnitReadyStatus != null) {
                mAdUnitReadyStatus.clear();
            }
            if (mRewardedAds != null) {
                // Each stored instance is destroyed and its entry is removed through the iterator,
                // which ConcurrentHashMap supports during iteration.
                Iterator<Map.Entry<String, RewardedVideoAd>> iterator = mRewardedAds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, RewardedVideoAd> next = iterator.next();
                    RewardedVideoAd rewardedVideoAd = next.getValue();
                    if (rewardedVideoAd != null) {
                        rewardedVideoAd.destroy();
                    }
                    iterator.remove();
                }
            }
            if (mInterstitialAds != null) {
                Iterator<Map.Entry<String, InterstitialAd>> iterator = mInterstitialAds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, InterstitialAd> next = iterator.next();
                    InterstitialAd interstitialAd = next.getValue();
                    if (interstitialAd != null) {
                        interstitialAd.destroy();
                    }
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so entries after the failing one stay in
            // the maps.
            MLog.e(TAG, "onDestroy had exception", e);
        }
    }

    @Override
    public void showInterstitialAd(final Context context, final String adUnitId, final InterstitialAdCallback callback) {
        super.showInterstitialAd(context, adUnitId, callback);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A pre-check failure is reported as show error 311 carrying the check
                    // message.
                    String preCheck = check(context, adUnitId);
                    if (!TextUtils.isEmpty(preCheck)) {
                        if (callback != null) {
                            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Interstitial", mAdapterName,
                                    311, preCheck));
                        }
                        return;
                    }
                    // Fails with 341 when the id has no readiness entry; an entry set by either
                    // format's load counts.
                    if (!isInterstitialAdAvailable(adUnitId)) {
                        if (callback != null) {
                            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Interstitial", mAdapterName,
                                    341, "No Ad Ready"));
                        }
                        return;
                    }
                    // Readiness is cleared before the ad is displayed, so a second show for the
                    // same id fails with 341 until another load succeeds.
                    mAdUnitReadyStatus.remove(adUnitId);
                    InterstitialAd interstitialAd = mInterstitialAds.get(adUnitId);
                    if (interstitialAd != null) {
                        // The stored instance is displayed through registerViewForInteraction.
                        // Show success is reported later by the listener's impression event, not
                        // here.
                        interstitialAd.registerViewForInteraction();
                    } else if (callback != null) {
                        callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Interstitial", mAdapterName, 341, "No Ad Ready"));
                    }
                } catch (Exception e) {
                    // Any exception while showing is reported as show error 345.
                    MLog.e(TAG, "Show Interstitial Failed", e);
                    if (callback != null) {
                        callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Interstitial", mAdapterName, 345, "InterstitialAd Show Failed:" + e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void showRewardedVideo(final Context context, final String adUnitId, final RewardedVideoCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A pre-check failure here goes to the show-failed callback but is built with
                    // the load-check error builder.
                    String preCheck = check(context, adUnitId);
                    if (!TextUtils.isEmpty(preCheck)) {
                        if (callback != null) {
                            callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildLoadCheckError(
                                    "Rewarded Video", mAdapterName, preCheck));
                        }
                        return;
                    }
                    // Availability is taken from the instance's own isAdLoaded rather than from
                    // mAdUnitReadyStatus. The readiness entry is still removed, so
                    // isRewardedVideoAvailable turns false after a show.
                    RewardedVideoAd rewardedVideoAd = mRewardedAds.get(adUnitId);
                    if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
                        mAdUnitReadyStatus.remove(adUnitId);
                        rewardedVideoAd.show();
                    } else if (callback != null) {
                        callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Rewarded Video", mAdapterName,
                                341, "No Ad Ready"));
                    }
                } catch (Exception e) {
                    MLog.e(TAG, "Show RewardedVideo Error", e);
                    if (callback != null) {
                        callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Rewarded Video", mAdapterName, 345, "RewardedVideoAd Show Failed:" + e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public String getAdapterVersion() {
        // Adapter version literal, separate from the SDK version that getMediationVersion reports.
        return "1.5.0.2.1";
    }
}
