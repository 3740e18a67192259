/*
 * Assembles the request map that asks for game center campaigns, using a nested Builder because
 * several optional settings shape the request. The Builder collects flags and social credentials
 * through chained setters. Its build() then creates the outer request, fills its mGet and mPost
 * maps and returns the built map, and each call makes a fresh request.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class GCCheckCampaigns extends MRGSRequest {

    private GCCheckCampaigns(boolean sendNow) {
        super();

        // SEND_NOW is put into mSendingParams only when requested; otherwise the key is absent
        // rather than set to false.
        if (sendNow) {
            mSendingParams.put("SEND_NOW", true);
        }
    }

    public static class Builder {

        private boolean sendNow;
        private boolean ignoreUser;
        private boolean testMode;
        private String gcId;

        private String token;
        private String userId;
        private String social;

        public MRGSMap build() {

            GCCheckCampaigns request = new GCCheckCampaigns(sendNow);

            request.mPost.put("md5_header", 1);
            request.mPost.put("full_url_supported", 1);

            // Social fields are sent only when a social name is set; a user id takes precedence
            // over a token, and if both are null nothing social is added.
            if (social != null) {
                if (userId != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialUserId", userId);
                } else if (token != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialAccessToken", token);
                }
            }

            // Test mode switches the action and is the only path that posts ignore_user and the
            // optional iuas_id; outside it, ignoreUser and gcId have no effect.
            if (!testMode) {
                request.mGet.put("action", "iuas_get_gamecenter");
            } else {
                request.mGet.put("action", "iuas_test_gamecenter");
                request.mPost.put("ignore_user", ignoreUser ? 1 : 0);

                if (!MRGSStringUtils.isEmpty(gcId)) {
                    request.mPost.put("iuas_id", gcId);
                }
            }

            return request.build();
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setSocial(String social) {
            this.social = social;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder sendNow(boolean sendNow) {
            this.sendNow = sendNow;
            return this;
        }

        public Builder ignoreUser(boolean ignoreUser) {
            this.ignoreUser = ignoreUser;
            return this;
        }

        public Builder testMode(boolean enabled) {
            this.testMode = enabled;
            return this;
        }

        public Builder setID(String id) {
            this.gcId = id;
            return this;
        }
    }
}
