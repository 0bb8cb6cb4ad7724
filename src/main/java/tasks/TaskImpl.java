/*
 * Holds a one-shot outcome under a private lock. The first of trySetResult or trySetException
 * wins, and later attempts return false. Listeners added through the public methods are wrapped to
 * dispatch on the main-thread executor and then queued. The queue is drained when the task
 * completes, and again on every add made after completion.
 */
package tasks;

import javax.annotation.concurrent.GuardedBy;

/**
 * The {@link Task} that a {@link TaskCompletionSource} controls. It completes once; its listeners
 * wait in a {@link CompletionQueue} that is drained on completion, and at once when they are
 * added to a completed task.
 */
final class TaskImpl<TResult> extends Task<TResult> {

    private final Object lock = new Object();

    private final CompletionQueue completionQueue = new CompletionQueue();

    @GuardedBy("lock")
    private boolean complete;

    @GuardedBy("lock")
    private TResult result;

    @GuardedBy("lock")
    private Exception exception;

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // Reading the result of a failed task throws an unchecked RuntimeException that
                // wraps the stored exception.
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener) {
        return addHandler(new ExecutorCompletionListener(TaskExecutors.mainThreadExecutor, onCompleteListener));
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener) {
        return addHandler(new SuccessCallbackDispatcher(TaskExecutors.mainThreadExecutor, onSuccessListener));
    }

    private Task<TResult> addHandler(CompletionHandler handler) {
        // The handler is queued before the flag is read, so a completion racing in between will
        // drain it. If the task was already complete, this call drains the queue itself.
        completionQueue.enqueue(handler);
        synchronized (lock) {
            if (!complete) {
                return this;
            }
        }
        completionQueue.drain(this);
        return this;
    }

    public boolean trySetResult(TResult value) {
        return complete(value, null);
    }

    public boolean trySetException(Exception error) {
        return complete(null, error);
    }

    /**
     * Completes the task with a result or an exception, unless it is complete already.
     */
    private boolean complete(TResult value, Exception error) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = error;
        }
        // Draining happens after the synchronized block, so listener dispatch never runs while
        // lock is held.
        completionQueue.drain(this);
        return true;
    }

    public void setException(Exception error) {
        if (!trySetException(error)) {
            // Unlike trySetException, a second completion through this method is an error.
            throw DuplicateTaskCompletionException.create(this);
        }
    }
}
