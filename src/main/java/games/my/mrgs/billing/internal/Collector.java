package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Contract for asynchronous collectors that deliver a single result or an error.
 */
public interface Collector<Result> {

    void collect(ResultCallback<Result> callback);

    interface ResultCallback<T> {
        void onSuccess(T data);
        void onFailed(MRGSError error);
    }

    /**
     * Single-method form for callers that take the outcome as one response object.
     */
    interface ResponseCallback<T> {
        void onResponse(T response);
    }
}
