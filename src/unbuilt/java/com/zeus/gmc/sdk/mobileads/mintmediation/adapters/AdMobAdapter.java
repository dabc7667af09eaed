/*
 * Connects the AdMob SDK to the mediation layer for interstitial, rewarded and
 * rewarded-interstitial ads. Each load and show is posted to the UI thread, checks the context and
 * ad unit through the base class, and reports every outcome through the mediation callback rather
 * than a return value. Loads build a request carrying privacy extras, then cache the loaded ad per
 * ad unit and mark that unit ready. Shows consume the ready mark, attach a full-screen callback
 * that forwards click, impression, dismiss, failure and paid revenue, and need an Activity. The
 * expected order is init, then load, then show; dismissing an ad drops it from its cache, so
 * another load is needed.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.InterstitialAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.RewardedVideoCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * AdMob适配器实现
 */
public class AdMobAdapter extends BaseAdsAdapter {

    public static final String TAG = "AdMobAdapter";

    /**
     * Loaded rewarded ad per ad unit. The value is typed Object because it holds either a
     * RewardedAd or a RewardedInterstitialAd, and show and callback code branch on the runtime
     * type. Entries are written on load success and removed on a failed load, on dismiss and in
     * onDestroy.
     */
    private final ConcurrentMap<String, Object> mRewardedAds = new ConcurrentHashMap<String, Object>();

    /**
     * Loaded interstitial per ad unit. It is written on load success and removed on a failed load
     * or on dismiss. A failed show or a missing Activity leaves the entry in place, but the ready
     * mark is already gone by then.
     */
    private final ConcurrentMap<String, InterstitialAd> mInterstitialAds = new ConcurrentHashMap<String, InterstitialAd>();

    /**
     * Readiness flag per ad unit, shared by interstitial and rewarded ads. Only the presence of
     * the key matters; the value is always true. It is set on load success and removed on load
     * failure or just before a show is attempted, so one load allows one show.
     */
    private final ConcurrentHashMap<String, Boolean> mAdUnitReadyStatus = new ConcurrentHashMap<String, Boolean>();

    /**
     * 根据 CCPA 和 GDPR 创建 {@link com.google.android.gms.ads.AdRequest}
     *
     * @param usPrivacyLimit 美国隐私法设置（CCPA）- {@code true} = 限制数据处理
     * @param userConsent 欧盟设置（GDPR）- {@code false} = 使用非个性化广告
     * @return 广告请求对象。
     */
    static AdRequest createAdRequest(Boolean usPrivacyLimit, Boolean userConsent) {
        // With both flags null the request carries no network extras at all. Example:
        // userConsent=false and usPrivacyLimit=true give a bundle with npa="1" and rdp=1.
        // userConsent=true and usPrivacyLimit=null still attach a bundle, but it is empty.
        AdRequest.Builder builder = new AdRequest.Builder();

        if (userConsent != null || usPrivacyLimit != null) {
            Bundle bundle = new Bundle();

            // Only an explicit false consent asks for non-personalized ads; true and null both
            // leave npa out.
            if (userConsent != null && !userConsent) {
                bundle.putString("npa", "1");
            }

            // Whenever the CCPA flag is known, rdp is written as 1 for true and 0 for false.
            if (usPrivacyLimit != null) {
                bundle.putInt("rdp", usPrivacyLimit ? 1 : 0);
            }

            // The fully qualified name is needed because this class has the same simple name as
            // AdMob's own mediation adapter class, which is the key the SDK reads the extras
            // under.
            builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, bundle);
        }

