package tasks;

/**
 * Handler for completion events on a {@link Task}.
 */
interface CompletionHandler<TResult> {

  /**
   * Called on {@link Task} completion.
   */
  void onComplete(Task task);
}
