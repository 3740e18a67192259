/*
 * Finds the optional SDK modules at run time, initialises them once, and then passes app events to
 * those that opt in. createModules instantiates each MRGSModules entry whose class is present.
 * initModules runs init on each, reports failures to the integration check, and keeps the
 * AppsFlyer provider and MobTrackingBridge found among the successful ones. Lifecycle,
 * config-update and integration-check calls are forwarded to every created module that implements
 * the matching listener, whether or not its init succeeded.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MRGSModulesManager implements OnIntegrationInterceptor {

    /**
     * Set only when a module implementing AppsFlyerProvider inits successfully; null otherwise,
     * which routes getAppsFlyerId to the fallback.
     */
    private AppsFlyerProvider appsFlyerProvider;
    private MobTrackingBridge mobTrackingBridge;
    /**
     * Empty until initModules runs, so event forwarding before init reaches no module.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    public void initModules(MRGService serviceImpl,
                            MRGServiceParams params,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesInitParams,
                            Map<String, JSONObject> connectData) {

        // A non-empty list means init already ran, so later calls and their params are ignored. If
        // no module class was found, the list stays empty and a later call scans again.
        if (!mrgsModules.isEmpty()) {
            return;
        }
        // Assigned before any init runs, so modules whose init fails or throws still receive
        // forwarded events.
        mrgsModules = createModules();
        for (MRGSModule mod : mrgsModules) {
            try {
                // Each module is handled in its own try, so one failure does not stop the modules
                // after it.
                if (mod.init(serviceImpl, params, modulesInitParams, connectData)) {
                    MRGSLog.d(String.format("Module %s (%s) was initialised", mod.getName(), mod.getVersionString()));
                    // A module may match both checks. If several match one type, the last
                    // successful one in enum order wins.
                    if (mod instanceof AppsFlyerProvider) {
                        appsFlyerProvider = (AppsFlyerProvider)mod;
                        MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                    }
                    if (mod instanceof MobTrackingBridge) {
                        mobTrackingBridge = (MobTrackingBridge)mod;
                        MRGSLog.d("MobTrackingBridge was found");
                    }
                } else {
                    MRGSLog.d("Couldn't initialise module " + mod.getName() + "!!!");
                    MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                }
            } catch (Throwable e) {
                MRGSLog.error("Couldn't initialise module " + mod.getName() + " : " + e.getMessage());
                MRGSIntegrationCheck.getInstance().addProblems(mod.getName(), e.getMessage());
            }
        }

    }

    private List<MRGSModule> createModules() {
        // Sized for the case where every enum entry's class is present.
        List<MRGSModule> list = new ArrayList<>(MRGSModules.values().length);
        for (MRGSModules moduleEnum : MRGSModules.values()) {
            String className = moduleEnum.fullName();
            // A missing class is skipped silently. If its constructor fails, the error is logged
            // and getOriginalInstance is null, so it is skipped too, unless THROW_EXCEPTIONS makes
            // the RuntimeException escape initModules.
            if (MRGSReflection.isClassExists(className)) {
                MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(className);
                if (instance.getOriginalInstance() != null) {
                    // A class that does not implement MRGSModule throws ClassCastException here.
                    list.add((MRGSModule)instance.getOriginalInstance());
                }
            }
        }
        return list;
    }

    /**
     * Null until a module implementing MobTrackingBridge inits successfully.
     */
    public MobTrackingBridge getMobTrackingBridge() { return mobTrackingBridge; }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  LifecycleListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onAppStart(Activity activity) {
        // Modules are called in MRGSModules enum order, for this and each forwarding method below.
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) mrgsModule).onAppStart(activity);
            }
        }
    }

    public void onStart(Activity activity) {
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) mrgsModule).onStart(activity);
            }
        }
    }

    public void onStop(Activity activity) {
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) mrgsModule).onStop(activity);
            }
        }
    }

    public void onAppStop(Activity activity) {
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) mrgsModule).onAppStop(activity);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  END LifecycleListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  OnUpdateConfigListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onConfigUpdated(MRGSConfig config) {
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) mrgsModule).onConfigUpdated(config);
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  END OnUpdateConfigListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  OnSetCustomerUserId
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onSetCustomerUserId(String customerId) {
        // Without an AppsFlyer module the customer id is dropped.
        if (appsFlyerProvider != null) {
            appsFlyerProvider.setCustomerUserId(customerId);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  END OnSetCustomerUserId
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  GetAppsFlyerId
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public String getAppsFlyerId(Context context) {
        // Prefers the live provider; otherwise AppsFlyerUtils derives the id from the context.
        if (appsFlyerProvider != null) {
            return appsFlyerProvider.getAppsFlyerId();
        }
        return AppsFlyerUtils.getAppsFlyerId(context);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  END GetAppsFlyerId
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  CheckIntegration
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // The manager is itself the interceptor, so the integration check reaches modules through
        // these two fan-outs.
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor)mrgsModule).onInterceptRequest(request);
            }
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        for (MRGSModule mrgsModule : mrgsModules) {
            if (mrgsModule instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor)mrgsModule).onIntegrationResult(result);
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////  END CheckIntegration
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
