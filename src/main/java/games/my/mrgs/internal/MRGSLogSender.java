/*
 * Uploads the buffered SDK log to the server at most once every five minutes unless forced, and
 * only when upload is enabled and the device is reachable. The buffer text becomes a "LogToServer"
 * request queued on MRGSTransferManager, marked not to be stored or resent.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.concurrent.TimeUnit;

public class MRGSLogSender {

    private static final long SEND_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);
    /**
     * Starts at construction, so the first unforced send waits a full timeout.
     */
    private int lastSendTime = MRGS.timeUnix();

    public synchronized void sendIfReady(boolean force) {
        MRGSLogImpl logImpl = MRGSLogImpl.getInstance();
        if (!logImpl.isSendToServerEnabled() || MRGSDevice.getInstance().getReachability() <= MRGSDevice.NOT_REACHABLE) {
            return;
        }

        int current = MRGS.timeUnix();

        // E.g. lastSendTime 1000 and current 1200: 1200 < 1300, so it skips unless forced; at 1300
        // it sends.
        if (!force && current < (lastSendTime + SEND_TIMEOUT)) {
            return;
        }
        // Stamped before the empty check, so an empty buffer still restarts the five-minute wait.
        lastSendTime = current;

        String logString = logImpl.getLogBuffer().getLogString();
        if (MRGSStringUtils.isEmpty(logString)) {
            return;
        }

        MRGSTransferManager.addToSendingBuffer(createLogRequest(logString));
    }

    private MRGSMap createLogRequest(String logs) {
        return MRGSLogRequest.createRequest(logs);
    }

    static class MRGSLogRequest extends MRGSRequest {

        private MRGSLogRequest() {
            mGet.put("action", "LogToServer");
        }

        public static MRGSMap createRequest(String logs) {
            MRGSLogRequest request = new MRGSLogRequest();
            request.mPost.put("log", logs);
            request.mSendingParams.put("NOT_STORE", true);
            request.mSendingParams.put("DONT_RESEND", true);

            return request.build();
        }
    }
}
