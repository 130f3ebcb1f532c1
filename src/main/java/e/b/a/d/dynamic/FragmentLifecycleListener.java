/*
 * Callback that receives a newly created delegate, typed by a FragmentLifecycle implementation
 * chosen by the caller.
 */
package e.b.a.d.dynamic;

import androidx.annotation.NonNull;

import app.sdk.client.services.base.annotation.KeepAnnotation;

@KeepAnnotation
public interface FragmentLifecycleListener<T extends FragmentLifecycle> {

  @KeepAnnotation
  void onDelegateCreated(@NonNull T delegate);
}
