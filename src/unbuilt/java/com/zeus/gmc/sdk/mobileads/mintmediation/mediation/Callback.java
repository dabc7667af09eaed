/*
 * Base for instance-level ad callbacks: subclasses must handle clicks, while the show, ready,
 * error, close and countdown hooks do nothing unless overridden, and each one takes a placement id
 * and an instance key.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

public abstract class Callback {
    /**
     * The only abstract hook, so every subclass must handle instance clicks.
     */
    protected abstract void onInstanceClick(String placementId, String instancesKey);

    protected void onInsShowSuccess(String placementId, String instancesKey, double ecpm) {
    }

    protected void onInsShowSuccess(String placementId, String instancesKey) {
    }

    protected void onInsShowFailed(String placementId, String instancesKey, AdapterError error) {
    }

    protected void onInsReady(String placementId, String instancesKey, Object ad) {
    }

    protected void onInsError(String placementId, String instancesKey, AdapterError error) {
    }

    protected void onInsClosed(String placementId, String instancesKey) {
    }

    protected void onInsTick(String placementId, String instancesKey, long millisUntilFinished) {
    }
}
