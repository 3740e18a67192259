/*
 * Holds one process-wide advertising-id source and forwards every IdClient call to a delegate
 * chosen by platform. init picks the delegate, then starts a background getInfo whose result is
 * discarded. Until init runs, getId returns null, hasId returns false and isInitialized returns
 * false. OpenUDID checks isInitialized before asking this client for an id.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class AdvertisingIdClientWrapper implements IdClient {

    @Nullable
    private static AdvertisingIdClientWrapper instance;
    @NonNull
    private static final String TAG = "AdvertisingIdClientWrapper";

    @NonNull
    public static IdClient getClient() {
        // Double-checked lazy creation: the re-read inside the lock stops two threads that both
        // saw null from each creating a wrapper.
        AdvertisingIdClientWrapper result = instance;
        if (result == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                result = instance;
                if (result == null) {
                    result = new AdvertisingIdClientWrapper();
                    instance = result;
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        // True once init has assigned any delegate; a NoneIdClient still counts as initialized.
        return ((AdvertisingIdClientWrapper) getClient()).advertisingIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform) {
        MRGSLog.function();
        AdvertisingIdClientWrapper client = (AdvertisingIdClientWrapper) getClient();
        // A second init replaces the delegate, and the delegate must be assigned before update,
        // which reads it from a background thread.
        client.advertisingIdClient = createInstance(platform);
        client.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Huawei has its own client, Facebook Cloud gets one that never has an id, and every other
        // platform, ANDROID included, uses the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    @Nullable
    private IdClient advertisingIdClient;

    AdvertisingIdClientWrapper() {
    }

    @Nullable
    @Override
    public String getId() {
        IdClient client = advertisingIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public boolean hasId() {
        IdClient client = advertisingIdClient;
        return client != null && client.hasId();
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    AdvertisingIdClientWrapper.this.getInfo(context);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
