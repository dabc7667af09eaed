/*
 * Builds a scrolling column of six fixed-height frames, one per ad kind, and keys each frame by
 * the ad's name in insertion order. It then initialises the SDK and requests the ad config. Only
 * when the config loads does it create every ad object and call loadAndShow on each. Every config
 * and ad callback goes through print, which both logs the line and keeps it in the public
 * callbacks list for callers to inspect.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.xiaomi.ggsdk.AdConfigListener;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ad.AdListener;
import com.xiaomi.ggsdk.ad.CardAd;
import com.xiaomi.ggsdk.ad.FolderAd;
import com.xiaomi.ggsdk.ad.IconAd;
import com.xiaomi.ggsdk.ad.IconsAd;
import com.xiaomi.ggsdk.ad.SplashAd;
import com.xiaomi.ggsdk.ad.SquareAd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An app's part, and no more: init the SDK, load the ad config, then show each ad kind in a
 * container of its own, printing every callback with the ad's name.
 */
public class ExampleActivity extends Activity {

    /**
     * Passed to MiGlobalGameSdk.init, and public so a host can reuse the same key.
     */
    public static final String SECRET_KEY = "example-key";

    /** The ads' containers, by the ad's name. */
    public final Map<String, ViewGroup> containers = new LinkedHashMap<>();
    /** Each callback, as printed. */
    public final List<String> callbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (String name : new String[]{"IconAd", "IconsAd", "CardAd", "FolderAd", "SplashAd", "SquareAd"}) {
            FrameLayout container = new FrameLayout(this);
            // The height of 240 is in pixels, since LayoutParams takes raw pixels.
            column.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
            containers.put(name, container);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        // init is called before loadAdConfig, which is the order this Activity relies on.
        MiGlobalGameSdk.init(this, SECRET_KEY, true);
        MiGlobalGameSdk.loadAdConfig(new AdConfigListener() {
            @Override
            public void onAdConfigLoadSuccess() {
                print("config", "onAdConfigLoadSuccess, ads enabled: " + MiGlobalGameSdk.isAdEnable());
                // The ads are created only here, so a failed config load leaves every container
                // empty.
                showAds();
            }

            @Override
            public void onAdConfigLoadFailed() {
                print("config", "onAdConfigLoadFailed");
            }
        });
    }

    /**
     * Each ad is handed the container stored under its own name and a listener tagged with that
     * same name.
     */
    private void showAds() {
        new IconAd(this, containers.get("IconAd"), listener("IconAd")).loadAndShow();
        new IconsAd(this, containers.get("IconsAd"), listener("IconsAd")).loadAndShow();
        new CardAd(this, containers.get("CardAd"), listener("CardAd")).loadAndShow();
        new FolderAd(this, containers.get("FolderAd"), listener("FolderAd")).loadAndShow();
        new SplashAd(this, containers.get("SplashAd"), listener("SplashAd")).loadAndShow();
        // SquareAd is the only one given a style and a string argument to loadAndShow.
        new SquareAd(this, containers.get("SquareAd"), SquareAd.Style.BORDER_COLOR_BLUE, listener("SquareAd"))
                .loadAndShow("home_group");
    }

    private void print(String name, String callback) {
        String line = name + ": " + callback;
        callbacks.add(line);
        System.out.println(line);
    }

    /**
     * Each ad gets its own listener instance, so every printed line carries the name of the ad
     * that raised it.
     */
    private AdListener listener(String name) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                print(name, "onAdLoaded");
            }

            @Override
            public void onAdLoadFailed(String reason) {
                print(name, "onAdLoadFailed(" + reason + ")");
            }

            @Override
            public void onAdPresent() {
                print(name, "onAdPresent");
            }

            @Override
            public void onAdClick() {
                print(name, "onAdClick");
            }

            @Override
            public void onAdDismiss() {
                print(name, "onAdDismiss");
            }
        };
    }
}
