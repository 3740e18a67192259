/*
 * Parts of the SDK call the mark methods to record what was enabled, initialized or called, and
 * they add problem strings and diagnostics. check builds a request from the platform and two marks
 * and lets the interceptor extend it. It then registers this object as the "checkIntegration"
 * delegate and queues the request. uploadFinished parses the answer, passes the result to the
 * interceptor, and logs everything collected plus each error the server flagged. The collected
 * state is guarded by this instance's monitor.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects what the parts report while they start and are used, and, for a debuggable start,
 * asks the server to check the integration and logs the outcome.
 */
public final class MRGSIntegrationCheck implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String TAG = "MRGSIntegrationCheck";
    /**
     * Eager singleton with a private constructor, so every part writes into the same collections.
     */
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    /**
     * Insertion-ordered and free of duplicates. Marking the same thing twice keeps one entry, and
     * the log lists marks in the order they were first reported.
     */
    private final Set<String> marks = new LinkedHashSet<>();
    /**
     * Each entry is formatted as "sdk: message"; duplicates are kept.
     */
    private final List<String> problems = new ArrayList<>();
    private final List<DiagnosticInfo> diagnostics = new ArrayList<>();
    /**
     * Set by check and read when the answer arrives; it is null until check has run.
     */
    private OnIntegrationInterceptor interceptor;

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    private MRGSIntegrationCheck() {
    }

    public synchronized void addProblems(String sdk, String message) {
        problems.add(sdk + ": " + message);
    }

    /**
     * A part's own diagnostic, logged with the other results when the check answers.
     */
    public synchronized void addDiagnostic(DiagnosticInfo diagnostic) {
        diagnostics.add(diagnostic);
    }

    private synchronized boolean isMarked(String mark) {
        return marks.contains(mark);
    }

    private synchronized void mark(String mark) {
        marks.add(mark);
    }

    /**
     * Each of these only records its own name. Only bankEnabled and notificationEnabled change
     * what check sends; the rest appear only in the log.
     */
    public void setSomeSdkWasNotInitialized() { mark("someSdkWasNotInitialized"); }
    public void atLeastOneNetworkRequestCompleted() { mark("atLeastOneNetworkRequestCompleted"); }
    public void analyticsEnabled() { mark("analyticsEnabled"); }
    public void analyticsForwardMetricsEnabled() { mark("analyticsForwardMetricsEnabled"); }
    public void analyticsForwardPaymentsEnabled() { mark("analyticsForwardPaymentsEnabled"); }
    public void analyticsInitialized() { mark("analyticsInitialized"); }
    public void analyticsStartWasCalled() { mark("analyticsStartWasCalled"); }
    public void authEnabled() { mark("authEnabled"); }
    public void authAmazonInitialized() { mark("authAmazonInitialized"); }
    public void authFacebookInitialized() { mark("authFacebookInitialized"); }
    public void authGoogleGamesInitialized() { mark("authGoogleGamesInitialized"); }
    public void authMyGamesInitialized() { mark("authMyGamesInitialized"); }
    public void bankEnabled() { mark("bankEnabled"); }
    public void loadBankProductsCalled() { mark("loadBankProductsCalled"); }
    public void bankBuyProductCalled() { mark("bankBuyProductCalled"); }
    public void bankRestoreProductsCalled() { mark("bankRestoreProductsCalled"); }
    public void firebaseEnabled() { mark("firebaseEnabled"); }
    public void gameCenterEnabled() { mark("gameCenterEnabled"); }
    public void notificationEnabled() { mark("notificationEnabled"); }
    public void pushNotificationsInitialized() { mark("pushNotificationsInitialized"); }
    public void pushTokenSentToServer() { mark("pushTokenSentToServer"); }
    public void recSysEnabled() { mark("recSysEnabled"); }
    public void showcaseEnabled() { mark("showcaseEnabled"); }
    public void showcaseLoadContentCalled() { mark("showcaseLoadContentCalled"); }
    public void showcaseShowContentCalled() { mark("showcaseShowContentCalled"); }
    public void supportEnabled() { mark("supportEnabled"); }

    /**
     * Sends the check; the modules add their settings to the request through the interceptor.
     */
    public void check(MRGServiceParams params, OnIntegrationInterceptor interceptor) {
        this.interceptor = interceptor;
        // The two marks are read here, once. Parts must report bankEnabled and notificationEnabled
        // before check runs, or the request says they are off.
        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(params.getPlatform().platformName,
                isMarked("bankEnabled"), isMarked("notificationEnabled"));
        // The interceptor sees the request before it is queued, so anything it adds is sent.
        interceptor.onInterceptRequest(request);
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", this);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        // A response that doesn't parse to a map is handled as a failed upload. Only that error is
        // logged, and the interceptor is not called.
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            uploadFailed(null, "invalid response", params);
            return;
        }
        Object inner = map.get("response");
        // The result may be wrapped in a "response" object or sit at the top level. When
        // "response" is missing or isn't a map, the whole map is read.
        CheckIntegrationResult result = CheckIntegrationResult.fromMap(inner instanceof MRGSMap ? (MRGSMap) inner : map);
        if (interceptor != null) {
            interceptor.onIntegrationResult(result);
        }
        // Holds the monitor so marks, problems and diagnostics cannot change while they are
        // printed.
        synchronized (this) {
            MRGSLog.d(TAG + " reported: " + marks + ", problems: " + problems);
            for (DiagnosticInfo diagnostic : diagnostics) {
                MRGSLog.d(TAG + " " + diagnostic.getIntegrationResult() + "\n" + diagnostic.getRecommendations()
                        + (diagnostic.hasSettings() ? diagnostic.getSettingsInfo() : ""));
            }
        }
        // Each flag the server set gets its own error line, so one answer can log several.
        if (result.isInvalidPlatform()) {
            MRGSLog.error(TAG + ": the platform doesn't match the project's settings");
        }
        if (result.isEmptyPaymentsSecret()) {
            MRGSLog.error(TAG + ": the project has no payments secret");
        }
        if (result.isEmptyNotificationsCertificate()) {
            MRGSLog.error(TAG + ": the project has no notifications certificate");
        }
        if (!result.getInvalidPaymentsSettings().isEmpty()) {
            MRGSLog.error(TAG + ": invalid payments settings: " + result.getInvalidPaymentsSettings());
        }
        if (result.isInvalidMyGamesClientId()) {
            MRGSLog.error(TAG + ": invalid MyGames client id");
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String errorDescription, MRGSMap params) {
        MRGSLog.error(TAG + " couldn't check the integration: " + errorDescription);
    }
}
