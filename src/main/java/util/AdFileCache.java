package util;

import android.content.Context;
import android.text.TextUtils;

import model.AdInfo2;
import model.AdItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ad files downloaded into the app's cache dir, one file per URL.
 */
public final class AdFileCache {

    private static final String DIR = "ggsdk_ad";

    private AdFileCache() {
    }

    public static File getCachedFile(Context context, String url) {
        // Equal URLs map to one file, so a second download of the same URL is skipped.
        return new File(new File(context.getCacheDir(), DIR), HttpRequest.fileName(url));
    }

    /**
     * Downloads each URL that is not cached yet; true when every URL's file is in the cache.
     */
    public static boolean download(Context context, Collection<String> urls) {
        // An empty collection returns true.
        for (String url : urls) {
            File file = getCachedFile(context, url);
            // Stops at the first failure. Files already downloaded stay cached for the next try.
            if (!file.exists() && !HttpRequest.download(url, file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Caches the frame, the strip background (when the material has one) and every icon.
     */
    public static boolean cacheMaterial(Context context, AdInfo2 material) {
        List<String> urls = new ArrayList<>();
        // frameUrl is always added; parseMaterial requires it.
        urls.add(material.frameUrl);
        // An empty background url is skipped rather than requested.
        if (!TextUtils.isEmpty(material.url)) {
            urls.add(material.url);
        }
        for (AdItem item : material.items) {
            urls.add(item.iconUrl);
        }
        return download(context, urls);
    }
}
