/*
 * Registers the recommendation module with the service: initialisation only records that the
 * feature is enabled for the integration check and then reports success. It also supplies the
 * module name and a version string of the form "version:build".
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSRecommendationsModule implements MRGSModule {
    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> map, Map<String, JSONObject> configsMap) {
        // Ignores every argument; none of the service parameters or configs affect this module.
        MRGSIntegrationCheck.getInstance().recSysEnabled();
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.REC_SYS.moduleName;
    }

    public String getVersion() {
        return "6.0.0-a02";
    }

    public String getBuild() {
        return String.valueOf(11362);
    }

    @Override
    public String getVersionString() {
        // Joins the two parts with a colon, giving "6.0.0-a02:11362".
        return getVersion() + ":" + getBuild();
    }
}
