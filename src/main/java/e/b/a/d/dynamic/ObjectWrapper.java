/*
 * Binder interface for handing wrapped objects between processes under a fixed descriptor string.
 */
package e.b.a.d.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.NonNull;

import app.sdk.client.services.shared.util.ProtoBinderBase;

public interface ObjectWrapper extends IInterface {

  public static abstract class Stub extends ProtoBinderBase implements
      ObjectWrapper {

    public Stub() {
      // This descriptor must equal the one queried in asInterface, or local lookups fail and every
      // caller gets a proxy.
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

    @NonNull
    public static ObjectWrapper asInterface(@NonNull IBinder binder) {
      if (binder == null) {
        return null;
      }
      // In-process the binder hands back the local Stub, avoiding a proxy; otherwise calls go
      // through ObjectWrapperProxy. A null binder yields null.
      IInterface iInterface = binder
          .queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iInterface instanceof ObjectWrapper) {
        return (ObjectWrapper) iInterface;
      }
      return new ObjectWrapperProxy(binder);
    }
  }

}
