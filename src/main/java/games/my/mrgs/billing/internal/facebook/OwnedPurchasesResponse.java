/*
 * Immutable holder that counts as successful exactly when no error was given; the list is returned
 * as passed in, with no check of its own against the error.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * The purchases the player owns, or the error that stopped the query.
 */
public final class OwnedPurchasesResponse {

    private final List<Purchase> ownedPurchases;
    private final MRGSError error;

    OwnedPurchasesResponse(List<Purchase> ownedPurchases, MRGSError error) {
        this.ownedPurchases = ownedPurchases;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public List<Purchase> getOwnedPurchases() {
        return ownedPurchases;
    }

    public MRGSError getError() {
        return error;
    }
}
