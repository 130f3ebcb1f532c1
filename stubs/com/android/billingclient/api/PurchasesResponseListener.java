/* Stand-in for Google Play Billing's PurchasesResponseListener (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

import billing.BillingResult;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
