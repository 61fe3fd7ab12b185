// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: the app's registration, which has nothing to register with here.
package com.amazon.device.ads;

public final class AdRegistration {
    public static void setAppKey(String appKey) {
    }

    public static void enableTesting(boolean enabled) {
    }

    public static void enableLogging(boolean enabled) {
    }
}
