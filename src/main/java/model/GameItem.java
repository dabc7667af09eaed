package model;

/**
 * A recommended game of the card and folder ads.
 */
public class GameItem {
    public String name;
    /**
     * Required by parseApps. name and link are "" when absent.
     */
    public String packageName;
    public String iconUrl;
    public String link;
}
