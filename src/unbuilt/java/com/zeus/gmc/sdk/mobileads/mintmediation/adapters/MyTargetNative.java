/*
 * Adapts myTarget native ads to the mediation framework's native adapter. createNativeAd builds
 * one inner MyTargetNativeImpl per ad. Its internalLoad parses the instance key as a numeric slot
 * id, creates a myTarget NativeAd, applies the stored age and gender, and starts loading with the
 * impl as listener. myTarget callbacks are forwarded to the NativeAdCallback: onLoad builds an
 * AdInfo and keeps the banner and ad, and onNoAd reports a failure. registerNativeView needs a
 * prior onLoad; it fills the icon and media containers and hands the views to myTarget, and
 * destroy unregisters them.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.my.target.common.models.ImageData;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.views.MediaAdView;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseNativeAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.NativeAdCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.AdInfo;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdView;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.imageview.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for loading myTarget Native Ads.
 */
public class MyTargetNative extends BaseNativeAdapter {
    /**
     * Targeting values shared with every inner impl and read only when internalLoad runs, so they
     * must be set before a load to affect it; -1 and null remain until the setters below are
     * called.
     */
    private int mUserAge = -1;
    private String mUserGender = null;

    @Override
    protected BaseNativeAdapter.AdNetworkingNativeAd createNativeAd(Activity activity,
                                                                    String instanceKey,
                                                                    Map<String, String> optsMap,
                                                                    NativeAdOptions options,
                                                                    NativeAdCallback callback) {
        // Passes the application context rather than the activity, so the context later given to
        // the myTarget NativeAd is the application context.
        return new MyTargetNativeImpl(activity.getApplicationContext(), instanceKey, optsMap, options, callback);
    }

    @Override
    protected void initSDKInternal(Context context, Map<String, Object> extra, CustomAdInitCallback callback) throws Exception {
        // Reports success immediately without any myTarget setup; the SDK is only touched per
        // load, once a slot id is known.
        callback.onAdapterInitSucceed(getAdNetworkId());
    }

    @Override
    public void setUserAge(Context context, int userAge) {
        super.setUserAge(context, userAge);
        // The base call runs first, and a copy is kept here because internalLoad reads this field;
        // loads already started keep the value they were built with.
        mUserAge = userAge;
    }

    @Override
    public void setUserGender(Context context, String gender) {
        super.setUserGender(context, gender);
        // Same as setUserAge: only loads started after this call pick up the new gender.
        mUserGender = gender;
    }

    @Override
    public int getAdNetworkId() {
        return 16;
    }

    @Override
    public String getAdapterVersion() {
        return "5.15.2.1";
    }

    @Override
    public String getMediationVersion() {
        return "5.15.2";
    }

    /**
     * Per-ad object that is both the framework's native ad and the myTarget listener; nativeAd
     * holds the loaded banner content, and myTargetAd holds the ad used to register and unregister
     * views.
     */
    private class MyTargetNativeImpl extends BaseNativeAdapter.AdNetworkingNativeAd implements NativeAd.NativeAdListener {
        private NativePromoBanner nativeAd;
        private NativeAd myTargetAd;

        protected MyTargetNativeImpl(Context context,
                                     String instanceKey,
                                     Map<String, String> optsMap,
                                     NativeAdOptions options,
                                     NativeAdCallback callback) {
            super(context, instanceKey, optsMap, options, callback);
        }

        @Override
        protected void destroy() {
            // Unregisters the views given to registerView, and nulling the field makes a repeated
            // destroy do nothing.
            if (myTargetAd != null) {
                myTargetAd.unregisterView();
                myTargetAd = null;
            }
        }

        @Override
        protected void internalLoad() {
            // the instance key is the numeric myTarget slot id
            int slotId;
            try {
                // A key such as "abc", or a null key, throws here, so the load fails with code 211
                // before any myTarget ad is created.
                slotId = Integer.parseInt(MyTargetNative.this.mInstancesKey);
            } catch (Exception e) {
                MLog.e(MyTargetNative.this.TAG, "Get SlotId Error", e);
                if (callback != null) {
                    callback.onNativeAdLoadFailed(AdapterErrorBuilder.buildLoadError(
                            "Native",
                            MyTargetNative.this.mAdapterName,
                            211,
                            "Can Not Get SoltId"));
                }
                return;
            }
            myTargetAd = new NativeAd(slotId, context);

            // Custom params are filled before load() so the request carries the age and gender
            // stored on the outer adapter.
            MyTargetAdapter.setAdCustomParams(myTargetAd.getCustomParams(), mUserAge, mUserGender);

            // The listener is set before load() so the onLoad and onNoAd results reach this impl.
            myTargetAd.setListener(this);
            myTargetAd.load();
        }

        @Override
        public void onClick(@NonNull NativeAd ad) {
            MyTargetNative.this.log("onClick ad=" + ad);
            if (callback != null) {
                callback.onNativeAdClick();
            }
        }

