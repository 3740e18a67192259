/*
 * Records one metric count per call for a campaign, passing the campaign id parsed as an int as
 * the last value.
 */
package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.MRGSMetrics;

public class AdsMetrics {

    public static void appWasClosed(String campaignId){
        // A non-numeric id throws NumberFormatException before any metric is added.
        MRGSMetrics.addMetric(-8,1,0,Integer.parseInt(campaignId));
    }

    public static void contentLoadingError(String campaignId){
        MRGSMetrics.addMetric(-10,1,0,Integer.parseInt(campaignId));
    }

    public static void hashCheckingError(String campaignId){
        MRGSMetrics.addMetric(-11,1,0,Integer.parseInt(campaignId));
    }

    public static void linkCheckingError(String campaignId){
        MRGSMetrics.addMetric(-14,1,0,Integer.parseInt(campaignId));
    }
}
