/*
 * Implements MRGS billing on the Amazon in-app purchasing service, serving both as its
 * PurchasingListener and as the listener for MRGS receipt checks. Product data is cached by SKU
 * for five minutes. A purchase runs buyItem, PurchasingService.purchase, onPurchaseResponse, then
 * getUserData, so that onUserDataResponse can send the receipt with the Amazon user id for
 * checking. The answer, in requestSuccess or requestFail, reaches the delegate on the UI thread. A
 * restore fetches purchase updates, marks each SKU in purchasesToBeRestored and sends the
 * receipts, then signals completion once the marks are cleared.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class AmazonBilling extends MRGSBilling implements PurchasingListener, OnPurchaseValidationListener {

    private static final String TAG = "AmazonBilling";

    /**
     * Five minutes, or 300000 ms, after the last successful product fetch, the cache counts as
     * stale.
     */
    private static final long CACHE_EXPIRED_TIME = TimeUnit.MINUTES.toMillis(5);

    /**
     * Empty until setDelegate; every delegate call checks presence, so events arriving with no
     * delegate are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    private boolean autoRestoreTransactions;
    /**
     * Guards against overlapping restores; set in restoreTransaction and cleared whenever
     * completion is signalled.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Stamped only by a successful product data response; its start value of zero makes the first
     * cache check stale.
     */
    private long mLastRequestTime = 0;

    /**
     * Product cache by SKU, merged from each successful fetch; entries are only added, and
     * buyItemInternal refuses any SKU not in it.
     */
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Used as a set of SKUs awaiting a server answer during a restore; the value is a placeholder,
     * so two receipts with one SKU make a single entry that the first answer clears.
     */
    private final Map<String, Object> purchasesToBeRestored = new ConcurrentHashMap<>();
    /**
     * Links each Amazon purchase request to the product bought, so onPurchaseResponse can find it
     * even without a receipt; the entry is removed once the response is handled.
     */
    private final Map<RequestId, MRGSBillingProduct> purchaseRequests = new ConcurrentHashMap<>();
    /**
     * The purchased result waiting for the Amazon user id; onUserDataResponse sends its receipt.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Transaction ids sent for checking; a server answer removes one id, and other failures clear
     * the whole list.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Registers this object as the Amazon listener, so every purchasing callback below arrives
     * here; instances come from newInstance with the application context.
     */
    private AmazonBilling(Context ctx) {
        PurchasingService.registerListener(ctx, this);
    }

    public static AmazonBilling newInstance() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * Reports only whether the Amazon SDK class is on the classpath, not whether the device can
     * reach the store.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void redeemPromoCode(String code) {
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        Intent toAmazonSubscriptionsSite = new Intent(Intent.ACTION_VIEW);
        toAmazonSubscriptionsSite.setData(Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions"));
        activity.startActivity(toAmazonSubscriptionsSite);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        if (sku == null || sku.length() == 0) {
            return null;
        }

        // Returns null for a null, empty or uncached SKU.
        return products.containsKey(sku) ? products.get(sku) : null;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        // An empty request fails with code 3 through the error delegate without contacting Amazon.
        if (request == null || request.isEmpty()) {
            final MRGSBillingEntities.MRGSBankProductsResponse response = BankProductsResponse
                    .newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"));

            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        // Only the first element of each pair is used as the SKU; repeated SKUs collapse in the
        // set.
        final Set<String> products = new HashSet<>();
        for (MRGSPair pair : request.getItems()) {
            products.add((String) pair.first);
        }

        requestProductsInfoInternal(products);
    }

    private void requestProductsInfoInternal(Set<String> skus) {
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // Amazon is asked again when the cache is empty, is older than five minutes, or lacks any
        // requested SKU; the flag below is set on the first such SKU. For example, with products
        // fetched at minute 0 and every requested SKU cached, a call at minute 4 answers from the
        // cache and a call at minute 6 refetches.
        if (products.isEmpty() || System.currentTimeMillis() > mLastRequestTime + CACHE_EXPIRED_TIME) {
            PurchasingService.getProductData(skus);
        } else {
            boolean productsIsExist = false;
            for (String sku : skus) {
                if (!products.containsKey(sku)) {
                    productsIsExist = true;
                    break;
                }
            }

            if (productsIsExist) {
                PurchasingService.getProductData(skus);
            } else {
                // The cached answer lists every cached product, not just the requested ones, and
                // no unavailable SKUs.
                MRGSBillingEntities.MRGSBankProductsResponse response = BankProductsResponse.newInstance(
                        new ArrayList<>(products.values()),
                        Collections.emptyList()
                );
                callLoadProductsFinishedDelegate(response);
            }
        }
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            // With auto restore on, every successful product delivery starts a restore;
            // restoreTransaction itself ignores the call while one is already running.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();

        // A null SKU fails with code 3 and no product, so the result carries an empty SKU.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        } else {
            MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            buyItemInternal(request);
        }
    }

    /**
     * Checks run in order and stop at the first failure: the SKU must be in the product cache, a
     * current activity must exist, an MRGS user must be logged in, and the payload must fit in 255
     * bytes.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final MRGSBillingProduct product = getProductInfo(request.getProductId());

        if (product == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }

        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // Length is measured in bytes of the platform default charset, so under UTF-8 a payload of
        // 200 two-byte characters (400 bytes) is rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored by SKU so the purchase response, the failure path and sendReceiptToServer can
        // attach it later.
        payloads.putPayload(request.getProductId(), developerPayload);

        BillingMetrics.logPurchasingEvent();
        final RequestId requestId = PurchasingService.purchase(product.getSku());
        // Recorded after purchase returns its id; onPurchaseResponse falls back to the receipt SKU
        // if the id is not found here.
        purchaseRequests.put(requestId, product);
    }

    /**
     * Builds a failed result around the error; with no product, the SKU is empty and the
     * transaction comes from a null product, and a missing payload becomes an empty string.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        final String sku = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);

        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(
                sku, product, transaction, error, payload.orElse("")
        );

        callPurchaseFailedDelegate(result);
    }

    /**
     * An empty result does nothing, not even the restore-completion check.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult item = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(item);
            }

            // Runs after the delegate, so a restore is only reported complete after the last
            // restored purchase has been delivered.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Completes only when a restore is running and no marked SKU is left; the flag is reset before
     * notifying, so the delegate may start a new restore.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning && purchasesToBeRestored.isEmpty()) {
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        autoRestoreTransactions = enable;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Nothing happens until products have been loaded; with auto restore on,
        // callLoadProductsFinishedDelegate calls this again after each delivery.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;
        // Marks from an earlier restore are dropped before new ones are collected.
        purchasesToBeRestored.clear();
        // Passing true asks Amazon for the full purchase history rather than only the changes
        // since the last call; the answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * The response argument is the checked SKU and is used as both the restore mark and the
     * product key; a transaction id among the POSTed parameters means the receipt was accepted.
     */
    @Override
    public void requestSuccess(String method, String response, MRGSMap responseMap) {
        MRGSPayLog.log("AmazonBilling ", "request success for item: " + response);
        if (response != null) {
            // Removed on the main thread, after the callbacks of answers that came earlier.
            MRGSThreadUtil.runOnUiThread(() -> purchasesToBeRestored.remove(response));
        }
        MRGSPayLog.instance().clear();

        final Object tmp = responseMap.getFromPath("POST", "transactionId");
        final String transactionId = tmp != null ? tmp.toString() : null;
        if (transactionId != null) {

            // Amazon is told the purchase is fulfilled only after the server has accepted the
            // receipt, and the saved Amazon user for that receipt is then dropped.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(transactionId);
            productsOnVerification.remove(transactionId);
            BillingProduct product = (BillingProduct)getProductInfo(response);
            // The checked receipt, as sent: a new purchase or a restored one.
            final Object rawReceipt = responseMap.getFromPath("POST", "transactionReceipt");
            final Object payload = responseMap.getFromPath("POST", "developerPayload");
            final MRGSBillingEntities.MRGSBankReceipt receipt = new MRGSBillingEntities.MRGSBankReceipt(transactionId,
                    response, product != null ? product.getType() : null, rawReceipt != null ? rawReceipt.toString() : null);
            final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(receipt);
            BillingUtils.setTransactionId(product, transaction);
            // Every product type except cons is recorded under the current MRGS user id, or under
            // an empty id when no user is logged in.
            if (product != null && !product.getType().equals("cons")) {
                transactions.saveTransaction(product.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            // The success result carries the payload echoed in the request parameters, not the one
            // stored by SKU.
            callPurchaseSuccessfulDelegate(Optional.of(BankPurchaseResult.newInstance(transactionId, product, transaction, receipt,
                    MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased, "", payload != null ? payload.toString() : null)));
        } else {
            // Without a transaction id, the answer cannot be tied to one receipt, so every pending
            // id is dropped and a code 3 failure is reported.
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"), getProductInfo(response));
        }
    }

    @Override
    public void requestFail(int errCode, String errMsg, String response, MRGSMap responseMap) {
        MRGSPayLog.log("AmazonBilling ", "request fail for item: " + response);
        if (response != null) {
            MRGSThreadUtil.runOnUiThread(() -> purchasesToBeRestored.remove(response));
        }
        final Object tmp = responseMap != null ? responseMap.getFromPath("POST", "transactionId") : null;
        final String transactionId = tmp != null ? tmp.toString() : null;

        // Only answers tagged [SrvAns] that carry a transaction id release that one receipt and
        // remove its saved Amazon user; any other failure clears all pending ids and leaves the
        // saved users in place.
        if (errMsg.startsWith("[SrvAns]") && transactionId != null) {
            removeReceiptUserInfo(transactionId);
            productsOnVerification.remove(transactionId);
        } else {
            productsOnVerification.clear();
        }

        // The accumulated pay log goes to the server with the error text, whereas requestSuccess
        // clears it.
        MRGSPayLog.instance().sendToServer(errMsg);

        BillingProduct product = (BillingProduct)getProductInfo(response);
        if (product != null) {
            // The failing transaction id is copied onto the cached product so the failure result
            // can report it.
            product.transactionId = transactionId;
        }

        requestFail(MRGSBillingError.MRGSBillingError(errCode, errMsg), product);
    }

    /**
     * Sends the receipt for verification; the Amazon user goes with the receipt and is kept per
     * receipt id until the server answers.
     */
    private void sendReceiptToServer(MRGSBillingEntities.MRGSBankReceipt receipt, String amazonUserId, String developerPayload) {
        // Written with apply, so the write completes in the background; the key is the receipt id
        // that removeReceiptUserInfo later uses.
        MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit()
                .putString(receipt.getReceiptId(), amazonUserId).apply();
        final MRGSBillingProduct product = getProductInfo(receipt.getSku());
        String transactionReceipt;
        try {
            // The Amazon user id is added to the raw receipt when it parses as a JSON object, so
            // {"receiptId":"r1"} becomes {"receiptId":"r1","userId":"u1"}; a receipt that is not a
            // JSON object is sent unchanged.
            transactionReceipt = new JSONObject(receipt.getRawReceipt()).put("userId", amazonUserId).toString();
        } catch (JSONException e) {
            transactionReceipt = receipt.getRawReceipt();
        }
        final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        // Price, title, description and type are sent only when the SKU is cached.
        if (product != null) {
            request.setPrice(product.getPrice());
            request.setProductTitle(product.getTitle()).setProductDescription(product.getDescription());
            request.setProductType(product.getType());
        }
        // For the payload, an explicit one wins, then the one stored for the SKU, then an empty
        // string.
        request.setProductSku(receipt.getSku())
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(receipt.getReceiptId())
                .setDeveloperPayload(developerPayload != null ? developerPayload : payloads.getPayload(receipt.getSku()).orElse(""))
                .setBilling(getBillingName());
        request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        MRGSLog.vp("billing params2Send = " + request.build());
        // The request is queued in the sending buffer rather than sent here; its answer is handled
        // outside this method.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private static void removeReceiptUserInfo(String transactionId) {
        SharedPreferences preferences = MRGSSharedPreferences.newInstance("amazon.receipt.preferences");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(transactionId);
        editor.apply();
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // A null response or missing user data leaves userId null, and the call is then ignored.
        String userId = (response != null && response.getUserData() != null) ? response.getUserData().getUserId() : null;

        // Only a waiting result with purchased status is sent; its transaction id is marked for
        // verification before the receipt goes out.
        if (userId != null && currentPurchaseResult.isPresent()) {
            MRGSBillingEntities.MRGSBankPurchaseResult result = currentPurchaseResult.get();
            if (result.getStatus() == MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased) {
                productsOnVerification.add(result.getTransaction().getTransactionIdentifier());
                final MRGSBillingProduct product = getProductInfo(result.getProductId());

                MRGSBillingEntities.MRGSBankReceipt receipt = BillingUtils.createReceipt(result);
                if (receipt != null) {
                    sendReceiptToServer(receipt, userId, null);
                } else {
                    //noinspection ConstantConditions
                    requestFail(MRGSBillingError.MRGSBillingError(1, "can't create Receipt"), product);
                }
            }
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {
                // New data is merged into the cache, so SKUs from earlier fetches stay and appear
                // in the answer alongside the newly returned ones.
                products.putAll(BillingUtils.convert(response.getProductData().values()));
                mLastRequestTime = System.currentTimeMillis();

                final MRGSBillingEntities.MRGSBankProductsResponse productsResponse =
                        BankProductsResponse.newInstance(new ArrayList<>(products.values()), new ArrayList<>(response.getUnavailableSkus()));
                callLoadProductsFinishedDelegate(productsResponse);
                break;
            }
            // Both statuses fail with code 1 and put the status in the error text.
            case FAILED:
            case NOT_SUPPORTED:
                MRGSLog.error("Error on amazon jsmith");
                final MRGSBillingEntities.MRGSBankProductsResponse productsResponse =
                        BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(1, "Amazon response on productRequest with result code " +
                                response.getRequestStatus()));
                callLoadProductsFinishedFailedDelegate(productsResponse);
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final Receipt receipt = response.getReceipt();
        final String userId = response.getUserData() != null ? response.getUserData().getUserId() : null;
        final String requestId = response.getRequestId().toString();

        // The product recorded for this request wins; otherwise the receipt SKU is looked up in
        // the cache, and a missing receipt yields null.
        final MRGSBillingProduct product = purchaseRequests.containsKey(response.getRequestId()) ?
                purchaseRequests.get(response.getRequestId()) : getProductInfo(receipt != null ? receipt.getSku() : null);

        final MRGSBillingEntities.MRGSBankPurchaseStatus purchaseStatus;
        final String errorMessage;
        final MRGSBillingEntities.MRGSBankReceipt bankReceipt;
        MRGSBillingEntities.MRGSBankTransaction transaction = null;

        // Maps Amazon's status onto an MRGS status and message; only SUCCESSFUL with a convertible
        // receipt counts as purchased, and every other case builds the transaction from the
        // product.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                bankReceipt = BillingUtils.createReceipt(receipt);
                if (bankReceipt != null) {
                    transaction = BillingUtils.toTransaction(bankReceipt);
                    purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased;
                    errorMessage = "";
                } else {
                    purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseFailed;
                    errorMessage = "invalid or empty amazon receipt";
                }

                break;

            case INVALID_SKU:
                transaction = BillingUtils.toTransaction(product);
                purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseInvalidProduct;
                errorMessage = "Invalid sku";
                bankReceipt = null;
                break;

            case ALREADY_PURCHASED:
                transaction = BillingUtils.toTransaction(product);
                purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseFailed;
                errorMessage = "Product may already purchased";
                bankReceipt = null;
                break;

            case NOT_SUPPORTED:
                transaction = BillingUtils.toTransaction(product);
                purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseFailed;
                errorMessage = "Not supported by Amazon";
                bankReceipt = null;
                break;

            case FAILED:
            default:
                transaction = BillingUtils.toTransaction(product);
                purchaseStatus = MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseFailed;
                errorMessage = "Server returned an unrecoverable error";
                bankReceipt = null;
                break;
        }

        BillingUtils.setTransactionId(product, transaction);

        // The payload stored by SKU in buyItemInternal is attached to the result.
        Optional<String> developerPayload = payloads.getPayload(product != null ? product.getSku() : null);
        final MRGSBillingEntities.MRGSBankPurchaseResult result = BankPurchaseResult.newInstance(requestId,
                product, transaction, bankReceipt, purchaseStatus, errorMessage, developerPayload.orElse(null));

        // Failed and invalid-product purchases go through requestFail, which builds a new result.
        if (purchaseStatus != MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased) {
            MRGSPayLog.log(TAG, errorMessage, product);
            requestFail(MRGSBillingError.MRGSBillingError(1, errorMessage), product);
        } else {

            // A purchase with a known product and an Amazon user id waits for the server check;
            // without either, it is reported successful at once, with no receipt check.
            if (userId != null && product != null &&
                    (purchaseStatus == MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased)) {

                BillingUtils.setTransactionId(product, transaction);
                currentPurchaseResult = Optional.of(result);
                productsOnVerification.add(transaction.getTransactionIdentifier());
                // Answered asynchronously in onUserDataResponse, which picks up
                // currentPurchaseResult.
                PurchasingService.getUserData();
            } else {
                callPurchaseSuccessfulDelegate(Optional.of(result));
            }
        }

        // Removed for every outcome, so a later response for the same request id falls back to the
        // receipt SKU.
        purchaseRequests.remove(response.getRequestId());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // All SKUs of the batch are marked before any receipt is sent, so the set cannot empty
            // while receipts of this batch are still unsent.
            for (Receipt receipt : response.getReceipts()) {
                purchasesToBeRestored.put(receipt.getSku(), new Object());
            }

            // Exactly 100 receipts triggers another getPurchaseUpdates call after this batch has
            // been handled.
            boolean shouldRestarted = response.getReceipts().size() == 100;
            // receiptVerificationEnabled comes from MRGSBilling; with it off, or with no logged-in
            // MRGS user, the restore ends at once without sending any receipts.
            if (receiptVerificationEnabled) {
                //noinspection ConstantConditions
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);

                if (userId != null) {
                    // No receipts means nothing to wait for, so completion is signalled here.
                    if (purchasesToBeRestored.isEmpty()) {
                        callTransactionRestoreCompleteIfNeed();
                    } else {
                        for (Receipt receipt : response.getReceipts()) {
                            //noinspection ConstantConditions
                            MRGSBillingEntities.MRGSBankReceipt receiptAmazon = BillingUtils.createReceipt(receipt);
                            if (receiptAmazon != null) {
                                sendReceiptToServer(receiptAmazon, userId, null);
                            } else {
                                // A receipt that cannot be converted is unmarked instead of sent,
                                // since no answer will come for it.
                                purchasesToBeRestored.remove(receipt.getSku());
                            }
                        }
                    }
                } else {
                    restoreTransactionRunning = false;
                    callTransactionRestoreComplete();
                }
            } else {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }

            if (shouldRestarted) {
                PurchasingService.getPurchaseUpdates(true);
            }
        } else {
            // A failed updates request ends the restore and still signals completion to the
            // delegate.
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }
}
