/*
 * Adapts a platform android.app.Fragment to the FragmentHandle stub by forwarding each query and
 * setter straight to the held fragment. Results that are fragments come back rewrapped through
 * wrap, so a missing parent or target stays null, while activity, resources and view go through
 * ObjectWrapperUtil.wrap. Calls that take a view reverse this: they unwrap the ObjectWrapper, cast
 * it to View and null-check it before the fragment sees it. The wrapper holds no other state, so
 * its answers reflect the fragment's state at the moment of each call.
 */
package e.b.a.d.dynamic;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sdk.client.services.base.annotation.KeepAnnotation;
import app.sdk.client.services.base.util.Preconditions;

/**
 * NewApi lint checks are suppressed for the whole class, covering forwarded calls such as
 * getParentFragment that the platform added after fragments first appeared.
 */
@SuppressLint({"NewApi"})
@KeepAnnotation
public final class FragmentWrapper extends FragmentHandle.FragmentHandleStub {

  // Public and non-final, so it can be swapped after construction; every forwarding method reads
  // it at call time.
  public Fragment fragment;

  public FragmentWrapper(Fragment fragment) {
    this.fragment = fragment;
  }

  @KeepAnnotation
  @Nullable
  public static FragmentWrapper wrap(@Nullable Fragment fragment) {
    // Mapping null to null lets getParentFragment and getTargetFragment return null when the
    // fragment has no parent or target.
    if (fragment != null) {
      return new FragmentWrapper(fragment);
    } else {
      return null;
    }
  }

  @Override
  public final boolean isVisible() {
    return this.fragment.isVisible();
  }

  @Override
  public final int getId() {
    return this.fragment.getId();
  }

  @Override
  public final int getTargetRequestCode() {
    return this.fragment.getTargetRequestCode();
  }

  @Override
  @Nullable
  public final Bundle getArguments() {
    return this.fragment.getArguments();
  }

  @Override
  @Nullable
  public final FragmentHandle getParentFragment() {
    return wrap(this.fragment.getParentFragment());
  }

  @Override
  @Nullable
  public final FragmentHandle getTargetFragment() {
    return wrap(this.fragment.getTargetFragment());
  }

  @Override
  @NonNull
  public final ObjectWrapper getActivity() {
    return ObjectWrapperUtil.wrap(this.fragment.getActivity());
  }

  @Override
  @NonNull
  public final ObjectWrapper getResources() {
    return ObjectWrapperUtil.wrap(this.fragment.getResources());
  }

  @Override
  @NonNull
  public final ObjectWrapper getView() {
    return ObjectWrapperUtil.wrap(this.fragment.getView());
  }

  @Override
  @Nullable
  public final String getTag() {
    return this.fragment.getTag();
  }

  @Override
  public final void registerForContextMenu(@NonNull ObjectWrapper view) {
    Fragment fragment = this.fragment;
    // A wrapper around anything other than a View fails this cast with ClassCastException; a
    // wrapper holding null passes the cast and is caught by the check below.
    View targetView = (View) ObjectWrapperUtil.unwrap(view);
    Preconditions.checkNotNull(targetView);
    fragment.registerForContextMenu(targetView);
  }

  @Override
  public final void setHasOptionsMenu(boolean hasMenu) {
    this.fragment.setHasOptionsMenu(hasMenu);
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    this.fragment.setMenuVisibility(menuVisible);
  }

  @Override
  public final void setRetainInstance(boolean retain) {
    this.fragment.setRetainInstance(retain);
  }

  @Override
  public final void setUserVisibleHint(boolean isVisibleToUser) {
    this.fragment.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public final void startActivity(@NonNull Intent intent) {
    this.fragment.startActivity(intent);
  }

  @Override
  public final void startActivityForResult(@NonNull Intent intent, int requestCode) {
    this.fragment.startActivityForResult(intent, requestCode);
  }

  @Override
  public final void unregisterForContextMenu(@NonNull ObjectWrapper view) {
    Fragment fragment = this.fragment;
    // Mirrors registerForContextMenu, so a view registered and later unregistered passes through
    // the same unwrap, cast and check.
    View targetView = (View) ObjectWrapperUtil.unwrap(view);
    Preconditions.checkNotNull(targetView);
    fragment.unregisterForContextMenu(targetView);
  }

  @Override
  public final boolean getRetainInstance() {
    return this.fragment.getRetainInstance();
  }

  @Override
  public final boolean getUserVisibleHint() {
    return this.fragment.getUserVisibleHint();
  }

  @Override
  public final boolean isAdded() {
    return this.fragment.isAdded();
  }

  @Override
  public final boolean isDetached() {
    return this.fragment.isDetached();
  }

  @Override
  public final boolean isHidden() {
    return this.fragment.isHidden();
  }

  @Override
  public final boolean isInLayout() {
    return this.fragment.isInLayout();
  }

  @Override
  public final boolean isRemoving() {
    return this.fragment.isRemoving();
  }

  @Override
  public final boolean isResumed() {
    return this.fragment.isResumed();
  }
}
