/*
 * Records whether the advertising load and show calls have happened and reports that state as
 * integration diagnostics. getIntegrationResult prints both flags, and getRecommendations turns a
 * call made without its partner into advice.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AdsDiagnostic implements DiagnosticInfo {
    //Diagnostic info
    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    AdsDiagnostic() {}

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    /**
     * No settings are reported, which is why getSettingsInfo returns an empty string.
     */
    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    public String getSettingsInfo() {
        return "";
    }

    @Override
    public String getIntegrationResult() {
        StringBuilder result = new StringBuilder();

        result.append("MRGSAdvertising{").append("\n");

        result.append("\t").append("isEnabled: ");
        // Always printed as true, because this object reports on an advertising module that is
        // present.
        result.append("true").append("\n");

        result.append("\t").append("isLoadContentCalled: ").append(isLoadContentCalled).append("\n");
        result.append("\t").append("isShowContentCalled: ").append(isShowContentCalled).append("\n");

        result.append("}");

        return result.toString();
    }

    @Override
    public String getRecommendations() {
        StringBuilder recommendations = new StringBuilder();

        // Advice is given only when exactly one of the two calls was seen. When both calls were
        // seen, or neither, the result is an empty string.
        if (this.isShowContentCalled && !this.isLoadContentCalled) {
            recommendations.append("Only show advertising method call detected. ");
            recommendations.append("You should call load advertising method before show advertising method.\n");
        }

        if (this.isLoadContentCalled && !this.isShowContentCalled) {
            recommendations.append("Only load advertising method call was detected. ");
            recommendations.append("You should call show method to display mrgs advertising.\n");
        }

        return recommendations.toString();
    }
}
