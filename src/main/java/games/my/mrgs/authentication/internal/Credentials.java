/*
 * Holds the result of one sign-in. The social network id is fixed at construction; the user id,
 * auth info and user profile start null and are filled in through the setters as later login steps
 * finish.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

public final class Credentials implements MRGSCredentials {
    private final String socialId;
    private String userId;
    private MRGSAuthInfo authInfo;
    private MRGSUser user;

    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Only the two ids are printed, so auth info and the user profile stay out of log text.
        return "Credentials{socialId=" + socialId + ", userId=" + userId + "}";
    }
}
