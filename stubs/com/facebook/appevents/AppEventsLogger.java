// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents; not served): nothing is
// sent; every logged event and purchase is recorded, in order, for whoever reads getLoggedEvents().
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final class LoggedEvent {
        /** The event's name; null for a purchase. */
        public final String name;
        public final Double valueToSum;
        public final BigDecimal purchaseAmount;
        public final Currency currency;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.purchaseAmount = purchaseAmount;
            this.currency = currency;
            this.parameters = parameters != null ? new Bundle(parameters) : null;
        }
    }

    private static final List<LoggedEvent> LOGGED = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(LOGGED);
    }

    public static void clearLoggedEvents() {
        LOGGED.clear();
    }

    public void logEvent(String eventName) {
        LOGGED.add(new LoggedEvent(eventName, null, null, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        LOGGED.add(new LoggedEvent(eventName, null, null, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum) {
        LOGGED.add(new LoggedEvent(eventName, valueToSum, null, null, null));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        LOGGED.add(new LoggedEvent(eventName, valueToSum, null, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // Throws on a null amount or currency; the SDK's logPurchase only logs a developer error
        // and returns.
        if (purchaseAmount == null || currency == null) {
            throw new IllegalArgumentException("purchaseAmount and currency cannot be null");
        }
        // Recorded with a null name; the SDK logs a purchase as an fb_mobile_purchase event with
        // the amount as its valueToSum.
        LOGGED.add(new LoggedEvent(null, null, purchaseAmount, currency, parameters));
    }
}
