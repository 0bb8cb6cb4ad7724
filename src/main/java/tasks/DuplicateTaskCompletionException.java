package tasks;

/**
 * Exception thrown when trying to complete a {@link Task} that has already been completed.
 */
public final class DuplicateTaskCompletionException extends IllegalStateException {

  private DuplicateTaskCompletionException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  /**
   * Creates a {@code DuplicateTaskCompletionException} based a given (completed) {@link Task}. If
   * the Task wasn't completed, returns a regular {@link IllegalStateException} instead.
   */
  public static IllegalStateException create(Task<?> task) {
    // The exception is returned, not thrown, so callers can write "throw create(task)" in either
    // case.
    if (!task.isComplete()) {
      return new IllegalStateException(
          "DuplicateTaskCompletionException can only be created from completed Task.");
    }
    final String detail;
    // A failure takes precedence over success or cancellation, and it becomes the cause (null
    // otherwise).
    final Exception exception = task.getException();
    if (exception != null) {
      detail = "failure";
    } else if (task.isSuccessful()) {
      // A result of 42 gives "Complete with: result 42".
      detail = "result " + task.getResult();
    } else if (task.isCanceled()) {
      detail = "cancellation";
    } else {
      detail = "unknown issue";
    }
    return new DuplicateTaskCompletionException("Complete with: " + detail, exception);
  }
}
