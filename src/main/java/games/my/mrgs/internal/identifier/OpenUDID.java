/*
 * Produces one device identifier, caches it in memory, and hands it to each caller through a
 * Consumer. On a cache miss a single-thread executor tries the stored value, then the advertising
 * id, then the vendor id, then a generated id, rejecting unusable results. Advertising and vendor
 * ids are saved to OpenUDIDStorage, while the generated id is kept in user defaults. Results go
 * back on the UI thread when the request came from it.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves the OpenUDID in this order:
 * 1. Cached value from storage.
 * 2. Advertising id.
 * 3. Vendor id.
 * 4. Generated device id.
 */
public final class OpenUDID {

    @Nullable
    private static OpenUDID instance = null;
    @NonNull
    private static final String TAG = "OpenUDID";
    /**
     * Base unit of the timeout backoff in tryRetrieveInfo: retry n waits this many milliseconds
     * times n.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * One worker serializes lookups, so a request queued behind a slow first one finds openUDID
     * set at the re-check.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    @NonNull
    private final OpenUDIDStorage storage = new OpenUDIDStorage();

    @Nullable
    private MRGSPlatform platform;
    /**
     * Volatile so the fast path, which runs on the caller's thread, sees the value written by the
     * worker; once set, it is never cleared.
     */
    @Nullable
    private volatile String openUDID;

    private OpenUDID() {
    }

    @NonNull
    public static OpenUDID getInstance() {
        if (instance == null) {
            synchronized (OpenUDID.class) {
                if (instance == null) {
                    instance = new OpenUDID();
                }
            }
        }

        return instance;
    }

    public void setPlatform(@NonNull MRGSPlatform platform) {
        this.platform = platform;
    }

    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> result) {
        if (openUDID != null) {
            result.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, result);
        }
    }

    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull Consumer<String> result) {
        // Captured on the calling thread before submit, because inside the task it would always be
        // the worker thread.
        final boolean isUiThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            if (openUDID != null) {
                delegateResult(result, openUDID, isUiThread);
                return;
            }

            String tmp = storage.getOpenUDID();
            if (tmp != null && !IdClient.INVALID_IDS.contains(tmp)) {
                openUDID = tmp;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(result, openUDID, isUiThread);
                return;
            }

            // Both wrappers must have been initialized. Otherwise the caller gets null, nothing is
            // cached, and a later call starts over from the top.
            if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                delegateResult(result, null, isUiThread);
                return;
            }

            tmp = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(tmp) && !IdClient.INVALID_IDS.contains(tmp)) {
                openUDID = tmp;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(result, openUDID, isUiThread);
                return;
            }

            tmp = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(tmp) && !IdClient.INVALID_IDS.contains(tmp)) {
                openUDID = tmp;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(result, openUDID, isUiThread);
                return;
            }

            // Unlike the two branches above, nothing is written to OpenUDIDStorage here, so a new
            // process repeats the stored, advertising and vendor attempts before reaching this
            // fallback again.
            openUDID = generateDeviceId(context);
            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
            delegateResult(result, openUDID, isUiThread);
        });
    }

    @Nullable
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient idClient, int count) {
        String tag = idClient.getClass().getSimpleName();
        try {
            return idClient.getInfo(context).getId();
        } catch (TimeoutException e) {
            if (count < 3) {
                ++count;
                long timeout = RETRY_DELAY;
                MRGSThreadUtil.sleepSilently(timeout * count);
                return tryRetrieveInfo(context, idClient, count);
            }
            MRGSLog.error(tag + " Couldn't retrieve id, because of timeout", e);
            return null;
        } catch (Exception e) {
            MRGSLog.error(tag + " Couldn't retrieve id", e);
            return null;
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(tag + " didn't have dependencies", e);
            return null;
        }
    }

    private void delegateResult(@NonNull Consumer<String> result, String openUDID, boolean isUiThread) {
        if (isUiThread) {
            MRGSThreadUtil.invokeInUiThread(() -> result.accept(openUDID));
        } else {
            result.accept(openUDID);
        }
    }

    @NonNull
    public String generateDeviceId(@NonNull Context context) {
        // A null platform, meaning setPlatform was never called, takes the default branch.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        // An id already stored under this user-defaults key wins, so the fallback stays the same
        // across runs.
        String deviceId = MRGS.getUserDefaults("OpenUdid", null);
        if (deviceId == null) {
            // getAndroidId turns a null setting into an empty string, whose length of 0 fails the
            // length test below, so that case also gets a random UUID.
            String androidId = getAndroidId(context);
            // A known duplicated or too short android id is replaced with a random one
            if (androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
                deviceId = UUID.randomUUID().toString();
            } else {
                deviceId = androidId;
            }

            MRGS.setUserDefaults("OpenUdid", deviceId);
        }

        return deviceId;
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        // Facebook Cloud never reads android_id: a random UUID is made once and then reused from
        // the fbid user default.
        String deviceId = MRGS.getUserDefaults("fbid", null);
        if (deviceId == null) {
            final UUID uuid = UUID.randomUUID();
            deviceId = uuid.toString();
            MRGS.setUserDefaults("fbid", deviceId);
        }
        return deviceId;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return androidId != null ? androidId : "";
    }
}
