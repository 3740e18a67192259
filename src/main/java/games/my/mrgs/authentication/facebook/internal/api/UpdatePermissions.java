/*
 * Reads which permissions the user has granted. It sends a GET to Graph and reduces the response's
 * data list to permission names, which go to the nested PermissionsCallback. Errors are forwarded
 * as they are.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the user has granted to the app (Graph "me/permissions").
 */
public final class UpdatePermissions extends GraphRequest {

    public UpdatePermissions(Token token) {
        super(token, "me");
        addPath("permissions");
    }

    public void execute(final PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                // The list passed on is never null: a missing or non-list data entry gives an
                // empty list.
                List<String> granted = new ArrayList<>();
                Object data = response.get("data");
                if (data instanceof MRGSList) {
                    for (Object item : (Iterable<?>) data) {
                        // Only entries whose status is exactly "granted" count, and entries that
                        // are not maps are skipped. For example, {permission: email, status:
                        // granted} adds "email", while a declined entry adds nothing.
                        if (item instanceof MRGSMap && "granted".equals(((MRGSMap) item).get("status"))) {
                            granted.add(String.valueOf(((MRGSMap) item).get("permission")));
                        }
                    }
                }
                callback.onSuccess(granted);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Receives either the granted permission names or the request's error.
     */
    public interface PermissionsCallback {
        void onSuccess(List<String> grantedPermissions);

        void onError(MRGSError error);
    }
}
