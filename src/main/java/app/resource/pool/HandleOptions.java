package app.resource.pool;

/**
 * Options parameter type of {@link SingletonHandle#acquire}.
 */
public final class HandleOptions {

}
