/*
 * Holds a Context and a ReceiverManager so that one receiver can be registered, and later
 * unregistered, on that same context for the purchase-update and alternative-billing actions. Both
 * constructors create the ReceiverManager at once. The listener-taking one passes its listener and
 * filter config in, and getListener reads the listener back through a static accessor.
 */
package billing;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

public final class BroadcastManager {

    public final Context context;
    public final ReceiverManager receiverManager;

    public BroadcastManager(final Context theContext, final BillingFlowParams billingFlowParams) {
        this.context = theContext;

        // The params are not kept; the receiver gets no listener.
        this.receiverManager = new ReceiverManager(this, null, null);
    }

    public BroadcastManager(final Context theContext, final PurchasesListener listener,
                     final ReceiverFilterConfig filterConfig) {
        this.context = theContext;

        this.receiverManager = new ReceiverManager(this, listener, filterConfig, null);
    }

    /**
     * Static accessor that exposes the wrapped ReceiverManager without a getter on the instance.
     */
    public static ReceiverManager getReceiverManager(BroadcastManager broadcastManager){
        return broadcastManager.receiverManager;
    }

    public final void registerReceiver() {
        // One filter matches both actions, so a single registration covers them.
        final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        this.receiverManager.registerReceiver(this.context, filter);
    }

    public final void unregisterReceiver() {
        this.receiverManager.unregisterReceiver(this.context);

    }

    // The receiver is still queried, but no params are handed out.
    @Nullable
    public final BillingFlowParams getFlowParams() {
        ReceiverManager.getFlowParams(this.receiverManager);
        return null;
    }

    @Nullable
    public final PurchasesListener getListener() {
       return ReceiverManager.getListener(this.receiverManager);
    }
}
