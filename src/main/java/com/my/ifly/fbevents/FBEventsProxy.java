/*
 * Static facade that picks one IFacebookEventsProxy implementation through ServiceLoader and
 * forwards event and purchase logging to it. Init must run first. Until it finds an
 * implementation, every logging call returns silently. GetBundle only hands callers an empty
 * Bundle to fill with event parameters.
 */
package com.my.ifly.fbevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.util.Iterator;
import java.util.ServiceLoader;

public class FBEventsProxy {

    private static IFacebookEventsProxy mProxy;

    public static void Init(Context context)
    {
        // Once a proxy is chosen, repeated Init calls do nothing. If no implementation was found,
        // the next call searches again.
        if(mProxy == null) {
            Iterator<IFacebookEventsProxy> iterator = ServiceLoader.load(IFacebookEventsProxy.class).iterator();
            // Takes the first implementation that reports itself preferred. If none does, the last
            // one iterated stays selected.
            while (iterator.hasNext()) {
                mProxy = iterator.next();
                if (mProxy.IsPrefferedImplementation())
                    break;
            }
            // Only the chosen proxy is initialised with the context.
            if (mProxy != null)
                mProxy.Init(context);
            else
                Log.e("FBEventsProxy", "Can't find IFacebookEventsProxy implementation");
        }
    }

    public static Bundle GetBundle()
    {
        return new Bundle();
    }

    public static void LogEvent(String eventName, Bundle parameters)
    {
        if(mProxy == null)
            return;
        mProxy.LogEvent(eventName, parameters);
    }

    public static void LogEventWithValue(String eventName, Bundle parameters, double valueToSum)
    {
        if(mProxy == null)
            return;
        mProxy.LogEventWithValue(eventName, parameters, valueToSum);
    }

    public static void LogPurchase(double purchaseAmount, String currency)
    {
        if(mProxy == null)
            return;
        mProxy.LogPurchase(purchaseAmount, currency);
    }

    public static void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters)
    {
        if(mProxy == null)
            return;
        mProxy.LogPurchaseWithParameters(purchaseAmount, currency, parameters);
    }
}
