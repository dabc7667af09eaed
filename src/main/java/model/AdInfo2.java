package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The material of an icon ad: its items, the frame drawn over each icon and the strip's
 * background image (url).
 */
public class AdInfo2 {
    public List<AdItem> items = new ArrayList<>();
    /**
     * Required by parseMaterial. url is "" when parsed single without one.
     */
    public String frameUrl;
    public String url;
}
