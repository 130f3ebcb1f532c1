package billing;

import c.a.j0;

public interface ConsumeResponseListener {
    /**
     * The token comes back with the result, so one listener can tell several consume calls apart.
     */
    void onConsumeResponse(@j0 final BillingResult result, @j0 final String purchaseToken);
}
