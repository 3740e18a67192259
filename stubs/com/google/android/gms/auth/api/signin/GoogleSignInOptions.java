// Stand-in for Play services' GoogleSignInOptions (not served): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true);

    final boolean games;
    boolean requestId;
    String idTokenClientId;
    String serverClientId;
    final List<Scope> scopes = new ArrayList<>();

    private GoogleSignInOptions(boolean games) {
        this.games = games;
    }

    public static final class Builder {
        private final GoogleSignInOptions options;

        public Builder(GoogleSignInOptions from) {
            options = new GoogleSignInOptions(from.games);
            options.requestId = from.requestId;
            options.idTokenClientId = from.idTokenClientId;
            options.serverClientId = from.serverClientId;
            options.scopes.addAll(from.scopes);
        }

        public Builder requestId() {
            options.requestId = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            // There is no check here, while the real builder throws when the id token and the
            // server auth code are asked for with different client ids.
            options.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            options.scopes.add(scope);
            options.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            // This hands back the builder's own object, so later builder calls change options
            // already built, unlike the real builder, which makes new options.
            return options;
        }
    }
}