        return builder.build();
    }

    /**
     * 创建插屏广告监听器
     * @param adUnitId  广告位 Id
     * @param callback  插屏广告显示程序回调
     */
    private FullScreenContentCallback createInterstitialListener(final String adUnitId, final InterstitialAdCallback callback) {
        // The paid listener is attached before show, so a price paid by the time of the impression
        // is what the show callback gets; 0.0 if nothing has written it by then.
        final double[] price = {0.0};

        // If no interstitial is cached for the unit, no paid listener is attached, and any
        // impression reports a price of 0.0.
        InterstitialAd interstitialAd = mInterstitialAds.get(adUnitId);
        if (interstitialAd != null) {
            interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    log("Interstitial onPaidEvent value=" + adValue);
                    price[0] = getShowRevenue(adValue.getValueMicros());
                }
            });
        }
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                log("Interstitial onAdDismissedFullScreenContent");
                super.onAdDismissedFullScreenContent();
                // Dropping the ad on dismiss means a later show finds nothing cached and reports
                // No Ad Ready until a new load succeeds.
                mInterstitialAds.remove(adUnitId);
                if (callback != null) {
                    callback.onInterstitialAdClosed();
                }
            }

            @Override
            public void onAdClicked() {
                log("Interstitial onAdClicked");
                super.onAdClicked();
                if (callback != null) {
                    callback.onInterstitialAdClick();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                log("Interstitial onAdFailedToShowFullScreenContent error=" + adError);
                super.onAdFailedToShowFullScreenContent(adError);
                if (callback != null) {
                    // The SDK show error code goes through showError2Mint, and the raw code and
                    // message are kept in the text. The ad stays cached, but the ready mark was
                    // removed before show, so availability stays false until the next load.
                    callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                            "Interstitial",
                            mAdapterName,
                            showError2Mint(adError.getCode()),
                            "code=" + adError.getCode() + ",message=" + adError.getMessage()
                    ));
                }
            }

            @Override
            public void onAdImpression() {
                log("Interstitial onAdImpression");
                super.onAdImpression();
                if (callback != null) {
                    // Show success is reported on impression rather than on showed-full-screen, so
                    // it carries whatever price the paid listener has written by then.
                    callback.onInterstitialAdShowSuccess(price[0]);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                log("Interstitial onAdShowedFullScreenContent");
                super.onAdShowedFullScreenContent();
            }
        };
    }

    /**
     * Builds the full-screen callback for either rewarded kind. The paid listener is attached to
     * whichever type is cached under the unit, and the event forwarding is the same for both
     * kinds.
     */
    private FullScreenContentCallback createRvCallback(final String adUnitId, final RewardedVideoCallback callback) {
        // Same single-slot pattern as the interstitial, attached before show: the success callback
        // gets the price paid by the time of the impression, else 0.0.
        final double[] price = {0.0};

        // A null or other value matches neither branch. No paid listener is set then, so the price
        // stays 0.0.
        Object object = mRewardedAds.get(adUnitId);
        if (object instanceof RewardedAd) {
            RewardedAd rewardedAd = (RewardedAd) object;
            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    log("RewardedVideo onPaidEvent value=" + adValue);
                    price[0] = getShowRevenue(adValue.getValueMicros());
                }
            });
        } else if (object instanceof RewardedInterstitialAd) {
            RewardedInterstitialAd rewardedInterstitialAd = (RewardedInterstitialAd) object;
            rewardedInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(@NonNull AdValue adValue) {
                    log("RewardedInterstitial onPaidEvent value=" + adValue);
                    price[0] = getShowRevenue(adValue.getValueMicros());
                }
            });
        }
        return new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                log("RewardedVideo onAdClicked");
                super.onAdClicked();
                if (callback != null) {
                    callback.onRewardedVideoAdClicked();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                log("RewardedVideo onAdDismissedFullScreenContent");
                super.onAdDismissedFullScreenContent();
                // Removing the cached ad on dismiss is what forces a reload. The ready mark was
                // already cleared when the show started.
                mRewardedAds.remove(adUnitId);
                if (callback != null) {
                    // Ended is always sent before closed, and both fire only on dismiss.
                    callback.onRewardedVideoAdEnded();
                    callback.onRewardedVideoAdClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                log("RewardedVideo onAdFailedToShowFullScreenContent error=" + adError);
                super.onAdFailedToShowFullScreenContent(adError);
                if (callback != null) {
                    callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                            "Rewarded Video",
                            mAdapterName,
                            showError2Mint(adError.getCode()),
                            "code=" + adError.getCode() + ",message=" + adError.getMessage()
                    ));
                }
            }

            @Override
            public void onAdImpression() {
                log("RewardedVideo onAdImpression");
                super.onAdImpression();
                if (callback != null) {
                    // Show success, carrying the price, is sent before started, and both fire from
                    // the impression event.
                    callback.onRewardedVideoAdShowSuccess(price[0]);
                    callback.onRewardedVideoAdStarted();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                log("RewardedVideo onAdShowedFullScreenContent");
                super.onAdShowedFullScreenContent();
            }
        };
    }

    /**
     * 将收益微值除以 1000 换算为展示收益
     *
     * @param valueMicros 收益微值
     * @return 展示收益，出错时为 0
     */
    static double getShowRevenue(double valueMicros) {
        try {
            // The double is first turned into its decimal text so BigDecimal divides the printed
            // value rather than the double's full binary expansion. Example: 1500.0 becomes
            // "1500.0", and dividing by 1000 at scale 8 with HALF_UP gives 1.5. NaN or infinity
            // produce text BigDecimal rejects with NumberFormatException, which is caught and
            // yields 0.
            BigDecimal micros = new BigDecimal( String.valueOf(valueMicros) );
            BigDecimal thousand = new BigDecimal( "1000" );
            return micros.divide(thousand,8, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            MLog.e(TAG, "Instance getRevenue Error", e);
        }
        return 0;
    }

    /**
     * 设置是否按面向儿童的内容处理广告请求，
     * 其中 true 代表年龄限制，而 false 代表非年龄限制
     *
     * @param ageRestricted 是否受年龄限制
     */
    static void setAgeRestricted(boolean ageRestricted) {
        // The current global request configuration is copied and only the child-directed tag is
        // replaced, so test device ids set during init are kept. The setting is process-wide and
        // applies to every later request.
        MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration()
                        .toBuilder().setTagForChildDirectedTreatment(
                        ageRestricted ? RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                        .build());
    }

    @Override
    public int getAdNetworkId() {
        return 2;
    }

    @Override
    public String getAdapterVersion() {
        return "21.0.0.2";
    }

    @Override
    public String getMediationVersion() {
        // Before a successful init this reports an empty string instead of querying the SDK
        // version.
        if (isSDKInitSucceed()) {
            return MobileAds.getVersionString();
        }
        return "";
    }

    @Override
    protected void initSDKInternal(@NonNull Context context, @NonNull Map<String, Object> params, @Nullable final CustomAdInitCallback callback) throws Exception {
        // Test device ids go into the global configuration before initialize, so they are already
        // in place for every request made after init.
        if (isTestMode(params)) {
            List<String> testDeviceList = getTestDeviceList(params);
            RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder()
                    .setTestDeviceIds(testDeviceList).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        // The application context is passed so the SDK init does not hold on to an Activity.
        MobileAds.initialize(context.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("onInitializationComplete status=" + initializationStatus);
                // Init is reported as succeeded whatever the adapter statuses in
                // initializationStatus are.
                if (callback != null) {
                    // The network id passed here comes from getAdNetworkId.
                    callback.onAdapterInitSucceed(getAdNetworkId());
                }
            }
        });
    }


    @Override
    public boolean isInterstitialAdAvailable(String adUnitId) {
        // A null or empty unit id is never available. Otherwise only the ready mark is checked,
        // not whether an interstitial is actually cached.
        return TextUtils.isEmpty(adUnitId) ? false : mAdUnitReadyStatus.containsKey(adUnitId);
    }

    @Override
    public boolean isRewardedVideoAvailable(String adUnitId) {
        // This reads the same map as the interstitial check, so an interstitial and a rewarded ad
        // loaded under one unit id share a single ready mark.
        return TextUtils.isEmpty(adUnitId) ? false : mAdUnitReadyStatus.containsKey(adUnitId);
    }

    @Override
    public void loadInterstitialAd(@NonNull final Context context, @NonNull final String adUnitId, @NonNull final Map<String, Object> params, @Nullable final InterstitialAdCallback callback) {
        // The base class sees the call first. The SDK work then runs later on the UI thread, so
        // results arrive only through the callback.
        super.loadInterstitialAd(context, adUnitId, params, callback);
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-empty message means the context or unit id failed the base class
                    // check. A null or empty result lets the load continue.
                    final String error = check(context, adUnitId);
                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null) {
                            callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadCheckError(
                                    "Interstitial",
                                    mAdapterName,
                                    error
                            ));
                        }
                        return;
                    }

                    // Consent flags are read from the base fields when each load starts, so
                    // changing them affects only later loads.
                    InterstitialAd.load(context, adUnitId, createAdRequest(mUSPrivacyLimit, mUserConsent), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            log("Interstitial onAdFailedToLoad error=" + loadAdError);
                            super.onAdFailedToLoad(loadAdError);
                            // A failed load discards any earlier cached ad for this unit and
                            // its readiness flag.
                            mInterstitialAds.remove(adUnitId);
                            mAdUnitReadyStatus.remove(adUnitId);
                            if (callback != null) {
                                callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError(
                                        "Interstitial", mAdapterName,
                                        loadError2Mint(loadAdError.getCode()),
                                        "code=" + loadAdError.getCode() + ",message=" + loadAdError.getMessage()
                                ));
                            }
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            log("Interstitial onAdLoaded ad=" + interstitialAd);
                            super.onAdLoaded(interstitialAd);
                            // A new load replaces any interstitial already cached for the unit.
                            mInterstitialAds.put(adUnitId, interstitialAd);
                            mAdUnitReadyStatus.put(adUnitId, true);
                            if (callback != null) {
                                callback.onInterstitialAdLoadSuccess();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the load land here. They are reported
                    // as a load failure with the fixed code 245 and the exception message, which
                    // may be null.
                    MLog.e(TAG, "Load Interstitial Error", e);
                    if (callback != null) {
                        callback.onInterstitialAdLoadFailed(AdapterErrorBuilder.buildLoadError(
                                "Interstitial", mAdapterName, 245, e.getMessage()
                        ));
                    }
                }
            }
        });
    }

    @Override
    public void loadRewardedVideo(@NonNull final Context context, @NonNull final String adUnitId, @NonNull final Map<String, Object> params, @Nullable final RewardedVideoCallback callback) {
        super.loadRewardedVideo(context, adUnitId, params, callback);
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String error = check(context, adUnitId);
                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null) {
                            callback.onRewardedVideoLoadFailed(
                                    AdapterErrorBuilder.buildLoadCheckError("Rewarded Video", mAdapterName, error));
                        }
                        return;
                    }

                    // The format is chosen from the load params. Both kinds end up in mRewardedAds
                    // through CommonRvCallback, and showRewardedVideo later tells them apart by
                    // type.
                    if (isRewardedInterstitial(params)) {
                        // 加载激励插屏广告
                        RewardedInterstitialAd.load(context, adUnitId, createAdRequest(mUSPrivacyLimit, mUserConsent), new CommonRvCallback(adUnitId, callback).createRvIsLoadCallback());
                    } else {
                        RewardedAd.load(context, adUnitId, createAdRequest(mUSPrivacyLimit, mUserConsent), new CommonRvCallback(adUnitId, callback).createRvLoadCallback());
                    }

                } catch (Exception e) {
                    MLog.e(TAG, "Load RewardedVideo Error", e);
                    if (callback != null) {
                        callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError(
                                "Rewarded Video", mAdapterName, 245, e.getMessage()
                        ));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            // Every cached rewarded ad is dropped together with its unit's ready mark, using the
            // iterator's remove on the concurrent map. Interstitial entries and their ready marks
            // are left as they are.
            Iterator<Map.Entry<String, Object>> iterator = mRewardedAds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String adUnitId = next.getKey();
                mAdUnitReadyStatus.remove(adUnitId);
                iterator.remove();
            }
        } catch (Exception e) {
            MLog.e(TAG, "onDestroy had Exception", e);
        }
    }

    @Override
    public void setUserAge(@NonNull Context context, int age) {
        super.setUserAge(context, age);
        // Under 13 counts as age-restricted. For example, 12 gives true and 13 gives false. The
        // call goes through the instance overload, so the base class also records the value.
        setAgeRestricted(context, age < 13);
    }

    @Override
    public void showInterstitialAd(@NonNull final Context context, @NonNull final String adUnitId, @Nullable final InterstitialAdCallback callback) {
        super.showInterstitialAd(context, adUnitId, callback);
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String error = check(context, adUnitId);
                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null) {
                            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Interstitial",
                                    mAdapterName,
                                    311,
                                    error
                            ));
                        }
                        return;
                    }

                    // This gate reads only the ready mark. A cached ad without a mark, for example
                    // after an earlier show, is refused here.
                    if (!isInterstitialAdAvailable(adUnitId)) {
                        if (callback != null) {
                            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Interstitial",
                                    mAdapterName,
                                    341,
                                    "No Ad Ready"
                            ));
                        }
                        return;
                    }

                    // The mark is removed before the ad is shown, so a second show before a new
                    // load reports No Ad Ready, even if this show then fails.
                    mAdUnitReadyStatus.remove(adUnitId);
                    InterstitialAd interstitialAd = mInterstitialAds.get(adUnitId);
                    if (interstitialAd != null) {
                        // The content callback, and with it the paid listener, must be attached
                        // before show so that impression, dismiss and revenue events reach the
                        // caller.
                        interstitialAd.setFullScreenContentCallback(createInterstitialListener(adUnitId, callback));
                        // A missing Activity fails the show after the ready mark is already gone.
                        // The ad stays cached but is not available until reloaded.
                        Activity activity = requireActivity(context);
                        if (activity == null) {
                            if (callback != null) {
                                callback.onInterstitialAdShowFailed(
                                        AdapterErrorBuilder.buildShowError(
                                                "Interstitial",
                                                mAdapterName,
                                                351,
                                                "Show Unknown Internal Error"
                                        )
                                );
                            }
                            return;
                        }
                        interstitialAd.show(activity);
                    } else {
                        // The mark was present but no ad is cached, which is reported the same way
                        // as not ready.
                        if (callback != null) {
                            callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Interstitial",
                                    mAdapterName,
                                    341,
                                    "No Ad Ready"

                            ));
                        }
                    }
                } catch (Exception e) {
                    MLog.e(TAG, "Show Interstitial Error", e);
                    if (callback != null) {
                        callback.onInterstitialAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Interstitial",
                                mAdapterName,
                                245,
                                e.getMessage()
                        ));
                    }
                }
            }
        });
    }

    @Override
    public void showRewardedVideo(@NonNull final Context context, @NonNull final String adUnitId, @Nullable final RewardedVideoCallback callback) {
        // The ready mark is not consulted as a gate here; the cached object's type alone decides
        // which show path runs. The mark is cleared only once a cached ad is found.
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String error = check(context, adUnitId);
                    if (!TextUtils.isEmpty(error)) {
                        if (callback != null) {
                            callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                                    "Rewarded Video",
                                    mAdapterName,
                                    311,
                                    error
                            ));
                        }
                        return;
                    }
                    Object object = mRewardedAds.get(adUnitId);
                    if (object instanceof RewardedAd) {
                        // 激励视频
                        mAdUnitReadyStatus.remove(adUnitId);
                        final RewardedAd rewardedVideo = (RewardedAd) object;
                        rewardedVideo.setFullScreenContentCallback(createRvCallback(adUnitId, callback));
                        Activity activity = requireActivity(context);
                        if (activity == null) {
                            if (callback != null) {
                                callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                                        "Rewarded Video", mAdapterName, 351, "Show Unknown Internal Error"));
                            }
                            return;
                        }
                        // The reward is delivered through this listener, separate from the
                        // full-screen callback, so it can fire independently of the impression and
                        // dismiss events.
                        rewardedVideo.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem item) {
                                if (callback != null) {
                                    callback.onRewardedVideoAdRewarded();
                                }
                            }
                        });
                    } else if (object instanceof RewardedInterstitialAd) {
                        // 激励插屏
                        mAdUnitReadyStatus.remove(adUnitId);
                        final RewardedInterstitialAd rewardedInterstitialVideo = (RewardedInterstitialAd) object;
                        rewardedInterstitialVideo.setFullScreenContentCallback(createRvCallback(adUnitId, callback));
                        // Like the branch above, a missing Activity fails the show.
                        Activity activity = requireActivity(context);
                        if (activity == null) {
                            if (callback != null) {
                                callback.onRewardedVideoAdShowFailed(
                                        AdapterErrorBuilder.buildShowError(
                                                "Rewarded Video",
                                                mAdapterName,
                                                351,
                                                "Show Unknown Internal Error"
                                        )
                                );
                            }
                            return;
                        }
                        rewardedInterstitialVideo.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem item) {
                                if (callback != null) {
                                    callback.onRewardedVideoAdRewarded();
                                }
                            }
                        });
                    } else {
                        // A null entry, meaning nothing loaded or already dismissed or destroyed,
                        // is reported as No Ad Ready.
                        if (callback != null) {
                            callback.onRewardedVideoAdShowFailed(
                                    AdapterErrorBuilder.buildShowError(
                                            "Rewarded Video",
                                            mAdapterName,
                                            341,
                                            "No Ad Ready"
                                    )
                            );
                        }
                    }
                } catch (Exception e) {
                    MLog.e(TAG, "Show RewardedVideo Error", e);
                    if (callback != null) {
                        callback.onRewardedVideoAdShowFailed(AdapterErrorBuilder.buildShowError(
                                "Rewarded Video", mAdapterName, 245, e.getMessage()
                        ));
                    }
                }
            }
        });
    }

    @Override
    public void setAgeRestricted(@NonNull Context context, boolean ageRestricted) {
        // The base class records the value, then the static overload applies it to the global SDK
        // request configuration.
        super.setAgeRestricted(context, ageRestricted);
        setAgeRestricted(ageRestricted);
    }

    /**
     * 转换加载错误码
     * @param loadError 广告加载错误码
     * @return loadError 转换 Mint 错误码
     */
    static int loadError2Mint(int loadError) {
        // Maps an SDK load error code to a mediation code. Example: code 3 returns 261, code 2
        // returns 221, and an unlisted code such as 7 falls to the default 251.
        switch (loadError) {
            case 1:
            case 8:
            case 10:
            case 11:
                return 211;
            case 2:
                return 221;
            case 3:
            case 9:
                return 261;
            default:
                return 251;
        }
    }

    static int showError2Mint(int errorCode) {
        // Code 2 maps to 341; every other show error code, including 0, maps to 351.
        return errorCode == 2 ? 341 : 351;
    }

    /**
     * Binds one load's unit id and callback so both rewarded load-callback flavours share the same
     * success and failure handling, which writes to mRewardedAds and the ready map.
     */
    private class CommonRvCallback {

        private final String adUnitId;
        private final RewardedVideoCallback callback;

        private CommonRvCallback(String adUnitId, RewardedVideoCallback callback) {
            this.adUnitId = adUnitId;
            this.callback = callback;
        }

        private RewardedInterstitialAdLoadCallback createRvIsLoadCallback() {
            return new RewardedInterstitialAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    log("RewardedInterstitial onAdFailedToLoad error=" + loadAdError);
                    handleAdLoadFailed(loadAdError);
                }

                @Override
                public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                    log("RewardedInterstitial onAdLoaded rewardedAd=" + rewardedInterstitialAd);
                    handleAdLoad(rewardedInterstitialAd);
                }
            };
        }

        private RewardedAdLoadCallback createRvLoadCallback() {
            return new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    log("RewardedVideo onAdFailedToLoad error=" + loadAdError);
                    handleAdLoadFailed(loadAdError);
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    log("RewardedVideo onAdLoaded rewardedAd=" + rewardedAd);
                    handleAdLoad(rewardedAd);
                }
            };
        }

        public void handleAdLoad(Object adObj) {
            // Replaces any earlier rewarded ad of either kind for this unit, so the type stored
            // here decides the next show path.
            mRewardedAds.put(adUnitId, adObj);
            mAdUnitReadyStatus.put(adUnitId, true);
            if (callback != null) {
                callback.onRewardedVideoLoadSuccess();
            }
        }

        public void handleAdLoadFailed(@NonNull LoadAdError loadAdError) {
            // A failed load removes any earlier rewarded ad for this unit and its readiness flag.
            mRewardedAds.remove(adUnitId);
            mAdUnitReadyStatus.remove(adUnitId);
            if (callback != null) {
                // The raw SDK code is mapped through loadError2Mint, and the original code and
                // message are kept in the text for diagnosis.
                callback.onRewardedVideoLoadFailed(AdapterErrorBuilder.buildLoadError(
                        "Rewarded Video", mAdapterName,
                        loadError2Mint(loadAdError.getCode()),
                        "code=" + loadAdError.getCode() + ",message=" + loadAdError.getMessage()
                ));
            }
        }
    }
}
