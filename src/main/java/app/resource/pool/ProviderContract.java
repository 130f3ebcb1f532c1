/*
 * Marker interface with no methods; DefaultProvider is its shown implementation.
 */
package app.resource.pool;

public interface ProviderContract {

}
