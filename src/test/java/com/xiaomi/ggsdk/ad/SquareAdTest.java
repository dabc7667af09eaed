/*
 * Tests the square ad from config loading to display: each test loads the ad config first, then
 * drives SquareAd against the local ad server and checks its listener calls, its views and the
 * requests and events the server recorded. The first test shows a square group, checks the pink
 * border and the carousel timing, clicks it, then shows it again to check that the second show is
 * served from the cache. The second test checks the three ways a load is refused: no init, ads
 * disabled, and data that is not a square ad.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ggsdk.AdConfigListener;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.StandIn;
import com.xiaomi.ggsdk.ad.ui.SquareAdView;
import com.xiaomi.ggsdk.ad.ui.SquareGroupAdView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareAdTest extends AdTestBase {

    /**
     * Waits for the config success callback and then clears calls, so later assertions see only
     * the ad's own callbacks.
     */
    private void loadConfig() {
        MiGlobalGameSdk.loadAdConfig(new AdConfigListener() {
            @Override
            public void onAdConfigLoadSuccess() {
                calls.add("config");
            }

            @Override
            public void onAdConfigLoadFailed() {
                calls.add("config failed");
            }
        });
        waitForCall("config");
        calls.clear();
    }

    /**
     * Empties the container and calls first, so child 0 is the newly shown group and calls holds
     * only this load, which must report exactly loaded and then present.
     */
    private SquareGroupAdView showSquares(Context context, String positionId) {
        container.removeAllViews();
        calls.clear();
        new SquareAd(context, container, SquareAd.Style.BORDER_COLOR_PINK, listener).loadAndShow(positionId);
        waitForCall("present");
        assertEquals(Arrays.asList("loaded", "present"), calls);
        return (SquareGroupAdView) container.getChildAt(0);
    }

    @Test
    public void squareGroupShowsOneBorderedCarouselPerGroupAndIsCached() {
        loadConfig();
        SquareGroupAdView group = showSquares(activity, "home_group");
        assertEquals(3, group.getChildCount());
        // Child 1 of the group is a square whose child 1 is the border image, created from the
        // pink border drawable chosen by Style.BORDER_COLOR_PINK.
        SquareAdView square = (SquareAdView) group.getChildAt(1);
        assertEquals(2, square.imageUrls.size());
        ImageView border = (ImageView) square.getChildAt(1);
        assertEquals(R.drawable.mi_gg_square_ad_border_pink, shadowOf(border.getDrawable()).getCreatedFromResId());
        StandIn.waitUntil(() -> square.currentImage.getDrawable() != null);

        // the carousel's first slide comes after 3 to 8 s
        advance(2900);
        // 2900 ms is under the 3 s lower bound, so no slide has happened yet; the later 5400 ms
        // brings the total to 8300 ms, past the 8 s upper bound, so the index must have moved.
        assertEquals(0, square.currentIndex);
        advance(5400);
        assertTrue(square.currentIndex > 0);
        StandIn.waitUntil(() -> square.nextImage.getDrawable() != null);

        group.getChildAt(0).performClick();
        assertEquals("https://example.com/game-week", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForEvent("ad_click");

        // from the cache, in a context that is no Activity, whose carousels still load each slide
        SquareGroupAdView cached = showSquares(new ContextWrapper(activity), "home_group");
        assertEquals(3, cached.getChildCount());
        // Only one request was recorded across both shows, which proves the second show made no
        // request and used the cache.
        assertEquals(Collections.singletonList("/ad/square home_group"), server.adRequests());
        SquareAdView wrapped = (SquareAdView) cached.getChildAt(1);
        advance(8300);
        StandIn.waitUntil(() -> wrapped.nextImage.getDrawable() != null);
    }

    @Test
    public void loadNeedsALoadedEnabledConfigAndSquareData() throws Exception {
        SquareAd ad = new SquareAd(activity, container, SquareAd.Style.BORDER_COLOR_GRAY, listener);
        // Before any init, load throws rather than reporting a failure through the listener.
        assertThrows(IllegalStateException.class, () -> ad.load("home_square"));

        // With the last init argument true, the load fails through the listener with the disabled
        // message.
        MiGlobalGameSdk.init(activity, StandIn.KEY, true, true);
        loadConfig();
        ad.load("home_square");
        assertEquals(Collections.singletonList("failed: ad is disable"), calls);

        MiGlobalGameSdk.init(activity, StandIn.KEY, true, false);
        loadConfig();
        // The server answers with type 7 and empty imageGroups, which the load rejects as not a
        // square ad.
        HttpServer banner = StandIn.serve("{\"code\":0,\"message\":\"ok\",\"data\":{\"type\":7,"
                + "\"contentId\":\"b-1\",\"imageGroups\":[]}}");
        ad.load("home_banner");
        waitForFailure();
        banner.stop(0);
        assertEquals(Collections.singletonList("failed: the data type is not square ad"), calls);
    }
}
