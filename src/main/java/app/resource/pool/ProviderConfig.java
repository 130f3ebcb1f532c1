/*
 * Empty type that DefaultProvider's constructor accepts and ignores.
 */
package app.resource.pool;

public final class ProviderConfig {

}
