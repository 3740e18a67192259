package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Tests share one process, as the SDK's singletons do: this puts the SDK back to "not started",
 * so a test can start it with its own params as a fresh process would.
 */
public final class SdkRestart {

    public static void reset() {
        try {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            set(service, "params", null);
            set(service, "initialized", false);
            set(service, "appActive", false);
            set(service, "startedActivities", 0);
            set(service, "modulesManager", new MRGSModulesManager());
            ((Map<?, ?>) get(service, "delegates")).clear();
            MRGSSettings settings = MRGSSettings.getDefault();
            settings.setOptions(null);
            settings.getExtSdkOptions().clear();
            set(settings, "xmlParams", new HashMap<>());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
