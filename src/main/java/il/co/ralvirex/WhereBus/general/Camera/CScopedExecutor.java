package il.co.ralvirex.WhereBus.general.Camera;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an executor so that submitted tasks are no-op once the {@link #shutdown} method is invoked.
 */
public class CScopedExecutor implements Executor {

  private final Executor executor;
  private final AtomicBoolean shutdown = new AtomicBoolean();

  public CScopedExecutor(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void execute(Runnable command) {
    // Checked here to skip submitting after shutdown.
    if (shutdown.get()) {
      return;
    }
    executor.execute(
        () -> {
          // Checked again when the task runs, so tasks queued before shutdown but run after it are
          // dropped.
          if (shutdown.get()) {
            return;
          }
          command.run();
        });
  }

  /**
   * Does not stop the wrapped executor, and a task already inside command.run() finishes.
   */
  public void shutdown() {
    shutdown.set(true);
  }
}
