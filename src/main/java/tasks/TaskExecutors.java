package tasks;

import java.util.concurrent.Executor;

/**
 * Executors pre-defined with known behavior to be used for appropriate simple tasks.
 */
public final class TaskExecutors {

  /**
   * Executor that posts tasks to the main thread.
   */
  public static final Executor mainThreadExecutor = new MainThreadExecutor();

  /**
   * Package-private, so only classes in this package can use it.
   */
  static final Executor directExecutor = new DirectExecutor();

}
