/*
 * Social-graph calls for providers that have friends and game requests. Each result arrives
 * through its own callback type, which has onSuccess and onError.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * Friends and game requests of a social network.
 */
public interface MRGSSocial {

    void getFriends(FriendsCallback callback);

    void getUserWithId(String userId, MRGSAuthentication.UserCallback callback);

    /**
     * Looks up several users and reuses FriendsCallback to deliver the resulting list.
     */
    void getUsersWithId(List<String> userIds, FriendsCallback callback);

    void sendGameRequest(String title, String message, boolean isInvite, GameRequestResultCallback callback);

    /**
     * Same as the overload above, plus an explicit list of user ids.
     */
    void sendGameRequest(String title, String message, boolean isInvite, List<String> users,
                         GameRequestResultCallback callback);

    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);

    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> requestIds);

        void onError(MRGSError error);
    }

    /**
     * Requests come as a raw MRGSList, not typed objects, so callers read their fields themselves.
     */
    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
