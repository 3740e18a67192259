/*
 * Defines the names and parameter keys for recommendation-system tracker events, and a factory
 * that builds an event with its name already set. Callers start from create(name) and then add
 * parameters with putParam, using the PARAM_* and ACTION_TYPE_* constants as keys and values.
 */
package games.my.mrgs.recsys;

import games.my.mrgs.tracker.MRGSTrackerEvents;

public class MRGSRecSysEvent extends MRGSTrackerEvents.ComposableEvent {
    // Event names
    public static final String EVENT_OFFER_ACTION = "recsys_offer";
    public static final String EVENT_LVL_GAIN = "level_gain";
    public static final String EVENT_PLAY_MATCH = "play_match";
    public static final String EVENT_CURRENCY_CHANGE = "currency_change";
    public static final String EVENT_INVENTORY_CHANGE = "inventory_change";

    // Parameter names
    public static final String PARAM_STAGE = "stage";
    public static final String PARAM_COUNT = "cnt";
    public static final String PARAM_EVENT_NAME = "eventName";
    public static final String PARAM_EVENT_TYPE = "eventType";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_AMOUNT = "amt";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_OBJECT_ID = "objectId";
    public static final String PARAM_TRANSACTION_ID = "transactionId";
    public static final String PARAM_OFFER_ID = "offerId";

    // Action types
    public static final String ACTION_TYPE_VIEW = "view";
    public static final String ACTION_TYPE_CLICK = "click";
    public static final String ACTION_TYPE_PURCHASE = "purchase";

    /**
     * Shared by every event built here, because the constructor always passes it to the
     * superclass, so all rec-sys events carry the same endpoint.
     */
    static final String ENDPOINT = "/event/recsys/";

    /**
     * Protected so only subclasses and create build events; parameters are added with putParam.
     */
    protected MRGSRecSysEvent() {
        // The second superclass argument is passed as null; the endpoint is fixed and cannot be
        // chosen per event.
        super(ENDPOINT, null);
    }

    /**
     * @param eventName one of the EVENT_* names.
     */
    public static MRGSRecSysEvent create(String eventName) {
        MRGSRecSysEvent event = new MRGSRecSysEvent();
        // Stored under "eventName", so a tracked event carries, for example, eventName=level_gain
        // plus whatever parameters are added later.
        event.putParam(PARAM_EVENT_NAME, eventName);
        return event;
    }
}
