/*
 * Connects the SDK's billing layer to the Amazon Appstore licensing and in-app purchasing services
 * and turns their asynchronous callbacks into calls on the SDK's ready, purchase, revoke and
 * restore listeners. Construction starts a licence check and then at once sets up one shared
 * PurchasingListener, requests user data and purchase history, and arms a 30-second timeout for
 * billing readiness. Each public request re-registers that same listener before calling
 * PurchasingService, so every answer arrives in one of its four callbacks. A purchase takes two
 * steps: product data is fetched first, and the product-data callback then starts the actual
 * purchase unless a product lookup is queued. Purchase history feeds a per-SKU receipt map and
 * drives the reporting of subscriptions and the end of a restore.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Billing manager for the Amazon Appstore; the ready and purchase listeners come from the
 * superclass, which also holds mCurrentUser.
 */
public class PS_AmazonBillingManager extends PS_BillingManager {
    private static final String TAG = "amazon";
    /**
     * One listener instance is shared by every request and is re-registered before each
     * PurchasingService call.
     */
    protected PurchasingListener mDefaultPurchasingListener;
    protected Context mContext;
    private String mPurchaseGuid;
    private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
    /**
     * Callers waiting for the next successful product-data response; it is null only if setup in
     * licenceVerified never ran.
     */
    private ArrayList<ProductsGetter> mProductsGetterArray;
    /**
     * Non-cancelled receipts keyed by SKU (term SKU for subscriptions), replaced on every
     * purchase-updates response that carries user data.
     */
    private HashMap<String, ArrayList<Receipt>> mPurchaseReceipts;
    private HandlerThread mHandlerThread;
    /**
     * Handler on a dedicated background thread, used here only to run the readiness timeout.
     */
    private Handler mHandler;
    private Runnable mFailCatcher;
    /**
     * Preference key removed from the current user's preferences file when a restore starts.
     */
    private static final String OFFSET = "offset";

