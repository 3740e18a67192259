// Stand-in for Login with Amazon's AuthorizationManager (not served). authorize opens Amazon's
// sign-in page in the browser; the page redirects to amzn://<package> (WorkflowActivity), which
// completes the pending request. The token is kept in the app's preferences until it expires or the
// app signs out.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Random;

public final class AuthorizationManager {
    private static AuthorizeRequest pending;
    private static String pendingState;

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        Context context = request.context.getContext();
        StringBuilder scope = new StringBuilder();
        for (Scope s : request.scopes) {
            scope.append(scope.length() > 0 ? " " : "").append(s.getName());
        }
        synchronized (AuthorizationManager.class) {
            pending = request;
            pendingState = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
        }
        Uri page = Uri.parse("https://www.amazon.com/ap/oa").buildUpon()
                .appendQueryParameter("client_id", context.getPackageName())
                .appendQueryParameter("scope", scope.toString())
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("state", pendingState)
                .appendQueryParameter("redirect_uri", "amzn://" + context.getPackageName())
                .build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Called with the page's redirect. A wrong state is ignored; access_denied is a cancel.
     */
    public static void onRedirect(Uri redirect) {
        AuthorizeRequest request;
        synchronized (AuthorizationManager.class) {
            request = pending;
            if (request == null || !pendingState.equals(redirect.getQueryParameter("state"))) {
                return;
            }
            pending = null;
        }
        AuthorizeListener listener = request.context.getListener();
        String token = redirect.getQueryParameter("access_token");
        String error = redirect.getQueryParameter("error");
        if (token != null) {
            String expiresIn = redirect.getQueryParameter("expires_in");
            long lifetime = expiresIn != null ? Long.parseLong(expiresIn) : 3600;
            prefs(request.context.getContext()).edit().putString("token", token)
                    .putLong("expiresAt", System.currentTimeMillis() + lifetime * 1000).apply();
            listener.onSuccess(new AuthorizeResult(token));
        } else if ("access_denied".equals(error)) {
            listener.onCancel(new AuthCancellation(redirect.getQueryParameter("error_description")));
        } else {
            listener.onError(new AuthError(String.valueOf(redirect.getQueryParameter("error_description")),
                    AuthError.ERROR_TYPE.ERROR_SERVER_REPSONSE));
        }
    }

    /**
     * The scopes argument is ignored in this stub. The one stored token is returned whatever
     * scopes are asked for, and onSuccess is always called, never onError. The token is null once
     * it has expired or after signOut.
     */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(currentToken(context)));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        prefs(context).edit().clear().apply();
        listener.onSuccess(null);
    }

    /**
     * The stored token while it is still valid, else null.
     */
    public static String currentToken(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getLong("expiresAt", 0) > System.currentTimeMillis() ? prefs.getString("token", null) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.amazon.identity.auth.device.token", Context.MODE_PRIVATE);
    }
}
