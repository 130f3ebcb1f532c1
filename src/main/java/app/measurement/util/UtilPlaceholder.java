/*
 * Empty final class with no members or behaviour.
 */
package app.measurement.util;

public final class UtilPlaceholder {

}
