/*
 * Receives one outcome of a request: the response or the error.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

public interface Callback<T> {
    void onResponse(@NonNull Response<T> response);

    void onFailure(@NonNull Throwable error);
}
