/*
 * onInterceptRequest runs before the check request is queued. onIntegrationResult runs only after
 * a parsable answer, never when the upload fails.
 */
package games.my.mrgs.internal.integration;

/**
 * Lets a module add its settings to the integration check and read the server's verdict.
 */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
