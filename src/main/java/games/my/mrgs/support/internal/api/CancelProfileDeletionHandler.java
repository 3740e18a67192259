/*
 * Receives the outcome of a cancel-account-deletion request and reports it through
 * support.onCancelAccountDeletion, together with the ticket id read from the request's custom
 * params. A parsed body with a non-empty tickets list counts as success and is reported with a
 * null error. Server-side problems are reported as 1020, an empty ticket list as 1023 and a failed
 * request as 1022. A body that does not parse, or that has no "action" key, returns without
 * calling support at all.
 */
package games.my.mrgs.support.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

public final class CancelProfileDeletionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public final MRGSMyGamesSupport support;

    public CancelProfileDeletionHandler(MRGSMyGamesSupport support) {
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

        // The cast assumes "response" is an MRGSMap; a missing or empty map is reported as failure
        // code 1020.
        MRGSMap response = (MRGSMap) json.get("response");
        if (response == null || response.isEmpty()) {
            onFailure(
                findTicketId(customParams),
                1020,
                "response is null"
            );
            return;
        }

        // The presence of the "error" key decides failure, even when its value is empty; in that
        // case the generic "Unknown error." text is used instead.
        if (response.containsKey("error")) {
            String errorObject = (String) response.get("error");
            String errorMessage;
            if (!MRGSStringUtils.isEmpty(errorObject)) {
                errorMessage = errorObject;
            } else {
                errorMessage = "Unknown error.";
            }

            onFailure(
                findTicketId(customParams),
                1020,
                errorMessage
            );
            return;
        }

        // Only null versus empty is checked: a null list gives 1020, an empty list gives 1023, and
        // any non-empty list is success without its entries being inspected.
        MRGSList tickets = (MRGSList) response.get("tickets");

        if (tickets == null) {
            onFailure(
                findTicketId(customParams),
                1020,
                "response is empty"
            );
            return;
        }

        if (tickets.isEmpty()) {
            onFailure(
                findTicketId(customParams),
                1023,
                "Ticket not found."
            );
            return;
        }

        MRGSLog.d("MRGSMyGamesSupport#cancelAccountDeletion success");
        support.onCancelAccountDeletion(findTicketId(customParams), null);
    }

    /**
     * Logs the message and passes an MRGSError built from the code and message, so each failure
     * path reaches the same support callback.
     */
    private void onFailure(long ticketId, int errorCode, String errorMessage) {
        MRGSLog.d("MRGSMyGamesSupport#cancelAccountDeletion failed: " + errorMessage);
        support.onCancelAccountDeletion(ticketId, new MRGSError(errorCode, errorMessage));
    }

    @Override
    public void uploadFailed(MRGSMap error, String data, MRGSMap customParams) {
        // Transport failure ignores the error map and the body apart from logging, and always
        // reports code 1022.
        MRGSLog.error("MRGSMyGamesSupport#cancelAccountDeletion failed: " + data);
        support.onCancelAccountDeletion(
            findTicketId(customParams),
            new MRGSError(
                1022,
                "Request error."
            )
        );
    }

    /**
     * Reads the ticket id from the nested POST map as an Integer and widens it to long. Any
     * Throwable, such as null params, a missing path or a value that is not an Integer, gives -1,
     * so callbacks always receive some id.
     */
    private long findTicketId(MRGSMap customParams) {
        try {
            return (Integer) customParams.getFromPath("POST", "ticketId");
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
