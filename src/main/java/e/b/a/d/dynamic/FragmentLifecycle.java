package e.b.a.d.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import c.a.j0;
import c.a.k0;

import app.sdk.client.services.base.annotation.KeepAnnotation;

/**
 * Lifecycle callbacks forwarded from a hosting fragment to a delegate, one per fragment event.
 */
@KeepAnnotation
public interface FragmentLifecycle {

  @KeepAnnotation
  public void onCreate(@k0 Bundle savedInstanceState);

  /**
   * Implementations must return a view, never null, even when container is null.
   */
  @j0
  @KeepAnnotation
  public View onCreateView(@j0 LayoutInflater inflater,
      @k0 ViewGroup container, @k0 Bundle savedInstanceState);

  @KeepAnnotation
  public void onDestroy();

  @KeepAnnotation
  public void onDestroyView();

  @KeepAnnotation
  public void onInflate(@j0 Activity parent, @j0 Bundle attributes, @k0
      Bundle savedInstanceState);

  @KeepAnnotation
  public void onLowMemory();

  @KeepAnnotation
  public void onPause();

  @KeepAnnotation
  public void onResume();

  /**
   * Whatever state is written into outState is handed back later as savedInstanceState.
   */
  @KeepAnnotation
  public void onSaveInstanceState(@j0 Bundle outState);

  @KeepAnnotation
  public void onStart();

  @KeepAnnotation
  public void onStop();
}
