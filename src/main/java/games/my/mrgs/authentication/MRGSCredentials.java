/*
 * Groups the ids, token info and user profile returned by one sign-in.
 */
package games.my.mrgs.authentication;

/**
 * What a successful login hands back: the token and the signed-in user.
 */
public interface MRGSCredentials {
    String getSocialId();

    String getUserId();

    MRGSAuthInfo getAuthInfo();

    MRGSUser getUser();
}
