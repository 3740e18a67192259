/*
 * Contract for an event-logging backend: it is initialised with a context, then logs events,
 * events with a summed value, and purchases by amount and currency.
 */
package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.os.Bundle;

/**
 * App-event logging backend, found through ServiceLoader by FBEventsProxy.
 */
public interface IFacebookEventsProxy
{
	void Init(Context context);
	void LogEvent(String eventName, Bundle parameters);
	void LogEventWithValue(String eventName, Bundle parameters, double valueToSum);
	void LogPurchase(double purchaseAmount, String currency);
	void LogPurchaseWithParameters(double purchaseAmount, String currency, Bundle parameters);
	/**
	 * Lets the loader choose this implementation over others it finds.
	 */
	boolean IsPrefferedImplementation();
}
