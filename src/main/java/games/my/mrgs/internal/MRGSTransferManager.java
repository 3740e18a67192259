package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * Queues requests to the SDK's backend and hands each reply to the delegates registered for the
 * request's action.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String response, MRGSMap request);

        void uploadFailed(MRGSMap request, String errorDescription, MRGSMap params);
    }

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(MRGSMap request) {
    }
}
