/*
 * Fetches the game requests the signed-in user has received. It sends a GET to the Graph path that
 * the constructor builds, then hands the response's data list to the caller's GameRequestCallback.
 * Errors pass through unchanged.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

/**
 * The game requests the signed-in user received (Graph "me/apprequests").
 */
public final class GameRequests extends GraphRequest {

    public GameRequests(Token token) {
        super(token, "me");
        addPath("apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                Object data = response.get("data");
                // When the data entry is missing or is not a list, the callback gets an empty
                // MRGSList instead of null, so callers never need a null check.
                callback.onSuccess(data instanceof MRGSList ? (MRGSList) data : new MRGSList());
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
