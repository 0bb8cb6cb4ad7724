package tasks;

/**
 * A source object for a {@link Task}-returning operation.
 *
 * @param <TResult> The type of result returned by the {@code Task}.
 */
public class TaskCompletionSource<TResult> {

  /**
   * Internal {@link TaskImpl} controlled by this source.
   */
  private final TaskImpl<TResult> task;

  /**
   * Creates a new unfinished {@code TaskCompletionSource}.
   */
  public TaskCompletionSource() {
    // Each source owns exactly one task, and getTask always returns that same instance.
    task = new TaskImpl<>();
  }

  /**
   * Returns the {@link Task} controlled by this source.
   */
  public Task<TResult> getTask() {
    return task;
  }

  /**
   * Mark this task as failed.
   *
   * @param exception The exception to use as the error.
   * @return True if the Task has not already been completed.
   */
  public boolean trySetException(Exception exception) {
    // The return value reports whether this call completed the task, so a second completion
    // attempt can be detected.
    return task.trySetException(exception);
  }

  /**
   * Mark this task as complete and provide the result to any Tasks waiting on it.
   *
   * @param result The result to set.
   * @return True if the Task has not already been completed.
   */
  public boolean trySetResult(TResult result) {
    return task.trySetResult(result);
  }
}
