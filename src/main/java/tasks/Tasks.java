package tasks;

/**
 * Methods for interacting with instances of {@code Task}.
 */
public final class Tasks {

    /**
     * Creates a {@code Task} that has completed with the given exception.
     *
     * @param exception completing exception
     */
    public static <TResult> Task<TResult> forException(Exception exception) {
        // The task is failed before it is returned, so callers never receive it pending.
        TaskImpl<TResult> task = new TaskImpl<>();
        task.setException(exception);
        return task;
    }
}
