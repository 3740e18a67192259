/*
 * Holds the single MRGService instance and the application context for the whole SDK. The static
 * init methods only pass the game's arguments on to start in the concrete MRGServiceImpl.
 * Everything that calls getAppContext relies on init having run first.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;

/**
 * The SDK's entry point: the game starts it once, with params in code or from
 * assets/MRGService.xml, and the modules found in the build start with it.
 */
public abstract class MRGService {

    /**
     * Null until setContext is called; volatile so that every thread sees the stored context.
     */
    private static volatile Context appContext;

    /**
     * The instance is created on the first getInstance call, through JVM class initialization,
     * with no locking here.
     */
    private static final class Holder {
        static final MRGService INSTANCE = new MRGServiceImpl();
    }

    public static MRGService getInstance() {
        return Holder.INSTANCE;
    }

    public static Context getAppContext() {
        return appContext;
    }

    protected static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Starts the SDK with params built in code; module params, if any, win over MRGService.xml.
     */
    public static void init(Context context, MRGServiceParams params, List<MRGSModuleParams> moduleParams) {
        ((MRGServiceImpl) getInstance()).start(context, params, moduleParams);
    }

    /**
     * Passes null as the module params.
     */
    public static void init(Context context, MRGServiceParams params) {
        init(context, params, null);
    }

    /**
     * Starts the SDK with the options and module settings of assets/MRGService.xml.
     */
    public static void init(Context context, String appId, String appSecret) {
        ((MRGServiceImpl) getInstance()).start(context, appId, appSecret);
    }

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();

    public abstract boolean isAppActive();

    public abstract Activity getCurrentActivity();
}
