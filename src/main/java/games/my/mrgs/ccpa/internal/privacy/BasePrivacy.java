/*
 * Base for the per-SDK adapters: allowShareData and preventShareData both lead into one
 * setSale(boolean), which each subclass maps to its own SDK's setting.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Method;

/**
 * Keeps the application context; the reflective helpers serve SDKs that are reached by name.
 */
public abstract class BasePrivacy implements PrivacyLibrary {
    protected final Context context;

    BasePrivacy(Activity activity) {
        // Only the application context is kept, so no Activity is referenced after construction.
        this.context = activity.getApplicationContext();
    }

    protected static boolean exists(String className) {
        return MRGSReflection.isClassExists(className);
    }

    /**
     * Calls a public method on target, or a static one when target is a class name; failures are
     * logged and give null.
     */
    protected static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            // getMethod finds public methods only, including inherited ones, and needs the exact
            // parameter types; a static call passes null as the receiver.
            Class<?> cls = target instanceof String ? Class.forName((String) target) : target.getClass();
            Method m = cls.getMethod(method, types);
            return m.invoke(target instanceof String ? null : target, args);
        } catch (Throwable e) {
            MRGSLog.error("MRGSCCPA cannot call " + method + " on " + target, e);
            // A successful call to a void method also returns null, so null alone does not signal
            // failure.
            return null;
        }
    }

    @Override
    public void allowShareData() {
        setSale(true);
    }

    @Override
    public void preventShareData() {
        setSale(false);
    }

    /**
     * allowed is false for "do not sell".
     */
    abstract void setSale(boolean allowed);
}
