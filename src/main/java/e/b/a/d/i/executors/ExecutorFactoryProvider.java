/*
 * Holds one process-wide ExecutorFactory, created lazily as a SingleThreadExecutorFactory on first
 * request.
 */
package e.b.a.d.i.executors;

import androidx.annotation.NonNull;

import app.sdk.client.services.base.annotation.KeepAnnotation;

import java.util.concurrent.ScheduledExecutorService;

@Deprecated
@KeepAnnotation
public class ExecutorFactoryProvider {

  public static ExecutorFactory instance;

  @Deprecated
  @NonNull
  @KeepAnnotation
  public static synchronized ExecutorFactory getInstance() {
    // Synchronization makes concurrent first calls share one factory; because the field is public,
    // a factory assigned before the first call replaces the default.
    if (instance == null) {
      instance = new SingleThreadExecutorFactory();
    }
    return instance;
  }

  public interface ExecutorFactory {

    @Deprecated
    @NonNull
    @KeepAnnotation
    ScheduledExecutorService newSingleThreadScheduledExecutor();
  }

}
