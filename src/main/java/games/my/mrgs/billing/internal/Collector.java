package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Contract for asynchronous collectors that deliver a single result or an error.
 */
public interface Collector<Result> {

    interface ResultCallback<T> {
        void onSuccess(T data);
        void onFailed(MRGSError error);
    }
}
