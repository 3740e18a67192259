/*
 * Async reply: either a typed result or the exception that ended the call.
 */
package games.my.mrgs.coppa.internal.api;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
