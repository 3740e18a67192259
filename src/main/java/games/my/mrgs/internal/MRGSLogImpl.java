/*
 * Sends SDK log lines to Android logcat under the "MRGService" tag and copies them into a shared
 * MRGSLogBuffer that MRGSLogSender uploads. Verbose and debug output reaches logcat only when the
 * service is debuggable or the tag's level was enabled when the instance was built. Warnings and
 * errors are always printed. One lazily created instance owns the buffer, whose enabled flag gates
 * server upload.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGService;

public final class MRGSLogImpl {

    private static volatile MRGSLogImpl instance;

    /**
     * These flags are read once when the singleton is constructed, so changing the device log
     * level later has no effect until the process restarts.
     */
    private final boolean extVerbose = isLoggable("MRGService", Log.VERBOSE);
    private final boolean extDebug = isLoggable("MRGService", Log.DEBUG);
    private final boolean extDebugFunction = isLoggable("MRGService.function", Log.VERBOSE);
    private final MRGSLogBuffer logBuffer = new MRGSLogBuffer();

    MRGSLogImpl() {
    }

    /**
     * Double-checked locking on a volatile field.
     */
    public static MRGSLogImpl getInstance() {
        if (instance == null) {
            synchronized (MRGSLogImpl.class) {
                if (instance == null) {
                    instance = new MRGSLogImpl();
                }
            }
        }
        return instance;
    }

    void setSendToServerEnabled(boolean sendToServerEnabled) {
        logBuffer.setEnabled(sendToServerEnabled);
    }

    boolean isSendToServerEnabled() {
        return logBuffer.isEnabled();
    }

    MRGSLogBuffer getLogBuffer() {
        return logBuffer;
    }

    /**
     * Log.isLoggable throws for tags over the platform length limit on older Android and is
     * unavailable off-device, so any failure just means "not enabled".
     */
    private boolean isLoggable(String tag, int level) {
        try {
            return Log.isLoggable(tag, level);
        } catch (Throwable e) {
            return false;
        }
    }

    public void vp(String line) {
        v(line);
    }

    public void v(String line) {
        logVerbose(line, false);
    }

    private void logVerbose(String line, boolean ignoreBuffer) {
        if (!ignoreBuffer) {
            logBuffer.addLog(line);
        }
        // isDebuggable is checked on every call, so debug mode can change at run time, unlike the
        // ext* flags.
        if (MRGService.getInstance().isDebuggable() || extVerbose) {
            Log.v("MRGService", line);
        }
    }

    public void d(String line) {
        logBuffer.addLog(line);
        if (MRGService.getInstance().isDebuggable() || extDebug) {
            Log.d("MRGService", line);
        }
    }

    /**
     * Unlike v and d, errors and warnings reach logcat regardless of debug settings.
     */
    public void error(String line) {
        logBuffer.addLog(line);
        Log.e("MRGService", line);

    }

    public void error(Throwable e) {
        logBuffer.addLog(e.toString());
        Log.e("MRGService", e.getMessage(), e);
    }

    public void error(String line, Throwable e) {
        logBuffer.addLog(line);
        Log.e("MRGService", line + " " + e.getMessage(), e);
    }

    public void warning(String line) {
        logBuffer.addLog(line);
        Log.w("MRGService", line);
    }

    public void function() {
        logFunction(false);
    }

    public void function(boolean debugMode) {
        logFunction(debugMode);
    }

    private void logFunction(boolean debugMode) {
        // Building the stack trace costs time, so it is done only when one of the three switches
        // is on.
        if (MRGService.getInstance().isDebuggable() || debugMode || extDebugFunction) {
            StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
            // Frame 0 is logFunction and frame 1 is function, so index 3 names the method two
            // calls above function; a shallower stack would throw ArrayIndexOutOfBoundsException.
            int deep = 3;

            Log.d("MRGService.function", trace[deep].getClassName()
                    + "." + trace[deep].getMethodName()
                    + ":" + trace[deep].getLineNumber());
        }
    }

    public void printStackTrace(String s) {
        d("printStackTrace for function call: " + s);
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (st != null && st.length > 3) {
            // Skips the first three frames; each remaining frame goes through d, so it is also
            // buffered for upload.
            for (int i = 3; i < st.length; i++) {
                d(st[i].toString());
            }
        }
    }
}
