/*
 * Gives modules empty defaults for all four lifecycle hooks, so a subclass overrides only those it
 * needs.
 */
package games.my.mrgs.internal;

import android.app.Activity;

public abstract class MRGSLifecycleModule implements MRGSLifecycleListener, MRGSModule {

    @Override
    public void onAppStart(Activity activity) {}

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    @Override
    public void onAppStop(Activity activity) {}

}
