/*
 * Creates a fresh one-thread scheduled executor on every call.
 */
package e.b.a.d.i.executors;

import app.sdk.client.services.shared.util.RuntimeUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class SingleThreadExecutorFactory implements
    ExecutorFactoryProvider.ExecutorFactory {

  @Override
  public final ScheduledExecutorService newSingleThreadScheduledExecutor() {
    RuntimeUtil.prepare();
    // The unconfigurable wrapper hides the pool type, so callers cannot cast it back and raise the
    // thread count above one.
    return Executors.unconfigurableScheduledExecutorService(
        Executors.newScheduledThreadPool(1));
  }
}
