/*
 * Describes stored login credentials: social network, token and user id, persisted by save.
 */
package games.my.mrgs.gc.auth;

public interface IGCCredentials {
    String getSocial();
    void setSocial(String social);
    String getToken();
    String getUserId();
    void setUserId(String userId);
    void save();
}
