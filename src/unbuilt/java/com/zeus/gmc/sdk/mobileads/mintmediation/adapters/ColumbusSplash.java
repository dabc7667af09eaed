/*
 * Wraps the Columbus SplashAd as a mediation splash event. loadAd creates one SplashAd, with a
 * timeout taken from the "Timeout" extra or 3000 by default, and starts the load. The SDK's
 * listener callbacks are forwarded to the base class's onIns* hooks. Load, error, click and
 * impression callbacks are dropped once isDestroyed is set, while finish and tick are always
 * forwarded. show runs the display on the main thread, posting to it when called from elsewhere.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zeus.gmc.sdk.mobileads.columbus.ad.splashad.SplashAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.splashad.SplashAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.splashad.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseSplashEvent;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.Map;

public class ColumbusSplash extends BaseSplashEvent implements SplashAdListener {
    public static final String TAG = "ColumbusSplash";
    private SplashAd mSplashAd;

    private void log(String msg) {
        MLog.v(TAG, msg);
    }

    @Override
    public void loadAd(Activity activity, Map<String, String> extras) throws Throwable {
        super.loadAd(activity, extras);
        if (!check(activity, extras, "Splash")) {
            return;
        }
        // The SplashAd is reused across loadAd calls until destroy clears it, so the timeout is
        // read only when the instance is first created.
        if (mSplashAd == null) {
            long timeout = 3000L;
            String tick = extras.get("Timeout");
            // For example, "5000" gives 5000. "2.5" or "-1" fail isDigitsOnly and keep 3000.
            if (tick != null && TextUtils.isDigitsOnly(tick)) {
                timeout = Long.parseLong(tick);
            }
            mSplashAd = new SplashAd(activity.getApplicationContext(), mInstancesKey, this, timeout);
        }
        mSplashAd.load();
    }

    @Override
    public void onAdLoaded() {
        log("Splash onAdLoaded");
        if (isDestroyed) {
            return;
        }
        super.onInsReady(null);
    }

    @Override
    public void onAdError(SplashAdError error) {
        log("Splash onAdError error=" + error);
        if (isDestroyed) {
            return;
        }
        super.onInsError(AdapterErrorBuilder.buildLoadError("Splash", mAdapterName,
                ColumbusAdapter.loadCode2Mint(error.getErrorCode()), "code=" + error.getErrorCode() + ","
                        + "message=" + error.getErrorMessage()));
    }

    @Override
    public void onAdClicked() {
        log("Splash onAdClicked");
        if (isDestroyed) {
            return;
        }
        super.onInsClicked();
    }

    @Override
    public void onLoggingImpression() {
        log("Splash onLoggingImpression");
        if (isDestroyed) {
            return;
        }
        super.onInsShowSuccess();
    }

    @Override
    public void onAdFinish() {
        log("Splash onAdFinish");
        // No isDestroyed check here, so the dismissal still reaches the base class after
        // destruction.
        super.onInsDismissed();
    }

    @Override
    public void onAdTick(long ms) {
        log("Splash onAdTick " + ms);
        super.onInsTick(ms);
    }

    @Override
    public boolean isReady() {
        // True only while not destroyed and after the SDK itself reports the ad as loaded.
        return !isDestroyed && (mSplashAd != null && mSplashAd.isAdLoaded());
    }

    @Override
    public void destroy(Activity activity) {
        if (mSplashAd != null) {
            mSplashAd.destroy();
            mSplashAd = null;
        }
    }

    @Override
    public int getMediation() {
        // Uses the same network id, 18, as ColumbusNative.getAdNetworkId.
        return 18;
    }

    private void showSplashOnMainThread(Activity activity, ViewGroup adContainer) {
        if (mSplashAd == null) {
            // A missing ad is reported through onInsShowFailed with code 341. The two later
            // failures go through onInsError.
            super.onInsShowFailed(AdapterErrorBuilder.buildShowError(
                    "Splash", mAdapterName,
                    341,
                    "No Ad Ready"));
            return;
        }

        if (!check(activity)) {
            super.onInsError(AdapterErrorBuilder.buildShowError(
                    "Splash",
                    mAdapterName,
                    345, "Activity is null"));
            return;
        }
        // Checked when this method actually runs, which may be later than show was called when the
        // call is posted. The result reflects destruction or load state at that moment.
        if (isReady()) {
            mSplashAd.show(adContainer);
        } else {
            super.onInsError(AdapterErrorBuilder.buildShowError(
                    "Splash", mAdapterName,
                    341, "No Ad Ready"));
        }
    }

    @Override
    public void show(final Activity activity, final ViewGroup adContainer) {
        super.show(activity, adContainer);
        Looper mainThread = Looper.getMainLooper();
        Looper current = Looper.myLooper();
        // On a thread without a Looper, myLooper returns null, so the show is posted to the main
        // thread.
        if (mainThread == current) {
            showSplashOnMainThread(activity, adContainer);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSplashOnMainThread(activity, adContainer);
                }
            });
        }
    }
}
