/*
 * Robolectric tests for PS_AmazonBillingManager run against the in-memory PurchasingService, which
 * answers each request later on the main looper. The test class is its own readiness, purchase and
 * restore listener and records each callback as a string in events; tests idle the main looper to
 * deliver pending answers and then compare events in order. Each test signs in a new user, because
 * PurchasingService keeps receipts per user in static maps that outlive a test. startBilling
 * swallows the startup callbacks so a test sees only the events its own calls cause.
 */
package com.sollario.subscriptionsdk.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PS_AmazonBillingManagerTest implements PS_Misc.BillingReadyListener,
        PS_Misc.ItemPurchaseListener, PS_Misc.TransactionRestoreListener {
    /**
     * Static, so the count carries over between the instances JUnit creates per test and every
     * test gets its own user name.
     */
    private static int users;
    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private String user;

    @Override
    public void onBillingReady(String userId) {
        events.add("ready " + userId);
    }

    @Override
    public void onBillingNotSupported(int code) {
        events.add("notSupported " + code);
    }

    @Override
    public void onItemPurchased(ProductType type, String guid, String userId, String sku, String token) {
        events.add("purchased " + type + " " + guid + " " + userId + " " + sku + " " + token);
    }

    @Override
    public void onPurchaseFailed() {
        events.add("purchaseFailed");
    }

    @Override
    public void onItemRevoked(String userId, String sku, String token) {
        events.add("revoked " + userId + " " + sku);
    }

    @Override
    public void onProductsReady() {
        events.add("productsReady");
    }

    @Override
    public void onTransactionsRestored() {
        events.add("restored");
    }

    @Override
    public void onTransactionsRestoreFailed() {
        events.add("restoreFailed");
    }

    @Before
    public void signInNewUser() {
        // Pre-increment, so the first test signs in user1, the next user2, and earlier receipts
        // stay with earlier users.
        user = "user" + ++users;
        PurchasingService.signIn(user);
    }

    private PS_AmazonBillingManager startBilling() {
        // Construction sends the startup requests; the idle delivers their answers and the clear
        // drops them, leaving events empty for the test's own steps.
        PS_AmazonBillingManager manager = new PS_AmazonBillingManager(context, this, this);
        idle();
        events.clear();
        return manager;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets 30 s pass without delivering the store's answers, then runs the billing thread
    private void waitForFailCatcher() {
        // The main looper is not idled here, so its queued answers stay pending while the billing
        // thread's delayed work runs; a thread that has already ended is skipped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AmazonBillingThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private String receiptId(PS_AmazonBillingManager manager, String sku) {
        // Returns the first stored receipt for the SKU; throws NullPointerException if the manager
        // kept none for it.
        return manager.getmPurchaseReceipts().get(sku).get(0).getReceiptId();
    }

    @Test
    public void startsBillingForTheSignedInUser() {
        // Both flags start opposite to what startup should leave, so the asserts prove the manager
        // wrote them: LicensingService reports SANDBOX mode, so SANDBOX ends true and verification
        // is switched back on.
        API_Helper.disableVerification = true;
        PS_SubscriptionManager.SANDBOX = false;
        new PS_AmazonBillingManager(context, this, this);
        idle();
        waitForFailCatcher();

        // Startup alone yields ready and two productsReady, and no failure even after the 30
        // seconds pass.
        assertEquals(Arrays.asList("ready " + user, "productsReady", "productsReady"), events);
        assertTrue(PS_SubscriptionManager.SANDBOX);
        assertFalse(API_Helper.disableVerification);
    }

    @Test
    public void noSignedInUserMeansNoBillingAndNoRestore() {
        // Signing out makes getUserData and getPurchaseUpdates fail, which the manager reports as
        // not supported with code 1.
        PurchasingService.signIn(null);
        PS_AmazonBillingManager manager = new PS_AmazonBillingManager(context, this, this);
        idle();
        assertEquals("notSupported 1", events.get(0));

        events.clear();
        manager.restoreTransactions(this);
        idle();
        // Even with no user, a restore reports productsReady before restoreFailed, and
        // notSupported 1 comes again first.
        assertEquals(Arrays.asList("notSupported 1", "productsReady", "restoreFailed"), events);
    }

    @Test
    public void noAnswerWithin30SecondsMeansNoBilling() {
        new PS_AmazonBillingManager(context, this, this);
        // Without idling the main looper no store answer arrives, so the 30-second check alone
        // reports notSupported 1.
        waitForFailCatcher();

        assertEquals(Arrays.asList("notSupported 1"), events);
    }

    @Test
    public void buysASubscriptionOnlyWhenPaid() {
        PS_AmazonBillingManager manager = startBilling();
        // monthly has no allowPayment yet, so PurchasingService fails the purchase; the activity
        // can be null because PurchasingService.purchase takes none.
        manager.requestSubscriptionPurchase(null, "monthly", "ignored");
        idle();
        assertEquals(Arrays.asList("purchaseFailed"), events);

        events.clear();
        PurchasingService.allowPayment("monthly", ProductType.SUBSCRIPTION);
        manager.requestSubscriptionPurchase(null, "monthly", "ignored");
        idle();
        String receiptId = receiptId(manager, "monthly");
        // A subscription is reported under APP_SUBSCRIPTION whatever guid was passed, with the
        // receipt id as token, and is followed by productsReady.
        assertEquals(Arrays.asList("purchased SUBSCRIPTION " + PS_IAPSubManager.APP_SUBSCRIPTION + " " + user
                + " monthly " + receiptId, "productsReady"), events);
        // The manager must also report the receipt to the store as fulfilled.
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment(receiptId));
    }

    @Test
    public void buysAnEditionUnderItsGuid() {
        PS_AmazonBillingManager manager = startBilling();
        PurchasingService.allowPayment("edition", ProductType.ENTITLED);
        manager.requestEditionPurchase(null, "edition", "guid-1");
        idle();

        // Unlike a subscription, an edition purchase yields one event and no productsReady.
        assertEquals(1, events.size());
        // The token, which is the receipt id, is the event's last word.
        String receiptId = events.get(0).substring(events.get(0).lastIndexOf(' ') + 1);
        assertEquals("purchased ENTITLED guid-1 " + user + " edition " + receiptId, events.get(0));
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment(receiptId));
    }

    @Test
    public void restoresActiveRevokesCancelledAndFailsWithoutSubscription() {
        PS_AmazonBillingManager manager = startBilling();
        manager.restoreTransactions(this);
        idle();
        // With no receipts at all, restore reports productsReady then restoreFailed.
        assertEquals(Arrays.asList("productsReady", "restoreFailed"), events);

        PurchasingService.allowPayment("yearly", ProductType.SUBSCRIPTION);
        manager.requestSubscriptionPurchase(null, "yearly", "ignored");
        idle();
        String receiptId = receiptId(manager, "yearly");
        events.clear();
        manager.restoreTransactions(this);
        idle();
        // A still-active subscription is reported again as a purchase, then productsReady, then
        // restored.
        assertEquals(Arrays.asList("purchased SUBSCRIPTION " + PS_IAPSubManager.APP_SUBSCRIPTION + " " + user
                + " yearly " + receiptId, "productsReady", "restored"), events);

        PurchasingService.cancel(receiptId);
        events.clear();
        manager.restoreTransactions(this);
        idle();
        // Once cancelled, the subscription is reported as revoked twice, and with no active
        // subscription left the restore fails.
        assertEquals(Arrays.asList("revoked " + user + " yearly", "revoked " + user + " yearly",
                "productsReady", "restoreFailed"), events);
    }

    @Test
    public void listsProductsToTheGetter() {
        PS_AmazonBillingManager manager = startBilling();
        manager.getSkuProductList(new ArrayList<>(Arrays.asList("monthly", "yearly")),
                products -> events.add(new TreeMap<>(products).keySet() + " " + products.get("yearly").getSku()));
        idle();

        assertEquals(Arrays.asList("[monthly, yearly] yearly"), events);
    }

    @Test
    public void keepsNonCancelledReceiptsBySku() {
        PS_AmazonBillingManager manager = startBilling();
        PurchasingService.allowPayment("weekly", ProductType.SUBSCRIPTION);
        PurchasingService.allowPayment("monthly", ProductType.SUBSCRIPTION);
        PurchasingService.allowPayment("coins", ProductType.CONSUMABLE);
        manager.requestSubscriptionPurchase(null, "monthly", "ignored");
        idle();
        PurchasingService.cancel(receiptId(manager, "monthly"));
        manager.requestSubscriptionPurchase(null, "weekly", "ignored");
        manager.requestEditionPurchase(null, "coins", "guid-2");
        idle();
        manager.restoreTransactions(this);
        idle();

        // Only the cancelled monthly receipt is dropped; the consumable coins and the active
        // weekly stay, keyed by SKU.
        assertEquals("[coins, weekly]", new TreeMap<>(manager.getmPurchaseReceipts()).keySet().toString());
    }

    @Test
    public void destroyStopsRestoreReports() throws Exception {
        PS_AmazonBillingManager manager = startBilling();
        // destroy runs before the idle, so the pending restore answer arrives after teardown and
        // only productsReady is recorded, with no restored or restoreFailed.
        manager.restoreTransactions(this);
        manager.destroy();
        idle();
        assertEquals(Arrays.asList("productsReady"), events);

        // Called directly, this still writes the finish marker through TXLogger to
        // transactions.log in the app's private files.
        manager.onTransactionsRestored();
        try (InputStream in = context.openFileInput("transactions.log")) {
            String log = new String(in.readAllBytes());
            // trim drops the newline TXLogger appends after each entry.
            assertTrue(log.trim().endsWith("Finish Restore"));
        }
    }
}
