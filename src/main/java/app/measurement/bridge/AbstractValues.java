/*
 * Abstract q7 base adding typed getters and an all-values map; its constructor ignores the config,
 * and both subclasses here pass null.
 */
package app.measurement.bridge;

import e.b.a.d.m.b.q7;

import java.util.Map;

public abstract class AbstractValues implements q7 {

    public AbstractValues(MeasurementConfig config) {

    }

    public abstract Boolean getBooleanValue();

    public abstract Double getDoubleValue();

    public abstract Integer getIntegerValue();

    public abstract Long getLongValue();

    public abstract String getStringValue();

    public abstract Map getAllValues(boolean is);
}
