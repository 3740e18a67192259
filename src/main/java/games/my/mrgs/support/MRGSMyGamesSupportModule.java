/*
 * Creates the MRGSMyGamesSupport object when the service framework calls init, and exposes it to
 * the package through synchronized static accessors. init builds it from the application's app id
 * and the host taken from the service implementation. It then registers delete-profile and
 * cancel-deletion handlers bound to that same object with the transfer manager. Until init runs,
 * isInitialized is false and getInstance logs an error and returns null;
 * MRGSMyGamesSupportDialog.show checks this before opening its screen.
 */
package games.my.mrgs.support;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule implements MRGSModule {
    /**
     * volatile, so the write in init is visible to threads that later read it through the
     * accessors.
     */
    private static volatile MRGSMyGamesSupport instance;

    @Override
    public boolean init(MRGService mrg, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modules, Map<String, JSONObject> moduleIntegration) {
        MRGSIntegrationCheck.getInstance().supportEnabled();

        String projectId = MRGSApplication.getInstance().getAppId();
        // The cast requires mrg to be an MRGServiceImpl; any other MRGService fails here with
        // ClassCastException.
        MRGSHost host = ((MRGServiceImpl)mrg).getHost();
        instance = new MRGSMyGamesSupport(projectId, host);

        // it is a handler for deleteProfile function but we have to register it with two keys
        DeleteProfileHandler deleteProfile = new DeleteProfileHandler(instance);
        ((MRGServiceImpl)mrg).registerTransferManagerDelegate("support_deleteProfile", deleteProfile);
        ((MRGServiceImpl)mrg).registerTransferManagerDelegate("deleteProfile", deleteProfile);

        // it is a handler for cancelProfileDeletion function but we have to register it with two keys
        CancelProfileDeletionHandler cancelProfileDeletion = new CancelProfileDeletionHandler(instance);
        ((MRGServiceImpl)mrg).registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileDeletion);
        ((MRGServiceImpl)mrg).registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileDeletion);

        // Returns true once the handlers are registered; no step above reports failure through the
        // return value.
        return true;
    }

    synchronized static boolean isInitialized() {
        return instance != null;
    }

    synchronized static MRGSMyGamesSupport getInstance() {
        if (instance == null) {
            // Only logs; callers still receive null and must check it.
            MRGSLog.error("MRGSGamesSupport#getInstance() called before init!!!");
        }
        return instance;
    }

    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    public String getBuild() {
        return String.valueOf(11362);
    }

    @Override
    public String getVersionString() {
        // Joins the version and build with a colon, giving "6.0.0-a02:11362".
        return getVersion() + ":" + getBuild();
    }

    public String getVersion() {
        return "6.0.0-a02";
    }
}
