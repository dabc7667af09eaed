/*
 * Builds banner, splash and native events by reflection from a class name, using the no-argument
 * constructor.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import java.lang.reflect.Constructor;

public class CustomEventFactory {
    @SuppressWarnings("unchecked")
    public static BaseBannerEvent createBanner(String className) throws Exception {
        // Class.forName throws ClassNotFoundException for an unknown name, and asSubclass throws
        // ClassCastException when the class does not extend BaseBannerEvent; both propagate to the
        // caller.
        Class<? extends BaseBannerEvent> instanceClass =
                Class.forName(className).asSubclass(BaseBannerEvent.class);
        Constructor<? extends BaseBannerEvent> constructor = instanceClass.getDeclaredConstructor();
        // setAccessible lets a non-public no-argument constructor be used; a class without one
        // fails with NoSuchMethodException.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @SuppressWarnings("unchecked")
    public static BaseSplashEvent createSplash(String className) throws Exception {
        Class<? extends BaseSplashEvent> instanceClass =
                Class.forName(className).asSubclass(BaseSplashEvent.class);
        Constructor<? extends BaseSplashEvent> constructor = instanceClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @SuppressWarnings("unchecked")
    public static BaseNativeEvent createNative(String className) throws Exception {
        Class<? extends BaseNativeEvent> instanceClass =
                Class.forName(className).asSubclass(BaseNativeEvent.class);
        Constructor<? extends BaseNativeEvent> constructor = instanceClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
