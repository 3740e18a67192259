/*
 * Turns a metric id with its value, level and object id into one MetricEvent and hands it to the
 * shared MetricsCenter. Nothing is checked or kept here.
 */
package games.my.mrgs;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * Counts SDK and game events by metric id; they are stored and sent in batches.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricEvent event = MetricEvent.newEvent(metricId)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build();
        MetricsCenter.getInstance().addEvent(event);
    }
}
