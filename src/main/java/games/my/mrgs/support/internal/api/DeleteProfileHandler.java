/*
 * Receives the outcome of an account-deletion request and reports it through
 * support.onRequestAccountDeletion. On success it passes a ticket parsed from the response's
 * "ticket" map with a null error, and on failure it passes a null ticket with an MRGSError. Bad
 * content, a server-side error or a parse failure gives 1020, and a failed request gives 1022. A
 * body that does not parse, or that has no "action" key, returns without calling support.
 */
package games.my.mrgs.support.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteProfileHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public final MRGSMyGamesSupport support;

    public DeleteProfileHandler(MRGSMyGamesSupport support) {
        this.support = support;
    }

    @Override
    public void uploadFinished(String data, MRGSMap customParams) {
        MRGSMap json = MRGSJson.mapWithString(data);
        if (json == null) {
            return;
        }

        final Object action = json.valueForKey("action");
        if (action == null) {
            return;
        }

        MRGSMap response = (MRGSMap) json.get("response");
        if (response == null || response.isEmpty()) {
            onFailure(
                1020,
                "response is null"
            );
            return;
        }

        // As in the cancel handler, the mere presence of "error" marks failure, and an empty value
        // falls back to "Unknown error.".
        if (response.containsKey("error")) {
            String errorObject = (String) response.get("error");
            final String message;
            if (!MRGSStringUtils.isEmpty(errorObject)) {
                message = errorObject;
            } else {
                message = "Unknown error.";
            }

            onFailure(1020, message);
            return;
        }

        // The ticket map is wrapped in a JSONObject so that MRGSMyGamesSupportTicket.from can read
        // it; a missing key or a bad type there surfaces as a JSONException and is reported as
        // 1020 with the exception text.
        MRGSMap ticketMap = (MRGSMap) response.get("ticket");

        if (ticketMap == null || ticketMap.isEmpty()) {
            onFailure(
                1020,
                "response is empty"
            );
            return;
        }

        try {
            MRGSMyGamesSupportTicket ticket = MRGSMyGamesSupportTicket.from(new JSONObject(ticketMap));
            MRGSLog.d("MRGSMyGamesSupport#deleteProfile - ticket was created: " + ticket.toString());
            support.onRequestAccountDeletion(ticket, null);
        } catch (JSONException exception) {
            onFailure(
                1020,
                "Could not parse json: " + exception
            );
        }
    }

    /**
     * Always passes a null ticket, so the callback can tell failure from success by the error
     * argument.
     */
    private void onFailure(int errorCode, String errorMessage) {
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + errorMessage);
        support.onRequestAccountDeletion(null, new MRGSError(errorCode, errorMessage));
    }

    @Override
    public void uploadFailed(MRGSMap error, String data, MRGSMap customParams) {
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + data);
        support.onRequestAccountDeletion(
            null, new MRGSError(
            1022,
            "Request error."
        )
        );
    }
}
