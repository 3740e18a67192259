/*
 * Wires the showcase into the service lifecycle and its network replies. init takes the showcase
 * singleton and registers this module as the transfer delegate for two request names. The first
 * onAppStart starts a non-forced load. Upload results are filtered to showcase requests, parsed,
 * and passed to processContentCheck or onRequestFailure. Config updates are forwarded to the
 * showcase.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSShowcaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    private MRGSShowcaseImpl showcase;
    private boolean onAppStartCalled = false;

    @Override
    public boolean init(MRGService service,
                          MRGServiceParams serviceParams,
                          Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                          Map<String, JSONObject> configsMap) {
        MRGSIntegrationCheck.getInstance().showcaseEnabled();
        // The cast assumes the singleton is the MRGSShowcaseImpl shown here, because the module
        // calls its internal methods.
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // Replies for both request names come back through uploadFinished and uploadFailed below.
        serviceImpl.registerTransferManagerDelegate("iuas_check_campaign", this);
        serviceImpl.registerTransferManagerDelegate("iuas_test_campaign", this);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
    }

    public String getVersion() {
        return "6.0.0-a02";
    }

    public String getBuild() {
        return String.valueOf(11362);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    //region Activity
    @Override
    public void onAppStart(Activity activity) {
        // The flag limits the automatic load to the first app start; later starts rely on explicit
        // loadContent calls.
        if (showcase != null && !onAppStartCalled) {
            showcase.loadContent(false);
            onAppStartCalled = true;
        }
    }
    //endregion

    //region Uploader
    @Override
    public void uploadFinished(String responseString, MRGSMap request) {
        if (!isShowcaseRequest(request)) return;
        MRGSMap response = MRGSJson.mapWithString(responseString);
        // A reply that cannot be parsed or lacks a "response" key goes through uploadFailed with
        // null data, which clears the showcase's in-flight flag.
        if (response == null || !response.containsKey("response")) {
            uploadFailed(null, "Response is null", request);
            return;
        }
        if (showcase != null) {
            Object data = response.get("response");
            if (data instanceof MRGSMap) {
                showcase.processContentCheck((MRGSMap) data);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String cause, MRGSMap request) {
        if (!isShowcaseRequest(request)) return;
        if (showcase != null) {
            showcase.onRequestFailure(data, cause, request);
        }
    }

    private boolean isShowcaseRequest(MRGSMap request) {
        // A request counts as showcase-related only when its SENDING_PARAMS map has a non-null
        // "showcase" entry.
        return request != null && request.getFromPath("SENDING_PARAMS", "showcase") != null;
    }
    //endregion

    //region MRGSRemoteConfig.OnUpdateConfigListener
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        showcase.onConfigUpdated(config);
    }
    //endregion

}
