/*
 * Keeps the current remote config, loading it from RemoteConfigStorage on first use and replacing
 * it when a server reply arrives. updateConfig asks the service API for a config, and
 * uploadFinished, called as a transfer delegate, pulls out the response object, builds an
 * MRGSConfig, then stores it and notifies listeners in that order under this object's lock.
 * Failures are only logged, so the previous config stays in effect.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    /**
     * Null until the first read from storage or the first update, and a missing or unreadable
     * stored file leaves it null, so the next getLatestConfig tries the read again.
     */
    private MRGSConfig config = null;
    /**
     * Sent with each updateConfig request.
     */
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {
    }

    @Override
    public MRGSConfig getLatestConfig() {
        // Storage is read only while no config is held, and once one is set later calls return it
        // without locking.
        MRGSConfig localConfig = this.config;
        if (localConfig == null) {
            synchronized (this) {
                localConfig = this.config;
                if (localConfig == null) {
                    this.config = localConfig = storage.read();
                }
            }
        }
        return localConfig;
    }

    public void setMobTrackingEnabled(boolean enabled) {
        isMobTrackingEnabled = enabled;
    }

    public void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        if (listener != null) {
            // Listeners stay in the order added and duplicates are kept, so one added twice is
            // called twice.
            listeners.add(listener);
        }
    }

    public void updateConfig() {
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    private void setConfig(MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            // Saving comes before notifying, so listeners run after the new config is on disk and
            // while this object is still locked.
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig() {
        if (config != null) {
            storage.write(config);
        }
    }

    private void notifyUpdate() {
        if (config != null) {
            // Iterates over a copy, so a listener may add listeners without disrupting this loop.
            for (OnUpdateConfigListener listener : new ArrayList<>(listeners)) {
                listener.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        MRGSMap map = MRGSJson.mapWithString(response);

        // A reply that doesn't parse or has no action key is ignored without reaching
        // uploadFailed.
        if (map == null || map.valueForKey("action") == null) {
            return;
        }

        if (!map.containsKey("response")) {
            uploadFailed(null, "response is null", params);
            return;
        }

        MRGSMap configMap = (MRGSMap) map.get("response");

        // An empty response object counts as a failure, so a config with no keys never replaces
        // the current one.
        if (configMap == null || configMap.isEmpty()) {
            uploadFailed(null, "response is null", params);
            return;
        }

        try {
            JSONObject json = new JSONObject(configMap.asJsonString());
            MRGSConfig config = MRGSConfig.from(json);
            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());

        } catch (JSONException e) {
            // JSON errors go through uploadFailed, which only logs them.
            uploadFailed(null, e.getMessage(), params);
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String errorDescription, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + errorDescription);
    }
}
