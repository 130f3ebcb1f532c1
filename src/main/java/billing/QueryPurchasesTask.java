package billing;

import java.util.concurrent.Callable;

/**
 * Queries the purchases of the given type and passes them to the listener;
 * a missing list is replaced by an empty one.
 */
public final class QueryPurchasesTask implements Callable {
    public final BillingClient billingClient;
    public final String purchaseType;
    public final PurchasesResponseListener listener;

    @Override
    public final Object call() {
        PurchasesResult result = BillingClient.queryPurchases(this.billingClient, this.purchaseType);
        // Both calls read the same final field, so the null check holds for the list that is
        // passed on.
        if (result.getPurchasesList() != null) {
            this.listener.onQueryPurchasesResponse(result.getBillingResult(), result.getPurchasesList());
        } else {
            this.listener.onQueryPurchasesResponse(result.getBillingResult(), e.b.a.d.l.j.d0.zzl());
        }
        // Results reach the caller only through the listener, on the thread that runs this task.
        return null;
    }

    public QueryPurchasesTask(BillingClient billingClient, String purchaseType, PurchasesResponseListener responseListener) {
        this.billingClient = billingClient;
        this.purchaseType = purchaseType;
        this.listener = responseListener;
    }
}
