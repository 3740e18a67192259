/*
 * Abstract view of the game as the SDK reports it: its project id and secret, package, version and
 * build. It is reached through one lazily created MRGSApplicationImpl.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The game as the SDK reports it: its project id and secret, package, version and build.
 */
public abstract class MRGSApplication {

    /**
     * The holder class is initialised on the first getInstance call, which makes creation lazy and
     * thread-safe under class-loading rules.
     */
    private static final class Holder {
        static final MRGSApplication INSTANCE = new MRGSApplicationImpl();
    }

    public static MRGSApplication getInstance() {
        return Holder.INSTANCE;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationBundleName();

    public abstract String getApplicationVersion();

    public abstract int getApplicationBuild();
}
