/*
 * Wraps Java reflection to load optional classes by name, create instances, and read or invoke
 * members without compile-time dependencies. Class lookups go through a shared name-to-Class
 * cache. Failures are logged and turned into null results, or rethrown as RuntimeException when
 * THROW_EXCEPTIONS is set. getField and the argument-count check in invokeMethod ignore that flag.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class MRGSReflection {

    /**
     * False by default, so callers get null or an empty Instance instead of an exception.
     */
    static boolean THROW_EXCEPTIONS;

    static class ReflectionCache {
        /**
         * Hashtable synchronises each call, but containsKey then get is not atomic; concurrent
         * misses may both call Class.forName and store the same class.
         */
        private static final Map<String, Class> CLASS_CACHE = new Hashtable();

        static Class<?> getClass(String name) throws ClassNotFoundException {
            if (CLASS_CACHE.containsKey(name)) {
                return CLASS_CACHE.get(name);
            } else {
                // Only found classes are cached; a ClassNotFoundException leaves no entry, so each
                // lookup of a missing class calls forName again.
                Class clazz = Class.forName(name);
                CLASS_CACHE.put(name, clazz);
                return clazz;
            }
        }
    }

    /**
     * Class.forName also initialises the class, so static initialisers run here, and Errors they
     * raise are not caught.
     */
    public static boolean isClassExists(String className) {
        try {
            ReflectionCache.getClass(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static Object getStaticField(String className, String fieldName) {
        try {
            Class<?> cl = ReflectionCache.getClass(className);
            // getField sees only public fields, including inherited ones; get(null) works only for
            // static fields.
            Field f = cl.getField(fieldName);
            return f.get(null);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, fieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns an Instance even on failure; check getOriginalInstance for null.
     */
    public static MRGSReflection.Instance createInstance(String className) {
        Instance instance = new Instance();
        try {
            instance.create(ReflectionCache.getClass(className));
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static Instance createDeclaredInstance(String className) {
        Instance instance = new Instance();
        try {
            // Unlike createInstance, this reaches private no-arg constructors via
            // getDeclaredConstructor and setAccessible.
            instance.createDeclared(ReflectionCache.getClass(className));
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static <T> T getField(Object target, String fieldName) {
        try {
            // getDeclaredField looks only at the runtime class itself, not superclasses, and
            // bypasses access checks. A null target throws inside the try, and the catch then
            // throws NullPointerException again on target.getClass().
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // Unchecked cast: a wrong T fails only where the caller uses the result.
            return (T)field.get(target);
        } catch (Throwable e) {
            e.printStackTrace();
            MRGSLog.error(String.format("[REFLECTION] Fail get field %s.%s via reflection", target.getClass().getName(), fieldName), e);
        }
        return null;
    }

    public static class Instance {

        private Object mInstance = null;

        Instance() {
        }

        public Object getOriginalInstance() {
            return mInstance;
        }


        private void create(Class<?> cl) throws IllegalAccessException, InstantiationException {
            mInstance = cl.newInstance();
        }

        private void createDeclared(Class<?> cl)
                throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Constructor<?> c = cl.getDeclaredConstructor();
            c.setAccessible(true);
            mInstance = c.newInstance();
        }

        public Object invokeMethod(String method, Class<?>[] types, Object... params) {
            // The count check runs even when THROW_EXCEPTIONS is false. null params skip it, and
            // null types with non-null params throw NullPointerException.
            if (params != null && params.length != types.length) {
                throw new RuntimeException(
                        String.format("Number of passed types (%d) does not match number of passed arguments (%d)", types.length, params.length));
            }

            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", method));
                return null;
            }

            try {
                Class<?> cl = mInstance.getClass();
                // getMethod matches exact parameter types among public methods, so types must name
                // declared types, e.g. int.class, not Integer.class.
                Method m = cl.getMethod(method, types);
                return m.invoke(mInstance, params);
            } catch (Exception e) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), method), e);
                if (THROW_EXCEPTIONS) {
                    throw new RuntimeException(e);
                } else {
                    return null;
                }
            }
        }
    }

}
