/*
 * Declares fragment lifecycle callbacks as a plain interface, so any object can implement them
 * without being a fragment; FragmentLifecycleListener uses such an implementation as its type
 * bound.
 */
package e.b.a.d.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sdk.client.services.base.annotation.KeepAnnotation;

@KeepAnnotation
public interface FragmentLifecycle {

  @KeepAnnotation
  public void onCreate(@Nullable Bundle savedInstanceState);

  /**
   * Must return a view, never null, even when container or savedInstanceState is null.
   */
  @NonNull
  @KeepAnnotation
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

  @KeepAnnotation
  public void onDestroy();

  @KeepAnnotation
  public void onDestroyView();

  @KeepAnnotation
  public void onInflate(@NonNull Activity parent, @NonNull Bundle attributes, @Nullable
      Bundle savedInstanceState);

  @KeepAnnotation
  public void onLowMemory();

  @KeepAnnotation
  public void onPause();

  @KeepAnnotation
  public void onResume();

  @KeepAnnotation
  public void onSaveInstanceState(@NonNull Bundle outState);

  @KeepAnnotation
  public void onStart();

  @KeepAnnotation
  public void onStop();
}
