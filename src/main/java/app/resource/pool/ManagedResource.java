package app.resource.pool;

import java.io.Closeable;

/**
 * Closeable base of {@link FinalizedResource}.
 */
public class ManagedResource implements Closeable {

    @Override
    public void close() {
        // Always fails with a NullPointerException.
        throw null;
    }

    @Override
    public synchronized void finalize() {
    }
}
