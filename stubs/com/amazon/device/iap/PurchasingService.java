/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory store with no payment behind it: a purchase fails unless a test has let its SKU
 * be paid. Each request is answered later, on the main thread, through the registered listener.
 */
public final class PurchasingService {
    private static PurchasingListener listener;
    private static String userId = "sandboxUser";
    private static final Map<String, ProductType> paidSkus = new HashMap<>();
    private static final Map<String, List<Receipt>> receipts = new HashMap<>();
    private static final Set<String> reported = new HashSet<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static int receiptCount;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        UserDataResponse response = userId == null
                ? new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null)
                : new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId));
        answer(() -> listener.onUserDataResponse(response));
    }

    public static void getPurchaseUpdates(boolean reset) {
        if (userId == null) {
            answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                    PurchaseUpdatesResponse.RequestStatus.FAILED, null, new ArrayList<>())));
            return;
        }
        List<Receipt> updates = new ArrayList<>();
        for (Receipt receipt : receiptsOf(userId)) {
            if (reset || !reported.contains(receipt.getReceiptId())) {
                updates.add(receipt);
            }
            reported.add(receipt.getReceiptId());
        }
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData(userId), updates);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            products.put(sku, new Product(sku));
        }
        answer(() -> listener.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }

    public static void purchase(String sku) {
        ProductType type = paidSkus.get(sku);
        UserData userData = userId == null ? null : new UserData(userId);
        PurchaseResponse response;
        if (type == null || userId == null) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, userData, null);
        } else {
            Receipt receipt = new Receipt("receipt-" + ++receiptCount, sku, type);
            receiptsOf(userId).add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, userData, receipt);
        }
        answer(() -> listener.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    /** For tests: signs the given user in, or everyone out when null. */
    public static void signIn(String user) {
        userId = user;
    }

    /** For tests: lets purchases of the SKU be paid, as the given product type. */
    public static void allowPayment(String sku, ProductType type) {
        paidSkus.put(sku, type);
    }

    /** For tests: cancels the signed-in user's receipt as of now. */
    public static void cancel(String receiptId) {
        for (Receipt receipt : receiptsOf(userId)) {
            if (receipt.getReceiptId().equals(receiptId)) {
                receipt.setCancelDate(new Date());
            }
        }
    }

    /** For tests: what the app reported for the receipt, or null. */
    public static FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }

    private static List<Receipt> receiptsOf(String user) {
        return receipts.computeIfAbsent(user, key -> new ArrayList<>());
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
