/*
 * Loads native ads for one placement through a NativeAdManager2 created with the loader. Each load
 * call passes the listener given at construction to the manager. Results are read back through the
 * manager's getters, and destroy is passed straight to it.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.nativead

import android.app.Activity
import com.zeus.gmc.sdk.mobileads.mintmediation.core.manager.nativead.NativeAdManager2

class NativeAdLoader(
    val activity: Activity,
    val placementId: String,
    val adListener: NativeAdListener
) {
    private val nativeManager: NativeAdManager2 = NativeAdManager2(placementId)

    @JvmOverloads
    fun loadAd(nativeAdOptions: NativeAdOptions = NativeAdOptions.newBuilder().build()) {
        nativeManager.loadAd(adListener, nativeAdOptions)
    }

    /**
     * adSize is the number of ads requested in one batch. Those ads are read back with
     * getNativeAdList.
     */
    @JvmOverloads
    fun loadAds(adSize: Int, nativeAdOptions: NativeAdOptions = NativeAdOptions.newBuilder().build()) {
        nativeManager.loadAds(adListener, adSize, nativeAdOptions)
    }

    fun destroy() { nativeManager.destroy() }

    fun getNativeAd(): NativeAd? = nativeManager.getNativeAd()

    fun getNativeAdList(): List<NativeAd> = nativeManager.getNativeAdList()
}
