/*
 * Fetches me/friends with the standard user fields and turns each map in "data" into an MRGSUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's friends who use the app (Graph "me/friends").
 */
public final class FriendsRequest extends GraphRequest {

    public FriendsRequest(Token token) {
        super(token, "me");
        addPath("friends");
        // Asks for the same fields as UserRequest, so each friend entry carries what parseUser
        // reads for a single user.
        addParam("fields", UserRequest.USER_FIELDS);
    }

    public void execute(final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                List<MRGSUser> friends = new ArrayList<>();
                Object data = response.get("data");
                // A missing or non-list data field yields an empty list, which is still reported
                // as success.
                if (data instanceof MRGSList) {
                    for (Object item : (Iterable<?>) data) {
                        // Entries that are not maps are skipped without an error.
                        if (item instanceof MRGSMap) {
                            // The token's game-login flag is passed to parseUser with each entry.
                            friends.add(FacebookUtils.parseUser((MRGSMap) item, token.isGameLogin()));
                        }
                    }
                }
                callback.onSuccess(friends);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Its own callback type, with the same shape as MRGSSocial.FriendsCallback.
     */
    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }
}
