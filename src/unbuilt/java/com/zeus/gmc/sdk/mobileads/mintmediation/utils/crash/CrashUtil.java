/*
 * Installs itself as the default uncaught-exception handler for the whole process and turns
 * throwables into error reports that are published off the calling thread. init keeps the handler
 * that was installed before, unless that handler is already a CrashUtil, so uncaughtException can
 * report the throwable and then pass it on. saveException renders the stack trace on WorkExecutor
 * and drops traces that lack the package name. It then extracts an error type and passes the body
 * from RequestBuilder to PubSubHelper. setNe turns reporting off or on.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.WorkExecutor;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.PubSubHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.RequestBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashUtil implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashUtil.class.getSimpleName();

    /**
     * Left null when the installed handler was already a CrashUtil, so chaining never calls back
     * into this class.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    //  默认开启异常上报功能
    private boolean reportEnabled = true;

    private CrashUtil() {
    }

    public static CrashUtil getSingleton() {
        return CrashUtilHolder.INSTANCE;
    }

    private static String getErrorType(String msg) {
        String strErrorType = "";

        try {
            Pattern pattern = Pattern.compile(".*?(Exception|Error|Death)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(msg);
            while (matcher.find()) {
                strErrorType = matcher.group(0);
                break;
            }
            if (!TextUtils.isEmpty(strErrorType)) {
                strErrorType = strErrorType.replaceAll("Caused by:", "").replaceAll(" ", "");
            }
        } catch (Exception e) {
            MLog.d(TAG, TAG, e);
        }

        return strErrorType;
    }

    private static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        // The loop walks the whole cause chain, and any UnknownHostException found in it
        // suppresses the trace.
        Throwable t = new Throwable("1.5.0.0", tr);
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /* 初始化,设置该CrashUtil为系统默认的UncaughtException处理类 */
    public void init(Context context) {
        try {
            // Calling init twice keeps the earlier handler instead of saving this instance.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashUtil)) {
                mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Exception e) {
            MLog.e(TAG, TAG, e);
        }
    }

    /* 上报SDK异常信息 */
    public void saveException(final Throwable throwable) {
        //  主动关闭SDK异常上报功能
        if (!reportEnabled) {
            return;
        }

        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An empty trace still leaves a non-empty prefix, so only the package check
                // discards it.
                String msg = "1.5.0.0".concat(":").concat(getStackTraceString(throwable));
                // 去除非SDK异常信息
                if (TextUtils.isEmpty(msg) || !msg.contains("com.zeus.gmc.sdk.mobileads.mintmediation")) {
                    return;
                }

                String strErrorType = getErrorType(msg);
                if (TextUtils.isEmpty(strErrorType)) {
                    strErrorType = "UnknownError";
                }
                // Every character with code 1 becomes a space before the body is built.
                msg = msg.replaceAll(String.valueOf((char) 1), " ");

                // Failures while building or publishing are only logged, because they happen on a
                // worker thread.
                try {
                    String body = RequestBuilder.buildErrorRequestBody(strErrorType, msg);
                    PubSubHelper.INSTANCE.publishError(body);
                } catch (Exception e) {
                    MLog.d(TAG, TAG, e);
                }
            }
        });
    }

    /**
     * set reportEnabled status, 1 for disable, any other value for enable.
     */
    public void setNe(int ne) {
        // setNe(1) disables reporting, while 0, 2 or any other value enables it.
        reportEnabled = ne != 1;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        try {
            // don't handle undeclared
            if (ex instanceof UndeclaredThrowableException) {
                return;
            }

            saveException(ex);

            // saveException only queues the report, so the previous handler runs without waiting
            // for it.
            if (mDefaultHandler != null && mDefaultHandler != this && !(mDefaultHandler instanceof CrashUtil)) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        } catch (Exception e) {
            MLog.d(TAG, TAG, e);
        }
    }

    /**
     * The holder class creates the instance on the first getSingleton call, and class
     * initialization makes that creation thread-safe.
     */
    private static class CrashUtilHolder {
        private static final CrashUtil INSTANCE = new CrashUtil();
    }
}
