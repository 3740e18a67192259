/*
 * Loads a Graph user profile, the signed-in user's by default, asking only for the fields in
 * USER_FIELDS. The response map is turned into an MRGSUser by FacebookUtils.parseUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

/**
 * Graph profile of the signed-in user ("me") or of one user by id.
 */
public final class UserRequest extends GraphRequest {
    /**
     * Sent as the fields parameter on every request, so a field left out here will not be in the
     * map that parseUser receives.
     */
    static final String USER_FIELDS = "id,name,first_name,last_name,middle_name,birthday,gender";

    public UserRequest(Token token) {
        this(token, "me");
    }

    /**
     * Any id other than "me" loads that user's profile with the same field list.
     */
    public UserRequest(Token token, String userId) {
        super(token, userId);
        addParam("fields", USER_FIELDS);
    }

    public void execute(final UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                // The token's game-login flag is passed to the parser together with the response.
                callback.onSuccess(FacebookUtils.parseUser(response, token.isGameLogin()));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Receives the parsed user or the request's error.
     */
    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }
}