        @Override
        public void onLoad(@NonNull NativePromoBanner nativePromoBanner, @NonNull NativeAd ad) {
            MyTargetNative.this.log("onLoad ad=" + ad + " banner=" + nativePromoBanner);

            AdInfo adInfo = new AdInfo();
            adInfo.setTitle(nativePromoBanner.getTitle());
            // Stores this impl, not the myTarget banner, as the ad object.
            adInfo.setAdObject(this);
            adInfo.setDesc(nativePromoBanner.getDescription());
            adInfo.setType(MyTargetNative.this.getAdNetworkId());
            adInfo.setCallToActionText(nativePromoBanner.getCtaText());
            adInfo.setStarRating(nativePromoBanner.getRating());

            // Kept so registerNativeView can read the icon; until this runs nativeAd is null and
            // registerNativeView returns without doing anything.
            nativeAd = nativePromoBanner;
            myTargetAd = ad;

            if (callback != null) {
                callback.onNativeAdLoadSuccess(adInfo);
            }
        }

        @Override
        public void onNoAd(@NonNull String s, @NonNull NativeAd ad) {
            MyTargetNative.this.log("onNoAd ad=" + ad + " message=" + s);
            if (callback != null) {
                // myTarget's message s is passed through unchanged as the error text, under code
                // 251.
                callback.onNativeAdLoadFailed(AdapterErrorBuilder.buildLoadError(
                        "Native",
                        MyTargetNative.this.mAdapterName,
                        251,
                        s));
            }
        }

        @Override
        public void onShow(@NonNull NativeAd ad) {
            MyTargetNative.this.log("onShow ad=" + ad);
            if (callback != null) {
                callback.onNativeAdShowSuccess();
            }
        }

        /**
         * Video events are only logged; nothing is forwarded to the callback.
         */
        @Override
        public void onVideoComplete(@NonNull NativeAd ad) {
            MyTargetNative.this.log("onVideoComplete ad=" + ad);
        }

        @Override
        public void onVideoPause(@NonNull NativeAd ad) {
            MyTargetNative.this.log("onVideoPause ad=" + ad);
        }

        @Override
        public void onVideoPlay(@NonNull NativeAd ad) {
            MyTargetNative.this.log("onVideoPlay ad=" + ad);
        }

        @Override
        protected void registerNativeView(NativeAdView adView) {
            // Guards against registration before a successful onLoad.
            if (nativeAd == null) {
                return;
            }
            try {
                // Views handed to myTarget along with the media view; only parts the layout
                // actually provides are added.
                List<View> views = new ArrayList<View>();
                //title
                View titleView = adView.getTitleView();
                if (titleView != null) {
                    views.add(titleView);
                }
                //description
                View descView = adView.getDescView();
                if (descView != null) {
                    views.add(descView);
                }
                //icon
                RelativeLayout iconContainer = adView.getAdIconView();
                if (iconContainer != null) {
                    // Clears earlier content, such as an icon from a previous registration, before
                    // adding a fresh one; the container itself is registered even when the banner
                    // has no icon.
                    iconContainer.removeAllViews();
                    views.add(iconContainer);
                    ImageData imageData = nativeAd.getIcon();
                    if (imageData != null) {
                        NetworkImageView iconView = new NetworkImageView(iconContainer.getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        iconView.setScaleType(
                                ImageView.ScaleType.FIT_XY);
                        iconView.setLayoutParams(layoutParams);
                        // Uses an already decoded bitmap when myTarget supplies one; otherwise the
                        // NetworkImageView is given the URL to load from.
                        Bitmap bitmap = imageData.getBitmap();
                        if (bitmap != null) {
                            iconView.setImageBitmap(bitmap);
                        } else {
                            iconView.setImageURL(imageData.getUrl());
                        }
                        iconContainer.addView(iconView);
                    }
                }
                //calltoaction
                View cta = adView.getCallToActionView();
                if (cta != null) {
                    views.add(cta);
                }

                //mediaview
                MediaAdView mediaAdView = new MediaAdView(adView.getContext().getApplicationContext());
                RelativeLayout mLayoutMedia = adView.getMediaView();
                if (mLayoutMedia != null) {
                    mLayoutMedia.removeAllViews();
                    if (mediaAdView.getParent() != null) {
                        ViewParent parent = mediaAdView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(mediaAdView);
                        }
                    }
                    mLayoutMedia.addView(mediaAdView);
                    mLayoutMedia.setVisibility(View.VISIBLE);
                }

                // Registration with myTarget comes last, after the icon and media views have been
                // placed in their containers.
                myTargetAd.registerView(mediaAdView, views);
                mediaAdView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Errors are only logged and not reported through the callback, so the layout
                // keeps whatever views were set up before the exception.
                MLog.e(MyTargetNative.this.TAG, "Register Native View Error", e);
            }
        }
    }
}
