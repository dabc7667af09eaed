/*
 * Bridges the Columbus native ad SDK to the mediation layer's native adapter contract.
 * createNativeAd builds one inner ad object per request. That object loads a single NativeAd, or a
 * batch through NativeAdManager when the "multiple" extra parses as true. The SDK's listener
 * callbacks become AdInfo objects and NativeAdCallback events. registerNativeView works only on
 * mNativeAd, which only the single-ad path assigns, so views are registered only for single-ad
 * loads.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdManagerListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseNativeAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.NativeAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.AdInfo;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.MediaView;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdView;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.imageview.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumbusNative extends BaseNativeAdapter {

    private final String TAG = "ColumbusNative";

    @Override
    protected AdNetworkingNativeAd createNativeAd(Activity activity,
                                                  String adUnitId,
                                                  Map<String, String> extras,
                                                  NativeAdOptions options,
                                                  NativeAdCallback callback) {
        // The application context is passed on, so the SDK ad objects are tied to the application
        // rather than to this activity.
        return new ColumbusNativeAdImpl(activity.getApplicationContext(), adUnitId, extras, options, callback);
    }

    @Override
    public String getAdapterVersion() {
        return null;
    }

    @Override
    public String getMediationVersion() {
        return null;
    }

    @Override
    public int getAdNetworkId() {
        // The same network id 18 is stamped into every AdInfo this adapter builds as its type.
        return 18;
    }

    private class ColumbusNativeAdImpl extends AdNetworkingNativeAd implements AdListener, AdManagerListener {

        /**
         * Assigned only in multiple mode; while it is null, onAdsLoaded returns without doing
         * anything.
         */
        private NativeAdManager mNativeAdManager;
        /**
         * In single mode this is assigned before loading and reassigned by onAdLoaded. destroy
         * releases and clears it.
         */
        private NativeAd mNativeAd;

        protected ColumbusNativeAdImpl(Context context, String adUnitId, Map<String, String> extras, NativeAdOptions options, NativeAdCallback callback) {
            super(context, adUnitId, extras, options, callback);
        }

        @Override
        protected void destroy() {
            if (mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }
        }

        @Override
        protected void internalLoad() {
            // "multiple" in the extras switches to loading several ads at once through the manager
            boolean useAds = extras.containsKey("multiple") && extras.get("multiple") != null;
            // For example, "true" or "TRUE" selects the batch path, because parseBoolean ignores
            // case. "yes", "1" or a missing key fall through to the single-ad path.
            boolean isMultiple = useAds && Boolean.parseBoolean(extras.get("multiple"));
            if (isMultiple) {
                mNativeAdManager = new NativeAdManager(context, mInstancesKey, 3);
                // The listener is attached before loadAds so that onAdsLoaded and onAdError land
                // on this object.
                mNativeAdManager.setListener(this);
                if (options != null) {
                    if (options.getAdCategory() != null) {
                        mNativeAdManager.setAdCategory(options.getAdCategory());
                    }
                }
                mNativeAdManager.loadAds();
            } else {
                mNativeAd = new NativeAd(context, mInstancesKey);
                if (options != null) {
                    if (options.getAdCategory() != null) {
                        mNativeAd.setAdCategory(options.getAdCategory());
                    }
                }
                // This object serves as the single ad's listener, so its onAdLoaded, onAdError,
                // onAdClicked and onLoggingImpression receive that ad's events.
                mNativeAd.setAdEventListener(this);
                mNativeAd.loadAd();
            }
        }

        @Override
        public void onAdLoaded(NativeAd ad) {
            log("Native onAdLoaded ad=" + ad);
            // The loaded instance replaces the one created in internalLoad, so registerNativeView
            // and destroy act on the ad the SDK reported.
            mNativeAd = ad;
            AdInfo adInfo = new AdInfo();
            adInfo.setType(getAdNetworkId());
            adInfo.setTitle(ad.getAdTitle());
            adInfo.setDesc(ad.getAdBody());
            adInfo.setCallToActionText(ad.getAdCallToAction());
            adInfo.setCategoryName(ad.getCategoryName());
            // The AdInfo carries this wrapper object. The batch path instead stores the raw SDK
            // NativeAd.
            adInfo.setAdObject(ColumbusNativeAdImpl.this);
            if (callback != null) {
                callback.onNativeAdLoadSuccess(adInfo);
            }
        }

        @Override
        public void onAdsLoaded() {
            log("Native onAdsLoaded");
            if (mNativeAdManager == null) {
                return;
            }
            List<NativeAd> adsList = mNativeAdManager.getAdsList();
            // A null or empty list produces neither a success nor a failure callback, so the
            // caller hears nothing for that load.
            if (adsList != null && !adsList.isEmpty()) {
                log("Native adsList size: " + adsList.size());
                List<AdInfo> adInfoList = new ArrayList<>();
                for (NativeAd ad : adsList) {
                    AdInfo adInfo = new AdInfo();
                    adInfo.setType(getAdNetworkId());
                    adInfo.setTitle(ad.getAdTitle());
                    adInfo.setDesc(ad.getAdBody());
                    adInfo.setCallToActionText(ad.getAdCallToAction());
                    adInfo.setCategoryName(ad.getCategoryName());
                    // Each AdInfo holds the SDK ad itself, not the wrapper.
                    adInfo.setAdObject(ad);
                    // Every batch ad gets its own listener that forwards clicks and impressions to
                    // the shared callback. Per-ad errors and load events are ignored here.
                    ad.setAdEventListener(new AdListener() {
                        @Override
                        public void onAdClicked(NativeAd ad) {
                            log("Native onAdClicked ad=" + ad);
                            if (callback != null) {
                                callback.onNativeAdClick();
                            }
                        }

                        @Override
                        public void onLoggingImpression(NativeAd ad) {
                            log("Native onLoggingImpression ad=" + ad);
                            if (callback != null) {
                                callback.onNativeAdShowSuccess();
                            }
                        }

                        @Override
                        public void onAdError(NativeAdError error) {

                        }

                        @Override
                        public void onAdLoaded(NativeAd ad) {

                        }
                    });
                    adInfoList.add(adInfo);
                }
                if (callback != null) {
                    callback.onNativeAdsLoadSuccess(adInfoList);
                }
            }
        }

        @Override
        public void onAdError(NativeAdError error) {
            // This handler serves both modes, because this object is the listener of either the
            // single ad or the manager. The SDK code is mapped through
            // ColumbusAdapter.loadCode2Mint, and the raw code and message are kept as text in the
            // form "code=...,message=...".
            log("Native onAdError error=" + error);
            if (callback != null) {
                callback.onNativeAdLoadFailed(AdapterErrorBuilder.buildLoadError("Native",
                        mAdapterName, ColumbusAdapter.loadCode2Mint(error.getErrorCode()), "code=" + error.getErrorCode() + ","
                                + "message=" + error.getErrorMessage()));
            }
        }

        @Override
        public void onAdClicked(NativeAd ad) {
            log("Native onAdClicked ad=" + ad);
            if (callback != null) {
                callback.onNativeAdClick();
            }
        }

        @Override
        public void onLoggingImpression(NativeAd ad) {
            log("Native onLoggingImpression ad=" + ad);
            if (callback != null) {
                callback.onNativeAdShowSuccess();
            }
        }

        @Override
        protected void registerNativeView(NativeAdView nativeAdView) {
            // Returns without registering when no single ad has been assigned.
            if (mNativeAd == null) {
                return;
            }
            MediaView mediaView = null;
            RelativeLayout adIconView = null;
            // Collects only the non-null host views, in the order media, icon, title, description,
            // call to action. All of them are made clickable.
            List<View> clickArray = new ArrayList<>();
            if (nativeAdView.getMediaView() != null) {
                mediaView = nativeAdView.getMediaView();
                clickArray.add(mediaView);
            }
            if (nativeAdView.getAdIconView() != null) {
                adIconView = nativeAdView.getAdIconView();
                clickArray.add(adIconView);
            }
            if (nativeAdView.getTitleView() != null) {
                clickArray.add(nativeAdView.getTitleView());
            }
            if (nativeAdView.getDescView() != null) {
                clickArray.add(nativeAdView.getDescView());
            }
            if (nativeAdView.getCallToActionView() != null) {
                clickArray.add(nativeAdView.getCallToActionView());
            }
            // The SDK's own media view is built and bound to the ad on every call. It is attached
            // only when the host layout supplies a media container.
            com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView mediaContent = new com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView(nativeAdView.getContext());
            mediaContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediaContent.setNativeAd(mNativeAd);
            if (mediaView != null) {
                // Clearing the container first keeps repeated registration from stacking several
                // media views.
                mediaView.removeAllViews();
                mediaView.addView(mediaContent);
            }
            // The icon is fetched from its URL only when both an icon container and a non-empty
            // URL exist. Otherwise the container is left untouched.
            if (adIconView != null && !TextUtils.isEmpty(mNativeAd.getAdIconUrl())) {
                adIconView.removeAllViews();
                NetworkImageView networkImageView = new NetworkImageView(adIconView.getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // FIT_XY stretches the icon to fill the container, whatever its aspect ratio.
                networkImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                networkImageView.setLayoutParams(params);
                networkImageView.setImageURL(mNativeAd.getAdIconUrl());
                adIconView.addView(networkImageView);
            }
            // Registration happens last, after the media and icon content have been inserted into
            // the host views.
            mNativeAd.registerViewForInteraction(nativeAdView, clickArray);
        }
    }

}
