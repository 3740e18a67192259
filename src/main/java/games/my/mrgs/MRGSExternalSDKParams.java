/*
 * Groups the settings objects that a game builds in code for each external-SDK module before it
 * starts MRGService. Each nested class is made through a static init factory that takes its
 * required id or mode, which stays final from then on. Optional values are set afterwards through
 * setters and otherwise keep their field defaults. Every class implements copy, so whoever
 * receives the settings can hold its own object that later changes by the game do not touch.
 */
package games.my.mrgs;

/**
 * Code-side settings of the modules that work with external SDKs.
 */
public final class MRGSExternalSDKParams {

    /**
     * Holder only; it is never instantiated.
     */
    private MRGSExternalSDKParams() {
    }

    /**
     * The dev key is fixed at init. Every flag starts false except payment forwarding.
     */
    public static final class AppsFlyerParams extends MRGSModuleParams {
        private final String devKey;
        private String appInviteOneLink;
        private boolean debuggable;
        private boolean forwardMetricsEnabled;
        /**
         * The one setting that is on unless it is turned off.
         */
        private boolean forwardPaymentsEnabled = true;
        private boolean forwardUserIdEnabled;
        private boolean waitForCustomerUserIdEnabled;

        private AppsFlyerParams(String devKey) {
            this.devKey = devKey;
        }

        /**
         * The key is stored as given, with no check for null or empty.
         */
        public static AppsFlyerParams init(String devKey) {
            return new AppsFlyerParams(devKey);
        }

        public String getDevKey() {
            return devKey;
        }

        public String getAppInviteOneLink() {
            return appInviteOneLink;
        }

        /**
         * Null is stored as given and clears any link set earlier.
         */
        public void setAppInviteOneLink(String appInviteOneLink) {
            this.appInviteOneLink = appInviteOneLink;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        public void setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
        }

        public boolean isForwardMetricsEnabled() {
            return forwardMetricsEnabled;
        }

        public void setForwardMetricsEnabled(boolean enabled) {
            this.forwardMetricsEnabled = enabled;
        }

        public boolean isForwardPaymentsEnabled() {
            return forwardPaymentsEnabled;
        }

        public void setForwardPaymentsEnabled(boolean enabled) {
            this.forwardPaymentsEnabled = enabled;
        }

        public boolean getForwardUserIdEnabled() {
            return forwardUserIdEnabled;
        }

        public void setForwardUserIdEnabled(boolean enabled) {
            this.forwardUserIdEnabled = enabled;
        }

        public boolean getWaitForCustomerUserIdEnabled() {
            return waitForCustomerUserIdEnabled;
        }

        public void setWaitForCustomerUserIdEnabled(boolean enabled) {
            this.waitForCustomerUserIdEnabled = enabled;
        }

        /**
         * Every field is a primitive or a String, so this copy shares nothing changeable with the
         * original, and setters on one never affect the other.
         */
        @Override
        public AppsFlyerParams copy() {
            AppsFlyerParams result = new AppsFlyerParams(devKey);
            result.appInviteOneLink = appInviteOneLink;
            result.debuggable = debuggable;
            result.forwardMetricsEnabled = forwardMetricsEnabled;
            result.forwardPaymentsEnabled = forwardPaymentsEnabled;
            result.forwardUserIdEnabled = forwardUserIdEnabled;
            result.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
            return result;
        }

        @Override
        public String toString() {
            return "AppsFlyerParams{devKey='" + devKey + "', appInviteOneLink='" + appInviteOneLink
                    + "', debuggable=" + debuggable + ", forwardMetrics=" + forwardMetricsEnabled
                    + ", forwardPayments=" + forwardPaymentsEnabled + ", forwardUserId=" + forwardUserIdEnabled
                    + ", waitForCustomerUserId=" + waitForCustomerUserIdEnabled + '}';
        }
    }

    /**
     * Has no fields, so init and copy both just make a fresh empty instance.
     */
    public static final class AmazonAuthParams extends MRGSModuleParams {

        private AmazonAuthParams() {
        }

        public static AmazonAuthParams init() {
            return new AmazonAuthParams();
        }

        @Override
        public AmazonAuthParams copy() {
            // A new instance is enough because there is no state to carry over.
            return new AmazonAuthParams();
        }
    }

    /**
     * Holds only the app id, fixed at init with no setter.
     */
    public static final class FacebookParams extends MRGSModuleParams {
        private final String appId;

        private FacebookParams(String appId) {
            this.appId = appId;
        }

        /**
         * The id is stored as given, with no check for null or empty.
         */
        public static FacebookParams init(String appId) {
            return new FacebookParams(appId);
        }

        public String getAppId() {
            return appId;
        }

        @Override
        public FacebookParams copy() {
            return new FacebookParams(appId);
        }

