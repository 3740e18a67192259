/*
 * Resets the SDK's process-wide singletons by reflection and then runs the init provider against
 * the Robolectric application, so that a test can start the SDK from the state a freshly started
 * process would have. newProcess clears the local backend first, then resets the service, the
 * lifecycle watcher, the transfer client and the settings, and attaches the provider last, once
 * everything it reads is back to its defaults. The private get and set helpers reach private
 * fields of the object they are given.
 */
package games.my.mrgs.internal;

import android.content.pm.ProviderInfo;

import backend.LocalBackend;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Tests share one process and so the SDK's singletons: this puts the SDK back to "not started",
 * points its hosts at the backend stand-in (cleared) and runs the init provider, as Android does
 * at a process start (Robolectric doesn't), so a test can start the SDK as a fresh process would.
 */
public final class SdkRestart {

    public static LocalBackend newProcess() {
        LocalBackend backend;
        try {
            backend = LocalBackend.get();
            // The backend is cleared before the SDK is touched. It is the same shared object that
            // is returned, so the caller can script answers and await requests on it.
            backend.reset();
            // getInstance hands back the process-wide service object, so every set below
            // overwrites the state that earlier tests left on that one object.
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            set(service, "params", null);
            set(service, "initialized", false);
            set(service, "appActive", false);
            set(service, "startedActivities", 0);
            set(service, "modulesManager", new MRGSModulesManager());
            ((Map<?, ?>) get(service, "delegates")).clear();
            set(LifecycleWatcher.getInstance(), "lifecycleListener", null);
            set(LifecycleWatcher.getInstance(), "missedOnStartEvent", null);
            // client is static, so it is written with a null target. The set helper can't be used
            // here because it needs an instance to find the field through.
            Field client = TransferManager.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, null);
            // The default settings object lives for the whole process, so its options, external
            // SDK options and XML parameters are emptied in place.
            MRGSSettings settings = MRGSSettings.getDefault();
            settings.setOptions(null);
            settings.getExtSdkOptions().clear();
            set(settings, "xmlParams", new HashMap<>());
        } catch (ReflectiveOperationException | IOException e) {
            // A renamed or missing field, or an IOException, fails the test at once as an
            // AssertionError, so callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
        // Android attaches the provider to the Application; Robolectric's controller would not.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.my.ifly.mrgsinitprovider";
        // ContentProvider.attachInfo calls the provider's onCreate, which is how the provider's
        // start-up code runs here with the Robolectric application as its context.
        new MRGSInitProvider().attachInfo(RuntimeEnvironment.getApplication(), info);
        return backend;
    }

    /**
     * getDeclaredField searches only the runtime class of target, not its superclasses, so a field
     * inherited from a parent throws NoSuchFieldException.
     */
    private static Object get(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * This has the same lookup rule as get. A primitive field such as startedActivities takes a
     * boxed value, which reflection unboxes on write.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
