/*
 * Turns an event name and a params map into a stats request and hands it to TaskRunner's single
 * executor. A failed send is only logged, never retried. The static builders produce the params
 * maps for the different events: failure code and message, package lists, click position and jump
 * flag, icon id and type, and splash material.
 */
package stats;

import com.zeus.gmc.sdk.mobileads.msa.adjump.TaskRunner;

import config.AdApiConfig;
import network.AdApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.GameItem;
import model.SplashAdMaterial;

import org.json.JSONObject;

import util.AdApiClient;
import util.AdLog;

/**
 * Sends tracked events, with their params as JSON, to the ad server's stats path, one at a time
 * off the caller's thread.
 */
public final class AdTracker {

    private static final String TAG = "ggsdk-tracker";

    private AdTracker() {
    }

    public static void track(String event, Map<String, ?> params) {
        // For example, track("click", buildClickParams("p", 2, true)) sends event=click with
        // params {"pkg":"p","index":2,"jump":1}; key order follows HashMap and is not fixed.
        Map<String, String> query = new HashMap<>();
        query.put("event", event);
        // A null map sends no params key at all.
        if (params != null) {
            // JSONObject's map constructor turns List values such as "pkgs" into JSON arrays.
            query.put("params", new JSONObject(params).toString());
        }
        TaskRunner.SINGLE_EXECUTOR.execute(() -> {
            AdApiResponse resp = AdApiClient.request(AdApiConfig.STATS_PATH, query);
            if (!resp.isSuccess()) {
                AdLog.warn(TAG, "track " + event + " failed: " + resp.message);
            }
        });
    }

    public static Map<String, Object> failParams(int code, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        return params;
    }

    public static Map<String, Object> buildPkgParams(String pkg) {
        Map<String, Object> params = new HashMap<>();
        // A one-item list keeps "pkgs" in the same shape that listParams produces.
        params.put("pkgs", Collections.singletonList(pkg));
        return params;
    }

    public static Map<String, Object> buildClickParams(String pkg, int index, boolean isApp) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkg", pkg);
        params.put("index", index);
        // jump is 1 for an app item and 0 for a link.
        params.put("jump", isApp ? 1 : 0);
        return params;
    }

    public static Map<String, Object> iconParams(String id, int index, int adType) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("index", index);
        params.put("type", adType);
        return params;
    }

    /**
     * The same shape as buildPkgParams for the game's package.
     */
    public static Map<String, Object> itemParams(GameItem item) {
        return buildPkgParams(item.packageName);
    }

    /**
     * For two games with packages a and b this gives {"pkgs":["a","b"]}; an empty list gives
     * "pkgs":[].
     */
    public static Map<String, Object> listParams(List<GameItem> items) {
        List<String> pkgs = new ArrayList<>();
        for (GameItem item : items) {
            pkgs.add(item.packageName);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pkgs", pkgs);
        return params;
    }

    /**
     * Only the image URL and the type are sent; the link and countdown are left out.
     */
    public static Map<String, Object> materialParams(SplashAdMaterial material) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", material.imageUrl);
        params.put("type", material.type);
        return params;
    }
}
