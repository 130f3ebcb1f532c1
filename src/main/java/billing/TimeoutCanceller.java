package billing;

import java.util.concurrent.Future;

/**
 * Cancels the future if it is still running and then calls onTimeout.
 */
public final class TimeoutCanceller implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutCanceller(Future futureToCancel, Runnable timeoutRunnable) {
        this.future = futureToCancel;
        this.onTimeout = timeoutRunnable;
    }

    @Override
    public final void run() {
        Future fFuture = this.future;
        Runnable fOnTimeout = this.onTimeout;
        // When the task already finished or was cancelled, neither cancel nor onTimeout runs.
        if (!fFuture.isDone() && !fFuture.isCancelled()) {
            // Passing true interrupts the thread if the task is running.
            fFuture.cancel(true);
            e.b.a.d.l.j.k_2.zzo("BillingClient", "Async task is taking too long, cancel it!");
            if (fOnTimeout != null) {
                fOnTimeout.run();
            }

        }
    }
}
