/*
 * Concrete result that holds one Reason, fixed at construction and returned unchanged.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

final class COPPAShowResult extends MRGSCOPPAShowResult {
    private final Reason reason;

    COPPAShowResult(Reason reason) {
        this.reason = reason;
    }

    @Override
    public Reason getReason() {
        return reason;
    }
}
