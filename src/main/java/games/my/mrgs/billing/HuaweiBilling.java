/*
 * Adapts the Huawei in-app purchase client to the MRGS billing interface. It connects lazily
 * through isEnvReady and holds requests in a queue until that attempt finishes. Product details
 * are loaded in one batch per product type, and purchases are launched through a proxy activity.
 * Each completed purchase sends its receipt to the MRGS server; when the server approves, the
 * purchase is consumed (for "cons") or its ownership is rechecked, and the delegate is then told
 * on the UI thread. currentPurchaseRequest, currentPurchaseResult, productsOnVerification and
 * payloads are shared across these steps, and restore reuses the same purchase path while counting
 * down purchasesToBeRestored.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.MRGSLog.d;
import static games.my.mrgs.MRGSLog.function;
import static games.my.mrgs.billing.BillingUtils.toTransaction;
import static games.my.mrgs.utils.MRGSThreadUtil.runOnUiThread;
import static games.my.mrgs.utils.optional.Optional.empty;
import static games.my.mrgs.utils.optional.Optional.ofNullable;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.HuaweiHelper;
import games.my.mrgs.billing.internal.huawei.StatusFix;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Also serves as the lifecycle listener, which reconnects on start, and as the receiver of server
 * validation answers through requestSuccess and the public requestFail.
 */
