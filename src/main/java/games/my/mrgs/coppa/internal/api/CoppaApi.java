/*
 * Server calls for the parent e-mail step: register one address, then check a list of tokens.
 */
package games.my.mrgs.coppa.internal.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CoppaApi {
    void createEmail(String email, Callback<JSONObject> callback);

    void checkEmail(List<String> tokens, Callback<JSONArray> callback);
}
