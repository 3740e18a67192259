/*
 * Resolves the auth parameters for each provider. Parameters passed explicitly in the
 * module-params map take precedence; otherwise the matching config section ("Amazon", "Facebook",
 * "GoogleGames" or "MyGames") is parsed. A section produces parameters only when its "enable" flag
 * is true. A missing section, or an absent or false flag, yields null, which the module treats as
 * the provider being off. String fields missing from the JSON become empty strings through
 * optString.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

final class AuthUtils {

    @Nullable
    public static MRGSExternalSDKParams.AmazonAuthParams findAmazonParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> config) {
        // The check uses containsKey, so a key that is present but mapped to null returns null and
        // the config is never consulted. The cast relies on each key being mapped to an instance
        // of its own class.
        return moduleParams.containsKey(MRGSExternalSDKParams.AmazonAuthParams.class)
                ? (MRGSExternalSDKParams.AmazonAuthParams) moduleParams.get(MRGSExternalSDKParams.AmazonAuthParams.class)
                : parseAmazonAuth(config.get("Amazon"));
    }

    @Nullable
    static MRGSExternalSDKParams.AmazonAuthParams parseAmazonAuth(@Nullable JSONObject object) {
        if (object != null && object.optBoolean("enable", false)) {
            return MRGSExternalSDKParams.AmazonAuthParams.init();
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.FacebookParams findFacebookParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> config) {
        return moduleParams.containsKey(MRGSExternalSDKParams.FacebookParams.class)
                ? (MRGSExternalSDKParams.FacebookParams) moduleParams.get(MRGSExternalSDKParams.FacebookParams.class)
                : parseFacebook(config.get("Facebook"));
    }

    @Nullable
    static MRGSExternalSDKParams.FacebookParams parseFacebook(@Nullable JSONObject object) {
        if (object != null && object.optBoolean("enable", false)) {
            // A missing "appId" reaches init as an empty string, not null.
            return MRGSExternalSDKParams.FacebookParams
                    .init(object.optString("appId"));
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.GooglePlayGamesParams findGoogleParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> config) {
        return moduleParams.containsKey(MRGSExternalSDKParams.GooglePlayGamesParams.class)
                ? (MRGSExternalSDKParams.GooglePlayGamesParams) moduleParams.get(MRGSExternalSDKParams.GooglePlayGamesParams.class)
                : parseGoogleGames(config.get("GoogleGames"));
    }

    @Nullable
    static MRGSExternalSDKParams.GooglePlayGamesParams parseGoogleGames(@Nullable JSONObject object) {
        if (object != null && object.optBoolean("enable", false)) {
            MRGSExternalSDKParams.GooglePlayGamesParams params = MRGSExternalSDKParams.GooglePlayGamesParams.init(
                    object.optString("clientId"));
            // "RequestToken" defaults to true, so only an explicit false selects SERVER_AUTH_CODE;
            // for example {"enable":true} gives TOKEN with GAMES_SIGN_IN.
            params.setLoginType(object.optBoolean("RequestToken", true)
                    ? MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN
                    : MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE);
            // "onlySignIn" defaults to false; only true narrows the scope to SIGN_IN.
            params.setSignInOptions(object.optBoolean("onlySignIn", false)
                    ? MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN
                    : MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN);
            return params;
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.MyGamesAuthParams findMyGamesParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> config) {
        return moduleParams.containsKey(MRGSExternalSDKParams.MyGamesAuthParams.class)
                ? (MRGSExternalSDKParams.MyGamesAuthParams) moduleParams.get(MRGSExternalSDKParams.MyGamesAuthParams.class)
                : parseMyGamesAuth(config.get("MyGames"));
    }

    @Nullable
    static MRGSExternalSDKParams.MyGamesAuthParams parseMyGamesAuth(@Nullable JSONObject object) {
        if (object != null && object.optBoolean("enable", false)) {
            MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams
                    .init(object.optString("clientId"));
            // When "host" is absent, an empty string is set rather than leaving the host unset.
            params.setHost(object.optString("host"));
            // The dev environment stays off unless "devEnvironmentEnabled" is explicitly true.
            params.setDevEnvironment(object.optBoolean("devEnvironmentEnabled", false));
            return params;
        }
        return null;
    }
}
