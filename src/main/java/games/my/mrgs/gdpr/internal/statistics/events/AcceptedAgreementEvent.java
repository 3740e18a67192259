/*
 * Accept-agreement event with action "mrgsgdpr". builder(Event) makes a copy of an existing event,
 * so more params can be added without changing the source.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

public class AcceptedAgreementEvent extends Event {

    private AcceptedAgreementEvent() {
        super("mrgsgdpr");
    }

    private AcceptedAgreementEvent(Event event) {
        // Sets the action first; putAll then copies the source's get params, including its own
        // action.
        this();

        getGetParams().putAll(event.getGetParams());
        getPostParams().putAll(event.getPostParams());
        getHeaderParams().putAll(event.getHeaderParams());
    }

    public static Builder builder() {
        return new Builder(new AcceptedAgreementEvent());
    }

    public static Builder builder(Event event) {
        return new Builder(new AcceptedAgreementEvent(event));
    }

}
