/*
 * Builds the request map that asks for an ad campaign. The private constructor fills in the fixed
 * action and feature flags. Builder collects optional settings, and build() copies them onto a new
 * request before returning the map from the inherited build(). Each build() call makes a fresh
 * request, so one Builder can produce several maps.
 */
package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingCheckRequest extends MRGSRequest {

    /**
     * Private, so requests are made only through Builder; sets the GET action, three support flags
     * in POST, and the cross_promo, DONT_RESEND and SEND_NOW sending params.
     */
    private AdvertisingCheckRequest() {
        mGet.put("action", "iuas_check_campaign");
        mPost.put("userAgentSupported", 1);
        mPost.put("full_url_supported", 1);
        mPost.put("md5_header", 1);
        mSendingParams.put("cross_promo", 1);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }


    public static class Builder {

        /**
         * -1 means no id. build() adds advertisingid only for values of zero or more, so 0 is
         * still sent.
         */
        private int advertId = -1;
        private WatchHistory watchHistory;
        private boolean onlyVideo;
        /**
         * Defaults to true, but it is read only when onlyVideo is set.
         */
        private boolean html5supported = true;
        /**
         * With the empty default, no userAgent POST field is added unless a non-empty value is
         * set.
         */
        private String userAgent = "";


        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public Builder enablePlayableAds(boolean enablePlayableAds) {
            this.html5supported = enablePlayableAds;
            return this;
        }

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }


        public Builder setWatchHistory(WatchHistory watchHistory) {
            this.watchHistory = watchHistory;
            return this;
        }

        public MRGSMap build() {


            final AdvertisingCheckRequest request = new AdvertisingCheckRequest();

            // html5Supported is sent only together with forcevideo, and only on API 21 or higher
            // with playable ads on. For example, onlyVideo on API 19 sends forcevideo=1 without
            // html5Supported.
            if (onlyVideo) {
                request.mPost.put("forcevideo", 1);
                MRGSLog.vp("AdvertisingCheckRequest android version: " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= 21 && html5supported) {
                    request.mPost.put("html5Supported", 1);
                }
            }

            if (advertId >= 0) {
                // Unlike the other optional values, the id goes into the sending params rather
                // than POST.
                request.mSendingParams.put("advertisingid", advertId);
            }

            if (watchHistory != null) {
                request.mPost.put("watch_history", watchHistory.toMRGSMap());
            }

            if(!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put("userAgent", userAgent);
            }

            return request.build();
        }
    }
}
