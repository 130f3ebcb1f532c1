package billing;

import java.util.List;

import c.a.k0;

public final class PurchasesResult {
    @k0
    public final List purchasesList;
    public final BillingResult billingResult;



    /**
     * The list may be null. QueryPurchasesTask replaces a null list with an empty one before
     * calling the listener.
     */
    public PurchasesResult(final BillingResult theBillingResult, @k0 final List thePurchasesList) {
        this.purchasesList = thePurchasesList;
        this.billingResult = theBillingResult;
    }

    public final BillingResult getBillingResult() {
        return billingResult;
    }

    @k0
    public final List getPurchasesList() {
        return purchasesList;
    }
}
