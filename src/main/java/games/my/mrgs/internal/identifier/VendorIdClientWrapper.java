/*
 * Keeps one process-wide vendor-id source and forwards each IdClient call to a delegate picked
 * from the platform passed to init. init assigns the delegate, then starts a background getInfo
 * whose result is discarded, so failures only reach the verbose log. Before init, getId is null,
 * hasId is false and isInitialized is false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public class VendorIdClientWrapper implements IdClient {

    @Nullable
    private static VendorIdClientWrapper instance;
    @NonNull
    private static final String TAG = "VendorIdClientWrapper";

    @NonNull
    public static IdClient getClient() {
        VendorIdClientWrapper result = instance;
        if (result == null) {
            synchronized (VendorIdClientWrapper.class) {
                // Re-read under the lock so two threads that both saw null create only one
                // wrapper.
                result = instance;
                if (result == null) {
                    result = new VendorIdClientWrapper();
                    instance = result;
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform) {
        MRGSLog.function();
        VendorIdClientWrapper client = (VendorIdClientWrapper) getClient();
        client.vendorIdClient = createInstance(platform);
        client.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Only ANDROID gets the Google vendor client. Unlike the advertising wrapper, every
        // platform other than ANDROID and HUAWEI, FACEBOOK_CLOUD included, gets a client that
        // never has an id.
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        } else {
            return new NoneIdClient();
        }
    }

    @Nullable
    private IdClient vendorIdClient;

    VendorIdClientWrapper() {
    }

    @Nullable
    @Override
    public String getId() {
        IdClient client = vendorIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public boolean hasId() {
        IdClient client = vendorIdClient;
        return client != null && client.hasId();
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Requires init to have run, since the delegate is only assigned there.
        return vendorIdClient.getInfo(context);
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    VendorIdClientWrapper.this.getInfo(context);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
