package model;

/**
 * One icon of an icon ad: an app (jumpTarget opens it) or a link (jumpTarget is the page).
 */
public class AdItem {
    public String id;
    public String pkgName;
    public String iconUrl;
    public boolean isApp;
    public String jumpTarget;
    /**
     * 0 when the server omits it. id and pkgName are "" when absent.
     */
    public int count;
}
