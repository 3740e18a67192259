/*
 * Sells products through a BillingClient that talks to a REST host, and reports every outcome to
 * an MRGSBillingDelegate on the UI thread. The constructor builds and connects the client with
 * this object as its purchase listener. requestProductsInfo runs a ProductsCollector that queries
 * all requested SKUs at once, fills the SKU-keyed product cache and stores the store title used
 * later in purchase params. buyItem checks the request against that cache, the current activity,
 * the current user and the payload size, stores the payload, fetches a device id and then launches
 * the purchase. Outcomes come back through onPurchasesUpdated, which branches on response code and
 * purchase state; currentPurchaseRequest lets cancel and error paths name a product when no
 * purchase data arrives.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.Collector.ResultCallback;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.mygames.BillingClient;
import games.my.mrgs.billing.internal.mygames.OnProductResponseListener;
import games.my.mrgs.billing.internal.mygames.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.OperationResult;
import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.billing.internal.mygames.ProductsParams;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the client's listener in the constructor, so purchase outcomes reach this class
 * only through onPurchasesUpdated.
 */
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {

    /**
     * Holds the last request passed to buyItemInternal. It is set before any validation, so a
     * request that then fails still replaces it, and it is not reset after a result arrives.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Store title from the most recent successful product query. It is null until one succeeds and
     * is passed as-is into PurchaseParams.
     */
    @Nullable private String currentWebTitle;
    /**
     * Each dispatcher copies this into a local inside its UI-thread runnable, so the null check
     * and the call use the same reference.
     */
    @Nullable private MRGSBillingDelegate delegate;

    /**
     * Products from successful loads, keyed by SKU; a later load with the same SKU replaces the
     * entry, and nothing here removes one. It is read from the background thread that
     * proceedPurchasesAsync starts, so a concurrent map is used.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Payloads keyed by product id. They are written when a purchase is launched and read back
     * when its result is reported.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    private final BillingClient client;

    MyGamesBilling() {
        // The cast to MRGServiceImpl is needed to reach getHost(), which the client uses to
        // address its backend.
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final Context context = MRGService.getAppContext();
        final MRGSHost host = service.getHost();
        final RestClient restClient = TransferManager.getClient();
        client = BillingClient.newBuilder(context)
                .setRestClient(restClient)
                .setHost(host)
                .setListener(this)
                .build();

        // The connection starts as soon as the object exists, before the first product or purchase
        // request.
        client.startConnection();
    }

    @Override
    public void useAsMainBilling() {
        // Makes this instance the base behind the shared billing facade. The cast requires
        // MRGSBilling.getInstance() to return a BillingWrapper, or it throws ClassCastException.
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.setBase(this);
    }

    @Override
    public void setDelegate(@Nullable final MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public MRGSBillingProduct getProductInfo(@Nullable final String productId) {
        // The cache alone answers this: a SKU never returned by a product load yields null. A null
        // id is screened out because ConcurrentHashMap.get throws on a null key.
        return productId != null ? products.get(productId) : null;
    }

    @Override
    public void requestProductsInfo(@NonNull final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        // Integration check
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // A null or empty request fails with code 3 without touching the client, and the delegate
        // is still called later on the UI thread.
        if (productsRequest == null || productsRequest.isEmpty()) {
            MRGSBankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3,
                            "productsRequest with empty products"));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        new ProductsCollector(client, productsRequest)
                .collect(new ResultCallback<List<MyGamesPurchaseItem>>() {
                    @Override
                    public void onSuccess(@NonNull List<MyGamesPurchaseItem> result) {
                        // Products are cached before the delegate hears of them, so a buyItem call
                        // made from the callback finds them.
                        for (MyGamesPurchaseItem item : result) {
                            addProductInfo(item);
                        }

                        // Requested SKUs absent from the result are reported as invalid. For
                        // example, a request for A, B and C that returns A and C gives
                        // invalidItems [B]; a missing SKU requested twice is listed twice.
                        LinkedList<String> invalidItems = new LinkedList<>();
                        Set<String> validItems = new HashSet<>();
                        for (MyGamesPurchaseItem purchaseItem : result) {
                            validItems.add(purchaseItem.getSku());
                        }
                        for (MRGSPair<String,String> pair : productsRequest.getItems()) {
                            if (!validItems.contains(pair.first)) {
                                invalidItems.add(pair.first);
                            }
                        }
                        final MRGSBankProductsResponse response = BankProductsResponse
                                .newInstance(result, invalidItems);

                        callLoadProductsFinishedDelegate(response);
                    }

                    @Override
                    public void onFailed(@NonNull MRGSError error) {
                        final MRGSBankProductsResponse response = BankProductsResponse.newInstance(error);
                        callLoadProductsFinishedFailedDelegate(response);
                    }
                });
    }

    /**
     * Put replaces any earlier item with the same SKU, so the cache holds the latest product data.
     */
    private void addProductInfo(@NonNull final MyGamesPurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        // Delegate callbacks always run on the UI thread, whatever thread delivered the result.
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsResponse(response);
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final @Nullable MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void buyItem(@NonNull String productId) {
        MRGSLog.function();
        // Passes an empty payload instead of null.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(@NonNull String productId, String developerPayload) {
        MRGSLog.function();

        // Guarded despite @NonNull; the failure carries a null product, so the result's SKU is "".
        if (productId == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null"), null);
            return;
        }
        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(productId, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        // A null request fails before currentPurchaseRequest is touched.
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3,
                    "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    /**
     * Runs the checks in order (cached product, activity, user, payload size). Each failure goes
     * through requestFail and returns before the payload is stored or the client is called.
     */
    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        currentPurchaseRequest = Optional.of(purchaseRequest);


        // check item from getProductInfo(productId)
        final MyGamesPurchaseItem sku = (MyGamesPurchaseItem) getProductInfo(purchaseRequest.getProductId());
        // The SKU must have come back from an earlier product load. Otherwise the failure carries
        // a placeholder BillingProduct holding only the id.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"),
                    sku);
            return;
        }

        // Without a logged-in user there is no userId for the purchase params, so the purchase
        // fails with unknownUser.
        final Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), sku);
            return;
        }

        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset (UTF-8 on Android), not characters: 128
        // two-byte characters are 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    sku);
            return;
        }
        // Stored only after every check passes, so results for this SKU can return the payload
        // even though the backend result here carries none.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);

        BillingMetrics.logPurchasingEvent();

        // before production purchase need to retrieve device id from OpenUDID Method
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            // currentWebTitle comes from the latest successful product query. A cached SKU implies
            // at least one such query succeeded.
            final PurchaseParams purchaseParams = PurchaseParams.newBuilder()
                    .setProduct(sku.getProduct())
                    .setAppId(MRGSApplication.getInstance().getAppId())
                    .setUserId(currentUserId.get())
                    .setDeveloperPayload(developerPayload)
                    .setMyGameAuthToken(games.my.mrgs.billing.internal.mygames.BillingUtils.retrieveMyGamesAuthToken())
                    .setDeviceId(deviceId)
                    .setCountry(MRGSDevice.getInstance().getCountry())
                    .setLanguage(MRGSDevice.getInstance().getLanguage())
                    .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                    .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                    .setStoreTitle(currentWebTitle)
                    .build();
            client.purchase(activity, purchaseParams);
        });
    }

    @Override
    public void isBillingAvailable(final Context context,
                                   @NonNull final MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Reports availability without checking the context; the synchronous overload below
        // likewise always returns true.
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public void openSubscriptionManager(@Nullable Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void redeemPromoCode(@NonNull String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    /**
     * Restore, promo codes and subscription management only log here and never call the delegate.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    /**
     * Logs the error, sends the pay log, then reports failure with the product's SKU and stored
     * payload. A null product gives SKU "", a payload lookup with a null key, and "" when no
     * payload is found.
     */
    private void requestFail(@NonNull MRGSError error, final MRGSBillingProduct product) {
        MRGSLog.function(true);

        // Log data
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        // Send pay log to the server
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = product != null ? product.getSku() : "";
        Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, product, error, payload.orElse("")));
    }

    private void callPurchaseFailedDelegate(@NonNull final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    /**
     * Code 0 with a non-null list takes the success path and code 1 the cancel path. Any other
     * case, including code 0 with a null list, is reported as an error carrying that response
     * code.
     */
    @Override
    public void onPurchasesUpdated(@NonNull OperationResult purchaseResult,
                                   @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        // success
        if (purchaseResult.getResponseCode() == 0
                && purchases != null) {
            BillingMetrics.logPurchasedEvent();

            proceedPurchasesAsync(purchases);

            // user canceled
        } else if (purchaseResult.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();

            // some error
        } else {
            BillingMetrics.logFailedEvent();
            final String logMessage;
            final String debugMessage = purchaseResult.getResponseMessage();
            // Prefers the backend message for the log and error text, and falls back to the
            // numeric code when the message is empty.
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                logMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                logMessage = "onPurchasesUpdated with responseCode: "
                        + purchaseResult.getResponseCode();
            }

            proceedPurchasesError(purchaseResult.getResponseCode(), logMessage);
        }
    }

    private void proceedPurchasesAsync(@NonNull final List<Purchase> purchases) {
        MRGSLog.function();
        // Copied so the background loop does not depend on the caller's list after this returns.
        final LinkedList<Purchase> p = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (Purchase purchase : p) {
                proceedPurchase(purchase);
            }
        });
    }

    private void proceedPurchase(@NonNull final Purchase purchase) {
        MRGSLog.function();
        // 0 - unspecified, 1 - purchased, 2 - pending; other states are ignored
        switch (purchase.getPurchaseState()) {
            case 2:
                purchasePending(purchase);
                break;
            case 1:
                purchaseComplete(purchase);
                break;
            case 0:
                // Uses code 0 with whatever the cache holds for the SKU, which may be null.
                requestFail(MRGSBillingError.MRGSBillingError(
                        0,
                        "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(purchase.getSku()));
                break;
        }
    }

    /**
     * Pending purchases are reported even for uncached SKUs, using a placeholder product built
     * from the SKU.
     */
    private void purchasePending(@NonNull final Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());
        MRGSBillingProduct product = getProductInfo(purchase.getSku());
        if (product == null) {
            product = new BillingProduct(purchase.getSku());
        }
        String payload = payloads.getPayload(purchase.getSku()).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(purchase.getSku(),
                product, transaction, payload));
    }

    private void callPurchasePendingDelegate(@NonNull final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceivePendingPurchase(result);
            }
        });
    }

    /**
     * A completed purchase needs a cached item; the item gets the order id and raw JSON before it
     * is sent to the delegate.
     */
    private void purchaseComplete(@NonNull final Purchase purchase) {
        MRGSLog.function();

        // get purchase item
        MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());
        if (purchaseItem != null) {
            // log purchase for developer
            final String productInfo = purchaseItem.getProduct().getOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String payload = payloads.getPayload(purchase.getSku()).orElse("");
            logPurchase(productInfo, purchaseData, payload);

            final BankTransaction bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(purchase.getOrderId());
            bankTransaction.setRawPurchaseResult(purchase.getOriginalJson());

            // Writes into the cached object itself, so getProductInfo returns an item carrying the
            // last completed transaction.
            purchaseItem.transactionId = bankTransaction.getTransactionIdentifier();
            purchaseItem.rawPurchaseInfo = bankTransaction.getRawPurchaseResult();

            // callback to game
            callPurchaseSuccessfulDelegate(Optional.of(new BankPurchaseResult(purchaseItem.getSku(),
                    purchaseItem, bankTransaction, payload)));
        } else {
            // The lookup here returns null again, so the failure reaches the delegate with SKU "".
            requestFail(MRGSBillingError.MRGSBillingError(
                    3,
                    "[MRGS] purchaseComplete. Purchase item is null"),
                    getProductInfo(purchase.getSku()));
        }
    }

    /**
     * Only writes the three values to the debug log.
     */
    private void logPurchase(final @Nullable String productInfo, final @Nullable String purchaseData, final @NonNull String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    private void callPurchaseSuccessfulDelegate(@Nullable Optional<BankPurchaseResult> result) {
        // An empty Optional sends nothing to the delegate.
        if (!result.isPresent()) {
            return;
        }
        BankPurchaseResult r = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveSuccessfulPurchase(r);
            }
        });
    }

    /**
     * A cancel carries no purchase data, so the product and payload come from the last buy
     * request. With no request, the product id is "" and the lookup uses that key.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();
        String productId = "";
        if (currentPurchaseRequest.isPresent()) {
            productId = currentPurchaseRequest.get().getProductId();
        }
        final MRGSBillingProduct product = getProductInfo(productId);
        final MRGSError purchaseError = MRGSBillingError.MRGSBillingError(
                0,
                "User canceled purchase");
        Optional<String> devPayload;
        if (currentPurchaseRequest.isPresent()) {
            devPayload = currentPurchaseRequest.get().getDeveloperPayload();
        } else {
            devPayload = Optional.of("");
        }
        // A missing or empty payload Optional becomes "", so the result never holds a null
        // payload.
        if (devPayload == null || !devPayload.isPresent()) {
            devPayload = Optional.of("");
        }

        final MRGSBankPurchaseResult result = new BankPurchaseResult(productId, product, purchaseError, devPayload.get());
        callPurchaseCanceledDelegate(result);
    }

    private void callPurchaseCanceledDelegate(@NonNull final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * As with cancel, the product comes from the last buy request. The error keeps the backend
     * response code and message.
     */
    private void proceedPurchasesError(int responseCode, @NonNull String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        String productId = "";
        if (currentPurchaseRequest.isPresent()) {
            productId = currentPurchaseRequest.get().getProductId();
        }
        final MRGSBillingProduct product = getProductInfo(productId);
        MRGSError error = MRGSBillingError.MyGamesBillingError(responseCode, message);
        requestFail(error, product);
    }

    /**
     * Turns a products request into queued SKU batches and reports cached-to-be items through the
     * callback. The constructor queues at most one batch with every SKU, so one collect makes at
     * most one query.
     */
    protected class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener {

        private final ArrayList<MyGamesPurchaseItem> validItems;
        /**
         * Sorted map from SKU to requested type. A SKU requested twice keeps its last type, while
         * the batch list keeps both copies.
         */
        private final Map<String, String> skusWithTypes;
        private final Queue<List<String>> query;

        @Nullable
        private ResultCallback<List<MyGamesPurchaseItem>> callback;
        private final BillingClient client;

        ProductsCollector(BillingClient client, MRGSBankProductsRequest productsRequest) {
            skusWithTypes = new TreeMap<>();
            query = new LinkedList<>();
            this.client = client;

            validItems = new ArrayList<>(productsRequest.getItems().size());

            ArrayList<String> skus = new ArrayList<>();
            for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                skus.add(pair.first);
            }

            // An empty request queues nothing, so collect calls onSuccess at once, on the calling
            // thread, with an empty list.
            if (skus.size() > 0) {
                query.add(skus);
            }
        }

        @Override
        public void collect(@NonNull ResultCallback<List<MyGamesPurchaseItem>> callback) {
            // Stored for onProductsResponse, which reports through it once the client answers.
            this.callback = callback;

            List<String> skus = query.poll();
            if (skus != null) {
                ProductsParams params = ProductsParams.newBuilder()
                        .setSkus(skus)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();

                client.queryProducts(params, this);
            } else {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(@NonNull OperationResult productsResult,
                                       @NonNull String webTitle,
                                       @Nullable List<Product> items) {
            // Code 0 counts as success even with a null list, which yields an empty result. It
            // also updates the outer currentWebTitle used by later purchases.
            if (productsResult.getResponseCode() == 0) {
                if (items != null) {
                    fillResult(items);
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + webTitle + " products - " + items);
                currentWebTitle = webTitle;

                callback.onSuccess(validItems);
            } else {
                String errorMessage = "Error loading skuDetails. Response code: "
                        + productsResult.getResponseCode();
                MRGSLog.error(errorMessage);
                // Always uses code 1, with the backend response code placed in the message text.
                MRGSError error = MRGSBillingError.MyGamesBillingError(
                        1, errorMessage);
                callback.onFailed(error);
            }
        }

        private void fillResult(List<Product> items) {
            for (Product product : items) {
                MyGamesPurchaseItem purchaseItem = MyGamesPurchaseItem.from(product);
                // The type comes from the request. A returned product whose SKU was not requested
                // gets a null type.
                purchaseItem.type = skusWithTypes.get(product.getSku());
                validItems.add(purchaseItem);
            }
        }
    }
}
