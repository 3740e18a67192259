/*
 * Plugs the Game Center into the MRGS module lifecycle. init reads the test-mode setting, creates
 * the MRGSGameCenter and registers this module as the transfer-manager delegate for the action
 * that matches that mode. Server replies and failures then reach the data provider through
 * uploadFinished and uploadFailed, and each onStart asks the provider to load data.
 */
package games.my.mrgs.gc;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGameCenterModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private MRGSGameCenter gameCenter;

    public String getBuild() {
        return String.valueOf(11362);
    }

    @Override
    public String getName() {
        return MRGSModules.GAME_CENTER.moduleName;
    }


    public String getVersion() {
        return "6.0.0-a02";
    }

    @Override
    public String getVersionString() {
        // Joins the version and the build with a colon.
        return getVersion() + ":" + getBuild();
    }


    @Override
    public void uploadFinished(String response, MRGSMap requestParams) {
        // A reply that cannot be parsed is dropped, only a map under "response" goes to
        // proceedData, and nothing happens before init has created gameCenter.
        MRGSMap serverResponse = MRGSJson.mapWithString(response);
        if (serverResponse == null) {
            return;
        }
        if (serverResponse.containsKey("response")) {
            if (gameCenter != null) {
                Object gc = serverResponse.get("response");
                if (gc instanceof MRGSMap)
                    gameCenter.getDataProvider().proceedData((MRGSMap) gc);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap requestParams, String resultCode, MRGSMap details) {
        MRGSLog.error("MRGSGameCenterModule.uploadFailed error = " + resultCode);
        // The result code is logged and the provider is told that loading failed.
        if (gameCenter != null) gameCenter.getDataProvider().dataLoadingError();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> configurationParams) {
        MRGSIntegrationCheck.getInstance().gameCenterEnabled();
        MRGSExternalSDKParams.GameCenterParams gcParams = GCUtils.findParams(moduleParams, configurationParams);
        // When neither source gives params, normal mode is used.
        boolean isTestMode = gcParams != null && gcParams.isTestMode();
        gameCenter = new MRGSGameCenter(MRGService.getAppContext(), isTestMode);
        final MRGServiceImpl impl = ((MRGServiceImpl) service);
        // The delegate is registered under the test or the normal action name, so only replies for
        // that action come back here.
        String action = isTestMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter";
        impl.registerTransferManagerDelegate(action, this);
        // Always reports success.
        return true;
    }


    @Override
    public void onStart(Activity activity) {
        // Needs init to have run, since gameCenter is null before that; loadData(false) is called
        // on every activity start.
        gameCenter.getDataProvider().loadData(false);
    }
}
