/*
 * Each store has a name that from matches against, plus a billing name that can differ from it.
 */
package games.my.mrgs;

/**
 * The store the game is built for; it picks the billing and the device id sources.
 */
public enum MRGSPlatform {
    /**
     * Here the billing name differs from the platform name.
     */
    ANDROID("android", "google"),
    AMAZON("amazon", "amazon"),
    SAMSUNG("samsung", "samsung"),
    HUAWEI("huawei", "huawei"),
    FACEBOOK_CLOUD("facebook_cloud", "facebook-cloud");

    public final String platformName;
    public final String billingName;

    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    /**
     * Case is ignored, so "Amazon" gives AMAZON. Null or any unknown text throws
     * IllegalArgumentException.
     */
    public static MRGSPlatform from(String platformName) {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equalsIgnoreCase(platformName)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGS platform: " + platformName);
    }
}
