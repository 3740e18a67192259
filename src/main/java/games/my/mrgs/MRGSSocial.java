/*
 * Turns social-network activity into analytics events and queues them for delivery. Each method
 * builds a payload map, wraps it with the action name, and passes it to
 * MRGSTransferManager.addToSendingBuffer. Nothing is sent over the network inside these methods.
 * The outer map always has two parts: "GET" holds only the action that selects the event type, and
 * "POST" holds the event parameters.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;

public class MRGSSocial {

    /**
    * Sends 'socialLogin' event with the social network name to MRGS Analytics.
    * Request is added to the sending buffer.
    * */
    public static void onLogin(String socialName) {
        MRGSLog.function(true);

        // Built before the wrapper map so the "POST" part holds the complete parameter set when it
        // is queued.
        MRGSMap eventParams = new MRGSMap();

        eventParams.put("social", socialName);

        MRGSMap events = new MRGSMap();
        // The action string is the only thing that separates one social event from another; the
        // parameter keys may overlap, as "social" does here.
        events.put("GET", new MRGSMap("action", "socialLogin"));
        events.put("POST", eventParams);

        MRGSTransferManager.addToSendingBuffer(events);
        MRGSLog.v("Social login_fragment event has successfully sent");
    }

    /**
    * Sends 'socialInvite' event to MRGS Analytics.
    * Request is added to the sending buffer.
    * */
    public static void onInvite(String socialName, int invitedCount) {
        MRGSLog.function(true);

        MRGSMap eventParams = new MRGSMap();

        eventParams.put("social", socialName);
        // The count is stored as given; zero and negative values are not checked and pass through
        // unchanged.
        eventParams.put("invitedCount", invitedCount);

        MRGSMap events = new MRGSMap();
        events.put("GET", new MRGSMap("action", "socialInvite"));
        events.put("POST", eventParams);

        MRGSTransferManager.addToSendingBuffer(events);
        MRGSLog.v("Social invite event has successfully sent");
    }

    /**
     * Sends social network name, count of friends and extra friend params as 'socialFriends' event to MRGS Analytics.
     * Request is added to the sending buffer.
     * */
    public static void setFriends(String socialName, int counts, Bundle friends) {
        MRGSLog.function(true);

        MRGSMap eventParams = new MRGSMap();

        eventParams.put("social", socialName);
        eventParams.put("count", counts);

        // A null bundle is allowed, and then the event carries only "social" and "count".
        if (friends != null) {

            for (String key : friends.keySet()) {
                // Bundle.get returns each value as an Object, so every extra friend value keeps
                // its own type. The keys are copied verbatim, after "social" and "count".
                eventParams.put(key, friends.get(key));
            }
        }

        MRGSMap events = new MRGSMap();
        events.put("GET", new MRGSMap("action", "socialFriends"));
        events.put("POST", eventParams);

        MRGSTransferManager.addToSendingBuffer(events);
        MRGSLog.v("Social friends has successfully sent");

    }

    /**
     * Sends social user info as 'socialUser' event to MRGS Analytics.
     * Request is added to the sending buffer.
     * */
    public static void setUserInfo(Bundle userInfo) {
        // userInfo must not be null, because the first containsKey call would throw a
        // NullPointerException.
        MRGSLog.function(true);

        MRGSMap eventParams = new MRGSMap();

        // Each bundle key is copied only when present and is renamed on the way out. For example,
        // "userId" becomes "socialUserId". If a key holds a non-String value, Bundle.getString
        // returns null for it.
        if (userInfo.containsKey("social")) {
            eventParams.put("social", userInfo.getString("social"));
        }

        if (userInfo.containsKey("userId")) {
            eventParams.put("socialUserId", userInfo.getString("userId"));
        }

        if (userInfo.containsKey("name")) {
            eventParams.put("socialName", userInfo.getString("name"));
        }

        if (userInfo.containsKey("nick")) {
            eventParams.put("socialNick", userInfo.getString("nick"));
        }

        if (userInfo.containsKey("avatarUrl")) {
            eventParams.put("socialAvatarUrl", userInfo.getString("avatarUrl"));
        }

        if (userInfo.containsKey("birthDate")) {
            eventParams.put("socialBirthDate", userInfo.getString("birthDate"));
        }

        if (userInfo.containsKey("gender")) {
            eventParams.put("socialGender", userInfo.getString("gender"));
        }

        if (userInfo.containsKey("accessToken")) {
            eventParams.put("socialAccessToken", userInfo.getString("accessToken"));
        }

        if (userInfo.containsKey("tokenSecret")) {
            eventParams.put("socialTokenSecret", userInfo.getString("tokenSecret"));
        }

        if (userInfo.containsKey("expirationDate")) {
            // Unlike the other keys, this one is read as a long. Bundle.getLong gives 0 when the
            // stored value is not a long.
            eventParams.put("socialExpirationDate", userInfo.getLong("expirationDate"));
        }

        MRGSMap events = new MRGSMap();
        events.put("GET", new MRGSMap("action", "socialUser"));
        events.put("POST", eventParams);

        MRGSTransferManager.addToSendingBuffer(events);
        MRGSLog.v("Social user info has been sent");
    }

}
