package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a square ad: its type (AdType's code), content id, link, and its images, one group
 * per square.
 */
public class SquareAdData {
    public int type;
    public String contentId;
    public String link;
    /**
     * Keeps the server's order, and the local file paths follow it.
     */
    public List<List<String>> imageGroups = new ArrayList<>();
}
