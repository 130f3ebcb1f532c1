/*
 * Wraps a billing-flow launch as a Callable so that it can be submitted to an executor. The
 * constructor captures the client, extras bundle, activity and result receiver, and call forwards
 * the last three to the client's launchBillingFlow.
 */
package billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.concurrent.Callable;

/**
 * Task for launchBillingFlow.
 */
public final class LaunchFlowTask implements Callable {
    public final Bundle extras;
    public final Activity activity;
    public final ResultReceiver resultReceiver;
    public final BillingClient billingFlow;

    public LaunchFlowTask(BillingClient clientToLaunchFlow, Bundle extrasForLaunch, Activity billingActivity, ResultReceiver receiver) {
        this.billingFlow = clientToLaunchFlow;
        this.extras = extrasForLaunch;
        this.activity = billingActivity;
        this.resultReceiver = receiver;
    }

    @Override
    public final Object call() throws RemoteException {
        this.billingFlow.launchBillingFlow(this.extras, this.activity, this.resultReceiver);
        return null;
    }
}
