package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.util.Log;

/**
 * Mediation logger over android.util.Log: debug and info lines only while debug is on, errors
 * always.
 */
public final class MLog {

    private static volatile boolean sDebug;

    private MLog() {
    }

    /**
     * False turns debug off as well.
     */
    public static void setDebugOn(boolean debug) {
        sDebug = debug;
    }

    public static void setDebugOff() {
        sDebug = false;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
    }

    /**
     * Not gated by debug, so errors are always logged.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