        @Override
        public String toString() {
            return "FacebookParams{appId='" + appId + "'}";
        }
    }

    public static final class GooglePlayGamesParams extends MRGSModuleParams {

        /**
         * LoginType and SignInOptions are plain choices that are stored and read back through
         * getters. This class gives them no further meaning.
         */
        public enum LoginType { TOKEN, SERVER_AUTH_CODE }

        public enum SignInOptions { SIGN_IN, GAMES_SIGN_IN }

        private final String clientId;
        /**
         * These defaults apply when the game never calls the setters: TOKEN and GAMES_SIGN_IN.
         */
        private LoginType loginType = LoginType.TOKEN;
        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        private GooglePlayGamesParams(String clientId) {
            this.clientId = clientId;
        }

        public static GooglePlayGamesParams init(String clientId) {
            return new GooglePlayGamesParams(clientId);
        }

        public String getClientId() {
            return clientId;
        }

        public LoginType getLoginType() {
            return loginType;
        }

        /**
         * Null is stored as given. Nothing puts the default back.
         */
        public void setLoginType(LoginType loginType) {
            this.loginType = loginType;
        }

        public SignInOptions getSignInOptions() {
            return signInOptions;
        }

        public void setSignInOptions(SignInOptions signInOptions) {
            this.signInOptions = signInOptions;
        }

        /**
         * Enum values are shared constants, so copying their references still gives an independent
         * object.
         */
        @Override
        public GooglePlayGamesParams copy() {
            GooglePlayGamesParams result = new GooglePlayGamesParams(clientId);
            result.loginType = loginType;
            result.signInOptions = signInOptions;
            return result;
        }

        @Override
        public String toString() {
            return "GooglePlayGamesParams{clientId='" + clientId + "', loginType=" + loginType
                    + ", signInOptions=" + signInOptions + '}';
        }
    }

    /**
     * The client id is fixed at init. The host stays null and devEnvironment stays false until
     * they are set.
     */
    public static final class MyGamesAuthParams extends MRGSModuleParams {
        private final String clientId;
        private String host;
        private boolean devEnvironment;

        private MyGamesAuthParams(String clientId) {
            this.clientId = clientId;
        }

        public static MyGamesAuthParams init(String clientId) {
            return new MyGamesAuthParams(clientId);
        }

        public String getClientId() {
            return clientId;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public boolean isDevEnvironment() {
            return devEnvironment;
        }

        public void setDevEnvironment(boolean devEnvironment) {
            this.devEnvironment = devEnvironment;
        }

        @Override
        public MyGamesAuthParams copy() {
            // Carries over the host and the flag, so the copy starts equal and then changes on its
            // own.
            MyGamesAuthParams result = new MyGamesAuthParams(clientId);
            result.host = host;
            result.devEnvironment = devEnvironment;
            return result;
        }

        @Override
        public String toString() {
            return "MyGamesAuthParams{clientId='" + clientId + "', host='" + host
                    + "', devEnvironment=" + devEnvironment + '}';
        }
    }

    public static final class SamsungBillingParams extends MRGSModuleParams {

        /**
         * Each mode carries the lower-case text exposed as modeName; for example, TEST_FAILURE has
         * "test_failure".
         */
        public enum OperationMode {
            PRODUCTION("production"),
            TEST("test"),
            TEST_FAILURE("test_failure");

            public final String modeName;

            OperationMode(String modeName) {
                this.modeName = modeName;
            }
        }

        /**
         * Fixed at init, so there is no setter, and copy just passes it on.
         */
        private final OperationMode operationMode;

        private SamsungBillingParams(OperationMode operationMode) {
            this.operationMode = operationMode;
        }

        /**
         * A null mode is stored as given, and copy later carries it on as null.
         */
        public static SamsungBillingParams init(OperationMode operationMode) {
            return new SamsungBillingParams(operationMode);
        }

        public OperationMode getOperationMode() {
            return operationMode;
        }

        @Override
        public SamsungBillingParams copy() {
            return new SamsungBillingParams(operationMode);
        }

        @Override
        public String toString() {
            return "SamsungBillingParams{operationMode=" + operationMode + '}';
        }
    }

    /**
     * Test mode is off unless setTestMode(true) is called.
     */
    public static final class GameCenterParams extends MRGSModuleParams {
        private boolean testMode;

        private GameCenterParams() {
        }

        public static GameCenterParams init() {
            return new GameCenterParams();
        }

        public boolean isTestMode() {
            return testMode;
        }

        public void setTestMode(boolean testMode) {
            this.testMode = testMode;
        }

        @Override
        public GameCenterParams copy() {
            // A fresh instance with testMode carried over.
            GameCenterParams result = new GameCenterParams();
            result.testMode = testMode;
            return result;
        }

        @Override
        public String toString() {
            return "GameCenterParams{testMode=" + testMode + '}';
        }
    }
}
