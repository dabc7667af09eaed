/*
 * Holds three process-wide flags (debug, staging, use-cached-config) in atomic booleans that any
 * thread can read. They change through the public setters or, once register has run, through a
 * broadcast receiver that handles four actions for the debug and staging flags. Debug changes are
 * mirrored into MLog so log output follows the flag. register is synchronized and guarded by
 * sIsRegistered, so the receiver is registered at most once per process unless registration
 * throws.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Debugger {

    private static final String TAG = "Debugger";

    /**
     * Kept in step with MLog's debug switch: setDebugMode and the receiver always update both
     * together.
     */
    private static final AtomicBoolean sDebugMode = new AtomicBoolean(false);

    private static final AtomicBoolean sStagingMode = new AtomicBoolean(false);

    /**
     * Changed only through setUseCachedConfig; the receiver never touches it.
     */
    private static final AtomicBoolean sUseCachedConfig = new AtomicBoolean(false);

    // 调试广播是否已注册
    private static volatile boolean sIsRegistered;

    private Debugger() {
    }

    public static boolean getUseCachedConfig() {
        return sUseCachedConfig.get();
    }

    public static boolean isDebugMode() {
        return sDebugMode.get();
    }

    public static boolean isStagingMode() {
        return sStagingMode.get();
    }

    /**
     * 注册调试广播接收。
     * <pre>
     *     adb shell am broadcast -a "com.mint.ad.intent.DEBUG_ON"
     *     adb shell am broadcast -a "com.mint.ad.intent.DEBUG_OFF"
     *     adb shell am broadcast -a "com.mint.ad.intent.STAGING_ON"
     *     adb shell am broadcast -a "com.mint.ad.intent.STAGING_OFF"
     * </pre>
     * 只接收持有 DUMP 权限(adb shell)的发送方, 其他应用无法切换。
     *
     * @param context 上下文
     */
    public synchronized static void register(Context context) {
        // Makes every call after the first successful registration a no-op, so the same receiver
        // is not registered twice.
        if (sIsRegistered) {
            return;
        }

        try {
            // Set before registering so concurrent logic sees it early; the catch clears it so a
            // later call can retry.
            sIsRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mint.ad.intent.DEBUG_ON");
            filter.addAction("com.mint.ad.intent.DEBUG_OFF");
            filter.addAction("com.mint.ad.intent.STAGING_ON");
            filter.addAction("com.mint.ad.intent.STAGING_OFF");
            // The broadcastPermission argument limits delivery to senders holding DUMP, and the
            // null scheduler means onReceive runs on the process's main thread.
            context.registerReceiver(RECEIVER, filter, "android.permission.DUMP", null);
        } catch (Throwable e) {
            sIsRegistered = false;
            e.printStackTrace();
        }
    }

    /**
     * 设置调试模式
     *
     * @param debugMode 是否调试模式
     */
    public static void setDebugMode(boolean debugMode) {
        sDebugMode.set(debugMode);
        // Without this, the flag and MLog's output could disagree.
        MLog.setDebugOn(debugMode);
    }

    /**
     * 设置预发环境
     *
     * @param isStagingMode 是否预发环境
     */
    public static void setStagingMode(boolean isStagingMode) {
        sStagingMode.set(isStagingMode);
    }

    public static void setUseCachedConfig(boolean useCachedConfig) {
        sUseCachedConfig.set(useCachedConfig);
    }

    /**
     * Example: a DEBUG_OFF broadcast calls MLog.setDebugOff and then clears sDebugMode, while an
     * unrecognised action only logs a warning and changes no flag.
     */
    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Catches everything so a failure in MLog or the action checks cannot propagate out of
            // onReceive.
            try {
                String action = intent.getAction();
                MLog.i(TAG, "action = " + action);
                if ("com.mint.ad.intent.DEBUG_ON".equals(action)) {
                    // 调试模块日志输出
                    MLog.setDebugOn(true);
                    sDebugMode.set(true);
                } else if ("com.mint.ad.intent.DEBUG_OFF".equals(action)) {
                    MLog.setDebugOff();
                    sDebugMode.set(false);
                } else if ("com.mint.ad.intent.STAGING_ON".equals(action)) {
                    sStagingMode.set(true);
                } else if ("com.mint.ad.intent.STAGING_OFF".equals(action)) {
                    sStagingMode.set(false);
                } else {
                    Log.w(TAG, "Unknown action: " + action);
                }
            } catch (Throwable e) {
                Log.e(TAG, "BroadcastReceiver exception: ", e);
            }
        }
    };
}
