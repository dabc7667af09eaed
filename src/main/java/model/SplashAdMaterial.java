package model;

/**
 * The material of a splash ad: its image or video, the link that a click opens, the ad type
 * (2 image, 1 video) and the seconds that it stays.
 */
public class SplashAdMaterial {
    public String imageUrl;
    public String link;
    public int type;
    /**
     * All but link are required by parseSplash.
     */
    public int countDown;
}
