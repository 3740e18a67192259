/*
 * Each method sends one fixed four-value metric through MRGSMetrics.addMetric, taking no arguments
 * and keeping no state; the methods differ only in their last two values.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/**
 * Metrics for billing module.
 */
@SuppressWarnings({"unused"})
public final class BillingMetrics {

    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric(-2, 1, 2, 2);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(-2, 1, 1, 3);
    }

    public static void logCanceledEvent() {
        MRGSMetrics.addMetric(-2, 1, 2, 12);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(-2, 1, 2, 4);
    }

}
