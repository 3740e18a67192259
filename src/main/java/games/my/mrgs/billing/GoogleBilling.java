/*
 * Connects to Google Play Billing, loads product details into a shared cache, launches purchase
 * and subscription-replacement flows, and sends completed purchases to a server receipt check.
 * After the server answers, it consumes or acknowledges the purchase and reports results to the
 * delegate on the UI thread. Calls made while the client is not connected go into a queue and run
 * once connection setup finishes. State shared across the flow includes the product cache, the
 * current request and result, the set of skus awaiting verification, and the stored payloads.
 * Products must be loaded before buying or restoring has any effect, because both look products up
 * by sku.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.google.GoogleTransaction;
import games.my.mrgs.billing.internal.google.TransactionStorage;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One object receives every callback: connection state, purchase updates, app lifecycle and server
 * validation. The callbacks share its fields rather than passing state between them.
 */
final class GoogleBilling extends MRGSBilling implements BillingClientStateListener, PurchasesUpdatedListener, BillingStarter, OnLifecycleListener, OnPurchaseValidationListener
{
    /**
     * True only after a setup that returned OK. It is reset on disconnect and on a
     * SERVICE_DISCONNECTED launch result.
     */
    private boolean connected;
    /**
     * Set while a startConnection call is in flight, so that repeated connect attempts do not
     * start a second one.
     */
    private boolean connecting;
    /**
     * When true, each successful product load ends with a call to restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Written on a background thread in restoreTransaction and on the UI thread in
     * callTransactionRestoreCompleteIfNeed, so volatile makes each write visible to the other
     * thread.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Empty when no delegate is set; every call*Delegate method then drops its result without
     * error.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    private final BillingClient billingClient;
    /**
     * Holds records of acknowledged transactions keyed by transaction id and user.
     * purchaseComplete checks it to report a repeat purchase as successful without a new server
     * check.
     */
    private final TransactionStorage transactions = new TransactionStorage();
    /**
     * Maps sku to loaded product. It is read from background threads during purchase handling,
     * hence the concurrent map, and a later load replaces entries with the same sku.
     */
    private final Map<String, MRGSGoogleBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Runnables waiting for a connection. executeServiceRequest adds to it and proceedRequestQueue
     * drains it after each setup attempt.
     */
    private final ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Owned purchases gathered by restoreTransaction. Each success, failure or pending report
     * removes one entry, and the restore counts as complete when it becomes empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * The most recent buy or change request. It names the sku when a failure or cancellation
     * arrives without a purchase list, or when the server answer lacks a sku.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * A single slot holding the result built by the latest purchaseComplete that went to the
     * server. The consume and acknowledge callbacks report whatever it holds at that moment.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * A single thread, so startConnection calls run one at a time and off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Skus with a receipt check in flight. sendRequestToServer skips any sku listed here, so a
     * second PURCHASED update for the same sku does not send a duplicate check.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payload per sku, stored before a flow is launched and read back when building
     * results for that sku.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Only builds the client, with pending purchases enabled and this object as purchase listener.
     * Nothing connects until startConnection, onStart or the first queued request.
     */
    GoogleBilling()
    {
        MRGSLog.d("MRGSGoogleBilling init");

        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    public static GoogleBilling newInstance()
    {
        return new GoogleBilling();
    }

    @Override
    public void startConnection()
    {
        connectToService();
    }

    /**
     * Does nothing while connected or already connecting. The connecting flag is set before the
     * start is posted, so a second call made before setup finishes does not start another. The
     * result arrives in onBillingSetupFinished.
     */
    private void connectToService()
    {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);

        if (!connected && !connecting)
        {
            connecting = true;

            Log.d("MRGSGoogleBilling", "startConnection");

            executor.execute(() -> billingClient.startConnection(GoogleBilling.this));
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Clears connecting first, so that after a failed setup both flags are false and the next
        // executeServiceRequest tries to connect again.
        connecting = false;

        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected)
        {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        }
        else
        {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }

        // Runs the queue after a failed setup as well. For example, a caller waiting in
        // isBillingAvailable with a callback receives false instead of waiting for a later
        // connection.
        proceedRequestQueue();
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");

        // Both flags must be false for connectToService to pass its guard.
        connected = connecting = false;

        // Reconnects at once only while the app is active; otherwise onStart reconnects when the
        // app returns.
        if (MRGService.getInstance().isAppActive())
        {
            connectToService();
        }
    }

