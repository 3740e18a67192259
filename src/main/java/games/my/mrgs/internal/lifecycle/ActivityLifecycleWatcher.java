/*
 * Forwards activity start and stop callbacks from the application to one listener that may be
 * attached later. If a start arrives before any listener is set, that activity is held and
 * replayed as soon as setOnLifecycleListener supplies a listener. Stops that arrive without a
 * listener are only logged. No events flow until registerActivityLifecycle has been called.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class ActivityLifecycleWatcher extends LifecycleWatcher {

    private static final String TAG = ActivityLifecycleWatcher.class.getSimpleName();

    private OnLifecycleListener lifecycleListener;
    /**
     * Holds only the latest start seen while no listener was set. A newer start overwrites an
     * older one, so at most one start is ever replayed.
     */
    private Activity missedOnStartEvent;

    public void registerActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(
                new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        ActivityLifecycleWatcher.this.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        ActivityLifecycleWatcher.this.onActivityStopped(activity);
                    }
                }
        );
    }

    private void onActivityStarted(Activity activity) {
        if (lifecycleListener != null) {
            Log.v(TAG, "onActivityStarted with activity: " + activity);
            lifecycleListener.onActivityStarted(activity);
        } else {
            Log.v(TAG, "onActivityStarted and the listener is null, activity: " + activity);
            // Only starts are kept for replay; a stop in the same period is dropped, so a replayed
            // activity may already be stopped.
            this.missedOnStartEvent = activity;
        }
    }

    private void onActivityStopped(Activity activity) {
        if (lifecycleListener != null) {
            Log.v(TAG, "onActivityStopped with activity: " + activity);
            lifecycleListener.onActivityStopped(activity);
        } else {
            Log.v(TAG, "onActivityStopped and the listener is null");
        }
    }

    @Override
    public void setOnLifecycleListener(OnLifecycleListener listener) {
        this.lifecycleListener = listener;
        sendMissedEvents();
    }

    /**
     * Runs after every listener assignment. Setting null keeps the pending start, and the slot is
     * cleared after delivery so the start is replayed only once.
     */
    private void sendMissedEvents() {
        if (lifecycleListener != null && missedOnStartEvent != null) {
            Log.v(TAG, "sendMissedEvents() with activity: " + missedOnStartEvent);
            this.lifecycleListener.onActivityStarted(missedOnStartEvent);
            this.missedOnStartEvent = null;
        }
    }
}
