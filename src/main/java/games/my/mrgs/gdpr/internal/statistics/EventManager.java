/*
 * Sends the agreement statistics events and resends the events kept back earlier.
 */
package games.my.mrgs.gdpr.internal.statistics;

public interface EventManager {
    void sendOpenAgreementEvent(String appId);

    void sendAcceptAgreementEvent(String appId, boolean dialog, String country, boolean email);

    void resendUnsentEvents();
}
