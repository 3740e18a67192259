/*
 * Reports advertising failures to MRGSMetrics. Each method sends a fixed metric id with the values
 * 1 and 0 and the campaign id as an integer.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMetrics;

public class AdvertisingMetrics {

    public static void appWasClosed(String campaignId) {
        // campaignId must be decimal integer text, for example "12" becomes 12. Any other value,
        // including null, makes Integer.valueOf throw a NumberFormatException to the caller.
        MRGSMetrics.addMetric(-8, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - App was closed
    }

    public static void appCrashed(String campaignId) {
        MRGSMetrics.addMetric(-9, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - App was crashed
    }

    public static void contentLoadingError(String campaignId) {
        MRGSMetrics.addMetric(-10, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - Content loading error
    }

    public static void hashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-11, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - Content hash checking error
    }

    public static void localHashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-12, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - Local content hash checking error
    }

    public static void linkCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - Content link checking error
    }

    public static void zipExtractError(String campaignId) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.valueOf(campaignId)); // Advertising - Advert extract error
    }

}
