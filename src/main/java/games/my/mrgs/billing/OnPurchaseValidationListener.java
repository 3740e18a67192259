/*
 * Both replies carry back the sku and the parameters that were sent, so each answer can be matched
 * to its request.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * Backend that verifies purchases with the server ("BankCheckReceipt").
 */
interface OnPurchaseValidationListener {
    void requestSuccess(String serverResponse, String sku, MRGSMap sendingParams);

    void requestFail(int code, String message, String sku, MRGSMap sendingParams);
}
