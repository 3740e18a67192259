/*
 * Static helpers that read the advertising and vendor identifiers through their client wrappers,
 * treating null or any entry of IdClient.INVALID_IDS as absent. They also report network
 * reachability and test-device status, turning any exception into false.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;

public final class DeviceUtils {
    /**
     * Nothing is cached here, so getAdvertisingId and hasAdvertisingId each query the client
     * separately; the vendor pair works the same way.
     */
    public static String getAdvertisingId() {
        String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
        if (advertisingId == null || IdClient.INVALID_IDS.contains(advertisingId)) {
            return null;
        }

        return advertisingId;
    }

    public static boolean hasAdvertisingId() {
        String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
        return advertisingId != null && !IdClient.INVALID_IDS.contains(advertisingId);
    }

    public static String getVendorId() {
        String vendorId = VendorIdClientWrapper.getClient().getId();
        if (vendorId == null || IdClient.INVALID_IDS.contains(vendorId)) {
            return null;
        }

        return vendorId;
    }

    public static boolean hasVendorId() {
        String vendorId = VendorIdClientWrapper.getClient().getId();
        return vendorId != null && !IdClient.INVALID_IDS.contains(vendorId);
    }

    /**
     * Any exception from the device lookup yields false, so callers treat a failure as having no
     * network.
     */
    public static boolean isNetworkAvailable() {
        try {
            return MRGSDevice.getInstance().getReachability() != MRGSDevice.NOT_REACHABLE;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isTestDevice() {
        try {
            return MRGService.getInstance().isTestDevice();
        } catch (Exception ignored) {
            return false;
        }
    }
}
