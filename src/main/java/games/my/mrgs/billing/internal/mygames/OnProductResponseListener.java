/*
 * Receives a catalogue request's outcome, the store title and the parsed products.
 */
package games.my.mrgs.billing.internal.mygames;

import java.util.List;

public interface OnProductResponseListener {
    void onProductsResponse(OperationResult result, String webTitle, List<Product> products);
}
