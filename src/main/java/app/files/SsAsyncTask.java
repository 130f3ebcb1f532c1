/*
 * Wraps doInBackground in a FutureTask whose done hook posts the outcome to the main looper:
 * onCancelled if cancel was called, otherwise onPostExecute with the result, or with null. execute
 * runs onPreExecute on the calling thread, stores the params, then gives the future to the
 * executor. A separate flag tracks cancellation, so isCancelled turns true as soon as cancel is
 * called.
 */
package app.files;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask's contract on a caller-chosen executor: doInBackground runs there, while
 * onPreExecute runs on the caller's thread and progress, result and cancellation are delivered on
 * the main looper. Progress is delivered even after cancel, so onCancelled can still report.
 */
public abstract class SsAsyncTask<Params, Progress, Result> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read when the posted runnable runs, not when the future finished, so a cancel that comes
     * between completion and delivery turns onPostExecute into onCancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set in execute before the future is submitted; handing it to an executor makes this write
     * visible to the worker thread.
     */
    private Params[] params;
    private final FutureTask<Result> future = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() {
            return doInBackground(params);
        }
    }) {
        @Override
        protected void done() {
            Result result = null;
            try {
                // get on a cancelled future throws CancellationException, and an exception from
                // doInBackground arrives wrapped in ExecutionException; both leave result null.
                result = get();
            } catch (Exception e) {
                // Cancelled, or doInBackground threw: there is no result to deliver.
            }
            final Result finalResult = result;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        onCancelled();
                    } else {
                        onPostExecute(finalResult);
                    }
                }
            });
        }
    };

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onCancelled() {
    }

    @SafeVarargs
    public final SsAsyncTask<Params, Progress, Result> execute(Executor executor, Params... params) {
        // Runs on the caller's thread before the params are stored and the work is queued, so it
        // can prepare state that doInBackground reads.
        onPreExecute();
        this.params = params;
        // A second execute would submit the same FutureTask again, and a FutureTask runs its
        // callable at most once.
        executor.execute(future);
        return this;
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // future.cancel returns false when the task has already finished, yet the flag is set
        // anyway.
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Blocks the calling thread until the work ends, which blocks the main thread if called there.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    /**
     * A task with no parameters, progress or result.
     */
    public abstract static class SimpleTask extends SsAsyncTask<Void, Void, Void> {
        public abstract void runInBackground();

        @Override
        public Void doInBackground(Void... params) {
            runInBackground();
            return null;
        }
    }
}
