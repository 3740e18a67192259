/*
 * Lets other parts read the attribution id and pass in the game's user id.
 */
package games.my.mrgs.internal.appsflyer;

/**
 * The module that runs AppsFlyer: gives its id and takes the game's user id.
 */
public interface AppsFlyerProvider {

    String getAppsFlyerId();

    void setCustomerUserId(String customerUserId);
}
