package com.xiaomi.ggsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import model.AdItem;

import org.json.JSONObject;

import util.AdJsonParser;
import util.AdLog;

/**
 * Shows the link of an icon ad's item: the extras "ad" (AdJsonParser.toJson of the material) and
 * "ad_index" (the item).
 */
public class IconsAdActivity extends Activity {

    private static final String TAG = "ggsdk-iconsad";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdItem item;
        try {
            JSONObject ad = new JSONObject(getIntent().getStringExtra("ad"));
            // Parsed with single false, so "url" must be present. ad_index defaults to the first
            // item.
            item = AdJsonParser.parseMaterial(ad, false).items.get(getIntent().getIntExtra("ad_index", 0));
        } catch (Exception e) {
            AdLog.error(TAG, "no ad item to show", e);
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(item.jumpTarget);
    }
}
