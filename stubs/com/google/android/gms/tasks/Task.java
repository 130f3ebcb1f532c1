/*
 * Stand-in for Google Play services' Task: an already finished task with its result. Listeners are called on the main thread, as the real ones are.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            // For a failed task the library throws RuntimeExecutionException; it throws
            // IllegalStateException only for a task that is not yet complete.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }
}
