/*
 * Parses the ad server's JSON into the models: icon materials and their items, game lists, splash
 * material and square data. Fields read with get are required and throw JSONException when
 * missing, while fields read with opt fall back to an empty string, false or 0. toJson writes an
 * icon material with the keys parseMaterial reads, so IconsAdActivity can rebuild it from an
 * intent extra.
 */
package util;

import model.AdInfo2;
import model.AdItem;
import model.GameItem;
import model.SplashAdMaterial;
import model.SquareAdData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad server's data into the models, and writes them back in the same form.
 */
public final class AdJsonParser {

    private AdJsonParser() {
    }

    /**
     * single keeps only the first item, and the strip background url is then optional.
     */
    public static AdInfo2 parseMaterial(JSONObject json, boolean single) throws JSONException {
        AdInfo2 material = new AdInfo2();
        material.frameUrl = json.getString("frameUrl");
        // optString gives "" when the key is missing, so the url is never null in single mode.
        material.url = single ? json.optString("url") : json.getString("url");
        JSONArray items = json.getJSONArray("items");
        // In single mode an empty items array still asks for index 0, so getJSONObject throws.
        int count = single ? 1 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.getJSONObject(i);
            AdItem adItem = new AdItem();
            // Only iconUrl and jumpTarget are required for each item.
            adItem.id = item.optString("id");
            adItem.pkgName = item.optString("pkgName");
            adItem.iconUrl = item.getString("iconUrl");
            adItem.isApp = item.optBoolean("isApp");
            adItem.jumpTarget = item.getString("jumpTarget");
            adItem.count = item.optInt("count");
            material.items.add(adItem);
        }
        return material;
    }

    /**
     * Item order is kept, so an index into items stays valid after parsing the output again.
     */
    public static JSONObject toJson(AdInfo2 material) throws JSONException {
        JSONArray items = new JSONArray();
        for (AdItem adItem : material.items) {
            items.put(new JSONObject()
                    .put("id", adItem.id)
                    .put("pkgName", adItem.pkgName)
                    .put("iconUrl", adItem.iconUrl)
                    .put("isApp", adItem.isApp)
                    .put("jumpTarget", adItem.jumpTarget)
                    .put("count", adItem.count));
        }
        return new JSONObject()
                .put("frameUrl", material.frameUrl)
                .put("url", material.url)
                .put("items", items);
    }

    /**
     * Every entry needs packageName and iconUrl; one bad entry fails the whole list.
     */
    public static List<GameItem> parseApps(JSONArray array) throws JSONException {
        List<GameItem> apps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            GameItem app = new GameItem();
            app.name = json.optString("name");
            app.packageName = json.getString("packageName");
            app.iconUrl = json.getString("iconUrl");
            app.link = json.optString("link");
            apps.add(app);
        }
        return apps;
    }

    /**
     * Everything except link is required. getInt also accepts a numeric string such as "5".
     */
    public static SplashAdMaterial parseSplash(JSONObject json) throws JSONException {
        SplashAdMaterial material = new SplashAdMaterial();
        material.imageUrl = json.getString("imageUrl");
        material.link = json.optString("link");
        material.type = json.getInt("type");
        material.countDown = json.getInt("countDown");
        return material;
    }

    /**
     * Groups and their URLs keep the server's order, which SquareImageCallback uses to build
     * paths. An empty imageGroups array gives an empty list.
     */
    public static SquareAdData parseSquare(JSONObject json) throws JSONException {
        SquareAdData data = new SquareAdData();
        data.type = json.getInt("type");
        data.contentId = json.getString("contentId");
        data.link = json.optString("link");
        JSONArray groups = json.getJSONArray("imageGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray group = groups.getJSONArray(i);
            List<String> images = new ArrayList<>();
            for (int j = 0; j < group.length(); j++) {
                images.add(group.getString(j));
            }
            data.imageGroups.add(images);
        }
        return data;
    }
}
