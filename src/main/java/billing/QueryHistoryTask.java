/*
 * Runs a purchase-history query as a Callable. call asks BillingClient's static
 * queryPurchaseHistory, using the stored client and type, and hands the result's code and list to
 * the listener.
 */
package billing;

import java.util.concurrent.Callable;

// Queries the purchase history of the given type and passes it to the listener.
public final class QueryHistoryTask implements Callable {
    public final BillingClient billingClient;
    public final String purchaseType;
    public final PurchaseHistoryResponseListener listener;


    public QueryHistoryTask(BillingClient bClient, String purchaseType, PurchaseHistoryResponseListener histListener) {
        this.billingClient = bClient;
        this.purchaseType = purchaseType;
        this.listener = histListener;
    }

    @Override
    public final Object call() {
        // The query is synchronous, so the listener is invoked only after it returns, on the
        // thread running call.
        PurchaseHistoryResult purchHistResult = BillingClient.queryPurchaseHistory(billingClient, this.purchaseType);
        this.listener.onPurchaseHistoryResponse(purchHistResult.getBillingResult(), purchHistResult.getPurchaseHistoryList());
        return null;
    }
}
