/*
 * Contract each SDK module implements: a name and version for logs, and init, whose false result
 * the manager records as an initialisation failure.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

public interface MRGSModule {

    String getName();

    String getVersionString();

    boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extendedParams, Map<String, JSONObject> connectData);

}
