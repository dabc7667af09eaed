package com.xiaomi.ggsdk.ad;

import androidx.annotation.Keep;

/**
 * What an ad object reports to the app, on the main thread.
 */
@Keep
public interface AdListener {
    void onAdLoaded();

    /**
     * reason is free text, for example "ad src download failed!".
     */
    void onAdLoadFailed(String reason);

    void onAdPresent();

    void onAdClick();

    void onAdDismiss();
}
