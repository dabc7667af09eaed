/*
 * Checks mediation utilities under Robolectric by reading captured log output through ShadowLog.
 * Debugger switches debug and staging modes from broadcasts and obeys them only once the sender
 * holds the DUMP permission, and MLog prints only while debug mode is on. ThrowableCaughtRunnable
 * logs an exception from execute under its tag. ContextProvider reports the application and the
 * top activity. MintFirebaseHelper logs reports only after init.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug.Debugger;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.MintFirebaseHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.thread.ThrowableCaughtRunnable;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediationUtilsTest {

    /**
     * Joins all messages for a tag with newlines, so an equality check also proves how many
     * messages were logged.
     */
    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Idles the main looper after sending, so the receiver has run before the test asserts on the
     * mode.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugBroadcastsSwitchModesAndLogOutput() {
        Debugger.register(RuntimeEnvironment.getApplication());
        // only a sender with adb's DUMP permission switches the modes
        broadcast("com.mint.ad.intent.STAGING_ON");
        assertFalse(Debugger.isStagingMode());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        broadcast("com.mint.ad.intent.DEBUG_ON");
        assertTrue(Debugger.isDebugMode());
        // Logged while debug is on, whereas the message at DEBUG_OFF is dropped, so the tag's
        // whole log is just on.
        MLog.d("DebugTest", "on");
        broadcast("com.mint.ad.intent.STAGING_ON");
        assertTrue(Debugger.isStagingMode());
        broadcast("com.mint.ad.intent.STAGING_OFF");
        assertFalse(Debugger.isStagingMode());
        broadcast("com.mint.ad.intent.DEBUG_OFF");
        assertFalse(Debugger.isDebugMode());
        MLog.d("DebugTest", "off");
        assertEquals("on", log("DebugTest"));
    }

    @Test
    public void throwableCaughtRunnableLogsWhatExecuteThrows() {
        new ThrowableCaughtRunnable("RunTest", "job") {
            @Override
            protected void execute() {
                throw new IllegalStateException("boom");
            }
        }.run();
        // The message is the fixed prefix plus the name given to the constructor, and the thrown
        // exception is attached to the same log entry.
        assertEquals("MINT-ThrowableCaughtRunnable message: job", log("RunTest"));
        assertEquals("boom", ShadowLog.getLogsForTag("RunTest").get(0).throwable.getMessage());
    }

    @Test
    public void contextProviderFollowsTheTopActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ContextProvider.INSTANCE.init(app);
        assertSame(app, ContextProvider.INSTANCE.getContext());
        assertSame(app, ContextProvider.INSTANCE.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), ContextProvider.INSTANCE.getActivity());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), ContextProvider.INSTANCE.getActivity());
        second.pause().stop().destroy();
        // Once the second activity is destroyed, getActivity returns null rather than the first
        // activity; the first becomes current again only when it resumes.
        assertNull(ContextProvider.INSTANCE.getActivity());
        first.resume();
        assertSame(first.get(), ContextProvider.INSTANCE.getActivity());
    }

    @Test
    public void firebaseHelperDropsEventsUntilInit() throws Exception {
        // Debug output is switched on so the helper's report messages reach the log.
        MLog.setDebugOn(true);
        JSONObject report = new JSONObject().put("cid", 7).put("name", "x");
        // Before init, logEvent writes no report message.
        MintFirebaseHelper.INSTANCE.logEvent(1, report);
        assertFalse(log("MintFirebaseHelper").contains("Mint report"));

        MintFirebaseHelper.INSTANCE.init(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));
        MintFirebaseHelper.INSTANCE.logEvent(1, report);
        MintFirebaseHelper.INSTANCE.logLR(3, report);
        String log = log("MintFirebaseHelper");
        assertTrue(log, log.contains("Mint report MintEvent to firebase Bundle[{"));
        assertTrue(log, log.contains("Mint report MintLR to firebase Bundle[{"));
        // The logged bundle carries the report's fields, and reportType takes the first argument
        // of logLR, 3 here.
        assertTrue(log, log.contains("cid=7") && log.contains("name=x") && log.contains("reportType=3"));
        // Resets the logging switch turned on at the start of this test.
        MLog.setDebugOff();
    }
}
