/*
 * Keeps a single registered listener for activity lifecycle events. It remembers the last resumed
 * activity through a weak reference. init binds the listener to one Application at a time.
 * getActivity returns null before any resume or after the current activity is destroyed.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the application's activities: the last one resumed is the current one, until it is
 * destroyed.
 */
public final class ActLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final ActLifecycle INSTANCE = new ActLifecycle();

    /**
     * Weak, so holding the current activity does not keep it alive after the system drops it.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    private Application mApplication;

    private ActLifecycle() {
    }

    public static ActLifecycle getInstance() {
        return INSTANCE;
    }

    /**
     * Calling again with the same Application does nothing. A different one first unregisters the
     * old one, so events never arrive twice.
     */
    public synchronized void init(Application application) {
        if (mApplication == application) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume replaces the current activity.
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity clears it; destroying a background activity leaves the current
        // one in place.
        if (mActivity.get() == activity) {
            mActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
