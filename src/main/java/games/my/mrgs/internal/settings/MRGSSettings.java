/*
 * Holds process-wide MRGS configuration through one shared default instance. readXmlConfig parses
 * the asset MRGService.xml, which must have an MRGService root whose first child is Options and
 * whose next is ExternalSDK, and stores the service params and the per-SDK attribute maps. Service
 * params can also be set in code and saved to shared preferences, encoded then Base64'd, by
 * saveSettings. latestOptions restores them lazily from there when nothing is held in memory.
 * Module params supplied by the app are kept separately, keyed by class.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MRGSSettings {

    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String TAG = MRGSSettings.class.getSimpleName();

    /**
     * Keyed by concrete class, so only one params object per module type is kept, and a later
     * entry of the same class replaces an earlier one.
     */
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();

    /**
     * Replaced only when the ExternalSDK section parses; if parsing fails earlier, the previous
     * map stays.
     */
    private Map<String, JSONObject> xmlParams = new HashMap<>();

    @Nullable
    private MRGServiceParams serviceParams;

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    MRGSSettings() {

    }

    /**
     * Parse the xml config
     */
    public boolean readXmlConfig(@NonNull Context context, @Nullable String developerId, @Nullable String projectId, boolean isCheckPlatform) {
        // An IOException, such as a missing asset, is logged at debug level; any other throwable
        // is logged as an error. Both cases return false.
        try {
            InputStream xmlConfig = context.getAssets().open("MRGService.xml");
            return parse(xmlConfig, developerId, projectId, isCheckPlatform);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the MRGService.xml - " + e.getMessage());
        } catch (Throwable throwable) {
            MRGSLog.error(TAG + " MRGService.xml other error - " + throwable.getMessage());
        }
        return false;
    }

    private boolean parse(@NonNull InputStream xmlConfig, @Nullable String developerId, @Nullable String projectId, boolean isCheckPlatform) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new InputStreamReader(xmlConfig));

        try {
            // Moves to the root element, which must be MRGService, then to its first child, which
            // OptionsXmlDeserializer requires to be Options.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "MRGService");

            parser.nextTag();

            serviceParams = OptionsXmlDeserializer.newInstance(developerId, projectId, isCheckPlatform)
                    .deserialize(parser);

            // After the Options end tag, the next tag must start ExternalSDK. If it does not,
            // parse returns false even though serviceParams has already been replaced.
            parser.nextTag();
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);

        } catch (Exception e) {
            MRGSLog.error(e);
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", e.getLocalizedMessage());
            return false;

        } finally {
            // The stream is closed on both the success and the failure path. An IOException from
            // close propagates up to readXmlConfig.
            xmlConfig.close();
        }

        return true;
    }

    /**
     * @return MRGS configuration from the XML.
     */
    @Nullable
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    @Nullable
    public MRGServiceParams latestOptions(@NonNull Context context) {
        // Checks the field without locking first, then checks again under the lock, so that only
        // one thread reads preferences. When the stored value is absent or unreadable, the result
        // stays null and every later call retries the read.
        MRGServiceParams result = serviceParams;
        if (result == null) {
            synchronized (this) {
                result = serviceParams;
                if (result == null) {
                    result = serviceParams = readLatestOptions(context);
                }
            }
        }
        return result;
    }

    @Nullable
    private MRGServiceParams readLatestOptions(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MRGService", Context.MODE_PRIVATE);
        String params = prefs.getString("service_params", null);
        if (MRGSStringUtils.isEmpty(params)) {
            return null;
        }
        // Reverses saveSettings: Base64 decode first, then MRGS.decode with the same key string.
        byte[] bytes = MRGS.decode(Base64.decode(params, Base64.DEFAULT),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        try {
            // Malformed JSON is logged and gives null instead of an exception.
            return MRGServiceParams.from(new JSONObject(new String(bytes)));
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " +e);
            return null;
        }
    }

    /**
     * Apply configuration
     */
    public void setOptions(@Nullable MRGServiceParams params) {
        serviceParams = params;
    }

    /**
     * @return Settings for external SDK collected from application code
     */
    @NonNull
    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        return modulesParams;
    }

    /**
     * Apply settings for external SDKs
     */
    public void setExtSdkOptions(@Nullable List<MRGSModuleParams> params) {
        // A null or empty list leaves the existing module params untouched.
        if (params == null || params.isEmpty()) {
            return;
        }
        for (MRGSModuleParams param : params) {
            if (param != null) {
                // Null entries are skipped. With two entries of the same class, the later one
                // wins.
                modulesParams.put(param.getClass(), param.copy());
            }
        }
    }

    /**
     * @return data for external SDK collected from application xml
     */
    @NonNull
    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    public void saveSettings(@NonNull Context context) {
        // Nothing is written when no params are held, so any previously stored value stays.
        if (serviceParams != null) {
            try {
                String parse = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                // Chain: params to JSON text, bytes, MRGS.encode with the key, then Base64.
                // readLatestOptions undoes these steps in reverse order, and apply writes the
                // preference asynchronously.
                byte[] bytes = MRGS.encode(serviceParams.toJson().toString().getBytes(),
                        parse.getBytes());
                String parsedParams = Base64.encodeToString(bytes, Base64.DEFAULT);
                context.getSharedPreferences("MRGService", Context.MODE_PRIVATE)
                        .edit()
                        .putString("service_params", parsedParams)
                        .apply();
            } catch (JSONException e) {
                MRGSLog.d("MRGService#saveSettings: "+e);
            }

        }
    }
}
