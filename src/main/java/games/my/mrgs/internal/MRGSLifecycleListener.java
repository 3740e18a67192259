/*
 * Lets a module learn when the app as a whole and each activity start and stop being visible.
 */
package games.my.mrgs.internal;

import android.app.Activity;

/**
 * App and activity visibility as MRGService reports it to the modules.
 */
public interface MRGSLifecycleListener {

    void onAppStart(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStop(Activity activity);
}
