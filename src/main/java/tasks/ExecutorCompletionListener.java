/*
 * Adapts an OnCompleteListener to the CompletionHandler queue: onComplete checks the listener
 * under the lock and, if one is set, posts a ListenerNotifier to the executor, which calls the
 * listener on the executor's thread.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Completion handler that runs a listener on an {@link Executor}, skipping it when no listener
 * is set.
 */
final class ExecutorCompletionListener implements CompletionHandler {

    private final Object lock = new Object();

    private final Executor executor;

    @GuardedBy("lock")
    @Nullable
    private OnCompleteListener listener;

    public ExecutorCompletionListener(
            Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These static accessors let ListenerNotifier reach the listener and lock from inside the
     * posted runnable.
     */
    static OnCompleteListener getListener(ExecutorCompletionListener completionListener) {
        return completionListener.listener;
    }

    static Object getLock(ExecutorCompletionListener completionListener) {
        return completionListener.lock;
    }

    @Override
    public final void onComplete(Task task) {
        // This check only decides whether to post; ListenerNotifier checks the listener again
        // under the same lock before calling it.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new ListenerNotifier(this, task));
    }
}
