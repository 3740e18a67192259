/*
 * Sends an event and a purchase through the proxy after Init, then reads the logger's record to
 * check that both arrive in the order sent, with their parameters.
 */
package com.my.ifly.fbevents;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBEventsProxyTest {
    @Test
    public void eventsAndPurchasesReachTheLogger() {
        // Clearing first keeps events from earlier tests out of the count of two.
        AppEventsLogger.clearLoggedEvents();
        FBEventsProxy.Init(RuntimeEnvironment.getApplication());
        Bundle params = FBEventsProxy.GetBundle();
        params.putString("level", "3");
        FBEventsProxy.LogEvent("level_up", params);
        FBEventsProxy.LogPurchase(1.99, "EUR");

        List<AppEventsLogger.LoggedEvent> logged = AppEventsLogger.getLoggedEvents();
        assertEquals(2, logged.size());
        assertEquals("level_up", logged.get(0).name);
        assertEquals("3", logged.get(0).parameters.getString("level"));
        // assertEquals on BigDecimal compares scale as well as value, so the logged amount must be
        // exactly 1.99 with two decimal places.
        assertEquals(new BigDecimal("1.99"), logged.get(1).purchaseAmount);
        assertEquals("EUR", logged.get(1).currency.getCurrencyCode());
    }
}
