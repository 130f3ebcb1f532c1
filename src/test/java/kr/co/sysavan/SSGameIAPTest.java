/*
 * Runs SSGameIAP purchases, product lookups and restores. BillingClient's static reset, addProduct
 * and setPaid set the catalogue and whether payment succeeds. Each purchase goes through a
 * GoogleStore activity that the game starts; runUntil plays Android's part by building that
 * activity from the intent and destroying it once it finishes. Results reach the native game
 * through ShadowIAP, which records them as short strings. setUp clears the PurchaseManager statics
 * so initIAP builds a fresh manager, then lists two products.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.files.AppProperties;
import app.files.WebLog;
import app.store.PurchaseManager;
import kr.co.sysavan.ssiap.GoogleStore;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameIAPTest.ShadowIAP.class)
public class SSGameIAPTest {
    /** Records what the native game would be told. */
    @Implements(SSGameIAP.class)
    public static class ShadowIAP {
        /**
         * Copy-on-write, because store callbacks and the polling test thread touch it together.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        public static void SSGameIAP_ProductInfoResult(String id, String name, String price, String amount, String unit, String country) {
            calls.add("info " + id + " " + name + " " + price + " " + amount + " " + unit);
        }

        @Implementation
        public static void SSGameIAP_PurchaseProductResult(String id, int result) {
            // The result arrives as an int and is recorded under its PurchaseType name.
            calls.add("purchase " + id + " " + SSGameIAP.PurchaseType.values()[result]);
        }

        @Implementation
        public static void SSGameIAP_RestoreProductResult(String items, int result) {
            calls.add("restore " + items + " " + SSGameIAP.PurchaseType.values()[result]);
        }
    }

    private Application app;
    private Activity game;
    /**
     * Non-null only while a GoogleStore activity is alive, so "store == null" in a condition means
     * the store flow has fully ended.
     */
    private ActivityController<GoogleStore> store;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        ShadowIAP.calls.clear();
        BillingClient.reset();
        // Clearing the singleton and its storeHost makes the next inst() or initIAP start without
        // an earlier test's purchase state.
        PurchaseManager.instance = null;
        PurchaseManager.storeHost = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SSGameIAP.setApplication(app);
        SSGameIAP.setActivity(game);
        SSGameIAP.setQueueMessage(Runnable::run);
        SSGameIAP.initIAP("vendor-key", PurchaseManager.StoreType.GoogleStoreV3);
        // price_amount_micros 1990000 ÷ 1,000,000 = 1.99, the amount expected in the product info
        // callback.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"gem10\",\"title\":\"10 Gems\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"noads\",\"title\":\"No Ads\",\"price\":\"$2.99\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"}"));
    }

    /** Plays Android's part: starts the store activity the game asks for and ends it when it finishes. */
    private void runUntil(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // Each poll takes at most one newly started intent, and the assert fails the test if
            // anything other than GoogleStore is launched.
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null) {
                assertEquals(GoogleStore.class.getName(), started.getComponent().getClassName());
                store = Robolectric.buildActivity(GoogleStore.class, started).setup();
            }
            if (store != null && store.get().isFinishing()) {
                // Drives a finishing store through pause, stop and destroy so its teardown code
                // runs, as Android would after finish.
                store.pause().stop().destroy();
                store = null;
            }
            return condition.getAsBoolean();
        });
    }

    private boolean called(String call) {
        return ShadowIAP.calls.contains(call);
    }

    private int storedPurchases() {
        // Counts the purchase history rows the manager has saved.
        return PurchaseManager.inst().getDatabase().getPurchasedHistoryList().size();
    }

    @Test
    public void anUnpaidPurchaseFailsAndStoresNothing() {
        // The item type is passed as its ordinal.
        SSGameIAP.purchaseItem("gem10", "Gems", "1.99", SSGameIAP.ItemType.SSGameIAPItemTypeConsumable.ordinal());
        // Without setPaid the store fails the purchase. The wait also needs the store to be gone,
        // so the busy check below sees the end state.
        runUntil(() -> called("purchase gem10 PurchaseTypeFailed") && store == null);
        assertEquals(0, storedPurchases());
        // isBusy false means the manager will accept another purchase.
        assertFalse(PurchaseManager.inst().isBusy());

        // A product the store does not sell fails too, and the manager is free again.
        SSGameIAP.purchaseItem("unknown", "?", "0", SSGameIAP.ItemType.SSGameIAPItemTypeConsumable.ordinal());
        runUntil(() -> called("purchase unknown PurchaseTypeFailed") && store == null);
        assertFalse(PurchaseManager.inst().isBusy());
    }

    @Test
    public void aPaidConsumableIsConsumedAndAPaidNonConsumableIsKept() throws Exception {
        BillingClient.setPaid(true);
        // The game hears of the purchase from a task on its queue.
        List<String> fromQueue = new CopyOnWriteArrayList<>();
        // Diffs the call list before and after each queued task, so fromQueue holds only the
        // callbacks delivered through the game's queue.
        SSGameIAP.setQueueMessage(task -> {
            int before = ShadowIAP.calls.size();
            task.run();
            fromQueue.addAll(ShadowIAP.calls.subList(before, ShadowIAP.calls.size()));
        });
        SSGameIAP.purchaseItem("gem10", "Gems", "1.99", SSGameIAP.ItemType.SSGameIAPItemTypeConsumable.ordinal());
        // A consumed item leaves no stored row, so the wait includes storedPurchases() == 0.
        runUntil(() -> called("purchase gem10 PurchaseTypePurchased") && store == null && storedPurchases() == 0);
        // The purchase result is delivered exactly once, and from inside a queued task.
        assertEquals(List.of("purchase gem10 PurchaseTypePurchased"), fromQueue);
        assertTrue(SSGameIAP.getPurchaseValidationJson().contains("\"store_item_id\":\"gem10\""));
        // Exactly one pending web log row records the cb_btn event for this purchase.
        assertEquals(1, WebLog.pendingLogs.stream().filter(row -> row.contains("\"event\":\"cb_btn\"")).count());

        SSGameIAP.purchaseItem("noads", "No Ads", "2.99", SSGameIAP.ItemType.SSGameIAPItemTypeNonConsumable.ordinal());
        runUntil(() -> called("purchase noads PurchaseTypePurchased") && store == null);
        // The non-consumable is kept as one stored row.
        assertEquals(1, storedPurchases());
        assertTrue(PurchaseManager.inst().getPurchasedStoreItemIds().contains("noads"));
        assertTrue(AppProperties.isPaidUser(app));
        // The validation JSON now describes the latest purchase, noads.
        assertEquals("noads", new org.json.JSONObject(SSGameIAP.getPurchaseValidationJson()).getString("store_item_id"));
    }

    @Test
    public void productInfoAndRestore() {
        SSGameIAP.requestProducts("[\"gem10\",\"unknown\"]");
        // The amount comes from the micros field and the unit from price_currency_code.
        runUntil(() -> called("info gem10 10 Gems $1.99 1.99 USD"));
        // "unknown" is not in the catalogue and produces no callback, so only one info call
        // exists.
        assertEquals(1, ShadowIAP.calls.size());

        SSGameIAP.restoreNonConsumableItems();
        // With no non-consumable owned, the restore reports an empty list "[]" as Restored.
        runUntil(() -> called("restore [] PurchaseTypeRestored") && store == null);
    }
}
