/*
 * Carries the possibly null result of a successful request to Callback.onResponse.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;

public final class Response<T> {
    @Nullable
    private final T data;

    public Response(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
