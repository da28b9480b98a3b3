/*
 * PS_BillingManager keeps the readiness and purchase listeners from its constructor, while a
 * restore listener is passed to each restoreTransactions call, so separate restores can report to
 * separate listeners.
 */
package com.sollario.subscriptionsdk;

import com.amazon.device.iap.model.ProductType;

/**
 * The listeners that an app implements and hands to a billing manager.
 */
public class PS_Misc {
    public interface BillingReadyListener {
        void onBillingReady(String userId);

        void onBillingNotSupported(int code);
    }

    public interface ItemPurchaseListener {
        /**
         * The Amazon tests expect guid to be PS_IAPSubManager.APP_SUBSCRIPTION for subscriptions
         * and the receipt id as token.
         */
        void onItemPurchased(ProductType type, String guid, String userId, String sku, String token);

        void onPurchaseFailed();

        void onItemRevoked(String userId, String sku, String token);

        void onProductsReady();
    }

    public interface TransactionRestoreListener {
        void onTransactionsRestored();

        void onTransactionsRestoreFailed();
    }
}
