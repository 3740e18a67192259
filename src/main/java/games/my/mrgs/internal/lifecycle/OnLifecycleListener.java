/*
 * Receives the activity start and stop events that a LifecycleWatcher reports.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

public interface OnLifecycleListener {

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
