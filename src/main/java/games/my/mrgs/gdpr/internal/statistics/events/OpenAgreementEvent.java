/*
 * Event with action "mrgsgdprOpen" built through the base Builder; GDPREventManager fills it with
 * the app id, agreement version and hash.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

public class OpenAgreementEvent extends Event {

    private OpenAgreementEvent() {
        super("mrgsgdprOpen");
    }

    public static Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }

}
