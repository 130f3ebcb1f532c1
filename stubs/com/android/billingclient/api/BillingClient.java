/*
 * Stand-in for Google Play Billing's BillingClient (billing service not available here). It
 * connects at once and keeps the store's state in memory: it knows no products and no purchases,
 * and a purchase flow ends unpaid. Only a test's own call (addProduct, setPaid) adds a product or
 * makes purchase flows paid. Results reach the listeners on the main thread, as the real client's
 * do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import billing.BillingResult;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean paid = false;
    private static int orderCount = 0;

    /** Test hook: the store sells this product from now on. */
    public static synchronized void addProduct(SkuDetails skuDetails) {
        products.put(skuDetails.getSku(), skuDetails);
    }

    /** Test hook: purchase flows end paid (true) or unpaid (false, the default). */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test hook: back to a store with no products, no purchases and unpaid flows. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paid = false;
    }

    /**
     * The context is ignored, whereas the library's build throws when the context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing, and build checks nothing; the library's build throws unless pending
         * purchases were enabled and a listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private int connectionCode() {
        return connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (products.containsKey(sku)) {
                    found.add(products.get(sku));
                }
            }
        }
        final int code = connectionCode();
        // The list is passed even when the client is disconnected, whereas the library passes null
        // with SERVICE_DISCONNECTED.
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(code), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        final int code;
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            Purchase ownedPurchase = null;
            for (Purchase purchase : owned.values()) {
                if (purchase.getSkus().contains(sku)) {
                    ownedPurchase = purchase;
                }
            }
            if (!connected) {
                code = BillingResponseCode.SERVICE_DISCONNECTED;
            } else if (!products.containsKey(sku)) {
                code = BillingResponseCode.ITEM_UNAVAILABLE;
            } else if (ownedPurchase != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                purchases.add(ownedPurchase);
            } else if (!paid) {
                code = BillingResponseCode.ERROR;
            } else {
                code = BillingResponseCode.OK;
                Purchase purchase = Purchase.create("GPA.0000-" + (++orderCount), activity.getPackageName(), sku,
                        System.currentTimeMillis(), UUID.randomUUID().toString());
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases.add(purchase);
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(code), purchases.isEmpty() ? null : purchases));
        return result(code == BillingResponseCode.SERVICE_DISCONNECTED ? code : BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned.values());
        }
        final int code = connectionCode();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(code), purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean consumed;
        synchronized (BillingClient.class) {
            // When disconnected this reports ITEM_NOT_OWNED, whereas the library reports
            // SERVICE_DISCONNECTED.
            consumed = connected && owned.remove(params.getPurchaseToken()) != null;
        }
        mainHandler.post(() -> listener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }
}
