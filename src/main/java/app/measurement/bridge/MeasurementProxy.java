/*
 * Wraps a q7 that must not be null and presents it as AbstractValues. The typed getters cast
 * whatever zzg returns, so a delegate that returns a different type for an index throws
 * ClassCastException. getAllValues calls the delegate's zzo with a null package and a null name,
 * not the delegate's own getAllValues.
 */
package app.measurement.bridge;

import android.os.Bundle;

import e.b.a.d.i.x.u;
import e.b.a.d.m.b.j6;
import e.b.a.d.m.b.k6;
import e.b.a.d.m.b.q7;

import java.util.List;
import java.util.Map;

// Forwards every call to the wrapped q7; typed getters go through zzg with a type index.
public final class MeasurementProxy extends AbstractValues {
  public final q7 delegate;

  public MeasurementProxy(q7 delegate) {
    super(null);
    // Fails fast on a null delegate, since every later call dereferences it.
    u.checkNotNull(delegate);
    this.delegate = delegate;
  }

  @Override
  public int zza(String name) {
    return delegate.zza(name);
  }

  @Override
  public long zzb() {
    return delegate.zzb();
  }

  @Override
  public Boolean getBooleanValue() {
    // Index 4 is outside 0 to 3, so an adapter-style zzg answers from its default boolean branch.
    return (Boolean) delegate.zzg(4);
  }

  @Override
  public Double getDoubleValue() {
    return (Double) delegate.zzg(2);
  }

  @Override
  public Integer getIntegerValue() {
    return (Integer) delegate.zzg(3);
  }

  @Override
  public Long getLongValue() {
    return (Long) delegate.zzg(1);
  }

  @Override
  public Object zzg(int typeDef) {
    return delegate.zzg(typeDef);
  }

  @Override
  public String zzh() {
    return delegate.zzh();
  }

  @Override
  public String zzi() {
    return delegate.zzi();
  }

  @Override
  public String zzj() {
    return delegate.zzj();
  }

  @Override
  public String zzk() {
    return delegate.zzk();
  }

  @Override
  public String getStringValue() {
    // Index 0 selects the string value in the adapter's mapping.
    return (String) delegate.zzg(0);
  }

  @Override
  public List zzm(String packageName, String name) {
    return delegate.zzm(packageName, name);
  }

  @Override
  public Map getAllValues(boolean is) {
    // Both filters are null here, and what null means is left to the delegate's zzo.
    return delegate.zzo(null, null, is);
  }

  @Override
  public Map zzo(String packageName, String name, boolean is) {
    return delegate.zzo(packageName, name, is);
  }

  @Override
  public void zzp(String key) {
    delegate.zzp(key);
  }

  @Override
  public void zzq(String packageName, String name, Bundle mBundle) {
    delegate.zzq(packageName, name, mBundle);
  }

  @Override
  public void zzr(String key) {
    delegate.zzr(key);
  }

  @Override
  public void zzs(String key, String context, Bundle detail) {
    delegate.zzs(key, context, detail);
  }

  @Override
  public void zzt(String key, String context, Bundle detail, long to) {
    // The timestamp passes through unchanged; the adapter adds its own fixed flags.
    this.delegate.zzt(key, context, detail, to);
  }

  @Override
  public void zzu(k6 handler) {
    delegate.zzu(handler);
  }

  @Override
  public void zzv(Bundle obj) {
    delegate.zzv(obj);
  }

  @Override
  public void zzw(j6 obj) {
    delegate.zzw(obj);
  }

  @Override
  public void zzx(k6 key) {
    delegate.zzx(key);
  }
}
