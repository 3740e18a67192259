/*
 * Builds MRGSError values tagged with a billing domain. Each static factory fixes the domain
 * string and passes the code and text unchanged to the private constructor.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class MRGSBillingError extends MRGSError {

    private MRGSBillingError(String domain, int code, String text) {
        super(domain, code, text);
    }

    public static MRGSError GoogleBillingError(int errorId, String errorDetails) {
        return new MRGSBillingError("com.google", errorId, errorDetails);
    }

    public static MRGSError MRGSBillingError(int errorId, String errorDetails) {
        // Used by the Facebook billing with codes 1, 2 and 3 for its own failures.
        return new MRGSBillingError(MRGSError.MRGS_DOMAIN, errorId, errorDetails);
    }

    public static MRGSError SamsungError(int errorId, String errorDetails) {
        return new MRGSBillingError("com.samsung", errorId, errorDetails);
    }

    public static MRGSError HuaweiError(int errorId, String errorDetails) {
        return new MRGSBillingError("com.huawei", errorId, errorDetails);
    }

    public static MRGSError facebookError(int errorId, String errorDetails) {
        return new MRGSBillingError("com.facebook.cloud", errorId, errorDetails);
    }

    public static MRGSError MyGamesBillingError(int errorId, String errorDetails) {
        return new MRGSBillingError("my.games", errorId, errorDetails);
    }

    public static MRGSError unknownUser() {
        // Always code 2 in the MRGS domain, the same code the unknown-user check in buying uses.
        return MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user");
    }
}
