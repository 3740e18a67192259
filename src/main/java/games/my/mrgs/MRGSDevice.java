/*
 * Reports facts about the device and the app as plain values, read fresh on every call from the
 * Android context that MRGService stores, from the default locale and time zone, and from Build.
 * One eager instance is shared, and nothing is cached, so results follow system changes between
 * calls.
 */
package games.my.mrgs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import games.my.mrgs.internal.identifier.OpenUDID;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device as the SDK reports it: its id, network, locale, system and screen.
 */
public final class MRGSDevice {

    /**
     * Codes that getReachability returns.
     */
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WIFI = 1;
    public static final int REACHABLE_VIA_WWAN = 2;

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice getInstance() {
        return instance;
    }

    private MRGSDevice() {
    }

    /**
     * The id goes to the callback once resolved; null before MRGService was started.
     */
    public void getOpenUDID(CallbackOpenUDID callback) {
        OpenUDID.getInstance().retrieveOpenUDID(MRGService.getAppContext(), callback::result);
    }

    public int getReachability() {
        // Needs MRGService to have stored its context first. A missing connectivity service falls
        // through to NOT_REACHABLE below.
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        // Any connected network that is not Wi-Fi, mobile or otherwise, is reported as
        // REACHABLE_VIA_WWAN.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getSystemName() {
        return "Android";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Width and height are in pixels, taken from the display metrics of the application resources.
     */
    public int getApplicationWidth() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getApplicationHeight() {
        return MRGService.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }
}
