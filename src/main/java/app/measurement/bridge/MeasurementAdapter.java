/*
 * Adapts an i5 service to the q7 contract. Most calls go to one p7 store, taken from the service's
 * zzq() when the adapter is built and shared by every method after that. The other calls go to
 * parts of the service itself. Calls that mark a key pass along an elapsed-realtime reading taken
 * at the moment of the call. getAllValues turns the store's list of zzli entries into a map keyed
 * by each entry's zzb, skipping null values.
 */
package app.measurement.bridge;

import android.os.Bundle;

import androidx.annotation.NonNull;

import c.g.a;

import com.google.android.gms.measurement.internal.zzli;

import e.b.a.d.i.x.u;
import e.b.a.d.m.b.i5;
import e.b.a.d.m.b.j6;
import e.b.a.d.m.b.k6;
import e.b.a.d.m.b.p7;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MeasurementAdapter extends AbstractValues {

    public final p7 store;
    public final i5 service;

    public MeasurementAdapter(@NonNull i5 service) {
        super(null);
        u.checkNotNull(service);
        this.service = service;
        // The null check above runs first, so a null service fails there and not on this
        // dereference.
        this.store = service.zzq();
    }

    @Override
    public int zza(String name) {
        // Passes the name on, then always reports 25.
        this.store.zzh(name);
        return 25;
    }

    @Override
    public long zzb() {
        return this.service.zzv().zzq();
    }

    @Override
    public Boolean getBooleanValue() {
        return this.store.zzi();
    }

    @Override
    public Double getDoubleValue() {
        return this.store.zzj();
    }

    @Override
    public Integer getIntegerValue() {
        return this.store.zzl();
    }

    @Override
    public Long getLongValue() {
        return this.store.zzm();
    }

    /**
     * Any index outside 0 to 3 falls to the default branch. For example, the 4 that
     * MeasurementProxy passes for booleans returns zzi().
     */
    @Override
    public Object zzg(int typeDef) {
        // 0 string, 1 long, 2 double, 3 integer, otherwise boolean
        switch (typeDef) {
            default:
                return this.store.zzi();
            case 0:
                return this.store.zzr();
            case 1:
                return this.store.zzm();
            case 2:
                return this.store.zzj();
            case 3:
                return this.store.zzl();
        }
    }

    @Override
    public String zzh() {
        return store.zzo();
    }

    @Override
    public String zzi() {
        return store.zzp();
    }

    @Override
    public String zzj() {
        return store.zzq();
    }

    /**
     * Returns the same store value as zzh, since both read zzo().
     */
    @Override
    public String zzk() {
        return store.zzo();
    }

    @Override
    public String getStringValue() {
        return store.zzr();
    }

    @Override
    public List zzm(String packageName, String name) {
        return store.zzs(packageName, name);
    }

    @Override
    public Map getAllValues(boolean is) {
        List co = store.zzt(is);
        Map map = new a(co.size());
        Iterator iterator = co.iterator();
        while (iterator.hasNext()) {
            // Every list element is cast to zzli, so an element of any other type throws
            // ClassCastException here.
            zzli mCo = (zzli) iterator.next();
            Object objValue = mCo.zza();
            // Entries whose zza() value is null are dropped, so three entries with one null value
            // give two keys. A repeated zzb name keeps the last non-null value, because put
            // overwrites.
            if (objValue != null) {
                map.put(mCo.zzb, objValue);
            }
        }
        return map;
    }

    @Override
    public Map zzo(String packageName, String name, boolean is) {
        return store.zzu(packageName, name, is);
    }

    @Override
    public void zzp(String key) {
        // Stamps the key with the elapsed-realtime reading from zzav(), read at call time.
        this.service.zzd().zzd(key, this.service.zzav().elapsedRealtime());
    }

    @Override
    public void zzq(String packageName, String key, Bundle detail) {
        // Calls service.zzq() again here instead of using the cached store field.
        this.service.zzq().zzA(packageName, key, detail);
    }

    @Override
    public void zzr(String key) {
        // Same as zzp, except it calls zze on the zzd() component instead of zzd.
        this.service.zzd().zze(key, this.service.zzav().elapsedRealtime());
    }

    @Override
    public void zzs(String key, String context, Bundle detail) {
        store.zzD(key, context, detail);
    }

    @Override
    public void zzt(String key, String context, Bundle detail, long ms) {
        // Fixed flags true and false go to zzE along with the caller's timestamp.
        store.zzE(key, context, detail, true, false, ms);
    }

    @Override
    public void zzu(k6 handler) {
        store.zzJ(handler);
    }

    @Override
    public void zzv(Bundle handler) {
        store.zzP(handler);
    }

    @Override
    public void zzw(j6 obj) {
        store.zzT(obj);
    }

    @Override
    public void zzx(k6 key) {
        store.zzZ(key);
    }
}
