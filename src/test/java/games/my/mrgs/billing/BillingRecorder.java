/*
 * Records every billing delegate callback as one short line in events, in arrival order, and also
 * keeps the products response, the last purchase result and each successful transaction id. Tests
 * look lines up by prefix through find, or through await, which polls until a match appears.
 * waitFor and settle both run the main looper idle and sleep 10 ms per round, so callbacks posted
 * to the main thread get delivered; settle runs a fixed number of rounds when a test must check
 * that nothing more arrives.
 */
package games.my.mrgs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game's delegate: records what reaches it as short lines, e.g. "success coins payload" or
 * "failed coins com.google/1".
 */
final class BillingRecorder implements MRGSBillingDelegate {

    /**
     * Append-only. find returns the first match, so a repeated event type finds the earliest line.
     */
    final List<String> events = new ArrayList<>();
    final List<String> transactions = new ArrayList<>();
    MRGSBankProductsResponse products;
    /**
     * Set by success, failure and cancel callbacks; a pending purchase leaves it unchanged.
     */
    MRGSBankPurchaseResult last;

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        products = response;
        List<String> skus = new ArrayList<>();
        for (MRGSBillingProduct product : response.getValidProducts()) {
            skus.add(product.getSku());
        }
        // Lists print in their own order, e.g. "products [coins, vip] invalid [gone]".
        events.add("products " + skus + " invalid " + response.getInvalidProductIds());
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        events.add("productsError " + error(response.getError()));
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        last = result;
        transactions.add(result.getTransaction().getTransactionIdentifier());
        // A null payload prints as "null" and an empty one leaves a trailing space, e.g. "success
        // vip ".
        events.add("success " + result.getProductId() + " " + result.getDeveloperPayload());
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        last = result;
        events.add("failed " + result.getProductId() + " " + error(result.getError()));
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        last = result;
        events.add("cancelled " + result.getProductId());
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        events.add("pending " + result.getProductId());
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        events.add("restored");
    }

    private static String error(MRGSError error) {
        // A null error prints "-"; otherwise domain and code are joined by a slash, e.g.
        // "games.my.mrgs/1".
        return error == null ? "-" : error.getDomain() + "/" + error.getErrorCode();
    }

    /**
     * Runs the main looper until an event starting with prefix has come; returns that event.
     */
    String await(String prefix) {
        // The second find is needed because waitFor returns no value.
        waitFor(() -> find(prefix) != null);
        return find(prefix);
    }

    String find(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of about 10 ms, roughly ten seconds, before failing with "timed out".
        // The condition is checked before each idle, so an already-true condition returns at once.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Lets pending work settle, for checks that nothing more comes.
     */
    static void settle() {
        // Always 30 rounds, about 300 ms, with no condition, so it never fails by itself.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
