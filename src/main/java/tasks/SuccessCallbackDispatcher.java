/*
 * Adapts an OnSuccessListener to the CompletionHandler queue: it ignores unsuccessful tasks,
 * checks the listener under the lock, and posts a ResultNotifier that reads the result and calls
 * onSuccess on the executor.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Completion listener that dispatches a callback for successful completion.
 */
final class SuccessCallbackDispatcher implements CompletionHandler {

    private final Object lock = new Object();

    private final Executor executor;

    @GuardedBy("lock")
    @Nullable
    private OnSuccessListener listener;

    public SuccessCallbackDispatcher(
            Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These static accessors give ResultNotifier the listener and lock from inside the posted
     * runnable.
     */
    static OnSuccessListener getListener(SuccessCallbackDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(SuccessCallbackDispatcher dispatcher) {
        return dispatcher.lock;
    }

    @Override
    public final void onComplete(Task task) {
        // Unsuccessful tasks stop here, before the lock is taken, so no ResultNotifier is created
        // and getResult is not read for them.
        if (!task.isSuccessful()) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new ResultNotifier(this, task));
    }
}
