// Stand-in for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), which is not on Maven Central.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
