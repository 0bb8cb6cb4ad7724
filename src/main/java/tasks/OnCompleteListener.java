package tasks;

/**
 * A listener that's called when a {@link Task} is completed.
 */
public interface OnCompleteListener<TResult> {

  /**
   * Called when the {@link Task} completes, no matter the result.
   */
  void onComplete(Task<TResult> task);
}
