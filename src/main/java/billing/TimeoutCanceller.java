/*
 * Runnable meant to fire after a deadline. It interrupts and cancels an unfinished Future, logs
 * the timeout, and then runs an optional callback.
 */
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
        if (!this.future.isDone() && !this.future.isCancelled()) {
            // Passing true interrupts the thread running the task.
            this.future.cancel(true);
            e.b.a.d.l.j.k_2.zzo("BillingClient", "Async task is taking too long, cancel it!");
            // onTimeout may be null; it runs only when the future was found unfinished.
            if (this.onTimeout != null) {
                this.onTimeout.run();
            }

        }
    }
}
