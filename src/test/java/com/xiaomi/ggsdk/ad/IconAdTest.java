/*
 * Exercises IconAd and IconsAd against the local AdServer. The tests cover presenting, clicking
 * through to a store page or a link, hiding, and the failure of a load or a jump. Each is checked
 * through the recorded listener calls, the started intents and the events the server receives.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import adserver.AdServer;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.StandIn;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import util.AdJumper;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconAdTest extends AdTestBase {

    @Test
    public void iconAdShowsIconUnderFrameAndJumpsOnClick() {
        IconAd ad = new IconAd(activity, container, listener);
        ad.loadAndShow();
        waitForCall("present");
        ImageView icon = container.findViewById(R.id.icon_view);
        ImageView frame = container.findViewById(R.id.frame_view);
        // The icon and frame images load after present, so both drawables are awaited.
        StandIn.waitUntil(() -> icon.getDrawable() != null && frame.getDrawable() != null);

        ((View) icon.getParent()).performClick();
        // The click target is the icon's parent, and the jump shows up as the next started intent.
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.rushracer", jump.getDataString());
        // hide removes the ad's view and reports dismiss, the fourth call.
        ad.hide();
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("loaded", "present", "click", "dismiss"), calls);
        waitForEvent("Ad_SingleICON_Click");
    }

    @Test
    public void jumpThatNoActivityHandlesIsTrackedAsFailed() throws Exception {
        // Makes Robolectric throw ActivityNotFoundException for an intent that no registered
        // activity resolves, which AdJumper turns into JUMP_NO_HANDLER.
        shadowOf(activity.getApplication()).checkActivities(true);
        new IconAd(activity, container, listener).loadAndShow();
        waitForCall("present");
        ((View) container.findViewById(R.id.icon_view).getParent()).performClick();
        waitForEvent("Ad_Jump_Fail");
        AdServer.Event failure = server.events().stream().filter(e -> e.name.equals("Ad_Jump_Fail")).findFirst().get();
        // The tracked failure carries the jumper's return code in its params.
        assertEquals(AdJumper.JUMP_NO_HANDLER, new JSONObject(failure.params).getInt("code"));
    }

    @Test
    public void showBeforeReadyThrows() {
        // show without a completed load throws.
        assertThrows(IllegalStateException.class, () -> new IconAd(activity, container, listener).show());
    }

    @Test
    public void refusedOrUnparsableReplyFailsTheLoad() throws Exception {
        // The two-argument init replaces the key; the server refuses the request, and its reason
        // reaches the listener as failed: invalid key.
        MiGlobalGameSdk.init(activity, "wrong-key");
        new IconAd(activity, container, listener).loadAndShow();
        waitForFailure();
        assertEquals(Arrays.asList("failed: invalid key"), calls);

        MiGlobalGameSdk.init(activity, StandIn.KEY);
        // An HTML body cannot parse as JSON, so the failure reason starts with the JSONException's
        // text.
        HttpServer html = StandIn.serve("<html>");
        calls.clear();
        new IconsAd(activity, container, listener).loadAndShow();
        waitForFailure();
        html.stop(0);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("failed: org.json.JSONException"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void iconsAdShowsTheStripAndOpensAppOrLink() {
        IconsAd ad = new IconsAd(activity, container, listener);
        ad.loadAndShow();
        waitForCall("present");
        assertEquals(Arrays.asList("loaded", "present"), calls);
        RecyclerView strip = container.findViewById(R.id.recycler_view);
        ImageView background = container.findViewById(R.id.bg_frame_view);
        // The rows and the nine-patch background appear after present, so the wait covers both.
        StandIn.waitUntil(() -> strip.getChildCount() == 4 && background.getBackground() instanceof NinePatchDrawable);
        assertEquals(4, strip.getAdapter().getItemCount());
        // The view event reaches the server without any click.
        waitForEvent("Ad_ICONS_Item_View");

        strip.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.rushracer",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The second entry is a link: instead of a store page it starts IconsAdActivity, passing
        // the entry's index as ad_index.
        strip.getChildAt(1).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(IconsAdActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(1, link.getIntExtra("ad_index", -1));

        // Building the page from that intent puts a WebView in the content view, and its last
        // loaded URL is the link.
        IconsAdActivity page = Robolectric.buildActivity(IconsAdActivity.class, link).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/puzzle-week", shadowOf(webView).getLastLoadedUrl());
        waitForEvent("Ad_ICONS_Item_Click");
    }
}
