/*
 * Drives CardAd and FolderAd against the local AdServer. Each test marks some served games as
 * installed, waits for present, clicks, and checks which store page was opened and which listener
 * calls arrived. The ads offer only games that are not installed. A folder with several games
 * opens a grid in the activity's window, and a folder with one game jumps straight to it. A card
 * with no new game fails, and so does a folder whose icon cannot be fetched.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CardFolderAdTest extends AdTestBase {

    /**
     * Registers each package with the shadow package manager, with applicationInfo filled in too,
     * so the SDK's installed-package lookup sees it.
     */
    private void install(String... packages) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            pm.installPackage(info);
        }
    }

    private String nextJump() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void cardAdShowsTheFirstGameNotInstalledAndOpensItsStorePage() {
        install("com.example.rushracer");
        new CardAd(activity, container, listener).loadAndShow();
        waitForCall("present");
        ImageView icon = container.findViewById(R.id.image_view);
        TextView name = container.findViewById(R.id.game_name_tv);
        assertEquals("Tower Defense", name.getText().toString());
        // The icon arrives after present, so the wait is on the drawable, not on the call.
        StandIn.waitUntil(() -> icon.getDrawable() != null);

        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        // The jump is already recorded when performClick returns, with no looper driving needed.
        assertEquals("market://details?id=com.example.towerdefense", nextJump());
        assertEquals(Arrays.asList("loaded", "present", "click"), calls);
        waitForEvent("Ad_Popups_Click");
    }

    @Test
    public void folderAdOpensTheGridOfSeveralGames() {
        install("com.example.wordpuzzle");
        new FolderAd(activity, container, listener).loadAndShow();
        waitForCall("present");
        ImageView first = container.findViewById(R.id.image_view_1);
        StandIn.waitUntil(() -> first.getDrawable() != null);

        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        GridView grid = activity.getWindow().getDecorView().findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        // Clicks position 1 of the three-game grid, whose store page is Tower Defense's.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.example.towerdefense", nextJump());
        // Half a second of clock is enough for the grid to leave the window.
        advance(500);
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.gridView));
        assertEquals(Arrays.asList("loaded", "present", "click"), calls);
    }

    @Test
    public void folderAdWithOneGameJumpsStraightToIt() {
        install("com.example.rushracer", "com.example.wordpuzzle", "com.example.towerdefense");
        new FolderAd(activity, container, listener).loadAndShow();
        waitForCall("present");
        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        // With three of the games installed, only farmstory is left, and no grid is built for it.
        assertEquals("market://details?id=com.example.farmstory", nextJump());
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.gridView));
    }

    @Test
    public void noNewGameOrMissingIconFailsTheLoad() throws Exception {
        install("com.example.rushracer", "com.example.towerdefense");
        new CardAd(activity, container, listener).loadAndShow();
        waitForFailure();
        assertEquals(Arrays.asList("failed: no new app!"), calls);

        calls.clear();
        // serve points the SDK at this fixed reply: one game whose icon is requested from the
        // local AdServer, and fetching that icon fails.
        HttpServer games = StandIn.serve("{\"code\":0,\"message\":\"ok\",\"data\":[{\"name\":\"Gone\","
                + "\"packageName\":\"com.example.gone\",\"iconUrl\":\"" + server.url() + "/images/gone.png\"}]}");
        new FolderAd(activity, container, listener).loadAndShow();
        waitForFailure();
        games.stop(0);
        assertEquals(Arrays.asList("failed: ad src download failed!"), calls);
        // A failed load adds nothing to the container.
        assertEquals(0, container.getChildCount());
    }
}
