/*
 * MyGamesSupportRepository returns one from auth and disposes it by clearing its callback.
 */
package games.my.mrgs.support.internal.api;

/**
 * A running request; after dispose() its callback is not called.
 */
public interface Disposable {
    void dispose();

    boolean isDisposed();
}
