/*
 * Answers the application questions of MRGSApplication: project id and secret from the service
 * params, bundle name, version name and build code from the package. It also writes the encoded
 * first-start record.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.util.UUID;

/**
 * Reads the project from the latest service params, so a process the OS started sees it too,
 * and the package from the package manager. One session id lives as long as the process.
 */
public final class MRGSApplicationImpl extends MRGSApplication {

    /**
     * Created with the object and never changed.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public String getSessionId() {
        return sessionId;
    }

    private MRGServiceParams params() {
        Context context = MRGService.getAppContext();
        // With a context, the settings are read again through latestOptions; without one, the
        // options already held are used, and these can be null.
        return context != null ? MRGSSettings.getDefault().latestOptions(context) : MRGSSettings.getDefault().getOptions();
    }

    @Override
    public String getAppId() {
        MRGServiceParams params = params();
        // Returns null when no params are available; getAppSecret behaves the same.
        return params != null ? params.getAppId() : null;
    }

    @Override
    public String getAppSecret() {
        MRGServiceParams params = params();
        return params != null ? params.getAppSecret() : null;
    }

    @Override
    public String getApplicationBundleName() {
        // Unlike the getters above, this one needs the app context to be set.
        return MRGService.getAppContext().getPackageName();
    }

    @Override
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : null;
    }

    @Override
    public int getApplicationBuild() {
        PackageInfo info = packageInfo();
        // Returns 0 when the package info cannot be read, just as the version name becomes null.
        return info != null ? info.versionCode : 0;
    }

    /**
     * At the first start only: stores when the application was registered, archived and encoded
     * as the application info ("MRGServiceApplication") is read.
     */
    void saveRegisterTime() {
        // Runs only when no "MRGServiceApplication" value is stored, so the register time is
        // written once and later starts keep it.
        if (MRGS.getUserDefaults("MRGServiceApplication", null) == null) {
            MRGSMap info = new MRGSMap();
            info.put("applicationRegisterTime", MRGS.timeUnix());
            // The JSON bytes are encoded with the key built from PASTEBOARD_ENCRYPT_APPLICATIONS,
            // then Base64-encoded so they can be stored as a string.
            byte[] data = MRGS.encode(info.asJsonString().getBytes(),
                    MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
            MRGS.setUserDefaults("MRGServiceApplication", Base64.encodeToString(data, Base64.DEFAULT));
        }
    }

    private PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        try {
            // Flags 0 asks for the basic package info only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("MRGSApplication couldn't read the package info", e);
            return null;
        }
    }
}
