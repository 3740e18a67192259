// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/**
 * Extends Exception, not HMS's ApiException as in the library.
 */
public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
