package util;

import android.util.Log;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

/**
 * The SDK's logger over android.util.Log; info lines only in debug mode (MiGlobalGameSdk.init
 * with isDebug), warnings and errors always.
 */
public final class AdLog {

    private AdLog() {
    }

    public static void info(String tag, String msg) {
        if (MiGlobalGameSdk.isDebug()) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * args, when given, fill the format specifiers of msg.
     */
    public static void error(String tag, String msg, Throwable tr, Object... args) {
        // With no args msg is logged as is, never formatted, so a % in it needs no escaping; calls
        // with tag, msg and throwable land here.
        Log.e(tag, args.length == 0 ? msg : String.format(msg, args), tr);
    }
}
