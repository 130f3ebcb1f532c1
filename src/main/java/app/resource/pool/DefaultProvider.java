/*
 * Contract implementation with no behaviour; both constructors ignore their input.
 */
package app.resource.pool;

// Default ProviderContract implementation.
public final class DefaultProvider implements ProviderContract {

  public DefaultProvider() {

  }

  public DefaultProvider(ProviderConfig config) {

  }
}
