/*
 * getInstance lazily creates one ActivityLifecycleWatcher under the class lock. The volatile field
 * plus the local copy give double-checked locking, so later calls read without locking. Subclasses
 * deliver events through the listener passed to setOnLifecycleListener.
 */
package games.my.mrgs.internal.lifecycle;

/**
 * The process-wide source of activity start and stop events.
 */
public abstract class LifecycleWatcher {

    private static volatile LifecycleWatcher instance;

    public static LifecycleWatcher getInstance() {
        LifecycleWatcher result = instance;
        if (result == null) {
            synchronized (LifecycleWatcher.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ActivityLifecycleWatcher();
                }
            }
        }
        return result;
    }

    public LifecycleWatcher() {
    }

    public abstract void setOnLifecycleListener(OnLifecycleListener listener);
}
