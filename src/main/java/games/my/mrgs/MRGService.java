package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's entry point; the instance is the internal implementation.
 */
public abstract class MRGService {

    private static volatile MRGService instance;
    private static volatile Context appContext;

    protected MRGService() {
        instance = this;
    }

    public static MRGService getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    protected static void setContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();
}
