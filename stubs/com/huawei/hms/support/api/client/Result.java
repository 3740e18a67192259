// Stand-in for Huawei HMS's Result (com.huawei.hms.support.api.client; not served): the base of the
// results its APIs return, carrying their Status.
package com.huawei.hms.support.api.client;

public abstract class Result {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
