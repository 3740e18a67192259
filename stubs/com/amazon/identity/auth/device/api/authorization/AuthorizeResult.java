// Stand-in for Login with Amazon's AuthorizeResult (not served): the access token, null when the app
// is not authorized.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {
    private final String accessToken;

    public AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
