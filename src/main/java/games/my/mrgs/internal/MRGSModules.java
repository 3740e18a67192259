/*
 * Lists each optional module with its public name and the fully qualified name of the class that
 * implements it.
 */
package games.my.mrgs.internal;

/**
 * The optional modules, in the order they are created and called; a module is found by its class
 * name, so one left out of the build is simply absent.
 */
public enum MRGSModules {
    ANALYTICS("MRGSAnalytics", "games.my.mrgs.analytics.internal.MRGSAnalyticsModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule"),
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    FIREBASE("MRGSFirebase", "games.my.mrgs.firebase.internal.MRGSFirebaseModule"),
    GAME_CENTER("MRGSGameCenter", "games.my.mrgs.gc.MRGSGameCenterModule"),
    MY_GAMES_SUPPORT("MRGSMyGamesSupport", "games.my.mrgs.support.MRGSMyGamesSupportModule"),
    NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule"),
    REC_SYS("MRGSRecSys", "games.my.mrgs.recsys.internal.MRGSRecommendationsModule"),
    SHOWCASE("MRGSShowcase", "games.my.mrgs.showcase.internal.MRGSShowcaseModule");

    /**
     * The module's public name, for example "MRGSBilling".
     */
    public final String moduleName;
    private final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }

    /**
     * Returns the class name to look up; for example, BILLING gives
     * "games.my.mrgs.billing.MRGSBillingModule", outside the internal package used by most others.
     */
    public String fullName() {
        return className;
    }
}
