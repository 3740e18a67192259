/*
 * Connects the MRGS billing interface to the Samsung in-app purchase helper. Product details are
 * loaded into a SKU-keyed map, and every purchase, restore and server-check callback looks
 * products up there, so products must be loaded before buying. A purchase checks the request,
 * stores the product and payload, and starts the store payment on the UI thread. The payment
 * result is then queued for a server receipt check through the transfer manager. The check answers
 * through requestSuccess or requestFail, which notify the delegate, consume the item on success
 * and clear the SKU's in-flight mark. A restore sends each owned consumable item through the same
 * check and reports completion once the set of pending restore SKUs empties.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.SamsungUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Passes itself as the listener to every helper call, so store results arrive in the on... methods
 * below, and the outcome of the server check arrives in requestSuccess and requestFail.
 */
final class SamsungBilling extends MRGSBilling implements OnConsumePurchasedItemsListener,
        OnGetOwnedListListener, OnGetProductsDetailsListener, OnPaymentListener, OnPurchaseValidationListener {

    static final String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * Stays empty until setDelegate is called with a non-null value; until then every notification
     * below is skipped and its result is lost.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Rebuilt from scratch on each successful product load. The purchase and restore paths write
     * transaction fields straight into these BillingProduct objects, so the entries also carry
     * per-purchase state.
     */
    Map<String, MRGSBillingProduct> purchaseItems = new TreeMap<>();
    IapHelper iapHelper;

    private boolean autoRestorTransactions;

    /**
     * Product of the payment in progress. It is set by buyItemInternal and read by onPayment and
     * the cancel path. Only requestSuccess empties it.
     */
    private Optional<BillingProduct> currentProduct = Optional.empty();
    /**
     * SKUs whose receipt has been queued for the server check and not answered yet.
     * sendRequestToServer skips a SKU already listed, so a second check for the same SKU waits
     * until this one answers.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    // SKUs of a running restore whose check has not answered yet.
    private final Set<String> restoresOnVerification = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds the developer payload per SKU from buyItemInternal until onPayment copies it back onto
     * the product.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * The params are logged before the null checks. The operation mode is converted by
     * SamsungUtils and applied to the helper instance returned by getInstance.
     */
    SamsungBilling(MRGSExternalSDKParams.SamsungBillingParams params) {
        MRGSLog.d("MRGSSamsungBilling init with: " + params);
        Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(SamsungUtils.toSamsungOperationMode(params.getOperationMode()));
    }

    public static SamsungBilling newInstance(MRGSExternalSDKParams.SamsungBillingParams params) {
        return new SamsungBilling(params);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate mrgsBillingDelegate) {
        this.delegate = Optional.ofNullable(mrgsBillingDelegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return purchaseItems.get(sku);
    }

    /**
     * onGetProducts replaces the whole product map with whatever the helper returns for this empty
     * item string.
     */
    private void getProductsInfoInternal() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void buyItem(String productId) {
        buyItem(productId, "");
    }

    /**
     * An unknown SKU fails with code 3 and an empty SKU. requestFail then finds no product, so
     * this local failure also clears every SKU in productsOnVerification.
     */
    @Override
    public void buyItem(String productId, String developerPayload) {
        if (getProductInfo(productId) == null) {
            requestFail(3, "Invalid SKU: " + productId, "", null);
            return;
        }

        if (developerPayload == null)
            developerPayload = "";
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest mrgsBankPurchaseRequest) {
        if (mrgsBankPurchaseRequest == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        buyItemInternal(mrgsBankPurchaseRequest);
    }

    /**
     * The SKU is checked again here because the request overload reaches this method without the
     * check in buyItem.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest mrgsBankPurchaseRequest) {
        MRGSLog.function();

        BillingProduct product = (BillingProduct) getProductInfo(mrgsBankPurchaseRequest.getProductId());
        if (product == null) {
            requestFail(3, "Invalid SKU: "
                    + mrgsBankPurchaseRequest.getProductId(), "", null);
            return;
        }

        // Payment needs a known current user and fails with code 2 otherwise.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        String developerPayload = mrgsBankPurchaseRequest.getDeveloperPayload().orElse("");
        // The limit counts encoded bytes, not characters. For example, 120 ASCII characters are
        // 120 bytes and pass, while 130 two-byte characters are 260 bytes and fail with code 1.
        if ((developerPayload != null) && (developerPayload.getBytes().length > 255)) {
            requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)",
                    mrgsBankPurchaseRequest.getProductId(), null);
            return;
        }

        // Both pieces of state are stored before the payment starts, because onPayment reads them
        // when the store answers.
        currentProduct = Optional.of(product);
        payloads.putPayload(mrgsBankPurchaseRequest.getProductId(), developerPayload);

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // The payload goes to the store as its pass-through value. onGetOwnedProducts reads the
        // same value back during a restore.
        MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(mrgsBankPurchaseRequest.getProductId(),
                developerPayload == null ? "" : developerPayload,false, SamsungBilling.this));
    }

    @Override
    public void restoreTransaction() {
        // Asks for the owned list of all types. onGetOwnedProducts keeps only consumable items and
        // runs each one through the server check.
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        iapHelper.getOwnedList("all", this);
    }


    @Override
    public void autoRestoreTransactions(boolean value) {
        this.autoRestorTransactions = value;
    }

    @Override
    public void requestSuccess(String s, String productId, MRGSMap mrgsMap) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productId);

            BillingProduct product = (BillingProduct) getProductInfo(productId);
            if (null != product) {
                // remove element productsOnVerification by "product.getSku()"
                productsOnVerification.remove(product.getSku());
            } else {
                product = new BillingProduct();
                productsOnVerification.clear();
            }

            // The result carries the transaction fields that sendRequestToServer or
            // onGetOwnedProducts wrote into the product.
            if (delegate.isPresent()) {
                BankTransaction bankTransaction = new BankTransaction();
                bankTransaction.setTransactionId(product.transactionId);
                bankTransaction.setRawPurchaseResult(product.transactionReceipt);

                BankPurchaseResult purchaseResult = new BankPurchaseResult(productId, product,
                        bankTransaction, product.developerPayload);
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }

            // On success the collected pay log is discarded. requestFail sends it to the server
            // instead.
            MRGSPayLog.instance().clear();

            // Consumption uses the receipt of the checked product, which was set when it was sent.
            if (!MRGSStringUtils.isEmpty(product.transactionReceipt)) {
                iapHelper.consumePurchasedItems(product.transactionReceipt, this);
            }
            // Cleared whichever product was checked, so the next onPayment without a new buyItem
            // takes the lookup path.
            currentProduct = Optional.empty();
            callRestoreCompletedIfChecked(productId);
        });
    }

    @Override
    public void requestFail(int errorCode, String errorMessage, String productId, MRGSMap mrgsMap) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + productId);

            BillingProduct product = null;
            // TreeMap throws NullPointerException for a null key, so a null SKU falls back to an
            // empty product, as an unknown SKU does.
            try {
                product = (BillingProduct) getProductInfo(productId);
                if (null != product) {
                    // remove element productsOnVerification by "product.getSku()"
                    productsOnVerification.remove(product.getSku());
                } else {
                    product = new BillingProduct();
                    productsOnVerification.clear();
                }
            } catch (NullPointerException e) {
                product = new BillingProduct();
                productsOnVerification.clear();
            }

            MRGSPayLog.instance().sendToServer(errorMessage);

            if (delegate.isPresent()) {
                // toTransaction returns the interface type, so the raw receipt is only attached
                // when the result is the concrete BankTransaction.
                MRGSBillingEntities.MRGSBankTransaction bankTransaction = BillingUtils.toTransaction(product);
                if (bankTransaction instanceof BankTransaction) {
                    ((BankTransaction) bankTransaction).setRawPurchaseResult(product.transactionReceipt);
                }

                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(errorCode, errorMessage);

                BankPurchaseResult purchaseResult = new BankPurchaseResult(product.getSku(), product,
                        bankTransaction, mrgsError, product.developerPayload);
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            // currentProduct is left as it is on failure. Only a later buyItemInternal or
            // requestSuccess replaces it.
            callRestoreCompletedIfChecked(productId);
        });
    }

    /**
     * A restore completes once the check of its last SKU has answered.
     */
    private void callRestoreCompletedIfChecked(String productId) {
        // remove returns false for SKUs that never joined a restore, so plain purchases never
        // trigger a restore completion here.
        if (restoresOnVerification.remove(productId) && restoresOnVerification.isEmpty() && delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return HelperUtil.checkAppsPackage(context) == IapHelper.IAP_ERROR_NONE;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback mrgsBillingAvailableCallback) {
        if (null == mrgsBillingAvailableCallback) {
            return;
        }

        mrgsBillingAvailableCallback.onAvailable(isBillingAvailable(context));
    }

    @Override
    public void openSubscriptionManager(Activity context) {
        MRGSLog.d("Not supported yet for samsung billing");
    }


    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest products) {
        getProductsInfoInternal();
    }

    @Override
    public void onGetProducts(final ErrorVo errorVo, final ArrayList<ProductVo> productVos) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);

        // A missing ErrorVo is reported as MRGS error code 0. A store error code is kept through
        // SamsungError.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error loading " +
                    "products info from Samsung Store");

            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }
        if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }

        // Replaces purchaseItems, so products fetched by an earlier load but absent now fail later
        // lookups.
        ArrayList<MRGSBillingProduct> mrgsPurchaseItemArrayList = mrgsPurchaseItemsFromSamsungProducts(productVos);
        if (delegate.isPresent()) {
            BankProductsResponse saleItems = BankProductsResponse.newInstance(
                    mrgsPurchaseItemArrayList, Collections.emptyList());
            delegate.get().onReceiveProductsResponse(saleItems);
        }
        // An automatic restore starts only after the delegate has the new product list, so
        // restored SKUs can be found in the map.
        if (autoRestorTransactions) {
            restoreTransaction();
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        if (errorVo != null && errorVo.getErrorCode() == IapHelper.IAP_PAYMENT_IS_CANCELED) {
            userCanceledPurchases(currentProduct.orElse(null));
            return;
        }

        if (errorVo == null && purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());

            if (delegate.isPresent()) {
                String id = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                BankPurchaseResult purchaseResult = new BankPurchaseResult(
                        id, currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            return;
        }

        // The store code appears only in the message text. The MRGS error code is 0.
        if (errorVo != null && errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    String.format(Locale.US, "Error %s loading products info from Samsung Store. %d",
                            errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSLog.error(error.getErrorText());

            if (delegate.isPresent()) {
                String id = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                BankPurchaseResult purchaseResult = new BankPurchaseResult(
                        id, currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            return;
        }

        if (purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(error.getErrorText());

            if (delegate.isPresent()) {
                String id = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                BankPurchaseResult purchaseResult = new BankPurchaseResult(
                        id, currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            return;
        }

        // Without a product from buyItem, the product is found by the purchase ID and given the
        // payment's IDs, so the later steps have a product to work on.
        if (!currentProduct.isPresent()) {
            BillingProduct product = (BillingProduct) getProductInfo(purchaseVo.getPurchaseId());
            if (null == product) {
                MRGSError error = MRGSBillingError.MRGSBillingError(0,
                        "Samsung onPayment item is null");

                if (delegate.isPresent()) {
                    String id = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                    BankPurchaseResult purchaseResult = new BankPurchaseResult(
                            id, currentProduct.orElse(null), error, "");
                    delegate.get().onReceiveFailedPurchase(purchaseResult);
                }
                return;
            }

            product.transactionId = purchaseVo.getPaymentId();
            product.transactionReceipt = purchaseVo.getPurchaseId();
            currentProduct = Optional.of(product);
        }

        // The stored payload replaces the product's own payload only when one was saved for this
        // SKU.
        Optional<String> payload = payloads.getPayload(currentProduct.get().sku);
        if (payload.isPresent()) {
            currentProduct.get().developerPayload = payload.get();
        }

        reportPurchase(purchaseVo, currentProduct.get());
    }


    /**
     * Without a product, the cancel result has an empty SKU and no product.
     */
    private void userCanceledPurchases(final BillingProduct mrgsPurchaseItem) {

        MRGSLog.function();
        if (null != mrgsPurchaseItem) {
            BankTransaction bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(mrgsPurchaseItem.transactionId);
            bankTransaction.setRawPurchaseResult(mrgsPurchaseItem.transactionReceipt);

            BankPurchaseResult purchaseResult = new BankPurchaseResult(mrgsPurchaseItem.getSku(), mrgsPurchaseItem,
                    bankTransaction, mrgsPurchaseItem.developerPayload);

            // The error is set after construction because this constructor takes a transaction
            // rather than an error.
            purchaseResult.error = MRGSBillingError.MRGSBillingError(0
                    , "User canceled purchase");

            callPurchaseCanceledDelegate(purchaseResult);
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(0
                    , "User canceled purchase but purchase item is empty");
            callPurchaseCanceledDelegate(new BankPurchaseResult("", null, error, ""));
        }
    }

    /**
     * Delivered on the UI thread, like the server-check callbacks.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    /**
     * This is the single point where purchase and restore receipts enter the server check.
     */
    private void sendRequestToServer(final String paymentId, String purchaseId, final BillingProduct mrgsPurchaseItem, final Optional<String> verifyUrl) {
        // A SKU already waiting for its check is skipped without any callback. Its pending answer
        // will serve both requests.
        if (productsOnVerification.contains(mrgsPurchaseItem.getSku())) {
            return;
        }

        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
        MRGSMap itemData = new MRGSMap();
        itemData.put("localizedDescription", mrgsPurchaseItem.description);
        itemData.put("localizedTitle", mrgsPurchaseItem.title);
        itemData.put("productIdentifier", mrgsPurchaseItem.sku);
        try {
            // The price is rebuilt from micros when possible. For example, "990000" with "USD"
            // gives 990000 × 0.000001 ≈ 0.99 and sends the currency too. A zero amount or an empty
            // currency falls back to the price string.
            long priseAmount = Long.parseLong(mrgsPurchaseItem.getPriceMicros());
            String currency = mrgsPurchaseItem.getCurrency();
            if (priseAmount > 0 && !MRGSStringUtils.isEmpty(currency)) {
                double priseValue = priseAmount * 0.000001;
                itemData.put("price", priseValue);
                itemData.put("localeIdentifier", currency);
            } else {
                itemData.put("price", mrgsPurchaseItem.price);
            }
        } catch (Throwable t) {

            itemData.put("price", mrgsPurchaseItem.price);
        }
        MRGSMap samsungItem = new MRGSMap();
        samsungItem.put("productId", mrgsPurchaseItem.sku);
        // samsungItem is filled before transactionId is overwritten below, so it holds the value
        // the product had on entry.
        samsungItem.put("transaction_id", mrgsPurchaseItem.transactionId);
        samsungItem.put("price_amount_micros", mrgsPurchaseItem.getPriceMicros());
        samsungItem.put("price_currency_code", mrgsPurchaseItem.getCurrency());
        samsungItem.put("type", mrgsPurchaseItem.type);

        MRGSMap requestParams = new MRGSMap();
        MRGSMap getParams = new MRGSMap();

        getParams.put("action", "BankCheckReceipt");
        getParams.put("sq", mrgsPurchaseItem.sku);
        requestParams.put("GET", getParams);

        // These writes give requestSuccess the receipt it consumes and give the delegate the
        // transaction IDs.
        mrgsPurchaseItem.transactionId = paymentId;
        mrgsPurchaseItem.transactionReceipt = purchaseId;

        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", mrgsPurchaseItem.transactionReceipt);
        postParams.put("transactionIdentifier", mrgsPurchaseItem.sku);
        postParams.put("transactionId", mrgsPurchaseItem.transactionId);
        postParams.put("product", itemData);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");

        if (!MRGSStringUtils.isEmpty(mrgsPurchaseItem.developerPayload))
            postParams.put("developerPayload", mrgsPurchaseItem.developerPayload);

        // Only the purchase path can supply a verify URL. Restores pass empty.
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get()))
            postParams.put("verifyUrl", verifyUrl.get());


        requestParams.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        // These flags travel under SENDING_PARAMS next to the GET and POST maps for the transfer
        // manager.
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendingParams.put("SAMSUNG_ITEM", samsungItem);
        requestParams.put("SENDING_PARAMS", sendingParams);

        MRGSLog.vp("billing params2Send = " + requestParams);
        // The SKU is marked before the request is queued, so a second call for this SKU returns
        // early before its answer arrives.
        productsOnVerification.add(mrgsPurchaseItem.getSku());
        MRGSTransferManager.addToSendingBuffer(requestParams);

        MRGSLog.d("Product info was send");

    }

    private void reportPurchase(final PurchaseVo purchaseVo, BillingProduct mrgsPurchaseItem) {
        // A missing purchase fails with code 0. A missing payment ID or purchase ID fails with
        // code 3. Every case goes through requestFail for the product's SKU.
        if (purchaseVo == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'"
                    , mrgsPurchaseItem.sku, null);
            return;
        }
        if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'"
                    , mrgsPurchaseItem.sku, null);
            return;
        }
        if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'"
                    , mrgsPurchaseItem.sku, null);
            return;
        }
        sendRequestToServer(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), mrgsPurchaseItem, Optional.ofNullable(purchaseVo.getVerifyUrl()));


    }

    /**
     * Converts one store product into a BillingProduct.
     */
    private BillingProduct mrgsPurchaseItemFromSamsungProduct(ProductVo productsVo) {
        BillingProduct item = new BillingProduct();
        item.sku = productsVo.getItemId();
        item.title = productsVo.getItemName();
        item.description = productsVo.getItemDesc();
        item.price = productsVo.getItemPriceString();
        item.currency = productsVo.getCurrencyCode();
        // For example, a price of 0.99 becomes round(990000.0) = "990000". Rounding absorbs double
        // error such as 989999.9999.
        item.priceMicros = String.valueOf(Math.round(productsVo.getItemPrice() * 1000000));
        // Any type other than "subscription" is sent as a consumable.
        item.type = productsVo.getType().equals("subscription") ? "subs" : "cons";
        return item;
    }

    private ArrayList<MRGSBillingProduct> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> productVos) {
        ArrayList<MRGSBillingProduct> mrgsPurchaseItemArrayList = new ArrayList<>(productVos.size());
        purchaseItems.clear();
        for (ProductVo vo : productVos) {
            BillingProduct mrgsPurchaseItem = mrgsPurchaseItemFromSamsungProduct(vo);
            purchaseItems.put(mrgsPurchaseItem.sku, mrgsPurchaseItem);
            mrgsPurchaseItemArrayList.add(mrgsPurchaseItem);
        }
        return mrgsPurchaseItemArrayList;
    }

    @Override
    public void onGetOwnedProducts(final ErrorVo errorVo, final ArrayList<OwnedProductVo> list) {
        if (errorVo == null)
            return;
        if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
            MRGSLog.error(
                    String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        for (OwnedProductVo vo : list) {
            // Only consumable entries of type "item" whose SKU is in the product map are checked.
            // Unknown SKUs are logged and skipped.
            if (!vo.getType().equals("item")) {
                continue;
            }
            if (vo.getIsConsumable()) {
                BillingProduct mrgsPurchaseItem = (BillingProduct) getProductInfo(vo.getItemId());
                if (mrgsPurchaseItem != null) {
                    mrgsPurchaseItem.transactionReceipt = vo.getPurchaseId();
                    mrgsPurchaseItem.transactionId = vo.getPaymentId();
                    mrgsPurchaseItem.developerPayload = vo.getPassThroughParam();
                    // The SKU joins the pending set before sending, so the completion check posted
                    // below waits for its answer.
                    restoresOnVerification.add(mrgsPurchaseItem.getSku());
                    sendRequestToServer(vo.getPaymentId(), vo.getPurchaseId(), mrgsPurchaseItem, Optional.empty());
                } else
                    MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + vo.getItemId());
            }
        }
        // Posted after the loop, so a restore with nothing to check, or whose checks already
        // answered, still reports completion.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (restoresOnVerification.isEmpty() && delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void onConsumePurchasedItems(final ErrorVo errorVo, final ArrayList<ConsumeVo> list) {
        if (errorVo == null)
            return;
        if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }
        for (ConsumeVo v : list) {
            MRGSLog.d("Samsung billing Consumed item " + v.dump());
        }
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public void redeemPromoCode(String s) {
    }
}