    public PS_AmazonBillingManager(Context context,
                                   PS_Misc.BillingReadyListener billingReadyListener,
                                   PS_Misc.ItemPurchaseListener itemPurchaseListener) {
        super(context, billingReadyListener, itemPurchaseListener);
        mContext = context;

        try{
            // The resource flag is copied into a static on API_Helper; if reading it or starting
            // the licence check throws, licenceVerified is skipped and the purchasing setup never
            // happens.
            API_Helper.disableVerification = mContext.getResources().getBoolean(R.bool.payments_disableVerification);
            LicensingService.verifyLicense(context, new LicensingListener() {
                @Override
                public void onLicenseCommandResponse(LicenseResponse response) {
                }
            });
            // Setup runs right after the licence check is requested and does not wait for its
            // response, whose callback is empty.
            licenceVerified();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared purchasing listener, starts the timeout thread, registers with
     * PurchasingService, requests user data and the full purchase history, then schedules the
     * readiness timeout.
     */
    protected void licenceVerified() {
        mProductsGetterArray = new ArrayList<>();

        mDefaultPurchasingListener = new PurchasingListener() {
            @Override
            public void onUserDataResponse(final UserDataResponse userDataResponse) {
                try{
                    // Any user-data response, successful or not, cancels the pending readiness
                    // timeout, so the timeout only fires when no response came within 30 seconds.
                    mHandler.removeCallbacks(mFailCatcher);
                    // SANDBOX is a static flag on the subscription manager, set on every user-data
                    // response from the licensing SDK mode.
                    PS_SubscriptionManager.SANDBOX = (LicensingService.getAppstoreSDKMode().equalsIgnoreCase(AppstoreSDKModes.SANDBOX.name()));
                    UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
                    switch (status) {
                        case SUCCESSFUL:
                            UserData userData = userDataResponse.getUserData();
                            String userId = userData.getUserId();
                            mCurrentUser = userId;
                            if( mBillingReadyListener != null ) {
                                mBillingReadyListener.onBillingReady(userId);
                                mBillingReadyListener = null; // So we don't send it again
                            }
                            // Once the user ID is known, the full purchase history is requested
                            // again with reset set to true, which leads to
                            // onPurchaseUpdatesResponse.
                            PurchasingService.getPurchaseUpdates(true);

                            break;
                        case FAILED:
                        case NOT_SUPPORTED:
                            if( mBillingReadyListener != null ) {
                                mBillingReadyListener
                                        .onBillingNotSupported(1);
                            }

                            // On failure onProductsReady is still called, and a pending restore is
                            // told it failed, so neither is left waiting on user data.
                            onProductsReady();

                            if (mTransactionRestoreListener != null) {
                                mTransactionRestoreListener.onTransactionsRestoreFailed();
                            }
                            break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onProductDataResponse(final ProductDataResponse productDataResponse) {
                try{
                    final ProductDataResponse.RequestStatus requestStatus = productDataResponse
                            .getRequestStatus();

                    switch (requestStatus) {
                        case SUCCESSFUL:
                            Map<String, Product> productData = productDataResponse.getProductData();
                            // Queued getters take priority: each one receives the same product map
                            // and the queue is then emptied; with no getter queued, the response
                            // is taken as part of a purchase request and every returned SKU is
                            // bought, e.g. one SKU passed to requestEditionPurchase yields one
                            // purchase call.
                            if (mProductsGetterArray != null && mProductsGetterArray.size() > 0) {
                                for (ProductsGetter getter : mProductsGetterArray) {
                                    getter.getProducts(productData);
                                }
                                mProductsGetterArray.clear();
                            } else {
                                for( String key : productData.keySet() ) {
                                    Product product = productData.get(key);
                                    PurchasingService.purchase(product.getSku());
                                }
                            }
                            break;
                        // Only the purchase listener learns of a failure; queued getters are not
                        // cleared and stay queued for the next successful response.
                        case FAILED:
                        case NOT_SUPPORTED:
                            if( mItemPurchaseListener != null ){
                                mItemPurchaseListener.onPurchaseFailed();
                            }
                            break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                try{
                    Log.i(TAG, "onPurchaseResponse");
                    TXLogger.recordActivity(mContext, "onPurchaseResponse: " + purchaseResponse.toString());

                    final UserData userData = purchaseResponse.getUserData();
                    final String userId = userData.getUserId();
                    userId.equals(mCurrentUser);
                    final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

                    switch (status) {
                        case SUCCESSFUL:
                            Receipt receipt = purchaseResponse.getReceipt();
                            Log.w("Robin", "Purchase Receipt: " + receipt.toJSON().toString());
                            // Entitlements and consumables are reported at once with the stored
                            // purchase guid and then fulfilled; subscriptions are not reported
                            // here but through an incremental purchase-updates request.
                            switch (receipt.getProductType()) {
                                case ENTITLED:
                                case CONSUMABLE:
                                    if( mItemPurchaseListener != null ){
                                        mItemPurchaseListener.onItemPurchased(receipt.getProductType(), mPurchaseGuid, purchaseResponse.getUserData().getUserId(), receipt.getSku(), receipt.getReceiptId());
                                    }
                                    // Fulfillment is sent after the listener has been told of the
                                    // purchase.
                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                    break;
                                case SUBSCRIPTION:
                                    PurchasingService.getPurchaseUpdates(false);
                                    break;
                            }
                            break;
                        case FAILED:
                        // An already-purchased item is reported to the listener as a failed
                        // purchase.
                        case ALREADY_PURCHASED:
                        case INVALID_SKU:
                            if( mItemPurchaseListener != null ){
                                mItemPurchaseListener.onPurchaseFailed();
                            }
                            break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                // Local to one response, so when history arrives in several pages, only active
                // subscriptions on the final page decide whether the restore is reported as a
                // success.
                boolean transactionsRestored = false;

                try{
                    if (purchaseUpdatesResponse.getUserData() != null) {

                        final String userId = purchaseUpdatesResponse.getUserData().getUserId();
                        TXLogger.recordActivity(mContext, "UserID: " + userId);
                        getSharedPreferences(userId).edit();
                        // The map is rebuilt from this response alone, so after a multi-page
                        // history it holds only the last page's receipts.
                        mPurchaseReceipts = new HashMap<>();
                        //Store all non-cancelled receipts by SKU and report cancelled ones as revoked
                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            String sku = receipt.getSku();

                            // A subscription receipt with a term SKU is keyed and reported under
                            // that term SKU rather than its parent SKU.
                            if (receipt.getProductType() == ProductType.SUBSCRIPTION && !TextUtils.isEmpty(receipt.getTermSku())) {
                                sku = receipt.getTermSku();
                            }

                            // Cancelled?
                            if (receipt.isCanceled()) {
                                TXLogger.recordActivity(mContext, "Item Revoked: " + sku);
                                mItemPurchaseListener.onItemRevoked(userId, sku, null);
                            } else {
                                ArrayList<Receipt> list = mPurchaseReceipts.get(sku);
                                if (list == null) {
                                    list = new ArrayList<>();
                                }
                                list.add(receipt);
                                // Trims each per-SKU list to its current size after every add.
                                list.trimToSize();
                                mPurchaseReceipts.put(sku, list);
                            }
                        }
                        switch (purchaseUpdatesResponse.getRequestStatus()) {
                            case SUCCESSFUL:

                                // Second pass over every receipt, cancelled ones included; only
                                // SUBSCRIPTION receipts lead to listener calls, and other types
                                // are only logged.
                                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

                                    String sku = receipt.getSku();
                                    Log.w("Robin", "Receipt: " + receipt.toJSON().toString());
                                    TXLogger.recordActivity(mContext, "Receipt: " + receipt.toString());
                                    TXLogger.recordActivity(mContext, "Type: " + receipt.getProductType());
                                    TXLogger.recordActivity(mContext, "SKU: " + sku);

                                    switch( receipt.getProductType() ){
                                        case SUBSCRIPTION:
                                            if (!TextUtils.isEmpty(receipt.getTermSku())) {
                                                sku = receipt.getTermSku();
                                            }
                                            // A null cancel date marks an active subscription,
                                            // which is reported as purchased under the
                                            // APP_SUBSCRIPTION guid; otherwise it is reported as
                                            // revoked with its token.
                                            Date endDate = receipt.getCancelDate();
                                            // Newlines are removed from the receipt ID before it
                                            // is passed to the listener as the token.
                                            String token = receipt.getReceiptId().replace("\n", "");

                                            TXLogger.recordActivity(mContext, "endDate: " + endDate);
                                            TXLogger.recordActivity(mContext, "token: " + token);

                                            if( endDate == null ){
                                                mItemPurchaseListener.onItemPurchased(receipt.getProductType(), PS_IAPSubManager.APP_SUBSCRIPTION, userId, sku, token);
                                                // Fulfillment uses the raw receipt ID, not the
                                                // newline-stripped token.
                                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                                transactionsRestored = true;
                                            }else{
                                                mItemPurchaseListener.onItemRevoked(userId, sku, token);
                                            }
                                            break;
                                    }
                                }

                                // With more pages pending, the next page is requested
                                // incrementally and nothing is reported yet; only the final page
                                // calls onProductsReady and resolves the restore listener.
                                if (purchaseUpdatesResponse.hasMore()) {
                                    PurchasingService.getPurchaseUpdates(false);
                                }else{
                                    onProductsReady();
                                    if( mTransactionRestoreListener != null ){
                                        if( transactionsRestored ){
                                            mTransactionRestoreListener.onTransactionsRestored();
                                        }else{
                                            mTransactionRestoreListener.onTransactionsRestoreFailed();
                                        }
                                    }
                                }
                                break;
                            // Any non-successful status releases onProductsReady and fails a
                            // pending restore.
                            default:
                                onProductsReady();
                                if( mTransactionRestoreListener != null ){
                                    mTransactionRestoreListener.onTransactionsRestoreFailed();
                                }
                                break;
                        }
                    }else{
                        // A response without user data is handled the same way as a failed one.
                        onProductsReady();
                        if( mTransactionRestoreListener != null ){
                            mTransactionRestoreListener.onTransactionsRestoreFailed();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };

        // The thread is started here and never stopped in this class.
        mHandlerThread = new HandlerThread("AmazonBillingThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // Register the purchasing listener
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);

        // Pull down the user data
        PurchasingService.getUserData();

        // Show available authorised purchases
        PurchasingService.getPurchaseUpdates(true);

        // Reports billing as unavailable if no user data response arrives within 30 seconds
        mFailCatcher = new Runnable() {
            @Override
            public void run() {
                try{
                    if( mBillingReadyListener != null ) {
                        mBillingReadyListener
                                .onBillingNotSupported(1);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        // The runnable runs on the background handler thread, not on the main thread, so the
        // readiness listener is called from that thread.
        mHandler.postDelayed(mFailCatcher, 30000);
    }

    /**
     * Starts a restore: the listener is stored, preferences are cleared, and user data is
     * requested; a successful user-data response then asks for the full history, and the final
     * history page calls the restore listener.
     */
    @Override
    public void restoreTransactions(final PS_Misc.TransactionRestoreListener transactionRestoreListener) {
        TXLogger.recordActivity(mContext, "Start Restore");
        mTransactionRestoreListener = transactionRestoreListener;
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        // Uses mCurrentUser as the preferences file name, so it clears the file of whichever user
        // was last seen.
        clearOffset();
        PurchasingService.getUserData();
    }

    @Override
    public void onTransactionsRestored() {
        TXLogger.recordActivity(mContext, "Finish Restore");
    }

    /**
     * Drops only the restore listener; the listener registration, handler thread and queued
     * getters are left as they are.
     */
    @Override
    public void destroy() {
        mTransactionRestoreListener = null;
    }

    @Override
    public void requestSubscriptionPurchase(Activity activity, String sku, String guid) {
        // Subscription purchases ignore the supplied guid and use APP_SUBSCRIPTION, the same value
        // used when subscriptions are reported from purchase history.
        mPurchaseGuid = PS_IAPSubManager.APP_SUBSCRIPTION;
        TXLogger.recordActivity(mContext, "Request subscription purchase: " + sku);
        Set<String> productSkus = new HashSet<String>();
        productSkus.add(sku);
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        // Only product data is requested here; the purchase itself is started in
        // onProductDataResponse when no getter is queued.
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void requestEditionPurchase(Activity activity, String sku, String guid) {
        // Edition purchases keep the caller's guid, which onPurchaseResponse passes back for
        // entitlements and consumables.
        mPurchaseGuid = guid;
        TXLogger.recordActivity(mContext, "Request single purchase: " + sku);
        Set<String> productSkus = new HashSet<String>();
        productSkus.add(sku);
        PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
        PurchasingService.getProductData(productSkus);
    }

    /**
     * Queues the getter and requests data for the given SKUs; a null or empty list sends an empty
     * SKU set, and the getter is answered by the next successful product-data response.
     */
    public void getSkuProductList(ArrayList<String> productList, ProductsGetter productsGetter) {
        try{
            Set<String> productSkus;
            if (productList != null && productList.size() > 0) {
                productSkus = new HashSet<>(productList);
            } else {
                productSkus = new HashSet<>();
            }
            mProductsGetterArray.add(productsGetter);
            PurchasingService.registerListener(mContext, mDefaultPurchasingListener);
            PurchasingService.getProductData(productSkus);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the offset key from the current user's private preferences file and commits
     * synchronously.
     */
    private void clearOffset(){
        Context context = mContext.getApplicationContext();
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE).edit();
        prefsEditor.remove(OFFSET);
        prefsEditor.commit();
    }

    /**
     * Each user ID has its own private preferences file.
     */
    private SharedPreferences getSharedPreferences(String userId){
        return mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
    }

    /**
     * Returns null until a purchase-updates response with user data has arrived.
     */
    public HashMap<String, ArrayList<Receipt>> getmPurchaseReceipts(){
        return mPurchaseReceipts;
    }

    /**
     * Not backed by Google billing on this store, so this returns null.
     */
    @Override
    public GoogleBillingManager getGooglePurchaseHelper() {
        return null;
    }

    /**
     * Returns null on this store; product details are delivered through ProductsGetter instead.
     */
    @Override
    public ArrayList<PS_SubscriptionProduct> obtainProducts() {
        return null;
    }

    /**
     * Callback that getSkuProductList uses to return the product map keyed by SKU.
     */
    public interface ProductsGetter {
        void getProducts(Map<String, Product> productMap);
    }
}
