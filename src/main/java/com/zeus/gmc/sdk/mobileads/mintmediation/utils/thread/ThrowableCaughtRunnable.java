/*
 * Wraps task code so that any Throwable it raises, errors included, is logged under a tag and
 * message instead of escaping the thread. Subclasses put their work in execute().
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.thread;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

/**
 * Custom Runnable base class
 */
public abstract class ThrowableCaughtRunnable implements Runnable {
    private String mTag;
    private String mMessage;

    /**
     * Catch all exceptions
     *
     * @param tag     TAG
     * @param message custom message.. can be null
     */
    public ThrowableCaughtRunnable(String tag, String message) {
        // A null tag or message becomes an empty string, so formatting and logging never receive
        // null.
        mTag = avoidNull(tag);
        mMessage = avoidNull(message);
    }

    @Override
    public final void run() {
        try {
            execute();

        } catch (Throwable throwable) {
            String newMessage = String.format("MINT-ThrowableCaughtRunnable message: %s", mMessage);
            MLog.e(mTag, newMessage, throwable);
        }
    }

    private String avoidNull(String string) {
        if (string == null)
            return "";
        else
            return string;
    }

    protected abstract void execute() throws Exception;
}
