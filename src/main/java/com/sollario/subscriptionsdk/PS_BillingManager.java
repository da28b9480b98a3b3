/*
 * Holds the readiness and purchase listeners given at construction and declares the store
 * operations a concrete manager must supply: restoring transactions, buying a subscription or an
 * edition for an activity, SKU and guid, listing products, and teardown. Subclasses call
 * onProductsReady to pass the products-ready event on to the purchase listener, if one was given.
 * The restore listener is not stored here; it arrives with each restoreTransactions call.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;

import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

/**
 * Base of the store billing managers: keeps the app's listeners and the current user.
 */
public abstract class PS_BillingManager {
    /**
     * Told whether billing can be used; the base class only stores it, for subclasses to call.
     */
    protected PS_Misc.BillingReadyListener mBillingReadyListener;
    /**
     * Receives purchase, failure, revoke and products-ready events; it may be null.
     */
    protected PS_Misc.ItemPurchaseListener mItemPurchaseListener;
    protected String mCurrentUser;

    public PS_BillingManager(Context context,
                             PS_Misc.BillingReadyListener billingReadyListener,
                             PS_Misc.ItemPurchaseListener itemPurchaseListener) {
        mBillingReadyListener = billingReadyListener;
        mItemPurchaseListener = itemPurchaseListener;
    }

    /**
     * The given listener hears how this restore ended; the Amazon tests expect productsReady
     * before restored or restoreFailed.
     */
    public abstract void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener);

    public abstract void onTransactionsRestored();

    public abstract void destroy();

    public abstract void requestSubscriptionPurchase(Activity activity, String sku, String guid);

    public abstract void requestEditionPurchase(Activity activity, String sku, String guid);

    public abstract GoogleBillingManager getGooglePurchaseHelper();

    public abstract ArrayList<PS_SubscriptionProduct> obtainProducts();

    // Tells the app that the store's purchases have all been reported
    protected void onProductsReady() {
        // A null purchase listener makes this call do nothing rather than throw.
        if (mItemPurchaseListener != null) {
            mItemPurchaseListener.onProductsReady();
        }
    }
}
