/*
 * Collects privacy wrappers for the third-party SDKs found in the app and passes consent changes
 * on to each of them. The constructor probes the IronSource wrapper first. It then walks every
 * Adapters entry in declaration order, creating each wrapper it does not skip by reflection and
 * keeping it only when its SDK reports as present. allowShareData and preventShareData then call
 * the same method on every kept wrapper, in the order they were added.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";

    /**
     * Filled only during construction, and only with wrappers whose isLibraryExists returned true,
     * so later consent calls never reach an absent SDK.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(Activity activity) {
        // iron source is prime adapter, check this firstly
        PrivacyLibrary ironSource = new IronSourcePrivacy(activity);
        if (ironSource.isLibraryExists()) {
            privacies.add(ironSource);
        }
        // Passes IronSource presence along so the loop can skip networks that IronSource already
        // covers through its own adapter class.
        prepareOtherPrivacyLibs(activity, ironSource.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(Activity activity, boolean isIronSourceExists) {
        for (Adapters adapter : Adapters.values()) {
            // MyTarget is always created and checked, whatever IronSource reports. A missing
            // MyTarget wrapper is dropped without the "not found" log.
            if (adapter == Adapters.MY_TARGET) {
                // mytarget privacy lib does not depend on iron source build
                PrivacyLibrary mytarget = createPrivacyLib(adapter.privacyClass, activity);
                if (mytarget != null) {
                    if (mytarget.isLibraryExists()) {
                        privacies.add(mytarget);
                    }
                }
            } else {
                // other adapters are skipped when iron source already provides an adapter for them
                if (isIronSourceExists && isIronSourceAdapterExists(adapter.name)) {
                    MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
                } else {
                    PrivacyLibrary library = createPrivacyLib(adapter.privacyClass, activity);
                    if (library != null) {
                        if (library.isLibraryExists()) {
                            privacies.add(library);
                        } else {
                            MRGSLog.vp(TAG + " " + adapter.name + " not found");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a wrapper through its constructor that takes exactly one Activity. Any reflection
     * failure, such as no such constructor, is logged and yields null, which callers treat as not
     * available.
     */
    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> privacyClass, Activity activity) {
        PrivacyLibrary result = null;
        try {
            Class[] param = new Class[] {Activity.class};
            Object[] args = new Object[] {activity};
            result = (PrivacyLibrary) privacyClass.getDeclaredConstructor(param).newInstance(args);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return result;
    }

    private boolean isIronSourceAdapterExists(String name) {
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        // For example "AdMob" gives "com.ironsource.adapters.admob.AdMobAdapter": the lower-cased
        // name forms the package and the original casing forms the class name. Locale.ENGLISH
        // keeps the lower-casing independent of the device locale.
        String fullName = "com.ironsource.adapters." + lowerName + "." + name + "Adapter";
        boolean check = MRGSReflection.isClassExists(fullName);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (check ? " FOUND: " : " NOT FOUND: ") + fullName);
        return check;
    }

    public void allowShareData() {
        MRGSLog.function();
        for (PrivacyLibrary adapter : privacies) {
            adapter.allowShareData();
        }
    }

    public void preventShareData() {
        MRGSLog.function();
        for (PrivacyLibrary adapter : privacies) {
            adapter.preventShareData();
        }
    }


    /**
     * Maps a name, used for the IronSource adapter lookup and for logging, to its privacy wrapper
     * class. Entry order is the order in which wrappers are tried and later notified.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST("Chartboost", ChartboostPrivacy.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE("Vungle", VunglePrivacy.class);

        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }

}
