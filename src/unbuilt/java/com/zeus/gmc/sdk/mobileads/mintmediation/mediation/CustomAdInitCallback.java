/*
 * Reports adapter init success or failure with the network id.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

/**
 * Init callback
 */
public interface CustomAdInitCallback {
    void onAdapterInitSucceed(int thirdId);

    void onAdapterInitFailed(int thirdId, AdapterError error);
}
