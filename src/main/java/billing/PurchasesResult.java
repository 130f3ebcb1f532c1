/*
 * Pairs a BillingResult with a raw, possibly null purchases list; both are set once in the
 * constructor and read through getters.
 */
package billing;

import java.util.List;

import androidx.annotation.Nullable;

public final class PurchasesResult {
    @Nullable
    public final List purchasesList;
    public final BillingResult billingResult;



    /**
     * The list may be null, so callers must check it before using it.
     */
    public PurchasesResult(final BillingResult theBillingResult, @Nullable final List thePurchasesList) {
        this.purchasesList = thePurchasesList;
        this.billingResult = theBillingResult;
    }

    public final BillingResult getBillingResult() {
        return billingResult;
    }

    @Nullable
    public final List getPurchasesList() {
        return purchasesList;
    }
}
