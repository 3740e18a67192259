/*
 * Implementers get two calls that take no arguments and return nothing.
 */
package games.my.mrgs.billing;

/**
 * Backend that follows the app's start and stop.
 */
interface OnLifecycleListener {
    void onStart();

    void onStop();
}