@MainThread
public final class HuaweiBilling extends MRGSBilling implements
    BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

  /**
   * Bound to the application context once and used for every IAP call except
   * openSubscriptionManager, which builds its own client from the activity it is given.
   */
  @NonNull
  private final IapClient billingClient;

  private static final String TAG = "HuaweiBilling";

  /**
   * Every callback checks for a delegate, so events that arrive before setDelegate are dropped
   * rather than buffered.
   */
  @NonNull
  private Optional<MRGSBillingDelegate> delegate = empty();

  /**
   * Product cache keyed by SKU and filled only by requestProductsInfo. Purchase, restore and
   * verification all resolve SKUs here, so a SKU fails as unknown until its details have been
   * loaded.
   */
  @NonNull
  private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();

  /**
   * Purchases gathered by restoreTransaction. Each success, failure or pending callback polls one
   * entry while a restore runs, and the restore is reported complete once the queue drains.
   */
  @NonNull
  final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();

  /**
   * Remembers, per user, the transactions the server has already approved for non-consumables.
   * purchaseComplete checks it so a restored purchase that was already verified is not sent again.
   */
  @NonNull
  private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

  /**
   * Work deferred until a connection attempt ends. The queue is drained after both a successful
   * and a failed setup.
   */
  @NonNull
  private final ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();

  /**
   * When true, every successful products response is followed by restoreTransaction.
   */
  private boolean autoRestoreTransactions;
  /**
   * Set only from the isEnvReady result. It decides whether executeServiceRequest runs work at
   * once or queues it.
   */
  private boolean connected;
  /**
   * Prevents a second isEnvReady call while one is in flight. Both setup callbacks clear it.
   */
  private boolean connecting;
  /**
   * Last environment check result. Its carrier ID, when not empty, is added to the receipt sent
   * for verification.
   */
  @Nullable
  private IsEnvReadyResult envReadyResult = null;
  /**
   * Volatile because it is set on the UI thread and cleared from background restore callbacks.
   */
  volatile boolean restoreTransactionRunning;

  /**
   * Request from the latest buy call. Cancels, errors and unparseable results take their SKU and
   * payload from here when the Huawei result carries none.
   */
  @NonNull
  private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = empty();
  /**
   * Result awaiting the server's answer. It is reported only after the consume or ownership check
   * succeeds, and each new unverified purchase overwrites it.
   */
  @NonNull
  private Optional<MRGSBankPurchaseResult> currentPurchaseResult = empty();

  /**
   * SKUs whose receipt has been sent and not yet answered. sendRequestToServer skips a SKU already
   * listed. An answer removes that SKU, and an answer for an unknown SKU clears the whole list.
   */
  private final @NonNull
  List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());

  /**
   * Holds the developer payload for each SKU from buy time until results, failures and the
   * consumable user lookup read it back.
   */
  @NonNull
  private final PayloadStorage payloads = new PayloadStorage();

  HuaweiBilling() {
    super();
    MRGSLog.d(TAG + " init");
    // Only the application context is needed here; no activity is required until a purchase UI is
    // shown.
    billingClient = Iap.getIapClient(MRGService.getAppContext());
  }

  public static HuaweiBilling newInstance() {
    return new HuaweiBilling();
  }

  @Override
  public void startConnection() {
    connectToService();
  }

  private void connectToService() {
    MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
    // Calls made while a check is in flight do nothing here; their work waits in requestQueue for
    // the single pending answer.
    if (!connected && !connecting) {
      connecting = true;
      billingClient.isEnvReady(true)
          .addOnSuccessListener(this::onBillingSetupFinished)
          .addOnFailureListener(this::onBillingSetupFailed);
    }
  }

  @AnyThread
  private void onBillingSetupFinished(@NonNull IsEnvReadyResult result) {
    connecting = false;
    // Any return code other than ORDER_STATE_SUCCESS leaves the client disconnected, but the queue
    // is still drained below.
    connected = (result.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS);
    envReadyResult = result;
    if (!connected) {
      Status status = result.getStatus();
      // A missing status is logged as code -1 with "unknown error".
      int resultCode = status != null ? status.getStatusCode() : -1;
      String message = status != null ? status.getStatusMessage() : "unknown error";
      MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", resultCode, message));
    } else {
      MRGSLog.d(TAG + " onBillingSetupFinished");
    }
    // Queued runnables run directly, without another availability check, whether or not the
    // connection succeeded.
    proceedRequestQueue();
  }

  @AnyThread
  private void onBillingSetupFailed(@NonNull Exception e) {
    MRGSLog.d(TAG + " onBillingSetupFailed");
    connecting = false;
    connected = false;
    // Only IapApiException carries a status code. Every branch just logs, so the code only picks
    // the message text.
    if (e instanceof IapApiException) {
      Status status = ((IapApiException) e).getStatus();
      int returnCode = status.getStatusCode();
      if (returnCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
        MRGSLog.d(TAG + " connection failed, case: " + e);
      } else if (returnCode == 60054) {
        MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
      } else {
        MRGSLog.d(TAG + " connection failed, case: " + e);
      }
    } else {
      MRGSLog.d(TAG + " connection failed, case: " + e);
    }
    proceedRequestQueue();
  }

  @UiThread
  void callLoadProductsFinishedDelegate(@NonNull MRGSBankProductsResponse response) {
    // Posted to the UI thread. Auto restore starts after the delegate sees the products, and it
    // can proceed because the products were cached just before this call.
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsResponse(response);
      }
      if (autoRestoreTransactions) {
        restoreTransaction();
      }
    });
  }

  @UiThread
  private void callLoadProductsFinishedFailedDelegate(@NonNull MRGSBankProductsResponse response) {
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsError(response);
      }
    });
  }

  @UiThread
  private void callPurchaseSuccessfulDelegate(@NonNull Optional<MRGSBankPurchaseResult> purchaseResult) {
    // With no stored result, nothing is reported and the restore countdown is not advanced.
    if (!purchaseResult.isPresent()) {
      return;
    }
    MRGSBankPurchaseResult result = purchaseResult.get();
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveSuccessfulPurchase(result);
      }
      // Counts this purchase toward completing a running restore.
      callTransactionRestoreCompleteIfNeed();
    });
  }

  @UiThread
  private void callPurchaseFailedDelegate(@NonNull MRGSBankPurchaseResult result) {
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveFailedPurchase(result);
      }
      callTransactionRestoreCompleteIfNeed();
    });
  }

  /**
   * Cancellation does not advance the restore countdown, unlike the success, failure and pending
   * callbacks.
   */
  @UiThread
  private void callPurchaseCanceledDelegate(@NonNull MRGSBankPurchaseResult result) {
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveCancelledPurchase(result);
      }
    });
  }

  @UiThread
  private void callPurchasePendingDelegate(@NonNull MRGSBankPurchaseResult result) {
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceivePendingPurchase(result);
      }
      callTransactionRestoreCompleteIfNeed();
    });
  }

  @UiThread
  private void callTransactionRestoreCompleteIfNeed() {
    // Counts rather than matches: each call removes whichever entry is at the head. For example,
    // with three restored purchases, the third terminal callback triggers
    // onTransactionsRestoreCompleted.
    if (restoreTransactionRunning) {
      purchasesToBeRestored.poll();
      if (purchasesToBeRestored.isEmpty()) {
        restoreTransactionRunning = false;
        callTransactionRestoreComplete();
      }
    }
  }

  @UiThread
  void callTransactionRestoreComplete() {
    runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onTransactionsRestoreCompleted();
      }
    });
  }

  @AnyThread
  private void proceedRequestQueue() {
    // Takes a snapshot and clears the queue first, so runnables queued while these run wait for
    // the next drain instead of being picked up now.
    LinkedList<Runnable> mRequestQueue = new LinkedList<>(requestQueue);
    requestQueue.clear();
    while (!mRequestQueue.isEmpty()) {
      // Each runnable is posted to the UI thread in the order it was queued.
      MRGSThreadUtil.runOnUiThread(mRequestQueue.poll());
    }
  }

  @UiThread
  @Override
  public void setDelegate(@NonNull MRGSBillingDelegate delegate) {
    function();
    // Uses ofNullable, so passing null clears the delegate.
    this.delegate = Optional.ofNullable(delegate);
  }

  @UiThread
  @Nullable
  @Override
  public MRGSBillingProduct getProductInfo(@NonNull String sku) {
    return getProductInfoInternal(sku).orElse(null);
  }

  @UiThread
  @NonNull
  private Optional<HuaweiBillingProduct> getProductInfoInternal(@NonNull String sku) {
    function();
    // The null check must come first because ConcurrentHashMap.containsKey throws on a null key. A
    // null or uncached SKU yields empty.
    if (sku != null && products.containsKey(sku)) {
      HuaweiBillingProduct item = products.get(sku);
      d("getProductInfoInternal item is: " + item);
      return ofNullable(item);
    } else {
      d("getProductInfoInternal item is: " + null);
      return empty();
    }
  }

  @UiThread
  @Override
  public void requestProductsInfo(@NonNull MRGSBankProductsRequest request) {
    function();

    MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

    // An empty request fails at once with code 3, without connecting.
    if (request.isEmpty()) {
      callLoadProductsFinishedFailedDelegate(
          BankProductsResponse.newInstance(
              MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
      return;
    }

    // Runs once the client is available. The collector queries one product type at a time and
    // calls back once with every product found.
    executeServiceRequest(() -> {
      @SuppressWarnings("Convert2Lambda")
      SkuDetailsCollector collector = new SkuDetailsCollector(request, billingClient,
          new SkuDetailsCollector.MRGSSkuDetailsListener() {
            @UiThread
            @Override
            public void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems) {
              // Products are cached before the response is built, so the delegate and auto restore
              // can look them up.
              for (HuaweiBillingProduct item : validItems) {
                addProductInfo(item);
              }

              // Invalid means requested but not returned. For example, a request for a, b and c
              // that returns a and c reports b as invalid. SKUs with an unrecognised type are
              // never queried, so they always end up here.
              LinkedList<String> invalidItems = new LinkedList<>();
              HashSet<String> uniqueItems = new HashSet<>();
              for (HuaweiBillingProduct item : validItems) {
                uniqueItems.add(item.getSku());
              }

              for (MRGSPair<String, String> pair : request.getItems()) {
                if (!uniqueItems.contains(pair.first)) {
                  invalidItems.add(pair.first);
                }
              }

              MRGSBankProductsResponse response = BankProductsResponse.newInstance(validItems, invalidItems);
              callLoadProductsFinishedDelegate(response);
            }
          });
      collector.collect();
    });
  }

  @UiThread
  final void addProductInfo(@NonNull HuaweiBillingProduct item) {
    function();
    d("add item sku: " + item.getSku() + "; item: " + item);
    // A reloaded SKU replaces its earlier cached entry.
    products.put(item.getSku(), item);
    d("size: " + products.size());
  }

  @UiThread
  @Override
  public void buyItem(@NonNull String productId) {
    function();
    // An empty payload is passed, so the request never has a null payload.
    buyItem(productId, "");
  }

  @UiThread
  @Override
  public void buyItem(@NonNull String productId, @NonNull String developerPayload) {
    function();
    // A null product ID fails with code 3 and no product, so the failure result carries an empty
    // SKU.
    if (productId == null) {
      requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null, false);
      return;
    }
    buyItemInternal(new MRGSBankPurchaseRequest(productId, developerPayload));
  }

  @UiThread
  @Override
  public void buyItem(@NonNull MRGSBankPurchaseRequest request) {
    if (request == null) {
      requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null, false);
      return;
    }
    buyItemInternal(request);
  }

  private void buyItemInternal(@NonNull MRGSBankPurchaseRequest request) {
    function();

    MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

    // Stored before any validation, so every failure and cancel below refers to this request.
    currentPurchaseRequest = Optional.of(request);
    Activity activity = MRGService.getInstance().getCurrentActivity();
    Optional<HuaweiBillingProduct> itemOptional = getProductInfoInternal(request.getProductId());
    if (!itemOptional.isPresent()) {
      requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()), false);
      return;
    }
    HuaweiBillingProduct item = itemOptional.get();
    if (activity == null) {
      requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), item, false);
      return;
    }
    Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
    if (!currentUserId.isPresent()) {
      requestFail(MRGSBillingError.unknownUser(), item, false);
      return;
    }

    String developerPayload = request.getDeveloperPayload().orElse(null);
    // The limit applies to bytes in the default charset, not to characters. In UTF-8, 128 two-byte
    // characters make 256 bytes and fail, while 127 pass.
    if ((developerPayload != null) && (developerPayload.getBytes().length > 255)) {
      requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item, false);
      return;
    }
    // The payload is stored before launching, so completion, failure and pending results can
    // return it.
    payloads.putPayload(request.getProductId(), developerPayload);

    executeServiceRequest(() -> {
      MRGSLog.vp(TAG + " call createPurchaseIntent");
      BillingMetrics.logPurchasingEvent();
      PurchaseIntentReq req = new PurchaseIntentReq();
      // The MRGS type string of the cached product is mapped to the Huawei price type.
      req.setProductId(item.sku);
      req.setPriceType(HuaweiHelper.productTypeFrom(item.type));

      if (request.hasDeveloperPayload()) {
        req.setDeveloperPayload(request.getDeveloperPayload().get());
      }

      billingClient.createPurchaseIntent(req)
          .addOnSuccessListener(result -> {
            MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
            if (result == null) {
              MRGSLog.d(TAG + " result is null");
              requestFail(MRGSBillingError.HuaweiError(1, "result is null"), item, false);
              return;
            }

            Status status = result.getStatus();
            if (status == null) {
              MRGSLog.d(TAG + " status is null");
              requestFail(MRGSBillingError.HuaweiError(1, "status is null"), item, false);
              return;
            }

            // The purchase screen can only be opened from the status resolution; without one the
            // purchase fails at once with code 1.
            if (status.hasResolution()) {
              HuaweiBillingProxyActivity.launchBilling(activity, new StatusFix(status));
            } else {
              MRGSLog.d(TAG + " resolution intent is null");
              requestFail(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item, false);
            }
          })
          .addOnFailureListener(e -> {
            MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
            requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
          });
    });
  }

  @UiThread
  private void executeServiceRequest(@NonNull Runnable runnable) {
    // When connected, the work is posted to the UI thread. Otherwise it is queued and a connection
    // attempt starts, and the queue is drained when that attempt ends.
    if (isBillingAvailable()) {
      MRGSThreadUtil.runOnUiThread(runnable);
    } else {
      requestQueue.add(runnable);
      connectToService();
    }
  }

  @UiThread
  @Override
  public void autoRestoreTransactions(boolean on) {
    d(TAG + " autoRestoreTransactions is " + (on ? "enabled" : "disabled"));
    autoRestoreTransactions = on;
  }

  @UiThread
  @Override
  public void restoreTransaction() {
    function();

    MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

    // Restore needs loaded products, because purchaseComplete resolves each restored SKU through
    // the cache and fails on unknown ones.
    if (products.isEmpty()) {
      d("restoreTransaction called but products list is empty");
      return;
    }
    if (restoreTransactionRunning) {
      d("restoreTransaction is already running");
      return;
    }
    // The flag is set before the async work starts, so a second call returns early. It is cleared
    // when nothing is found or when the countdown reaches zero.
    restoreTransactionRunning = true;
    executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
      // Drops leftovers from an earlier restore before the fresh results are added.
      purchasesToBeRestored.clear();
      OwnedPurchasesCollector collector = new OwnedPurchasesCollector(billingClient, new OwnedPurchasesCollector.MRGSSkuDetailsListener() {
        @Override
        public void onSkuDetailsResponse(List<PurchaseResultInfo> validItems) {
          purchasesToBeRestored.addAll(validItems);
          if (purchasesToBeRestored.isEmpty()) {
            d("restoreTransaction list is empty");
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
          } else {
            // Each purchase is processed synchronously on this background thread, and its eventual
            // success, pending or failure callback polls one queue entry.
            for (PurchaseResultInfo item : purchasesToBeRestored) {
              proceedPurchase(item);
            }
          }
        }
      });

      collector.collect();
    }));
  }

  @Override
  public void onStart() {
    function();
    // Reconnects on start when not already connected or connecting. onStop does nothing.
    connectToService();
  }

  @Override
  public void onStop() {
    function();
  }

  @UiThread
  @Override
  public void requestSuccess(@NonNull String signature, @NonNull String productId, @Nullable MRGSMap rawData) {
    function(true);
    MRGSLog.d(TAG + " requestSuccess answer: " + signature);
    Optional<HuaweiBillingProduct> item = getProductInfoInternal(productId);
    if (!item.isPresent()) {
      MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productId);
      // An unknown SKU cannot be matched to a pending entry, so all pending verifications are
      // dropped.
      productsOnVerification.clear();
      requestFail(error, new BillingProduct(productId), false);
      return;
    }

    productsOnVerification.remove(productId);
    requestSuccess(item.get());
  }

  @UiThread
  private void requestSuccess(@NonNull HuaweiBillingProduct item) {
    function(true);
    // Only "cons" products are consumed. Every other type is recorded as verified for the current
    // user, or "" when there is none, and is then checked for ownership.
    if (item.getType().equals("cons")) {
      consumeBoughtItemAsync(item);
    } else {
      transactions.saveTransaction(item.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
      acknowledgeBoughtItemAsync(item);
    }
  }

  @UiThread
  private void consumeBoughtItemAsync(@NonNull HuaweiBillingProduct item) {
    function();
    MRGSThreadUtil.invokeInBackground(() -> {
      OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
      ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(item.type));
      // Lists owned purchases of the item's price type, takes the first whose SKU matches and
      // consumes its token. It reads getItemList by the same index as getInAppPurchaseDataList.
      billingClient.obtainOwnedPurchases(ownedPurchasesReq)
          .addOnSuccessListener(ownedPurchasesResult -> {
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
              InAppPurchaseData inAppPurchaseData = null;
              for (int j = 0; j < ownedPurchasesResult.getInAppPurchaseDataList().size(); j++) {
                if (!item.sku.equals(ownedPurchasesResult.getItemList().get(j))) {
                  continue;
                }
                try {
                  inAppPurchaseData = new InAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(j));
                } catch (Exception e) {
                  MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                }
                // Stops at the first SKU match even if parsing failed; a null result then becomes
                // a failure.
                break;
              }
              if (inAppPurchaseData != null) {
                consumeBoughtItemAsync(item, inAppPurchaseData);
              } else {
                requestFail(MRGSBillingError.HuaweiError(1,
                    "inAppPurchaseData, inAppPurchaseData is null "), item, false);
              }
            } else {
              requestFail(MRGSBillingError.HuaweiError(1,
                  "consumeBoughtItemAsync(item), failed: result is empty"), item, false);
            }
          })
          .addOnFailureListener(e -> {
            requestFail(MRGSBillingError.HuaweiError(1,
                "consumeBoughtItemAsync(item), failed: " + e), item, false);
          });
    });
  }

  @WorkerThread
  private void consumeBoughtItemAsync(@NonNull HuaweiBillingProduct item, @NonNull InAppPurchaseData data) {
    function();
    MRGSThreadUtil.invokeInBackground(() -> {
      ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
      consumeOwnedPurchaseReq.setPurchaseToken(data.getPurchaseToken());
      billingClient.consumeOwnedPurchase(consumeOwnedPurchaseReq)
          .addOnSuccessListener(consumeOwnedPurchaseResult -> {
            Log.i(TAG, "consumeOwnedPurchase success");
            // Reports the stored currentPurchaseResult from purchaseComplete, not a result built
            // from item.
            callPurchaseSuccessfulDelegate(currentPurchaseResult);
          })
          .addOnFailureListener(e -> {
            MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
            if (e instanceof IapApiException) {
              // An IapApiException status code becomes the error code; any other exception uses 1.
              int returnCode = ((IapApiException) e).getStatusCode();
              MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
              requestFail(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), item, false);
            } else {
              requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
            }
          });
    });
  }

  @UiThread
  private void acknowledgeBoughtItemAsync(@NonNull HuaweiBillingProduct item) {
    function();
    MRGSThreadUtil.invokeInBackground(() -> {
      OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
      ownedPurchasesReq.setPriceType(HuaweiHelper.productTypeFrom(item.type));
      billingClient.obtainOwnedPurchases(ownedPurchasesReq)
          .addOnSuccessListener(ownedPurchasesResult -> {
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
              List<InAppPurchaseData> purchaseDataList = new ArrayList<>();
              for (String purchaseData : ownedPurchasesResult.getInAppPurchaseDataList()) {
                try {
                  InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
                  purchaseDataList.add(inAppPurchaseData);
                } catch (Exception e) {
                  MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                }
              }

              // Finds the first parsed purchase whose product ID equals the SKU. If none matches,
              // the method returns without any delegate callback.
              Optional<InAppPurchaseData> purchaseDataOptional = MRGSCollections.find(purchaseDataList, item.sku, (inAppData, sku) -> inAppData.getProductId().equals(sku));
              if (!purchaseDataOptional.isPresent()) {
                return;
              }
              InAppPurchaseData purchaseData = purchaseDataOptional.get();
              int purchaseState = purchaseData.getPurchaseState();
              // State 0 counts as purchased. Any other state is reported with that state as the
              // error code.
              if (purchaseState == 0) {
                callPurchaseSuccessfulDelegate(currentPurchaseResult);
              } else {
                requestFail(MRGSBillingError.HuaweiError(purchaseState, "onAcknowledgePurchaseResponse, state: " + purchaseState), item, false);
              }
            } else {
              requestFail(MRGSBillingError.HuaweiError(1,
                  "acknowledgeBoughtItemAsync, failed: result is empty"), item, false);
            }
          })
          .addOnFailureListener(e -> {
            requestFail(MRGSBillingError.HuaweiError(1,
                "acknowledgeBoughtItemAsync, failed: " + e), item, false);
          });
    });
  }

  /**
   * Server-side rejection entry point. A null SKU falls back to the current request's SKU. A known
   * SKU leaves the verification list; an unknown one clears the list and fails with no product.
   */
  @Override
  public void requestFail(int error, @Nullable String description, @Nullable String sku, @Nullable MRGSMap rawData) {
    MRGSBillingProduct item = null;
    if (sku == null) {
      if (currentPurchaseRequest.isPresent()) {
        sku = currentPurchaseRequest.get().getProductId();
      }
    }
    Optional<HuaweiBillingProduct> optional = getProductInfoInternal(sku);
    if (optional.isPresent()) {
      productsOnVerification.remove(sku);
    } else {
      productsOnVerification.clear();
    }
    requestFail(MRGSBillingError.MRGSBillingError(error, description), optional.isPresent() ? optional.get() : item, false);
  }

  @UiThread
  private void requestFail(@NonNull MRGSError error, @Nullable MRGSBillingProduct item, boolean ignoreServer) {
    function(true);
    MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);

    if (!ignoreServer) {
      MRGSPayLog.instance().sendToServer(error.getErrorText());
    }

    String sku = (item != null) ? item.getSku() : "";

    MRGSBankTransaction transaction = toTransaction(item);
    // With no item, the payload is looked up under a null SKU and defaults to "".
    Optional<String> developerPayload = payloads.getPayload(item != null ? item.getSku() : null);
    callPurchaseFailedDelegate(new BankPurchaseResult(sku, item, transaction, error, developerPayload.orElse("")));
  }

  @Override
  @UiThread
  public boolean isBillingAvailable(@NonNull Context context) {
    function();
    return isBillingAvailable();
  }

  @UiThread
  private boolean isBillingAvailable() {
    d("isBillingAvailable: " + connected);
    return connected;
  }

  @Override
  public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
    // When connected, the callback runs at once. Otherwise the check is queued and answers with
    // the connection state once the setup attempt ends, even if that attempt failed.
    if (isBillingAvailable()) {
      if (callback != null) {
        callback.onAvailable(isBillingAvailable());
      }
    } else {
      executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
        if (callback != null) {
          callback.onAvailable(isBillingAvailable());
        }
      }));
    }
  }

  @Override
  public void openSubscriptionManager(Activity activity) {
    // Builds a separate client from the given activity instead of using billingClient.
    StartIapActivityReq startIapActivityReq = new StartIapActivityReq();
    // 2 opens the subscription management screen
    startIapActivityReq.setType(2);

    Iap.getIapClient(activity)
        .startIapActivity(startIapActivityReq)
        .addOnSuccessListener(result -> {
          if (result != null) {
            result.startActivity(activity);
          }
        })
        .addOnFailureListener(e -> d("Huawei startIapActivity onFailure: " + e.getMessage()));
  }

  /**
   * Routes a purchase outcome. Success with a purchase is processed in the background, and a
   * cancel code is reported as a cancel. Any other code, including success with a null purchase,
   * becomes a failure.
   */
  public void onPurchasesUpdated(int responseCode, @Nullable PurchaseResultInfo purchase) {
    function();

    if (responseCode == OrderStatusCode.ORDER_STATE_SUCCESS && purchase != null) {
      BillingMetrics.logPurchasedEvent();
      proceedPurchasesAsync(purchase);
    } else if (responseCode == OrderStatusCode.ORDER_STATE_CANCEL) {
      BillingMetrics.logCanceledEvent();
      userCanceledPurchases();
    } else {
      BillingMetrics.logFailedEvent();
      // Without a purchase, the message is "unknown".
      proceedPurchasesError(responseCode, "" + ((purchase != null) ? purchase.getErrMsg() : "unknown"));
    }
  }

  @WorkerThread
  private void proceedPurchasesAsync(@NonNull PurchaseResultInfo purchase) {
    function();
    MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(purchase));
  }

  @WorkerThread
  final void proceedPurchase(@NonNull PurchaseResultInfo purchase) {
    function();
    InAppPurchaseData data;
    try {
      // If the purchase data cannot be parsed, the failure is attributed to the current request's
      // SKU, or "" when there is none.
      data = new InAppPurchaseData(purchase.getInAppPurchaseData());
    } catch (Exception e) {
      MRGSLog.d(TAG + " proceedPurchase failed: " + e);
      String productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
      MRGSError error = MRGSBillingError.MRGSBillingError(3, "" + e);
      // getProductInfo returns null for an uncached SKU, which gives a failure with an empty SKU.
      requestFail(error, getProductInfo(productId), false);
      return;
    }
    switch (data.getPurchaseState()) {
      case 0:
        purchaseComplete(data, purchase);
        break;
      // Integer.MIN_VALUE marks a purchase that is still pending
      case Integer.MIN_VALUE:
        purchasePending(data, purchase);
        break;
      default: {
        // States other than complete or pending are reported with error code 0.
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + data.getPurchaseState());
        requestFail(error, getProductInfo(data.getProductId()), false);
        break;
      }
    }
  }

  @UiThread
  private void purchasePending(@NonNull InAppPurchaseData data, @NonNull PurchaseResultInfo purchase) {
    // The pending transaction carries only the order ID and signature, with no raw purchase data.
    // An uncached SKU falls back to a bare BillingProduct.
    BankTransaction transaction = new BankTransaction();
    transaction.setTransactionId(data.getOrderID());
    transaction.setSignature(purchase.getInAppDataSignature());

    String productId = data.getProductId();
    Optional<HuaweiBillingProduct> productOptional = getProductInfoInternal(productId);
    MRGSBillingProduct product = productOptional.isPresent() ? productOptional.get() : new BillingProduct(productId);
    String developerPayload = payloads.getPayload(productId).orElse("");
    callPurchasePendingDelegate(new BankPurchaseResult(productId, product, transaction, developerPayload));
  }

  @UiThread
  private void purchaseComplete(@NonNull InAppPurchaseData data, @NonNull PurchaseResultInfo purchase) {
    function();
    String productId = data.getProductId();
    Optional<HuaweiBillingProduct> optional = getProductInfoInternal(productId);
    if (optional.isPresent()) {
      HuaweiBillingProduct item = optional.get();
      // Mutates the cached product, so later steps that read the cache, such as saveTransaction in
      // requestSuccess, see this order ID and token.
      item.transactionId = data.getOrderID();
      item.rawPurchaseInfo = purchase.getInAppPurchaseData();
      item.purchaseToken = data.getPurchaseToken();

      String purchaseData = purchase.getInAppPurchaseData();
      String dataSignature = purchase.getInAppDataSignature();
      String developerPayload = payloads.getPayload(productId).orElse("");
      logPurchase(purchaseData, dataSignature, developerPayload);

      BankTransaction transaction = new BankTransaction();
      transaction.setTransactionId(data.getOrderID());
      transaction.setRawPurchaseResult(purchaseData);
      transaction.setSignature(dataSignature);

      MRGSBankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, transaction, developerPayload);

      Optional<String> optionalString = MRGSUsers.getInstance().getCurrentUserIdOptional();
      String transactionIdentifier = transaction.getTransactionIdentifier();
      // If this user's transaction was already approved, success is reported directly, skipping
      // the server send and the consume or ownership check.
      if (transactions.isTransactionSent(transactionIdentifier, optionalString.orElse(""))) {
        callPurchaseSuccessfulDelegate(ofNullable(result));
      } else {
        // Stored for the success callback that runs once the server approves and the consume or
        // ownership check succeeds.
        currentPurchaseResult = ofNullable(result);
        sendRequestToServer(data, purchase, item, developerPayload);
      }
    } else {
      MRGSError error = MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null");
      requestFail(error, getProductInfo(productId), false);
    }
  }

  private void logPurchase(@NonNull String inAppPurchaseData, @NonNull String inAppSignature, String developerPayload) {
    MRGSLog.vp("purchaseData = " + inAppPurchaseData);
    MRGSLog.vp("dataSignature = " + inAppSignature);
    MRGSLog.vp("payload = " + developerPayload);
  }

  private void sendRequestToServer(@NonNull InAppPurchaseData data, @NonNull PurchaseResultInfo purchase, @NonNull HuaweiBillingProduct item, String developerPayload) {
    // A SKU whose receipt is still awaiting an answer is not sent again; its result is only kept
    // in currentPurchaseResult.
    if (productsOnVerification.contains(data.getProductId())) {
      return;
    }

    // The receipt is a JSON object that pairs the signature with the raw purchase data.
    String purchaseData = MRGSJson.stringWithMap(
        new MRGSMap()
            .addObject("signature", purchase.getInAppDataSignature())
            .addObject("data", purchase.getInAppPurchaseData()));
    long priceMicros = item.getProductInfo().getMicrosPrice();
    String currency = item.getProductInfo().getCurrency();

    MRGSRequest.BankCheckReceipt builder = new MRGSRequest.BankCheckReceipt(false);
    // The micros price is used when it is positive and has a currency; for example, 990000 micros
    // becomes 0.99. Otherwise the cached price is used.
    if ((priceMicros > 0) && !MRGSStringUtils.isEmpty(currency)) {
      builder.setPrice((double) priceMicros * 0.000001D, currency);
    } else {
      builder.setPrice(item.price);
    }
    builder.setProductDescription(item.description);
    builder.setProductTitle(item.title);
    builder.setProductSku(item.sku);
    builder.setTransactionReceipt(purchaseData);
    // The purchase token is the transaction ID here; the order ID goes into the Huawei purchase
    // info below.
    builder.setTransactionId(data.getPurchaseToken());
    builder.setDeveloperPayload(developerPayload);
    builder.setBilling(getBillingName());
    if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
      builder.setCarrierId(envReadyResult.getCarrierId());
    }
    // For consumables, the user is read from the payload storage and falls back to the current
    // user, then to "".
    if (item.type.equals("cons")) {
      builder.setUserId(payloads.retrieveUserFromPayload(item.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
    } else {
      builder.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
    }
    builder.setProductType(item.type);
    builder.setHuaweiPurchaseInfo(item.sku, data.getOrderID(), item.type, (int) priceMicros, item.getCurrency());

    MRGSLog.vp("billing params2Send = " + builder.build());
    // The SKU is marked before buffering, so a repeated completion for it is skipped until an
    // answer arrives.
    productsOnVerification.add(item.getSku());
    MRGSTransferManager.addToSendingBuffer(builder);

    MRGSLog.d("Product info was send");
  }

  @UiThread
  private void userCanceledPurchases() {
    function();
    // The canceled product is built only from the current request's SKU, so it has no price
    // details. With no request, the SKU is "".
    MRGSBillingProduct item = null;
    if (currentPurchaseRequest.isPresent()) {
      item = new BillingProduct(currentPurchaseRequest.get().getProductId());
    }
    String sku = (item != null) ? item.getSku() : "";
    MRGSError floodError = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

    // The payload comes from the current request, with "" used when either the request or its
    // payload is missing.
    @Nullable Optional<String> developerPayload = currentPurchaseRequest.isPresent() ?
        currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");

    if (developerPayload == null || !developerPayload.isPresent()) {
      developerPayload = Optional.of("");
    }
    callPurchaseCanceledDelegate(new BankPurchaseResult(sku, item, floodError, developerPayload.get()));
  }

  @UiThread
  private void proceedPurchasesError(int responseCode, @NonNull String message) {
    function();
    MRGSLog.error("proceedPurchasesError: " + message);
    // The SKU comes from the current request, or "" when there is none, which yields no product.
    Optional<HuaweiBillingProduct> item = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
    requestFail(MRGSBillingError.HuaweiError(responseCode, message), item.isPresent() ? item.get() : null, false);
  }

  @NonNull
  @Override
  public String getBillingName() {
    return "huawei";
  }

  /**
   * Promo codes are not handled; this call has no effect.
   */
  @UiThread
  @Override
  public void redeemPromoCode(@NonNull String promoCode) {
  }

  /**
   * Gathers owned purchases for the consumable, non-consumable and subscription price types, one
   * request at a time. Each answer triggers the next, and a failed type is skipped. The listener
   * is called once with everything found, on whichever thread delivered the last callback.
   */
  static class OwnedPurchasesCollector
      implements OnFailureListener, OnSuccessListener<OwnedPurchasesResult> {

    public interface MRGSSkuDetailsListener {
      void onSkuDetailsResponse(List<PurchaseResultInfo> validItems);
    }

    @NonNull
    private final IapClient client;

    @NonNull
    private final Queue<Integer> types = new LinkedList<>();

    @NonNull
    private final MRGSSkuDetailsListener listener;

    @NonNull
    private final List<PurchaseResultInfo> validItems = new ArrayList<>();

    OwnedPurchasesCollector(@NonNull IapClient client, @NonNull MRGSSkuDetailsListener listener) {
      this.client = client;
      this.listener = listener;
      types.add(PriceType.IN_APP_CONSUMABLE);
      types.add(PriceType.IN_APP_NONCONSUMABLE);
      types.add(PriceType.IN_APP_SUBSCRIPTION);
    }

    /**
     * Each call consumes one type, so the chain ends after three requests. The fourth call
     * delivers the accumulated list.
     */
    void collect() {
      Integer type = types.poll();
      if (type != null) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(type);
        Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(this);
        task.addOnFailureListener(this);
      } else {
        listener.onSkuDetailsResponse(validItems);
      }
    }

    @Override
    public void onSuccess(OwnedPurchasesResult result) {
      // Pairs each purchase data entry with the signature at the same index. Each pair is marked
      // successful so proceedPurchase handles it like a fresh purchase.
      if (result != null && result.getInAppPurchaseDataList() != null) {
        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
          String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
          String inAppDataSignature = result.getInAppSignature().get(i);
          PurchaseResultInfo info = new PurchaseResultInfo();
          info.setReturnCode(OrderStatusCode.ORDER_STATE_SUCCESS);
          info.setInAppPurchaseData(inAppPurchaseData);
          info.setInAppDataSignature(inAppDataSignature);
          validItems.add(info);
        }
      }
      collect();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
      collect();
    }
  }

  /**
   * Fetches product details in one request per product type, chained the same way as
   * OwnedPurchasesCollector. A failed batch is skipped, and the listener receives all products
   * found.
   */
  static class SkuDetailsCollector
      implements OnFailureListener, OnSuccessListener<ProductInfoResult> {

    public interface MRGSSkuDetailsListener {
      void onSkuDetailsResponse(List<HuaweiBillingProduct> validItems);
    }

    @NonNull
    private final IapClient client;

    /**
     * Maps each requested SKU to its MRGS type, so returned products can carry that type. If a SKU
     * is requested twice, the last type wins.
     */
    @NonNull
    private final TreeMap<String, String> skusWithTypes = new TreeMap<>();

    @NonNull
    private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();

    @NonNull
    private final MRGSSkuDetailsListener listener;

    @NonNull
    private final ArrayList<HuaweiBillingProduct> validItems;

    SkuDetailsCollector(@NonNull MRGSBankProductsRequest request, @NonNull IapClient client, @NonNull MRGSSkuDetailsListener listener) {
      this.client = client;
      this.listener = listener;
      validItems = new ArrayList<>(request.getItems().size());

      List<String> consList = new ArrayList<>();
      List<String> nonconsList = new ArrayList<>();
      List<String> subsList = new ArrayList<>();

      for (MRGSPair<String, String> pair : request.getItems()) {
        skusWithTypes.put(pair.first, pair.second);
        // Only "cons", "subs" and "noncons" are queried. Other types are logged and never
        // requested, so those SKUs come back as invalid.
        switch (pair.second) {
          case "cons":
            consList.add(pair.first);
            break;
          case "subs":
            subsList.add(pair.first);
            break;
          case "noncons":
            nonconsList.add(pair.first);
            break;
          default:
            MRGSLog.vp(TAG + " unknown product type: " + pair.first);
            break;
        }
      }

      // Only non-empty batches are queued, so a request with a single type makes one call.
      if (!consList.isEmpty()) {
        items.add(new MRGSPair<>(PriceType.IN_APP_CONSUMABLE, consList));
      }
      if (!nonconsList.isEmpty()) {
        items.add(new MRGSPair<>(PriceType.IN_APP_NONCONSUMABLE, nonconsList));
      }
      if (!subsList.isEmpty()) {
        items.add(new MRGSPair<>(PriceType.IN_APP_SUBSCRIPTION, subsList));
      }
    }

    void collect() {
      MRGSPair<Integer, List<String>> pair = items.poll();
      if (pair != null) {
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setPriceType(pair.first);
        productInfoReq.setProductIds(pair.second);
        Task<ProductInfoResult> task = client.obtainProductInfo(productInfoReq);
        task.addOnSuccessListener(this);
        task.addOnFailureListener(this);
      } else {
        listener.onSkuDetailsResponse(validItems);
      }
    }

    @Override
    public void onSuccess(ProductInfoResult result) {
      if (result != null && result.getProductInfoList() != null) {
        for (ProductInfo productInfo : result.getProductInfoList()) {
          // The type comes from the request, because the product info itself is mapped back only
          // by ID.
          String type = skusWithTypes.get(productInfo.getProductId());
          HuaweiBillingProduct item = new HuaweiBillingProduct(
              productInfo.getProductId(),
              type,
              productInfo.getPrice(), ((double) productInfo.getMicrosPrice()) * 0.000001,
              productInfo.getCurrency(),
              productInfo.getProductDesc(),
              productInfo.getProductName(),
              productInfo
          );
          validItems.add(item);
        }
      }
      collect();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
      // On failure, the batch adds nothing, so its SKUs are reported as invalid.
      collect();
    }
  }
}
