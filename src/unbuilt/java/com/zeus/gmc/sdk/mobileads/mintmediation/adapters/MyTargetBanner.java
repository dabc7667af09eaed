/*
 * Loads a single myTarget banner view per event. The size is chosen from the banner description,
 * and the stored age and gender are applied through the adapter's shared targeting helper. Age and
 * gender must be set before loadAd for them to take effect. View events are passed to the base
 * class hooks unless the event has been destroyed.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.my.target.ads.MyTargetView;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseBannerEvent;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.Map;

public class MyTargetBanner extends BaseBannerEvent implements MyTargetView.MyTargetViewListener {

    private final String TAG = "MyTargetBanner";

    /**
     * Holds the latest view. Each loadAd replaces it, and destroy releases it and sets it to null.
     */
    private MyTargetView mAdView;
    /**
     * -1 means unset, the same convention setAdCustomParams uses to skip age.
     */
    private int mUserAge = -1;
    private String mUserGender = null;

    /**
     * Maps the description to a fixed size. For example, "SMART" gives 728x90 on a large screen
     * and 320x50 otherwise. Any description not listed also gives 320x50.
     */
    private MyTargetView.AdSize getAdSize(Context context, Map<String, String> maps) {
        final String desc = getBannerDesc(maps);
        switch (desc) {
            case "BANNER":
                return MyTargetView.AdSize.ADSIZE_320x50;
            case "LEADERBOARD":
                return MyTargetView.AdSize.ADSIZE_728x90;
            case "RECTANGLE":
                return MyTargetView.AdSize.ADSIZE_300x250;
            case "SMART":
                if (isLargeScreen(context)) {
                    return MyTargetView.AdSize.ADSIZE_728x90;
                } else {
                    return MyTargetView.AdSize.ADSIZE_320x50;
                }
            default:
                return MyTargetView.AdSize.ADSIZE_320x50;
        }
    }

    private void log(String msg) {
        MLog.v(TAG, msg);
    }

    @Override
    public int getMediation() {
        return 16;
    }

    @Override
    public void destroy(Activity activity) {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void loadAd(Activity activity, Map<String, String> maps) {
        if (!check(activity, maps, "Banner")) {
            return;
        }

        // The view is created before the slot id is parsed. If parsing fails, this unloaded view
        // stays in mAdView until destroy releases it.
        mAdView = new MyTargetView(activity);
        int slotId;
        try {
            // The instance key must be a decimal int. For example, "456" becomes slot 456.
            slotId = Integer.parseInt(mInstancesKey);
        } catch (Exception e) {
            MLog.e(TAG, "Load Ad Failed", e);
            onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName, 211, "Can Not Get SoltId"));
            return;
        }

        // Targeting, slot, size and listener are all set before load(), so the request carries
        // them and its events reach this object.
        MyTargetAdapter.setAdCustomParams(mAdView.getCustomParams(), mUserAge, mUserGender);

        mAdView.setSlotId(slotId);
        mAdView.setAdSize(getAdSize(activity, maps));
        mAdView.setListener(this);
        mAdView.load();
    }

    @Override
    public void onClick(@NonNull MyTargetView myTargetView) {
        log("onClick view=" + myTargetView);
        // Each event checks isDestroyed first, so nothing reaches the base hooks after the event
        // has been destroyed.
        if (isDestroyed) {
            return;
        }
        onInsClicked();
    }

    @Override
    public void onLoad(@NonNull MyTargetView myTargetView) {
        log("onLoad view=" + myTargetView);
        if (isDestroyed) {
            return;
        }
        onInsReady(myTargetView);
    }

    @Override
    public void onNoAd(@NonNull String s, @NonNull MyTargetView myTargetView) {
        log("onNoAd view=" + myTargetView + " message=" + s);
        if (isDestroyed) {
            return;
        }
        onInsError(AdapterErrorBuilder.buildLoadError("Banner", mAdapterName, 251, s));
    }

    @Override
    public void onShow(@NonNull MyTargetView myTargetView) {
        log("onShow view=" + myTargetView);
        if (isDestroyed) {
            return;
        }
        onInsShowSuccess();
    }

    @Override
    public void setUserAge(Context context, int age) {
        super.setUserAge(context, age);
        // Stored only. It affects the next loadAd, not a view that is already loading.
        this.mUserAge = age;
    }

    @Override
    public void setUserGender(Context context, String gender) {
        super.setUserGender(context, gender);
        this.mUserGender = gender;
    }
}
