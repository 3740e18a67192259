// Stand-in for Play services' GoogleSignIn (not served). The signed-in account is kept in the app's
// preferences. The sign-in screen's result intent carries the account the user picked
// ("googleSignInAccount"); without one the sign-in was cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    private static Context context;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("displayName", null),
                prefs.getString("idToken", null), prefs.getString("serverAuthCode", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = data != null ? data.getParcelableExtra("googleSignInAccount") : null;
        if (account == null) {
            source.setException(new ApiException(12501));
        } else {
            // prefs(context) uses the context that getClient keeps, so this stub throws
            // NullPointerException if getClient was never called, whereas the real GoogleSignIn
            // needs no earlier getClient.
            prefs(context).edit().putString("id", account.getId())
                    .putString("displayName", account.getDisplayName())
                    .putString("idToken", account.getIdToken())
                    .putString("serverAuthCode", account.getServerAuthCode()).apply();
            source.setResult(account);
        }
        return source.getTask();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }
}
