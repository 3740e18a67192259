/*
 * Resolves Game Center settings either from the module parameter objects or from the JSON
 * configuration, and prefers a GameCenterParams object when one was supplied.
 */
package games.my.mrgs.gc;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

final class GCUtils {
    public static MRGSExternalSDKParams.GameCenterParams findParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            Map<String, JSONObject> jsonParams) {
       // The JSON section is keyed "MRGSGameCenter". When it is absent, get returns null and
       // parseGameCenter returns null, so callers must handle a null result.
       return (moduleParams.containsKey(MRGSExternalSDKParams.GameCenterParams.class))
                ? (MRGSExternalSDKParams.GameCenterParams)
                moduleParams.get(MRGSExternalSDKParams.GameCenterParams.class)
                : parseGameCenter(jsonParams.get("MRGSGameCenter"));
    }

    static MRGSExternalSDKParams.GameCenterParams parseGameCenter(JSONObject json) {
        if (json != null) {
            MRGSExternalSDKParams.GameCenterParams gCParams = MRGSExternalSDKParams.GameCenterParams.init();
            // Only testMode is read from the section; a missing value becomes false.
            final boolean testMode = json.optBoolean("testMode", false);
            gCParams.setTestMode(testMode);
            return gCParams;
        }
        return null;
    }

}
