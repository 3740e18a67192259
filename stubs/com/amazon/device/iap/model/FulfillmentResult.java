// Stand-in for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), which is not on Maven Central.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
