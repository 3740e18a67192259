/*
 * Brings the SDK up once and then tracks whether the app is in the foreground. Both start
 * overloads lead into the params version. That version copies and saves the params, sets up the id
 * sources, wires the remote config as the "config" delegate and initialises the modules. Only then
 * does it mark the service initialised and tell MRGSTransferManager to drain. A count of started
 * activities turns per-activity events into app start and stop. The first start and the last stop
 * also reach the modules, and the last stop adds the session time to a stored total and flushes
 * metrics and tracker events.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.MRGSGDPRImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.lifecycle.OnLifecycleListener;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the SDK: keeps the params, the device id sources, the hosts, the reply delegates by
 * action and the modules, and turns activity starts and stops into app and activity events.
 */
public final class MRGServiceImpl extends MRGService implements OnLifecycleListener {

    /**
     * Both transfer managers build every request URL from this host.
     */
    private final MRGSHostImpl host = new MRGSHostImpl();
    private final MRGSModulesManager modulesManager = new MRGSModulesManager();
    /**
     * Maps an action name to its delegates. It is guarded by its own monitor because registration
     * and lookups come from different threads.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> delegates = new HashMap<>();

    /**
     * A copy of the caller's params, set once in start. It is volatile so the getters on other
     * threads see it.
     */
    private volatile MRGServiceParams params;
    /**
     * Set last in start, after the modules are up; MRGSTransferManager sends nothing while it is
     * false.
     */
    private volatile boolean initialized = false;
    private volatile boolean appActive = false;
    /**
     * Started activities minus stopped ones; only the lifecycle callbacks read or change it.
     */
    private int startedActivities = 0;
    /**
     * Taken from elapsedRealtime at the first activity start, so wall-clock changes don't skew the
     * session length.
     */
    private long appStartTime;
    /**
     * Weak, so the service does not keep a destroyed activity alive.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static void setAppContext(Context context) {
        if (context != null) {
            // Prefers the application context, so an activity passed in is not held for the life
            // of the process.
            setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /**
     * Reads the params from MRGService.xml for this appId and appSecret. If that fails, the
     * service stays uninitialised and a later start may try again.
     */
    public synchronized void start(Context context, String appId, String appSecret) {
        if (initialized) {
            MRGSLog.d("MRGService was already initialised");
            return;
        }
        setAppContext(context);
        MRGSSettings settings = MRGSSettings.getDefault();
        if (!settings.readXmlConfig(context, appId, appSecret, false)) {
            MRGSLog.error("MRGService couldn't start: MRGService.xml wasn't read");
            return;
        }
        start(context, settings.getOptions(), null);
    }

    /**
     * Synchronized with the other start and guarded by initialized, so repeated or concurrent
     * calls start the SDK once.
     */
    public synchronized void start(Context context, MRGServiceParams params, List<MRGSModuleParams> moduleParams) {
        if (initialized) {
            MRGSLog.d("MRGService was already initialised");
            return;
        }
        if (context == null || params == null) {
            MRGSLog.error("MRGService couldn't start: context and params cannot be null");
            return;
        }
        setAppContext(context);
        Context appContext = getAppContext();
        MRGSSettings settings = MRGSSettings.getDefault();
        if (settings.getOptions() != params) {
            // Module blocks of MRGService.xml apply under params given in code too.
            settings.readXmlConfig(appContext, params.getAppId(), params.getAppSecret(), false);
        }
        // Later changes to the caller's params object do not reach the running service.
        this.params = params.copy();
        settings.setOptions(this.params);
        settings.setExtSdkOptions(moduleParams);
        settings.saveSettings(appContext);
        MRGSLog.d("MRGService start with " + this.params);

        MRGSPlatform platform = this.params.getPlatform();
        // The id sources get the platform before the rest of start runs.
        AdvertisingIdClientWrapper.init(platform);
        VendorIdClientWrapper.init(platform);
        OpenUDID.getInstance().setPlatform(platform);
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).saveRegisterTime();

        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // Registered before anything is sent, so the first config reply already has a delegate.
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.addOnUpdateConfigListener(modulesManager::onConfigUpdated);

        MRGSLogImpl.getInstance().setSendToServerEnabled(this.params.isDebuggable());
        modulesManager.initModules(this, this.params, settings.getExtSdkOptions(), settings.getXmlParams());
        // Set only after initModules, so requests queued in MRGSTransferManager go out with the
        // modules ready.
        initialized = true;
        // Drains requests queued before start without waiting for the 30 s retry.
        MRGSTransferManager.sendBufferNow();
        // Created here at the latest, so GDPR hears the config fetched below.
        ((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsentEvents();

        LifecycleWatcher.getInstance().setOnLifecycleListener(this);
        // True only when a module supplies a MobTrackingBridge. It is set before the config fetch
        // below.
        remoteConfig.setMobTrackingEnabled(modulesManager.getMobTrackingBridge() != null);
        remoteConfig.updateConfig();
        if (this.params.isDebuggable()) {
            // Integration checks run only for debuggable params.
            MRGSIntegrationCheck.getInstance().check(this.params, modulesManager);
        }
    }

    public MRGSHost getHost() {
        return host;
    }

    public MRGSModulesManager getModulesManager() {
        return modulesManager;
    }

    public String getAppsFlyerId() {
        return modulesManager.getAppsFlyerId(getAppContext());
    }

    /**
     * Several delegates may listen on one action; each gets every reply to it.
     */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(action);
            if (list == null) {
                list = new ArrayList<>();
                delegates.put(action, list);
            }
            // Registering the same delegate twice for one action is ignored, so it is never called
            // twice per reply.
            if (!list.contains(delegate)) {
                list.add(delegate);
            }
        }
    }

    public List<MRGSTransferManager.MRGSTransferManagerDelegate> getTransferManagerDelegates(String action) {
        synchronized (delegates) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(action);
            // Returns a copy, so callers can loop while others register. An unknown action gives
            // an empty list, and its replies reach no one.
            return list != null ? new ArrayList<>(list) : new ArrayList<>();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The latest started activity becomes the current one; a stop does not clear it.
        currentActivity = new WeakReference<>(activity);
        // Post-increment, so this is true only on the step from zero to one started activity, when
        // the app comes to the foreground.
        if (startedActivities++ == 0) {
            appActive = true;
            appStartTime = SystemClock.elapsedRealtime();
            modulesManager.onAppStart(activity);
        }
        // Every activity start reaches the modules, the first one after onAppStart.
        modulesManager.onStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stop reaches the modules before the count drops, so onStop always comes before
        // onAppStop.
        modulesManager.onStop(activity);
        // The guard keeps the count from going below zero on a stop with no matching start.
        if (startedActivities > 0 && --startedActivities == 0) {
            appActive = false;
            // The total play time in seconds, read by the session-time milestones.
            MRGS.setUserDefaults("allSessionKey", MRGS.getUserDefaults("allSessionKey", 0L) + (SystemClock.elapsedRealtime() - appStartTime) / 1000);
            modulesManager.onAppStop(activity);
            // Pending metrics and tracker events are flushed each time the app leaves the
            // foreground.
            MetricsCenter.getInstance().flush();
            Tracker.getInstance().flush();
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isDebuggable() {
        MRGServiceParams current = params;
        // Reads the volatile field once, so the null check and the use see the same params; the
        // result is false before start.
        return current != null && current.isDebuggable();
    }

    @Override
    public boolean isTestDevice() {
        MRGServiceParams current = params;
        return current != null && current.isTestDevice();
    }

    @Override
    public boolean isAppActive() {
        return appActive;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
