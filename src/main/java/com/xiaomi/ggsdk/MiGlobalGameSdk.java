/*
 * Holds process-wide SDK settings in static fields. init stores the secret key and the application
 * context, and its longer overloads also set the debug and sandbox flags. isAdConfigReady treats a
 * null AdConfigs.AdConfigState.config as not loaded. loadAdConfig starts a load task on the thread
 * pool executor and reports through an AdConfigListener. getSecretKey throws until init has run,
 * so init must be called first.
 */
package com.xiaomi.ggsdk;

import adconfig.AdConfigs;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class MiGlobalGameSdk {
    /** sdk secret key */
    private static String sSecretKey;

    private static Context sApplicationContext;

    private static boolean sDebug = false;

    private static boolean sSandbox = false;

    public static boolean isDebug() {
        return sDebug;
    }

    public static boolean isSandbox() {
        return sSandbox;
    }

    private MiGlobalGameSdk() {
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static String getSecretKey() {
        if (sSecretKey == null) {
            throw new RuntimeException("please call MiGlobalGameSdk.init() first");
        }
        return sSecretKey;
    }

    public static void init(@NonNull Context context,
                            @NonNull String sdkSecretKey) {
        sSecretKey = sdkSecretKey;
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // retained by this static field.
        sApplicationContext = context.getApplicationContext();
    }

    public static void init(@NonNull Context context,
                            @NonNull String sdkSecretKey, boolean isDebug) {
        // Delegates first, then sets the flag, so sSandbox keeps whatever value an earlier call
        // gave it.
        init(context, sdkSecretKey);
        sDebug = isDebug;
    }

    public static void init(@NonNull Context context,
                            @NonNull String sdkSecretKey, boolean isDebug, boolean isSandbox) {
        init(context, sdkSecretKey);
        sDebug = isDebug;
        sSandbox = isSandbox;
    }

    public static boolean isAdEnable() {
        // Checks readiness first so that enabled is only read when the config is non-null.
        if (!isAdConfigReady()) {
            return false;
        }
        return AdConfigs.AdConfigState.getConfig().enabled;
    }

    public static boolean isAdConfigReady() {
        return AdConfigs.AdConfigState.config != null;
    }

    public static void loadAdConfig(AdConfigListener listener) {
        // Each call starts a new task and returns at once; the outcome arrives only through the
        // listener.
        new AdConfigs.AdConfigLoadTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
