/*
 * Implements MRGS billing on top of the Facebook cloud gaming in-app purchase library. Product
 * info is loaded into a SKU-keyed cache, which buying, restoring and the later backend callbacks
 * all read. Product loading, buying and restoring each start with an asynchronous readiness check.
 * Each purchase, new or restored, goes through purchaseComplete. There it is either reported at
 * once because it was already recorded, or queued as a receipt for the backend, whose answer
 * arrives through requestSuccess or requestFail and leads to consumption. Delegate callbacks are
 * posted to the UI thread, and restore progress is tracked by a queue that loses one entry per
 * reported success or failure.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the validation listener: the backend's answer to a queued receipt comes back
 * through requestSuccess or requestFail.
 */
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = "FacebookCloudBilling";

    /**
     * setDelegate wraps null into empty, and every delegate call checks isPresent, so callbacks
     * are skipped when no delegate is set.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    private final Context context;
    /**
     * Cache of loaded products keyed by SKU. It is filled inside library callbacks and read by
     * buy, restore and server-answer paths, hence the concurrent map.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * When true, each successful product load triggers restoreTransaction on the UI thread after
     * the delegate is notified.
     */
    private boolean autoRestoreTransactions;

    /**
     * Set by restoreTransaction and cleared when the queue drains, when collecting owned purchases
     * fails, or when billing is unavailable.
     */
    volatile boolean isRestoreTransactionRunning;
    /**
     * Owned purchases being restored; callTransactionRestoreCompleteIfNeed removes one per success
     * or failure report and finishes the restore when it is empty.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();

    /**
     * Last buy request, set before validation; requestFail(int, ...) uses its product id when the
     * backend supplies none.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Single slot holding the result built by purchaseComplete before the receipt is sent; it is
     * what gets reported as successful after consumption.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Records confirmed non-consumable transactions per user so purchaseComplete can report them
     * without another server check.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    /**
     * Callbacks waiting on the in-flight readiness query; guarded by synchronizing on the list
     * itself.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    /**
     * True while an onReady query is outstanding, so later callers join that query instead of
     * starting another.
     */
    private volatile boolean isBillingAvailableRunning = false;
    /**
     * SKUs whose receipts are with the backend; while a SKU is listed, sendRequestToServer sends
     * no second receipt for it.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payloads stored per SKU at buy time, read back for failure results and for
     * choosing the user id of consumable receipts.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    FacebookCloudBilling(Context context) {
        this.context = context;
    }

    public static FacebookCloudBilling newInstance() {
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestoreTransactions = autoRestore;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Available as long as the Facebook cloud gaming library is on the classpath
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();

        // A null callback returns before anything is queued or started.
        if (callback == null) {
            return;
        }
        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(callback);
        }

        // Only the caller that finds no query running starts one; every queued callback is
        // answered from that single response.
        if (!isBillingAvailableRunning) {
            isBillingAvailableRunning = true;

            InAppPurchaseLibrary.onReady(context, null, response -> {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                List<MRGSBillingAvailableCallback> callbacks;
                boolean billingAvailable = false;
                // Snapshot, clear and reset the flag under the lock so callers arriving afterwards
                // start a fresh query; callbacks then run outside the lock.
                synchronized (checkBillingCallbacks) {
                    callbacks = new ArrayList<>(checkBillingCallbacks);
                    checkBillingCallbacks.clear();
                    isBillingAvailableRunning = false;
                }
                FacebookRequestError error = response.getError();
                // Any error reports false to every waiting callback.
                if (error != null) {
                    for (MRGSBillingAvailableCallback c : callbacks) {
                        c.onAvailable(billingAvailable);
                    }
                    return;
                }
                // An empty response object means in-app purchases are ready
                JSONObject jObject = response.getJSONObject();
                // For example {} gives true, while {"a":1} or a null object gives false.
                billingAvailable = jObject != null && jObject.length() == 0;
                for (MRGSBillingAvailableCallback c : callbacks) {
                    c.onAvailable(billingAvailable);
                }
            });
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Unknown or null SKUs yield null rather than an empty product.
        return getProductInfoInternal(productId).orElse(null);
    }

    private Optional<Product> getProductInfoInternal(String productId) {
        MRGSLog.function();

        // Null or unknown SKUs return empty without a map lookup.
        if (productId == null || !products.containsKey(productId)) {
            MRGSLog.d("getProductInfoInternal item is: " + (Product) null);
            return Optional.empty();
        }
        Product product = products.get(productId);
        MRGSLog.d("getProductInfoInternal item is: " + product);
        return Optional.ofNullable(product);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // An empty request fails with code 3 before any readiness check or network call.
        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    BankProductsResponse.newInstance(
                            MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
                    )
            );
            return;
        }

        isBillingAvailable(context, available -> {
            if (available) {
                ProductCollector productsCollector = new ProductCollector(context, productsRequest);
                productsCollector.collect(productsResponse -> {
                    if (productsResponse.isSuccessful()) {
                        // Only products both named in the request and present in the response are
                        // cached and reported.
                        List<BillingProduct> serverProducts = productsResponse.getProductsIncludedToResponse(productsRequest);
                        for (BillingProduct product : serverProducts) {
                            // The cast assumes the collector returns Product instances; any other
                            // BillingProduct would throw ClassCastException.
                            addProductInfo((Product) product);
                        }
                        BankProductsResponse bankProductsResponse = BankProductsResponse.newInstance(productsRequest, serverProducts);
                        callLoadProductsFinishedDelegate(bankProductsResponse);
                        MRGSLog.d("Products information was loaded");
                    } else {
                        callLoadProductsFinishedFailedDelegate(productsResponse);
                        MRGSLog.d("Check billing was not allowed - onFailure");
                    }
                });
            } else {
                // Unavailable billing is reported with code 1 through the products-error callback.
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(1, "requestProductsInfoWithRequest failed, case service unavailable")));
            }
        });
    }

    final void addProductInfo(Product product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // put replaces any entry with the same SKU, so a reload refreshes cached info, including
        // purchase fields set earlier by purchaseComplete.
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    final void callLoadProductsFinishedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Runs after the delegate sees the products, on the same UI-thread task.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    final void callLoadProductsFinishedFailedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Owned purchases are matched against cached products, so with an empty cache it returns
        // without notifying the delegate.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // A call made while a restore runs is dropped, not queued.
        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        isRestoreTransactionRunning = true;

        isBillingAvailable(context, available -> {
            if (available) {
                // Drop entries left by an earlier run before filling the queue again.
                purchasesToBeRestored.clear();
                // The collector gets a read-only view of the live map, not a snapshot.
                OwnedPurchasesCollector purchaseCollector = new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products));
                purchaseCollector.collect(restorePurchases -> {
                    if (restorePurchases.isSuccessful()) {
                        List<Purchase> ownedPurchases = restorePurchases.getOwnedPurchases();
                        for (Purchase p : ownedPurchases) {
                            Optional<Product> itemInfo = getProductInfoInternal(p.getSku());
                            if (itemInfo.isPresent() && itemInfo.get().isConsumable() && p.getPurchaseToken().isEmpty()) {
                                // Don't add unconsumed consumables to purchasesToBeRestored queue
                                MRGSLog.v("Skipped sending unconsumed purchase to backend: " + p);
                                continue;
                            }
                            purchasesToBeRestored.add(p);
                        }
                        // With nothing to restore, completion is reported immediately; otherwise
                        // it comes from callTransactionRestoreCompleteIfNeed as each result is
                        // reported.
                        if (purchasesToBeRestored.isEmpty()) {
                            callTransactionRestoreComplete();
                            isRestoreTransactionRunning = false;
                        } else {
                            // This loop only starts each purchase; entries leave the queue as
                            // their results are reported, not here.
                            for (Purchase purchase : purchasesToBeRestored) {
                                proceedPurchase(purchase);
                            }
                        }
                    } else {
                        // A failed collection still reports completion, unlike the unavailable
                        // branch below.
                        isRestoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    }
                });
            } else {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
            }
        });
    }

    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void buyItem(String itemSku) {
        MRGSLog.function();
        // The payload is an empty string, not null, so it is stored and checked like any other
        // payload.
        buyItem(itemSku, "");
    }

    @Override
    public void buyItem(String skuId, String developerPayload) {
        MRGSLog.function();
        // The failure carries a null product, so the reported product id and payload lookup are
        // empty.
        if (skuId == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(skuId, developerPayload);
        buyItemInternal(purchaseRequest);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // Recorded before validation, so even a rejected request becomes the fallback for
        // requestFail(int, ...).
        currentPurchaseRequest = Optional.of(purchaseRequest);

        Activity activity = MRGService.getInstance().getCurrentActivity();

        Optional<Product> itemInfo = getProductInfoInternal(purchaseRequest.getProductId());
        // Checks run in order: known SKU (code 3), current activity (1), known user (2), payload
        // size (1); the first failure is reported and stops the purchase.
        if (!itemInfo.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.getProductId()), new BillingProduct(purchaseRequest.getProductId()));
            return;
        }

        Product product = itemInfo.get();

        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"), product);
            return;
        }
        String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters; 200 characters
        // of two bytes each give 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }
        // Stored under the SKU even when null, before the readiness check, so a later failure can
        // still find it.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);

        isBillingAvailable(context, available -> {
            if (available) {
                BillingMetrics.logPurchasingEvent();
                // The library request carries productID and, only when present, developerPayload.
                JSONObject params = new JSONObject();
                try {
                    params.put("productID", product.getSku());
                    if (purchaseRequest.hasDeveloperPayload()) {
                        params.put("developerPayload", purchaseRequest.getDeveloperPayload().get());
                    }
                } catch (JSONException e) {
                    requestFail(MRGSBillingError.MRGSBillingError(1, "buyItem failed, can't create request: " + e), product);
                    return;
                }
                InAppPurchaseLibrary.purchase(context, params, response -> {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                    // Every outcome of the purchase sheet, including cancel, is handled by
                    // onPurchasesUpdated.
                    onPurchasesUpdated(product, response);
                });
            } else {
                isRestoreTransactionRunning = false;
                requestFail(MRGSBillingError.MRGSBillingError(1, "buyItem failed, case service unavailable"), product);
            }
        });
    }

    /**
     * Maps the purchase response to a result. A null response fails with code 1. Error 2581004 is
     * treated as a cancel and logged as one. Other errors pass on the library's code and message.
     * A null JSON object fails with code 0. A parsed purchase goes to proceedPurchase.
     */
    public void onPurchasesUpdated(Product product, GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(1, "Purchase response is null"), product);
            return;
        }
        FacebookRequestError error = response.getError();
        if (error != null) {
            if (error.getErrorCode() == 2581004) {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(product, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
            }
            return;
        }
        JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            requestFail(MRGSBillingError.facebookError(0, "purchase response is null"), product);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        Purchase purchase = Purchase.from(jPurchase);
        proceedPurchase(purchase);
    }

    /**
     * The cancel result uses the product's developerPayload field, not the payload stored at buy
     * time.
     */
    private void userCanceledPurchases(Product product, FacebookRequestError error) {
        MRGSLog.function();
        MRGSError canceledError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        callPurchaseCanceledDelegate(
                new BankPurchaseResult(product.getSku(), product, canceledError, product.developerPayload)
        );
    }

    /**
     * Shared entry point for new and restored purchases.
     */
    final void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        purchaseComplete(purchase);
    }

    /**
     * Copies the purchase's id, raw JSON and token onto the cached Product, mutating the shared
     * cache entry. Then it either reports an already recorded transaction directly or keeps the
     * result and sends a receipt to the backend.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();
        String productDetailsSku = purchase.getSku();
        Optional<Product> itemInfo = getProductInfoInternal(productDetailsSku);

        if (itemInfo.isPresent()) {
            Product product = itemInfo.get();
            product.transactionId = purchase.getPaymentId();
            product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            product.purchaseToken = purchase.getPurchaseToken();
            String dataSignature = purchase.getSignedRequest();
            String payload = purchase.getDeveloperPayload();
            logPurchase(dataSignature, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);
            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            String gsIdentifier = transaction.getTransactionIdentifier();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // Only non-consumables are saved in transactions, so only they skip the server here;
            // the result is reported without touching currentPurchaseResult.
            if (transactions.isTransactionSent(gsIdentifier, userId)) {
                callPurchaseSuccessfulDelegate(result);
            } else {
                // The slot holds one result, so a later purchase before the backend answers
                // replaces what will be reported.
                currentPurchaseResult = result;
                sendRequestToServer(product, purchase, payload);
            }
        } else {
            // The lookup already failed, so getProductInfo returns null here and the failure has
            // an empty product id.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete failed, case product item is null"), getProductInfo(productDetailsSku));
        }
    }

    private void logPurchase(String dataSignature, String payload) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    private void sendRequestToServer(Product product, Purchase purchase, String developerPayload) {
        // If a receipt for this SKU is still pending, nothing is sent and no result is reported
        // for this purchase.
        if (!productsOnVerification.contains(product.getSku())) {
            MRGSRequest.BankCheckReceipt checkReceipt = new MRGSRequest.BankCheckReceipt(false);
            String price = purchase.getPrice();
            // Price is added only when non-empty; a non-numeric price string would throw
            // NumberFormatException from parseDouble.
            if (MRGSStringUtils.isNotEmpty(price)) {
                checkReceipt.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }
            checkReceipt
                    .setProductDescription(product.getDescription())
                    .setProductTitle(product.getTitle())
                    .setProductSku(product.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName())
            ;

            // For consumables, prefer the user stored with the payload at buy time, then the
            // current user, then an empty string.
            if (product.type.equals("cons")) {
                String storedUser = payloads.retrieveUserFromPayload(purchase.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional()
                                .orElse(""));
                checkReceipt.setUserId(storedUser);
            } else {
                String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                checkReceipt.setUserId(currentUser);
            }

            checkReceipt.setProductType(product.getType());

            MRGSLog.vp("billing params2Send = " + checkReceipt.build());
            // Marked pending before buffering; requestSuccess or requestFail(int, ...) removes or
            // clears the mark.
            productsOnVerification.add(purchase.getSku());
            MRGSTransferManager.addToSendingBuffer(checkReceipt);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Logs the error, sends its text to the pay log server and reports a failed purchase. A null
     * product gives an empty product id and a payload lookup with a null key, defaulting to an
     * empty payload.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String productId = product != null ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(productId, product, transaction, error, payload.orElse("")));
    }

    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result reports nothing and does not advance restore progress.
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Failures count toward restore progress just as successes do.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseCanceledDelegate(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                // Cancels do not advance restore progress.
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            // Removes one entry regardless of which purchase finished; the last removal ends the
            // restore and notifies the delegate.
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    @Override
    public void requestSuccess(String answer, String productId, MRGSMap receivedParams) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        Optional<Product> productOptional = getProductInfoInternal(productId);
        if (!productOptional.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productId);
            productsOnVerification.clear();
            requestFail(
                    error,
                    new BillingProduct(productId)
            );
            return;
        }
        productsOnVerification.remove(productId);
        Product product = productOptional.get();
        requestSuccess(product);
    }

    private void requestSuccess(Product product) {
        MRGSLog.function(true);
        consumeBoughtItemAsync(product);
    }

    /**
     * Fetches unconsumed purchases and takes the first with the product's SKU, skipping entries
     * that fail to parse. If it is already consumed, success is reported; otherwise it is consumed
     * first.
     */
    private void consumeBoughtItemAsync(Product product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            InAppPurchaseLibrary.getPurchases(context, null, response -> {
                if (response == null) {
                    requestFail(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                    return;
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                    requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
                    return;
                }
                JSONArray jArray = response.getJSONArray();
                if (jArray == null) {
                    requestFail(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), product);
                    return;
                }
                Purchase matchingPurchase = null;
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        Purchase p = Purchase.from(jArray.getJSONObject(i));
                        if (product.getSku().equals(p.getSku())) {
                            matchingPurchase = p;
                            break;
                        }
                    } catch (Throwable t) {
                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + t);
                    }
                }
                if (matchingPurchase == null) {
                    requestFail(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), product);
                    return;
                }
                if (matchingPurchase.isConsumed()) {
                    // Non-consumables are recorded by payment id and user, so purchaseComplete
                    // later reports them without the server.
                    if (!product.type.equals("cons")) {
                        String gsIdentifier = matchingPurchase.getPaymentId();
                        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        transactions.saveTransaction(gsIdentifier, userId);
                    }
                    // Reports the result kept by purchaseComplete, not one built from
                    // matchingPurchase.
                    callPurchaseSuccessfulDelegate(currentPurchaseResult);
                    return;
                }
                consumeBoughtItemAsync(product, matchingPurchase);
            });
        });
    }

    private void consumeBoughtItemAsync(Product product, Purchase purchase) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            JSONObject params = new JSONObject();
            try {
                // The token comes from the cached Product, set by purchaseComplete, rather than
                // from the matched purchase.
                params.put("purchaseToken", product.purchaseToken);
            } catch (JSONException e) {
                requestFail(MRGSBillingError.MRGSBillingError(1, "consume purchase failed, can't create request: " + e), product);
                return;
            }
            InAppPurchaseLibrary.consumePurchase(context, params, consumeResponse -> {
                if (consumeResponse == null) {
                    requestFail(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                    return;
                }
                FacebookRequestError error = consumeResponse.getError();
                if (error != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                    requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
                    return;
                }
                // Same recording rule as the already-consumed branch: consumables are never saved
                // as sent.
                if (!product.type.equals("cons")) {
                    String gsIdentifier = purchase.getPaymentId();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                    transactions.saveTransaction(gsIdentifier, userId);
                }

                callPurchaseSuccessfulDelegate(currentPurchaseResult);
            });
        });
    }

    @Override
    public void requestFail(int error, String message, String productId, MRGSMap receivedParams) {
        MRGSBillingProduct product = null;
        if (productId == null) {
            if (currentPurchaseRequest.isPresent()) {
                productId = currentPurchaseRequest.get().getProductId();
            } else {
                productId = null;
            }
        }
        Optional<Product> productOptional = getProductInfoInternal(productId);
        if (productOptional.isPresent()) {
            productsOnVerification.remove(productId);
        } else {
            productsOnVerification.clear();
        }

        requestFail(
                MRGSBillingError.MRGSBillingError(error, message),
                productOptional.isPresent() ? productOptional.get() : product
        );
    }

    @Override
    public String getBillingName() {
        // Also sent as the billing field of every receipt.
        return "facebook-cloud";
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // Not supported by this billing
    }
}
