package tasks;

/**
 * A listener that's called when a {@link Task} completes successfully.
 */
public interface OnSuccessListener<TResult> {

  /**
   * Called when the {@link Task} completes successfully, with its result.
   */
  void onSuccess(TResult result);
}
