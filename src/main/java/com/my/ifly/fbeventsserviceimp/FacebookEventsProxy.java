/*
 * Implements IFacebookEventsProxy on top of the Facebook AppEventsLogger, converting the facade's
 * plain types into what the logger takes. Init creates the logger from a context. Before that, or
 * if creation yields null, every logging method returns without effect. Events with a null
 * parameter Bundle use the logger overloads that take no bundle.
 */
package com.my.ifly.fbeventsserviceimp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEventsProxy implements IFacebookEventsProxy {

    private static String TAG = "FacebookEventsProxy";

    private AppEventsLogger mLogger;

    public FacebookEventsProxy()
    {
        Log.d(TAG, "FacebookEventsProxy created");
    }

    @Override
    public void Init(Context context)
    {
        mLogger = AppEventsLogger.newLogger(context);
        if(mLogger == null)
            Log.w(TAG, "Can't init logger");
    }

    @Override
    public void LogEvent(String eventName, Bundle parameters)
    {
        if(mLogger == null)
            return;

        if(parameters != null)
            mLogger.logEvent(eventName, parameters);
        else
            mLogger.logEvent(eventName);
    }

    @Override
    public void LogEventWithValue(String eventName, Bundle parameters, double valueToSum)
    {
        if(mLogger == null)
            return;

        if(parameters != null)
            mLogger.logEvent(eventName, valueToSum, parameters);
        else
            mLogger.logEvent(eventName, valueToSum);
    }

    @Override
    public void LogPurchase(double purchaseAmount, String currency)
    {
        if(mLogger == null)
            return;
        // BigDecimal.valueOf uses the double's string form, so 4.99 stays 4.99 instead of a long
        // binary fraction. Currency.getInstance throws for a code it does not know, and nothing
        // here catches that.
        mLogger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency));
    }

    @Override
    public void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters)
    {
        if(mLogger == null)
            return;
        mLogger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency), parameters);
    }

    @Override
    public boolean IsPrefferedImplementation() {
        // Always reports itself as preferred, so the facade's ServiceLoader search stops once it
        // reaches this class.
        return true;
    }
}
