package app.resource.pool;

import androidx.annotation.Nullable;

import java.io.Closeable;

/**
 * Closeable whose constructor and close do nothing, so closing EMPTY leaves it usable.
 */
public final class SingletonHandle implements Closeable {

  /** Shared instance; {@link #acquire} always returns it. */
  public static final SingletonHandle EMPTY = new SingletonHandle(false, null);


  /**
   * Arguments are not stored.
   */
  public SingletonHandle(boolean cache, @Nullable FinalizedResource provider) {

  }

  /**
   * Returns the shared {@link #EMPTY} instance; the arguments are ignored.
   */
  public static SingletonHandle acquire(boolean enabled, @Nullable HandleOptions options) {
    return EMPTY;
  }

  @Override
  public final void close() {
  }
}
