/*
 * Checks SplashAd's lifecycle against the local AdServer: a placeholder at once, then present,
 * then a five-second countdown that dismisses. It also covers skip and image clicks, load and show
 * called separately, and a two-second limit on loading. The clock moves only through advance, so
 * the countdown and the time-out are checked at exact points.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ggsdk.StandIn;
import com.xiaomi.ggsdk.ad.ui.CountDownView;
import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import config.AdApiConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest extends AdTestBase {

    /** Starts the splash, checks the placeholder, and waits until the image shows. */
    private SplashAdView showSplash() {
        new SplashAd(activity, container, listener).loadAndShow();
        SplashAdView splash = (SplashAdView) container.getChildAt(0);
        // The placeholder is visible right after loadAndShow, before the load has finished.
        assertTrue(splash.contentView.isShown());
        waitForCall("present");
        assertEquals(Arrays.asList("loaded", "present"), calls);
        // The image is the splash's first child and the countdown its last, which is where
        // countDown reads it.
        ImageView image = (ImageView) splash.getChildAt(0);
        StandIn.waitUntil(() -> image.getDrawable() != null);
        return splash;
    }

    private CountDownView countDown(SplashAdView splash) {
        return (CountDownView) splash.getChildAt(splash.getChildCount() - 1);
    }

    @Test
    public void splashCountsDownThenDismisses() {
        SplashAdView splash = showSplash();
        assertEquals("Skip 5", countDown(splash).label.getText().toString());
        // After 2000 ms the label has gone from 5 to 3; 3000 ms more, 5 s in all, ends the
        // countdown, dismisses and removes the view.
        advance(2000);
        assertEquals("Skip 3", countDown(splash).label.getText().toString());
        advance(3000);
        assertEquals(Arrays.asList("loaded", "present", "dismiss"), calls);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void skipDismissesAtOnceAndImageClickOpensTheLink() {
        // Skip dismisses with no click call.
        countDown(showSplash()).performClick();
        assertEquals(Arrays.asList("loaded", "present", "dismiss"), calls);
        assertEquals(0, container.getChildCount());

        calls.clear();
        // A second splash on the same container: clicking its image reports click, then dismiss,
        // and opens the served https link.
        showSplash().getChildAt(0).performClick();
        assertEquals(Arrays.asList("loaded", "present", "click", "dismiss"), calls);
        assertEquals("https://example.com/season-event", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void loadThenShowBuildsTheSplashView() {
        SplashAd ad = new SplashAd(activity, container, listener);
        ad.load();
        waitForCall("loaded");
        // load alone adds no view; show then builds it and reports present at once, with the
        // countdown at 5.
        assertEquals(0, container.getChildCount());
        ad.show();
        assertEquals(Arrays.asList("loaded", "present"), calls);
        assertEquals("Skip 5", countDown((SplashAdView) container.getChildAt(0)).label.getText().toString());
    }

    @Test
    public void noAnswerWithinTwoSecondsTimesOut() throws Exception {
        // The listening socket accepts connections through its backlog but never answers, so the
        // load is left waiting.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty(AdApiConfig.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            new SplashAd(activity, container, listener).loadAndShow();
            // At 1.9 s the splash is still shown; by 2.1 s it has failed with time out and
            // dismissed.
            advance(1900);
            assertEquals(1, container.getChildCount());
            advance(200);
            assertEquals(Arrays.asList("failed: time out", "dismiss"), calls);
            assertEquals(0, container.getChildCount());
        }

        // a load that fails before the time-out is reported once
        calls.clear();
        HttpServer failing = StandIn.serve("{\"code\":1,\"message\":\"no ad\"}");
        new SplashAd(activity, container, listener).loadAndShow();
        waitForFailure();
        // Moving the clock past the two-second limit after the served failure adds no time out, so
        // the list holds a single failure.
        advance(2100);
        failing.stop(0);
        assertEquals(Arrays.asList("failed: no ad", "dismiss"), calls);
    }
}
