package com.xiaomi.ggsdk.ad;

/**
 * The kinds of ad data that the ad server gives, by their code.
 */
public enum AdType {
    SQUARE(1),
    SQUARE_GROUP(2);

    /**
     * Must equal the type field of the server's square data (SquareAdData.type).
     */
    public final int code;

    AdType(int code) {
        this.code = code;
    }
}
