/*
 * Authentication module started by the MRGS module system. On init it marks auth as enabled for
 * the integration check. For each of four providers it then resolves the parameters through
 * AuthUtils and, when they are present, builds the implementation and installs it into that
 * provider's singleton wrapper with setBase. The Amazon, Facebook mobile and MyGames
 * implementations all receive the same encryptString, which is computed once per module instance.
 * The module also listens for remote-config updates that toggle MyGames localisation, and adds the
 * MyGames client id to integration-check requests once initMyGames has stored parameters.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.amazon.internal.AmazonImpl;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesImpl;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor {

    private final String encryptString;
    private MRGSExternalSDKParams.MyGamesAuthParams myGamesAuthParams;

    {
        // The instance initializer runs before init can be called, so every provider setup below
        // sees the key string already set.
        encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> configData) {
        MRGSIntegrationCheck.getInstance().authEnabled();
        // Each provider is set up independently: null parameters skip only that provider, and init
        // returns true even when no provider is enabled.
        initAmazon(AuthUtils.findAmazonParams(moduleParams, configData));
        initFacebookSdk(params, AuthUtils.findFacebookParams(moduleParams, configData));
        initGoogleGamesSdk(AuthUtils.findGoogleParams(moduleParams, configData));
        initMyGames(params, AuthUtils.findMyGamesParams(moduleParams, configData));
        return true;
    }

    private void initAmazon(@Nullable MRGSExternalSDKParams.AmazonAuthParams params) {
        if (params == null) {
            return;
        }
        MRGSIntegrationCheck.getInstance().authAmazonInitialized();
        AmazonImpl base = AmazonImpl.newInstance(encryptString);
        // The cast requires getInstance to return an AmazonWrapper, otherwise it throws
        // ClassCastException. Callers keep using the wrapper while setBase installs the working
        // implementation behind it.
        AmazonWrapper wrapper = (AmazonWrapper) MRGSAmazon.getInstance();
        wrapper.setBase(base);
    }

    private void initFacebookSdk(@NonNull MRGServiceParams params,
                                 @Nullable MRGSExternalSDKParams.FacebookParams facebookParams) {
        if (facebookParams == null) {
            return;
        }
        MRGSIntegrationCheck.getInstance().authFacebookInitialized();
        String appId = facebookParams.getAppId();
        // On the FACEBOOK_CLOUD platform, FacebookCould is built without the app id or key; every
        // other platform gets FacebookMobile with both.
        MRGSFacebook sdk = params.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD
                ? new FacebookCould()
                : new FacebookMobile(new AppSettings(appId, encryptString));
        FacebookWrapper facebook = (FacebookWrapper) MRGSFacebook.getInstance();
        facebook.setBase(sdk);
    }

    private void initGoogleGamesSdk(@Nullable MRGSExternalSDKParams.GooglePlayGamesParams googlePlayGamesParams) {
        if (googlePlayGamesParams == null) {
            return;
        }
        MRGSIntegrationCheck.getInstance().authGoogleGamesInitialized();
        // Google Games receives only its parameters, not encryptString.
        GoogleGamesImpl googleGames = new GoogleGamesImpl(googlePlayGamesParams);
        ((GoogleGamesWrapper) MRGSGoogleGames.getInstance()).setBase(googleGames);
    }

    private void initMyGames(final @NonNull MRGServiceParams params,
                             @Nullable MRGSExternalSDKParams.MyGamesAuthParams myGamesParams) {
        if (myGamesParams == null) {
            return;
        }
        // Stored so that onInterceptRequest can send the client id later; it stays null while
        // MyGames is disabled.
        myGamesAuthParams = myGamesParams;
        MRGSIntegrationCheck.getInstance().authMyGamesInitialized();
        MyGamesWrapper wrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
        MyGamesImpl base =
                new MyGamesImpl(params.getAppId(), encryptString, myGamesParams);
        // The hide-brand flag is read from the wrapper before setBase, so a value set on the
        // wrapper before init carries over to the new implementation.
        base.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());
        wrapper.setBase(base);
    }

    @NonNull
    public String getVersion() {
        return "6.0.0-a02";
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @NonNull
    public String getBuild() {
        return String.valueOf(11362);
    }

    @NonNull
    @Override
    public String getVersionString() {
        // For example "6.0.0-a02:11362".
        return getVersion() + ":" + getBuild();
    }

    //region OnUpdateConfigListener
    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        ((MyGamesWrapper) MRGSMyGames.getInstance())
                .setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }
    //endregion OnUpdateConfigListener

    //region OnIntegrationInterceptor
    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        // The client id is added only after initMyGames has run with non-null parameters;
        // otherwise the request goes out without it.
        if (myGamesAuthParams != null) {
            request.addPostParam("mygames_client_id", myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {

    }
    //endregion OnIntegrationInterceptor
}
