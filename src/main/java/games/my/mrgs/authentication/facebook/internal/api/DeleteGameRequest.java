/*
 * Sends a Graph DELETE for one game request id and turns the response into a success or an error.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;

/**
 * Deletes one received game request by its id.
 */
public final class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(Token token, String requestId) {
        // The request id is itself the graph path, with no sub-path added.
        super(token, requestId);
    }

    public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                // Only a Boolean true counts. A missing key, false, or the string "true" all
                // become an API error.
                if (Boolean.TRUE.equals(response.get("success"))) {
                    callback.onSuccess();
                } else {
                    callback.onError(AuthErrors.apiError("Can not delete game request"));
                }
            }

            @Override
            public void onError(MRGSError error) {
                // Transport and Graph errors are passed on unchanged.
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
