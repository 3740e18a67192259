/*
 * Exposes integration diagnostics as recommendations, settings text and an integration result
 * string.
 */
package games.my.mrgs.internal.integration;

public interface DiagnosticInfo
{
    String getRecommendations();

    boolean hasSettings();

    String getSettingsInfo();

    String getIntegrationResult();
}
