package app.resource.pool;

/**
 * {@link ManagedResource} whose close also fails and whose finalizer does nothing.
 */
public final class FinalizedResource extends ManagedResource {

  /**
   * Restates the inherited throwing close and makes it final.
   */
  @Override
  public final void close() {
    // Always fails with a NullPointerException.
    throw null;
  }

  @Override
  public final void finalize() {
  }
}
