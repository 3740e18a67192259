/*
 * Interceptor that adds a Bearer token from AuthCenter to each request. When the token is missing,
 * expired or near expiry, it checks under a lock on the AuthCenter so that concurrent requests
 * don't each fetch a token. A 405 on that path resets the token, so the next request authorizes
 * again.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;

public final class AuthHeaderProvider implements Interceptor {

    private final AuthCenter authCenter;

    public AuthHeaderProvider(AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
            synchronized (authCenter) {
                // Checked again inside the lock so that a thread that waited behind another
                // thread's authorize reuses the new token, and a token that is only near expiry is
                // not renewed here.
                if (!authCenter.isAuthorized()) {
                    authCenter.authorize();
                }
            }
            // Fails the request rather than sending it without a valid token.
            if (!authCenter.isAuthorized()) {
                throw new IOException("token is null");
            }

            HttpResponse response = continueWithAuth(chain);
            // Only this path checks for 405, and requests sent with a token well within its
            // lifetime return any code unchanged.
            if (response.code() == 405) {
                authCenter.reset();
            }
            return response;
        } else {
            return continueWithAuth(chain);
        }
    }

    private HttpResponse continueWithAuth(Chain chain) throws IOException {
        HttpRequest originalRequest = chain.request();

        HttpRequest requestWithToken = originalRequest.newBuilder()
                .addHeader("Authorization", "Bearer " + authCenter.getAccessToken())
                .build();
        return chain.proceed(requestWithToken);
    }
}