    /**
     * Posts to the UI thread and informs the delegate first. Auto-restore then runs after the
     * loaded products are cached, which matters because restoreTransaction returns early on an
     * empty product map.
     */
    final void callLoadProductsFinishedDelegate(MRGSBillingEntities.MRGSBankProductsResponse result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(result);
            }

            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /**
     * Reports a load failure only; auto-restore is not triggered on failure.
     */
    final void callLoadProductsFinishedFailedDelegate(MRGSBillingEntities.MRGSBankProductsResponse result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(result);
            }
        });
    }

    /**
     * An empty Optional reports nothing and leaves the restore count untouched. Otherwise the
     * value is unwrapped before posting to the UI thread.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result)
    {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult res = result.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(res);
            }

            // Counts this result as one restored purchase if a restore is running.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Reports a cancellation to the delegate; this path does not call
     * callTransactionRestoreCompleteIfNeed.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Runs on the UI thread after each success, failure or pending report. It removes one queue
     * entry per report, whichever purchase the report was for. For example, a restore of three
     * purchases needs three reports; the third empties the queue, clears the flag and notifies the
     * delegate once. Outside a restore it does nothing.
     */
    private void callTransactionRestoreCompleteIfNeed()
    {
        if (restoreTransactionRunning)
        {
            purchasesToBeRestored.poll();

            if (purchasesToBeRestored.isEmpty())
            {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    private void callTransactionRestoreComplete()
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void proceedRequestQueue()
    {
        // Works from a copy and then clears the source, so each queued runnable is posted once, in
        // the order it was added.
        final LinkedList<Runnable> queue = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();

        while (!queue.isEmpty())
        {
            // Each runnable is posted to the UI thread rather than run here, because this method
            // is called from the billing setup callback.
            MRGSThreadUtil.runOnUiThread(queue.poll());
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();

        // Passing null clears the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku)
    {
        // Returns null for a null or unknown sku.
        return getProductInfoInternal(sku).orElse(null);
    }

    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String sku)
    {
        MRGSLog.function();

        MRGSGoogleBillingProduct item = null;

        // The null check is needed because ConcurrentHashMap throws on a null key, even in
        // containsKey.
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);

        return Optional.ofNullable(item);
    }

    /**
     * A product with an already cached sku replaces the old entry.
     */
    final void addProductInfo(MRGSGoogleBillingProduct itemInfo)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + itemInfo.getSku() + "; item: " + itemInfo);

        products.put(itemInfo.getSku(), itemInfo);

        MRGSLog.d("size: " + products.size());
    }

    /*
    ================================================================================================
    Products
    ================================================================================================
     */

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request)
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // An empty request fails at once with code 3, without connecting or querying the store.
        if (request.isEmpty())
        {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(
                            3, "productsRequest with empty products")));

            return;
        }

        // Waits until connected. Each product is cached before the delegate is told, so
        // getProductInfo works inside the delegate callback and in a chained auto-restore.
        executeServiceRequest(() -> {
            final SkuDetailsCollector.MRGSSkuDetailsListener listener = new SkuDetailsCollector.MRGSSkuDetailsListener() {
                @Override
                public void onSkuDetailsError(MRGSError error) {
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                }

                @Override
                public void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items) {
                    for (MRGSGoogleBillingProduct item : items) {
                        addProductInfo(item);
                    }
                    callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(request, items));
                }
            };

            // The collector issues its queries one after another and calls the listener exactly
            // once, with all results or with the first error.
            new SkuDetailsCollector(request, billingClient, listener).collect();
        });
    }

    @Override
    public void buyItem(String productId)
    {
        MRGSLog.function();

        // A plain buy carries an empty developer payload.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload)
    {
        MRGSLog.function();

        if (productId == null)
        {
            // A null sku fails with no product attached, so the delegate gets an empty sku.
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        if (request == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        // A non-empty old subscription id turns the request into a subscription replacement, and
        // an absent payload becomes an empty string.
        final String oldProductId = request.getOldSubscriptionId();

        if (MRGSStringUtils.isNotEmpty(oldProductId))
        {
            changeItem(request.getProductId(), oldProductId, request.getDeveloperPayload().orElse(""));
        } else
        {
            buyItemInternal(request);
        }
    }

    /**
     * Checks run in order: the product must be cached, an activity must exist, a user must be
     * known, and the payload must fit. Only then is the payload stored and the flow launched. The
     * request is recorded before any check, so later cancellations or failures can name its sku.
     */
    private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        currentPurchaseRequest = Optional.of(request);
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(request.getProductId());
        if (!productOptional.isPresent())
        {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }

        final MRGSGoogleBillingProduct product = productOptional.get();

        if (activity == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        final Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent())
        {
            requestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);

        // The limit counts encoded bytes, not characters. On Android the default charset is UTF-8,
        // so 100 characters of three-byte text make 300 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored by sku before launching, so the purchase update can find it. A second buy of the
        // same sku replaces the earlier payload.
        payloads.putPayload(request.getProductId(), developerPayload);

        executeServiceRequest(() -> {

            BillingMetrics.logPurchasingEvent();

            final BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                    .setSkuDetails(product.getSkuDetails());

            String accountId = request.getObfuscatedAccountId();

            if (MRGSStringUtils.isEmpty(accountId)) {
                accountId = MRGSStringUtils.isNotEmpty(currentUserIdOptional.get()) ? MRGS.md5(currentUserIdOptional.get()) : null;
            }

            if (MRGSStringUtils.isNotEmpty(accountId))
            {
                MRGSLog.vp("setObfuscatedAccountId: " + accountId);

                paramsBuilder.setObfuscatedAccountId(accountId);
            }

            // A profile id is passed only together with an account id; without an account id it is
            // dropped.
            if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId()))
            {
                MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());

                paramsBuilder.setObfuscatedProfileId(request.getObfuscatedProfileId());
            }

            // Only an immediate launch failure is reported here. The outcome of the flow arrives
            // later in onPurchasesUpdated.
            final BillingResult result = billingClient.launchBillingFlow(activity, paramsBuilder.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                final String errorMessage = MRGSStringUtils.isEmpty(result.getDebugMessage()) ?
                        "launchBillingFlow with responseCode: " + result.getResponseCode() :
                        "launchBillingFlow with debugMessage: " + result.getDebugMessage();

                requestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(), errorMessage), product);
            }
        });
    }

    /**
     * Both the new and the old sku must already be cached; if either is missing, the failure
     * carries no product.
     */
    private void changeItem(final String productId, final String oldProductId, final String developerPayload)
    {
        MRGSLog.function();

        final Optional<MRGSGoogleBillingProduct> newPurchaseOptional = getProductInfoInternal(productId);
        final Optional<MRGSGoogleBillingProduct> oldPurchaseOptional = getProductInfoInternal(oldProductId);

        if (!newPurchaseOptional.isPresent() || !oldPurchaseOptional.isPresent())
        {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        final MRGSGoogleBillingProduct newPurchase = newPurchaseOptional.get();
        final MRGSGoogleBillingProduct oldPurchase = oldPurchaseOptional.get();
        // The payload is written onto the cached product object itself, so it stays there for
        // later reads of this sku.
        newPurchase.developerPayload = developerPayload;

        changeItemInternal(newPurchase, oldPurchase);
    }

    private void changeItemInternal(final MRGSGoogleBillingProduct newPurchase, final MRGSGoogleBillingProduct oldPurchase)
    {
        // Unlike buyItemInternal, the activity is checked before the request is recorded, so a
        // missing activity leaves the previous currentPurchaseRequest in place.
        final Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), newPurchase);
            return;
        }

        currentPurchaseRequest = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.developerPayload));

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent())
        {
            requestFail(MRGSBillingError.unknownUser(), newPurchase);
            return;
        }

        final String developerPayload = newPurchase.developerPayload;

        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // queryPurchases is a blocking call, so it runs off the UI thread; the flow launch
                // then goes back through executeServiceRequest.
                MRGSThreadUtil.invokeInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        if (queryResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            final String errorMessage = MRGSStringUtils.isEmpty(queryResult.getBillingResult().getDebugMessage()) ?
                                    "queryPurchases with responseCode: " + queryResult.getBillingResult().getResponseCode() :
                                    "queryPurchases with debugMessage: " + queryResult.getBillingResult().getDebugMessage();

                            final MRGSError error = MRGSBillingError.GoogleBillingError(queryResult.getBillingResult().getResponseCode(), errorMessage);
                            requestFail(error, oldPurchase);
                            return;
                        }

                        final List<Purchase> purchases = queryResult.getPurchasesList();

                        // Finds an owned subscription whose sku list contains the old sku; a null
                        // list counts as not found.
                        final Optional<Purchase> oldSubscription = purchases != null ? MRGSCollections.find(purchases, oldPurchase.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String param) {
                                return purchase.getSkus().contains(param);
                            }
                        }) : Optional.empty();

                        if (!oldSubscription.isPresent())
                        {
                            final MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                    "queryPurchases cannot return purchase token for old subscription");
                            requestFail(error, oldPurchase);
                            return;
                        }

                        final Purchase purchase = oldSubscription.get();

                        payloads.putPayload(newPurchase.getSku(), newPurchase.developerPayload);

                        executeServiceRequest(new Runnable() {
                            @Override
                            public void run() {
                                // The token of the owned subscription identifies what is replaced.
                                // DEFERRED proration lets the new sku take effect when the old one
                                // renews.
                                final BillingFlowParams.SubscriptionUpdateParams params =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)
                                                .build();

                                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(newPurchase.getSkuDetails())
                                        .setSubscriptionUpdateParams(params)
                                        .build();

                                final BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);

                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    // mark the client as disconnected so the next request reconnects first
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                        connected = false;
                                    }

                                    final String errorMessage = MRGSStringUtils.isEmpty(billingResult.getDebugMessage()) ?
                                            "launchBillingFlow with responseCode: " + billingResult.getResponseCode() :
                                            "launchBillingFlow with debugMessage: " + billingResult.getDebugMessage();

                                    final MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), errorMessage);
                                    requestFail(error, newPurchase);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void redeemPromoCode(String promoCode)
    {
        // Opens the store's redeem page with the code in the query. Without a current activity the
        // call does nothing.
        final Activity activity = MRGService.getInstance().getCurrentActivity();

        final Intent redeemIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/redeem?code=" + promoCode));

        if (activity != null) {
            activity.startActivity(redeemIntent);
        }
    }

    /**
     * When billing is available, the runnable is posted to the UI thread at once. Otherwise it is
     * queued and a connection is started, and it runs on the UI thread after the setup attempt,
     * whether that attempt succeeded or not.
     */
    private void executeServiceRequest(Runnable runnable)
    {
        if (isBillingAvailable())
        {
            MRGSThreadUtil.runOnUiThread(runnable);
        }
        else
        {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    //****************************
    // Restore Purchases
    //****************************

    @Override
    public void autoRestoreTransactions(boolean enable)
    {
        MRGSLog.d("autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));

        // Only sets the flag; the restore itself runs after the next successful product load.
        autoRestoreTransactions = enable;
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Returns when nothing is loaded, since every purchase is matched against cached products.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // A second call while a restore runs is ignored. The flag is set before posting, so calls
        // made during the store queries are ignored too.
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;

        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Cleared on the background thread just before querying, so leftovers from an earlier
            // restore are not counted.
            purchasesToBeRestored.clear();

            // Queries in-app products and then subscriptions. A type whose query fails is logged
            // and skipped while the other type is still restored.
            for (String skuType : new String[] { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS })
            {
                final Purchase.PurchasesResult queryResult = billingClient.queryPurchases(skuType);

                if (queryResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    purchasesToBeRestored.addAll(queryResult.getPurchasesList());
                }
                else
                {
                    MRGSLog.d("restoreTransaction: " + queryResult.getBillingResult().getDebugMessage());
                }
            }

            // With nothing owned, completion is reported at once, because no per-purchase report
            // will come to drain the queue.
            if (purchasesToBeRestored.isEmpty())
            {
                MRGSLog.d("restoreTransaction list is empty");

                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
            else
            {
                // Pending purchases and failures report promptly. PURCHASED ones that go to the
                // server report only after the answer, so completion can arrive much later.
                for (Purchase purchase : purchasesToBeRestored) {
                    proceedPurchase(purchase);
                }
            }
        }));
    }

    //****************************
    // OnLifecycleListener
    //****************************

    @Override
    public void onStart()
    {
        // Reconnects each time the app comes to the foreground; connectToService ignores the call
        // if already connected or connecting.
        connectToService();
    }

    @Override
    public void onStop()
    {
        MRGSLog.function();
    }

    //************************************
    // OnPurchaseValidationListener
    //************************************

    @Override
    public void requestSuccess(String fullResponse, String validatedSku, MRGSMap sendingParams)
    {
        // Handles a validation success from the server. When validatedSku is empty, the sku is
        // parsed from the GOOGLE_ITEM string inside the nested SENDING_PARAMS map.
        MRGSLog.function(true);
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + fullResponse);

        final MRGSMap billingParams = (MRGSMap) sendingParams.get("SENDING_PARAMS");

        String currentSku = validatedSku;

        if (MRGSStringUtils.isEmpty(currentSku))
        {
            if (billingParams != null && !MRGSStringUtils.isEmpty((String) billingParams.get("GOOGLE_ITEM")))
            {
                currentSku = BillingProduct.createWithPurchaseInfo((String) billingParams.get("GOOGLE_ITEM")).getSku();
            }
        }

        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(currentSku);
        if (productOptional.isPresent())
        {
            // Removing the sku lets a later purchase of it be sent for verification again.
            productsOnVerification.remove(currentSku);

            requestSuccess(fullResponse, productOptional.get());
        } else {
            // With an unknown sku there is no way to tell which check finished, so the whole list
            // is cleared to avoid blocking every sku.
            productsOnVerification.clear();

            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + currentSku),
                    new BillingProduct(currentSku));
        }
    }

    /**
     * A null product does nothing. Consumable products of type cons are consumed so they can be
     * bought again, and every other type is acknowledged.
     */
    private void requestSuccess(String fullResponse, MRGSGoogleBillingProduct purchaseInfo)
    {
        MRGSLog.function(true);

        if (purchaseInfo == null) {
            return;
        }

        if (purchaseInfo.getType().equals("cons")) {
            consumeBoughtItemAsync(fullResponse, purchaseInfo);
        } else {
            acknowledgeBoughtItemAsync(fullResponse, purchaseInfo);
        }
    }

    @Override
    public void requestFail(final int errorType, final String message, final String validatedSku, MRGSMap sendingParams)
    {
        // A null sku from the server falls back to the product id of the current request, and to
        // null when there is none.
        final String currentSku =  validatedSku == null ?
                (currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null) :
                validatedSku;

        final MRGSBillingProduct product;
        final MRGSError error = MRGSBillingError.MRGSBillingError(errorType, message);

        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(currentSku);
        if (productOptional.isPresent())
        {
            productsOnVerification.remove(currentSku);

            product = productOptional.get();
        }
        else
        {
            // As in requestSuccess, an unknown sku clears the entire verification list.
            productsOnVerification.clear();

            product = null;
        }

        requestFail(error, product);
    }

    /**
     * Handles purchase failures from the store, the server and local checks. It logs and uploads
     * the error text, then reports a failed result. Because the failed report counts toward the
     * restore queue, each failure also advances a running restore.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product)
    {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String currentSku = "";
        if (product != null)
        {
            currentSku = product.getSku();
        }

        final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        // A null product looks up a null sku, and a missing payload becomes an empty string.
        final Optional<String> developerPayload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(currentSku, product, transaction, error, developerPayload.orElse("")));
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        MRGSLog.function();

        return isBillingAvailable();
    }

    /**
     * Requires both the local flag and the client's own readiness, so a dropped connection that
     * the client already knows about counts as unavailable.
     */
    private boolean isBillingAvailable()
    {
        final boolean ready = connected && billingClient.isReady();

        MRGSLog.d("isBillingAvailable: " + ready);

        return ready;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback)
    {
        // Answers at once when ready. Otherwise the callback is queued behind a connection attempt
        // and receives the state after setup, which is false if setup failed. A null callback is
        // allowed and ignored.
        if (isBillingAvailable())
        {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }

            return;
        }

        executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        }));
    }

    @Override
    public void openSubscriptionManager(Activity activity)
    {
        // The package name fills the placeholder, and the activity must be non-null because it is
        // dereferenced here.
        String url = "https://play.google.com/store/account/subscriptions?package=%s";
        url = String.format(url, activity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        activity.startActivity(intent);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        MRGSLog.function();

        // An OK result with a null list does not match this branch and falls through to the error
        // branch. It is then reported as a failure for the current request's sku.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            BillingMetrics.logCanceledEvent();
            // The list may be null here; cancellation without a list is reported for the current
            // request.
            userCanceledPurchases(Optional.ofNullable(purchases));
        }
        else
        {
            BillingMetrics.logFailedEvent();
            String message = MRGSStringUtils.isEmpty(billingResult.getDebugMessage()) ?
                    "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode() :
                    "onPurchasesUpdated with debugMessage: " + billingResult.getDebugMessage();
            proceedPurchasesError(Optional.ofNullable(purchases), billingResult.getResponseCode(), message);
        }
    }

    /**
     * With a list, each purchase is reported as cancelled with its transaction and payload, and an
     * unknown sku gets a placeholder product. Without a list, the sku and payload come from the
     * current request, and the error code is 0.
     */
    private void userCanceledPurchases(final Optional<List<Purchase>> purchases)
    {
        MRGSLog.function();

        if (purchases.isPresent())
        {
            for (Purchase purchase : purchases.get())
            {
                String currentSku = getSkuFromPurchase(purchase);
                BankTransaction transaction = BankTransaction.fromPurchase(purchase);
                final Optional<MRGSGoogleBillingProduct> productInfo = getProductInfoInternal(currentSku);
                MRGSBillingProduct product = null;
                if (productInfo.isPresent()) {
                    product = productInfo.get();
                } else {
                    product = new BillingProduct(currentSku);
                }
                final Optional<String> developerPayload = payloads.getPayload(currentSku);
                callPurchaseCanceledDelegate(new BankPurchaseResult(product.getSku(), product, transaction, developerPayload.orElse("")));
            }
        }
        else
        {
            MRGSBillingProduct product = null;
            if (currentPurchaseRequest.isPresent())
            {
                product = new BillingProduct(currentPurchaseRequest.get().getProductId());
            }
            String currentSku = "";
            if (product != null)
            {
                currentSku = product.getSku();
            }
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional<String> developmentPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
            // Guards against a request whose payload Optional is itself null.
            developmentPayload = developmentPayload == null || !developmentPayload.isPresent() ? Optional.of("") : developmentPayload;
            callPurchaseCanceledDelegate(new BankPurchaseResult(currentSku, product, error, developmentPayload.get()));
        }
    }

    /**
     * With a list, each purchase fails separately, using a placeholder product for an unknown sku.
     * Without a list, the current request's sku is looked up; an unknown sku, or no request at
     * all, gives a null product and an empty sku.
     */
    private void proceedPurchasesError(final Optional<List<Purchase>> purchases, int errorCode, String errorMessage)
    {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorMessage);

        if (purchases.isPresent())
        {
            for (Purchase purchase : purchases.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(errorCode, errorMessage);
                final Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(getSkuFromPurchase(purchase));
                requestFail(error, product.isPresent() ? product.get() : new BillingProduct(getSkuFromPurchase(purchase)));
            }
        }
        else
        {
            final Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
            requestFail(MRGSBillingError.GoogleBillingError(errorCode, errorMessage),
                    product.isPresent() ? product.get() : null);
        }
    }

    private void proceedPurchasesAsync(final List<Purchase> purchases)
    {
        MRGSLog.function();

        // Takes a copy before going to the background, so later changes to the caller's list
        // cannot affect the iteration.
        final LinkedList<Purchase> queue = new LinkedList<>(purchases);

        MRGSThreadUtil.invokeInBackground(new Runnable()
        {
            @Override
            public void run() {
                for (Purchase purchase : queue) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    private void proceedPurchase(Purchase purchase)
    {
        MRGSLog.function();

        // UNSPECIFIED_STATE is reported as a failure, PURCHASED goes to verification and PENDING
        // is reported as pending; any other value is ignored.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(getSkuFromPurchase(purchase)));
            }
            break;

            case Purchase.PurchaseState.PURCHASED: {
                purchaseComplete(purchase);
            }
            break;

            case Purchase.PurchaseState.PENDING: {
                purchasePending(purchase);
            }
            break;
        }
    }

    /**
     * Works only for cached products. It logs the purchase, sends it to the tracker, and copies
     * the transaction id, raw result and token onto the cached product. A transaction already
     * stored for the current user is reported as successful at once. Anything else is parked in
     * currentPurchaseResult and sent for a server check, and success then comes through
     * requestSuccess and the consume or acknowledge step.
     */
    private void purchaseComplete(Purchase purchase)
    {
        MRGSLog.function();

        final Optional<MRGSGoogleBillingProduct> item = getProductInfoInternal(getSkuFromPurchase(purchase));
        if (item.isPresent())
        {
            final MRGSGoogleBillingProduct entity = item.get();
            final String skuDetailsJson = entity.getSkuDetailsOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String dataSignature = purchase.getSignature();
            final String developerPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

            logPurchase(skuDetailsJson, purchaseData, dataSignature, developerPayload);
            sendPurchaseToTracker(skuDetailsJson, purchaseData, dataSignature);

            final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);

            // These fields are written on the shared cached object, and sendRequestToServer reads
            // transactionId from it.
            entity.transactionId = transaction.getTransactionIdentifier();
            entity.rawPurchaseInfo = transaction.getRawPurchaseResult();
            entity.purchaseToken = purchase.getPurchaseToken();

            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result =
                    Optional.of(new BankPurchaseResult(entity.getSku(), entity, transaction, developerPayload));

            // A missing user id is matched as an empty string, both here and when the record is
            // written.
            if (transactions.isExist(transaction.getTransactionIdentifier(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")))
            {
                callPurchaseSuccessfulDelegate(result);
            }
            else
            {
                currentPurchaseResult = result;
                sendRequestToServer(purchase, entity, developerPayload);
            }
        }
        else
        {
            // An unknown sku makes getProductInfo return null, so this failure carries no product.
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(getSkuFromPurchase(purchase)));
        }
    }

    private void logPurchase(String skuDetailsOriginalJson, String originalJson, String signature, String developerPayload)
    {
        MRGSLog.vp("purchaseData = " + originalJson);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("purchaseInfo = " + skuDetailsOriginalJson);
        MRGSLog.vp("payload = " + developerPayload);
    }

    private void sendPurchaseToTracker(String skuDetailsOriginalJson, String originalJson, String signature)
    {
        MRGSMobTrackingDispatcher.dispatchPurchase(skuDetailsOriginalJson, originalJson, signature);
    }

    private void sendRequestToServer(final Purchase purchase, final MRGSGoogleBillingProduct entity, final String developerPayload)
    {
        // Skips the whole check while the same sku is already on verification.
        if (!productsOnVerification.contains(getSkuFromPurchase(purchase)))
        {
            // The receipt is a JSON object with the store signature and the original purchase
            // JSON.
            final MRGSMap billingParams = new MRGSMap()
                    .addObject("signature", purchase.getSignature())
                    .addObject("data", purchase.getOriginalJson());

            final String receipt = MRGSJson.stringWithMap(billingParams);
            final String skuDetailsOriginalJson = entity.getSkuDetailsOriginalJson();
            final String originalJson = purchase.getOriginalJson();
            final String signature = purchase.getSignature();

            final MRGSRequest.BankCheckReceipt checkReceiptRequest = new MRGSRequest.BankCheckReceipt(false);
            checkReceiptRequest.setGooglePurchaseInfo(skuDetailsOriginalJson, originalJson, signature);

            // Micros are converted to units; for example, 4990000 micros times 0.000001 gives
            // 4.99. When the micros amount is zero or the currency is empty, the product's price
            // field is used instead.
            if (entity.getSkuDetails().getPriceAmountMicros() > 0 &&
                    !MRGSStringUtils.isEmpty(entity.getSkuDetails().getPriceCurrencyCode())) {
                checkReceiptRequest.setPrice((double)entity.getSkuDetails().getPriceAmountMicros() * 0.000001, entity.getSkuDetails().getPriceCurrencyCode());
            } else {
                checkReceiptRequest.setPrice(entity.price);
            }

            checkReceiptRequest
                    .setProductDescription(entity.description)
                    .setProductTitle(entity.title)
                    .setProductSku(entity.sku)
                    .setTransactionReceipt(receipt)
                    .setTransactionId(entity.transactionId)
                    .setDeveloperPayload(developerPayload)
                    .setQuantity(purchase.getQuantity())
                    .setBilling("google");

            // For consumables, the user id comes first from the payload store for this sku, then
            // falls back to the current user, then to an empty string. Other types use the current
            // user only.
            if (entity.type.equals("cons")) {
                checkReceiptRequest.setUserId(payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase)).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                checkReceiptRequest.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            // an empty order id marks the purchase as a promo purchase
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                checkReceiptRequest.setPromoFlag(true);
            }

            // The introductory price uses the same micros conversion and the same fallback, with
            // the product's introductory price text as the fallback.
            if (entity.hasIntroductoryPrice()) {
                if (entity.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 &&
                        !MRGSStringUtils.isEmpty(entity.getSkuDetails().getPriceCurrencyCode())) {
                    checkReceiptRequest.addOfferPrice((double)entity.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001, entity.getSkuDetails().getPriceCurrencyCode());
                } else {
                    checkReceiptRequest.addOfferPrice(entity.getSkuDetails().getIntroductoryPrice());
                }
            }

            checkReceiptRequest.setProductType(entity.type);

            MRGSLog.vp("billing params2Send = " + checkReceiptRequest.build());

            // The sku is marked before the request is buffered, so an update that arrives before
            // the answer finds it already listed.
            productsOnVerification.add(getSkuFromPurchase(purchase));

            // Only buffers the request; the server answer comes back through requestSuccess or
            // requestFail.
            MRGSTransferManager.addToSendingBuffer(checkReceiptRequest);

            MRGSLog.d("информация о товаре отправлена");
        }
    }

    /**
     * A pending purchase is only reported, with a placeholder product for an unknown sku. It is
     * not sent for verification, and the report advances a running restore.
     */
    private void purchasePending(final Purchase purchase)
    {
        final BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        final Optional<MRGSGoogleBillingProduct> item = getProductInfoInternal(getSkuFromPurchase(purchase));
        final MRGSBillingProduct product = item.isPresent() ? item.get() : new BillingProduct(getSkuFromPurchase(purchase));
        final Optional<String> developerPayload = payloads.getPayload(getSkuFromPurchase(purchase));

        callPurchasePendingDelegate(new BankPurchaseResult(getSkuFromPurchase(purchase), product, transaction, developerPayload.orElse("")));
    }

    /**
     * Re-queries owned in-app purchases on a background thread and consumes the first one whose
     * first sku matches. If no match is found, it returns without reporting anything. On success
     * it reports currentPurchaseResult, which is the result last parked by purchaseComplete.
     */
    private void consumeBoughtItemAsync(final String signature, final MRGSGoogleBillingProduct item)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (queryResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    String errorMessage = MRGSStringUtils.isEmpty(queryResult.getBillingResult().getDebugMessage()) ?
                            "queryPurchases with responseCode: " + queryResult.getBillingResult().getResponseCode() :
                            "queryPurchases with debugMessage: " + queryResult.getBillingResult().getDebugMessage();
                    final MRGSError error = MRGSBillingError.GoogleBillingError(queryResult.getBillingResult().getResponseCode(), errorMessage);
                    requestFail(error, item);
                    return;
                }

                final List<Purchase> purchases = queryResult.getPurchasesList();

                final Optional<Purchase> purchaseOptional = purchases != null ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {

                    @Override
                    public boolean match(Purchase purchase, String param) {
                        return getSkuFromPurchase(purchase).equals(param);
                    }
                }) : Optional.empty();

                if (!purchaseOptional.isPresent()) {
                    return;
                }

                final Purchase purchase = purchaseOptional.get();
                final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // The callback parameter named responseCode is a BillingResult, so the code is
                // read from it.
                billingClient.consumeAsync(consumeParams, (responseCode, purchaseToken) -> {
                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        String consumeErrorMessage = MRGSStringUtils.isEmpty(responseCode.getDebugMessage()) ?
                                "consumeAsync with responseCode: " + responseCode.getResponseCode() :
                                "consumeAsync with debugMessage: " + responseCode.getDebugMessage();
                        final MRGSError error = MRGSBillingError.GoogleBillingError(responseCode.getResponseCode(),
                                consumeErrorMessage);

                        requestFail(error, item);
                        return;
                    } else {
                        callPurchaseSuccessfulDelegate(currentPurchaseResult);
                    }
                });
            }
        });
    }

    /**
     * Queries subscriptions when the product type equals the store's SUBS type, and in-app
     * purchases otherwise. A purchase that is already acknowledged is recorded and reported
     * without a new call; otherwise it is acknowledged first. As with consume, a purchase that
     * cannot be found ends silently.
     */
    private void acknowledgeBoughtItemAsync(final String signature, final MRGSGoogleBillingProduct item)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final Purchase.PurchasesResult queryResult = billingClient.queryPurchases(item.type.equals(BillingClient.SkuType.SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP );

                if (queryResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    String errorMessage = MRGSStringUtils.isEmpty(queryResult.getBillingResult().getDebugMessage()) ?
                            "queryPurchases with responseCode: " + queryResult.getBillingResult().getResponseCode() :
                            "queryPurchases with debugMessage: " + queryResult.getBillingResult().getDebugMessage();
                    final MRGSError error = MRGSBillingError.GoogleBillingError(queryResult.getBillingResult().getResponseCode(), errorMessage);
                    requestFail(error, item);
                    return;
                }

                final List<Purchase> purchases = queryResult.getPurchasesList();

                final Optional<Purchase> purchaseOptional = purchases != null ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {

                    @Override
                    public boolean match(Purchase purchase, String param) {
                        return getSkuFromPurchase(purchase).equals(param);
                    }
                }) : Optional.empty();

                if (!purchaseOptional.isPresent()) {
                    return;
                }

                final Purchase purchase = purchaseOptional.get();

                final String tId = purchase.getOrderId();
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                // The record pairs the order id with the current user, which is the same key
                // purchaseComplete checks later.
                final GoogleTransaction googleTransaction = new GoogleTransaction(tId, userId);

                if (purchase.isAcknowledged())
                {
                    transactions.write(googleTransaction);
                    callPurchaseSuccessfulDelegate(currentPurchaseResult);
                } else
                {
                    final AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, responseCode -> {
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            transactions.write(googleTransaction);
                            callPurchaseSuccessfulDelegate(currentPurchaseResult);
                        } else {
                            String acknowledgeErrorMessage = MRGSStringUtils.isEmpty(responseCode.getDebugMessage()) ?
                                    "onAcknowledgePurchaseResponse with responseCode: " + responseCode.getResponseCode() :
                                    "onAcknowledgePurchaseResponse with debugMessage: " + responseCode.getDebugMessage();
                            final MRGSError error = MRGSBillingError.GoogleBillingError(responseCode.getResponseCode(),
                                    acknowledgeErrorMessage);

                            requestFail(error, item);
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getBillingName()
    {
        return "google";
    }

    private String getSkuFromPurchase(final Purchase purchase)
    {
        // Uses only the first sku of the purchase, so the purchase must list at least one; get(0)
        // throws on an empty list.
        return purchase.getSkus().get(0);
    }

    /**
     * Groups the requested skus by type and queries one group at a time. Each successful response
     * adds its products and starts the next query. The first error ends the run and drops products
     * already gathered.
     */
    static class SkuDetailsCollector implements SkuDetailsResponseListener
    {
        private final BillingClient client;
        private final MRGSSkuDetailsListener listener;
        private final ArrayList<MRGSGoogleBillingProduct> validItems;
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();

        SkuDetailsCollector(MRGSBillingEntities.MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener)
        {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(request.getItems().size());

            final List<String> inappList = new ArrayList<>();
            final List<String> subsList = new ArrayList<>();

            for (MRGSPair<String, String> item : request.getItems())
            {
                // Keeps the requested type string per sku, and a duplicated sku keeps the last
                // type given.
                skusWithTypes.put(item.first, item.second);

                // Anything other than SUBS, including cons, is queried as in-app, while the
                // original type string is kept in the map.
                if (BillingClient.SkuType.SUBS.equals(item.second))
                {
                    subsList.add(item.first);
                }
                else
                {
                    inappList.add(item.first);
                }
            }

            // In-app products are queried before subscriptions, and a type with no skus adds no
            // query.
            if (inappList.size() > 0)
            {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.INAPP, inappList));
            }

            if (subsList.size() > 0)
            {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.SUBS, subsList));
            }
        }

        void collect()
        {
            // Each call consumes one group. Once the queue is empty, the products gathered so far
            // go to the listener.
            final MRGSPair<String, List<String>> pair = items.poll();

            if (pair != null)
            {
                final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

                builder.setSkusList(pair.second)
                        .setType(pair.first);

                client.querySkuDetailsAsync(builder.build(), this);
            }
            else
            {
                // Only skus that the store returned appear in the list, so unknown skus are left
                // out without an error.
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                fillResult(skuDetailsList);
                collect();
            }
            else
            {
                // Reports error code 1 with the store's code in the message, instead of passing on
                // the store's own code.
                String message = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(message);
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, message));
            }
        }

        private void fillResult(List<SkuDetails> skuDetailsList)
        {
            for (SkuDetails item : skuDetailsList) {
                MRGSGoogleBillingProduct product = MRGSGoogleBillingProduct.fromGoogleDetails(item);
                // Takes the type from the request map, not from the store details, so cons
                // survives for the consume decision.
                product.type = skusWithTypes.get(item.getSku());
                validItems.add(product);
            }
        }

        public interface MRGSSkuDetailsListener
        {
            void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items);

            void onSkuDetailsError(MRGSError error);
        }
    }
}
