/*
 * Callback pair reporting whether an asynchronous ad-config load succeeded or failed.
 */
package com.xiaomi.ggsdk;

import androidx.annotation.Keep;

@Keep
public interface AdConfigListener {
    void onAdConfigLoadSuccess();
    void onAdConfigLoadFailed();
}
