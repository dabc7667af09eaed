/*
 * Native load contract that BaseNativeAdapter implements as a final method with a check of the
 * extras.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import android.app.Activity;

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;

import java.util.Map;

public interface NativeAdApi {

    void loadNativeAd(Activity activity, String adUnit, Map<String, String> extras,
                      NativeAdOptions options, NativeAdCallback callback);

}
