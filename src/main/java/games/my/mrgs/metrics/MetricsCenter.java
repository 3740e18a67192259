/*
 * Process-wide entry point for metric events. addEvent hands each event to a single background
 * thread for enrichment, and the enriched event is stored before flushIfNeed decides whether to
 * send. A flush drains storage and passes the events to the service API, but only once the service
 * is initialised.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MetricsCenter {
    private static volatile MetricsCenter instance;

    private final static long MAX_TIME_TO_SENDING =
            TimeUnit.MINUTES.toSeconds(5);

    private final MetricEventStorage storage;
    private final Executor executor;
    private volatile long lastSentTime = 0;

    public static MetricsCenter getInstance() {
        MetricsCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (MetricsCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }

        return localInstance;
    }

    MetricsCenter(Context context) {
        this.storage = new MetricEventStorage(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void addEvent(final MetricEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {
                    @Override
                    public void accept(MetricEvent enrichedEvent) {
                        storage.addEvent(enrichedEvent);
                        flushIfNeed();
                    }
                });
            }
        });
    }

    public synchronized void flushIfNeed() {
        int eventCount = storage.getCount();

        // Sends when 5 or more events are stored, or when MAX_TIME_TO_SENDING (300) has passed on
        // the MRGS.timeUnix() clock since the last flush. Because lastSentTime starts at 0, the
        // first check after startup flushes.
        if (eventCount >= 5 || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        // Before initialisation nothing is read or cleared and lastSentTime stays put, so events
        // keep accumulating and the next check tries again.
        if (MRGService.getInstance().isInitialized()) {
            lastSentTime = MRGS.timeUnix();

            // Storage is emptied before the send, so these events now exist only in the list
            // passed to metrics.
            List<MetricEvent> events = storage.readAndClear();
            if (events.size() > 0) {
                TransferManager.serviceApi().metrics(events);
            }
        }
    }
}
