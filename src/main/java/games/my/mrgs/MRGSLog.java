/*
 * Gives the SDK static logging calls. Each call fetches the shared MRGSLogImpl instance and hands
 * the call to it unchanged, so callers never hold a logger. Formatting, levels and output are all
 * decided in MRGSLogImpl.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * Static logging facade over {@link MRGSLogImpl}.
 */
public final class MRGSLog {

    /**
     * Static calls only; no instance is ever made.
     */
    private MRGSLog() {
    }

    public static void v(String line) {
        MRGSLogImpl.getInstance().v(line);
    }

    public static void vp(String line) {
        MRGSLogImpl.getInstance().vp(line);
    }

    public static void d(String line) {
        MRGSLogImpl.getInstance().d(line);
    }

    public static void error(String line) {
        MRGSLogImpl.getInstance().error(line);
    }

    /**
     * The three error overloads match MRGSLogImpl's overloads one for one.
     */
    public static void error(Throwable e) {
        MRGSLogImpl.getInstance().error(e);
    }

    public static void error(String line, Throwable e) {
        MRGSLogImpl.getInstance().error(line, e);
    }

    public static void warning(String line) {
        MRGSLogImpl.getInstance().warning(line);
    }

    public static void function() {
        MRGSLogImpl.getInstance().function();
    }

    public static void function(boolean debugMode) {
        MRGSLogImpl.getInstance().function(debugMode);
    }

    public static void printStackTrace(String s) {
        MRGSLogImpl.getInstance().printStackTrace(s);
    }
}
