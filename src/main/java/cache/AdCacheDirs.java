package cache;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

import java.io.File;

/**
 * The square ads' cache: one folder per position, in it one per content, holding the ad's data
 * and its images.
 */
public final class AdCacheDirs {

    private AdCacheDirs() {
    }

    public static String baseDir() {
        // All positions share this one folder under the app's cache dir.
        return new File(MiGlobalGameSdk.getApplicationContext().getCacheDir(), "ggsdk_square").getPath();
    }

    public static String dir(String positionId, String contentId) {
        // Example: position "home_group", content "c1" gives <base>/home_group/c1.
        return baseDir() + "/" + positionId + "/" + contentId;
    }
}
