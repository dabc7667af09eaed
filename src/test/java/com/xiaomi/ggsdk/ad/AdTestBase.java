package com.xiaomi.ggsdk.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.StandIn;
import com.zeus.gmc.sdk.mobileads.msa.adjump.TaskRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** An Activity with a container, the stand-in, and a listener that records its calls. */
public abstract class AdTestBase {
    protected AdServer server;
    protected Activity activity;
    protected FrameLayout container;
    protected final List<String> calls = new ArrayList<>();
    /**
     * Failures are recorded as "failed: " plus the reason, so tests can compare the reason text.
     */
    protected final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdLoadFailed(String reason) {
            calls.add("failed: " + reason);
        }

        @Override
        public void onAdPresent() {
            calls.add("present");
        }

        @Override
        public void onAdClick() {
            calls.add("click");
        }

        @Override
        public void onAdDismiss() {
            calls.add("dismiss");
        }
    };

    @Before
    public void startServerAndActivity() throws Exception {
        // frames only as the clock moves: Robolectric's running Choreographer never ends the start
        // delay of a view animation
        ShadowChoreographer.setPaused(true);
        // After pausing the Choreographer, so even the activity's first frames follow the clock.
        server = StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void stopServer() throws Exception {
        // the events still queued go to this test's server, not to the next one's
        TaskRunner.SINGLE_EXECUTOR.submit(() -> { }).get();
        server.stop();
        // Drops the Glide singleton, so the next test builds a fresh one instead of reusing this
        // test's.
        Glide.tearDown();
    }

    protected void waitForCall(String call) {
        StandIn.waitUntil(() -> calls.contains(call));
    }

    protected void waitForFailure() {
        // Matches any failure reason.
        StandIn.waitUntil(() -> calls.stream().anyMatch(call -> call.startsWith("failed")));
    }

    protected void waitForEvent(String name) {
        // Events reach the server from background threads, so they are polled for.
        StandIn.waitUntil(() -> server.events().stream().anyMatch(event -> event.name.equals(name)));
    }

    /** Moves the clock by the given time, in steps of 10 ms. */
    protected void advance(long millis) {
        // Steps of 10 ms let callbacks due in between run close to their time; a time that is not
        // a multiple of 10 rounds up: advance(5) moves 10 ms, advance(1900) takes 190 steps.
        for (long done = 0; done < millis; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
