/*
 * A statistics event is made of three parameter maps: query params, which also hold the "action"
 * key, post params and header params. Builder fills them in place through the subclass builders.
 * toJson nests the three maps under fixed keys for storage, and fromJson rebuilds an event from
 * that form. EventSender and EventStorage read the maps through the getters.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

public class Event {
    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Used only by fromJson, where the action comes from the stored get params.
     */
    private Event() {

    }

    protected Event(String action) {
        getParams.addObject("action", action);
    }

    public String getAction() {
        // Returns an empty string when no action was set, as after fromJson on input that gives no
        // map.
        return getParams.get("action", "");
    }

    public static Event fromJson(String json) {
        Event result = new Event();

        MRGSMap data = MRGSJson.mapWithString(json);
        // When the JSON gives no map, the result is an empty event with action "", which
        // EventStorage and GDPREventManager then treat like any other action.
        if (data == null) {
            return result;
        }

        if (data.containsKey("get_params")) {
            // Each section is optional, and a missing one leaves that map empty.
            result.getParams.putAll((Map<? extends String, ?>) data.get("get_params", (Object) new MRGSMap()));
        }

        if (data.containsKey("post_params")) {
            result.postParams.putAll((Map<? extends String, ?>) data.get("post_params", (Object) new MRGSMap()));
        }


        if (data.containsKey("header_params")) {
            result.headerParams.putAll((Map<? extends String, ?>) data.get("header_params", (Object) new MRGSMap()));
        }

        return result;
    }

    public MRGSMap getGetParams() {
        return getParams;
    }

    public MRGSMap getPostParams() {
        return postParams;
    }

    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    /**
     * The output matches what fromJson reads, so an event survives a write to storage and back.
     */
    public String toJson() {
        MRGSMap result = new MRGSMap();

        result.addObject("get_params", getParams);
        result.addObject("post_params", postParams);
        result.addObject("header_params", headerParams);

        return result.asJsonString();
    }

    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Builder methods write into the one event given to it, and build returns that same instance,
     * so calls after build still change it.
     */
    public static final class Builder {
        private final Event event;

        Builder(Event event) {
            this.event = event;
        }

        public Builder withAppId(String appId) {
            this.event.getParams.addObject("appId", appId);
            return this;
        }

        public Builder withAppName(String appName) {
            this.event.getParams.addObject("appName", appName);
            return this;
        }

        public Builder withAppVersion(String appVersion) {
            this.event.getParams.addObject("appVersion", appVersion);
            return this;
        }

        public Builder withAgreementVersion(int gdprVersion) {
            this.event.getParams.addObject("agreementVersion", gdprVersion);
            return this;
        }


        public Builder withCounty(String country) {
            this.event.getParams.addObject("country", country);
            return this;
        }

        /**
         * Callers pass 1 or 0 for a boolean flag.
         */
        public Builder withDialog(int dialog) {
            this.event.getParams.addObject("dialog", dialog);
            return this;
        }

        public Builder withHash(String hash) {
            this.event.getParams.addObject("hash", hash);
            return this;
        }

        public Builder withLanguage(String language) {
            this.event.getParams.addObject("language", language);
            return this;
        }

        public Builder withSendEmail(int sendEmail) {
            this.event.getParams.addObject("sendEmail", sendEmail);
            return this;
        }

        public Builder withTime(int time) {
            this.event.getParams.addObject("time", time);
            return this;
        }

        public Builder withIdfa(String idfa) {
            this.event.postParams.addObject("idfa", idfa);
            return this;
        }

        /**
         * Goes to the post params, not the query string, like withIdfa.
         */
        public Builder withOpenUdid(String idfv) {
            this.event.postParams.addObject("openUDID", idfv);
            return this;
        }

        public Builder withUserAgent(String userAgent) {
            this.event.headerParams.addObject("User-Agent", userAgent);
            return this;
        }

        public Event build() {
            return event;
        }
    }
}
