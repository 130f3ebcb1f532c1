/*
 * Empty config type; the AbstractValues constructor that takes it ignores it.
 */
package app.measurement.bridge;

public final class MeasurementConfig {

}
