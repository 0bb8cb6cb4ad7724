package tasks;

/**
 * Represents an asynchronous operation.
 *
 * <p>{@link #addOnSuccessListener(OnSuccessListener)} adds a callback to be called when the Task is
 * successful.
 *
 * <p>{@link #addOnCompleteListener(OnCompleteListener)} adds a callback that will trigger when the
 * {@link Task} completes, successfully or not.
 */
public abstract class Task<TResult> {

  /**
   * Returns true if the {@link Task} is complete; false otherwise.
   */
  public abstract boolean isComplete();

  /**
   * Returns true if the {@link Task} has completed successfully; false otherwise.
   */
  public abstract boolean isSuccessful();

  /**
   * Returns true if the {@link Task} was canceled before it completed; false otherwise.
   */
  public abstract boolean isCanceled();

  /**
   * Gets the Result.
   *
   * @return The result.
   */
  public abstract TResult getResult();

  /**
   * Returns the {@link Exception} the Task failed with, if any.
   *
   * @return The exception.
   */
  public abstract Exception getException();

  /**
   * Adds a continuation to be called when the Task completes successfully or otherwise.
   *
   * @param onCompleteListener Listener invoked upon completion, successful or not.
   */
  public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener);

  /**
   * Adds a continuation to be called when the Task completes successfully.
   *
   * @param onSuccessListener Listener invoked upon successful completion.
   */
  public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener);
}
