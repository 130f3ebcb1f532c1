package app.resource.pool;

/**
 * Holder for the current {@link ProviderContract}, initially a {@link DefaultProvider}.
 */
public final class ProviderHolder {

  // Default provider
  public static final ProviderContract DEFAULT = new DefaultProvider(null);

  // Current provider, starts as DEFAULT
  public static volatile ProviderContract provider = ProviderHolder.DEFAULT;

  /** Returns the current provider. */
  public static ProviderContract getProvider() {
    // Reads the volatile field, so a provider assigned on another thread is seen here.
    return provider;
  }
}
