/*
 * Entry point to the remote config. getInstance creates one RemoteConfigImpl on first use with
 * double-checked locking, and the volatile field makes the finished instance visible to other
 * threads.
 */
package games.my.mrgs.internal.config;

public abstract class MRGSRemoteConfig {

    public static final String TAG = "MRGSRemoteConfig";

    private static volatile MRGSRemoteConfig instance;

    public static MRGSRemoteConfig getInstance() {
        MRGSRemoteConfig localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSRemoteConfig.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RemoteConfigImpl();
                }
            }
        }
        return localInstance;
    }

    public abstract MRGSConfig getLatestConfig();

    public interface OnUpdateConfigListener {

        void onConfigUpdated(MRGSConfig config);
    }
}
