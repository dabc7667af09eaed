package config;

/**
 * The ad server's request paths. The server's address is not built in: it is the system property
 * {@link #SERVER_PROPERTY}, read when a request is made.
 */
public final class AdApiConfig {

    public static final String SERVER_PROPERTY = "ggsdk.server";

    public static final String CONFIG_PATH = "/config";
    /**
     * Target of AdTracker's events.
     */
    public static final String STATS_PATH = "/stats";
    // positions "2" (IconsAd) and "3" (IconAd)
    public static final String ICON_AD_PATH = "/ad/icon";
    // positions 0 (CardAd) and 1 (FolderAd)
    public static final String GAMES_AD_PATH = "/ad/games";
    public static final String SPLASH_PATH = "/ad/splash";
    public static final String SQUARE_PATH = "/ad/square";

    private AdApiConfig() {
    }

    public static String serverUrl() {
        // Null when unset. Reading it on each call lets the property be set after class load.
        return System.getProperty(SERVER_PROPERTY);
    }
}
