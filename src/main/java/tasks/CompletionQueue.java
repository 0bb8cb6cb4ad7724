package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Completion handler queue which queues and drains {@link CompletionHandler} objects.
 */
final class CompletionQueue {

    @GuardedBy("lock")
    private Queue<CompletionHandler> queue;

    /**
     * True when in the process of draining (executing) completion handlers.
     */
    @GuardedBy("lock")
    private boolean draining;

    private final Object lock = new Object();

    /**
     * Adds a completion listener to the queue.
     */
    public final void enqueue(CompletionHandler handler) {
        synchronized (lock) {
            // Created on the first enqueue; until then drain returns at once.
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(handler);
        }
    }

    /**
     * Drains any pending listeners in the queue. If another thread is actively draining, simply
     * returns.
     */
    public final void drain(Task task) {
        synchronized (lock) {
            if (queue == null || draining) {
                return;                       // Nothing to do.
            }
            // Only one thread runs handlers. A concurrent drain returns at once, and the active
            // drainer runs what it would have.
            draining = true;
        }

        // Drain loop.
        while (true) {
            CompletionHandler item;
            // Polling happens under the lock but onComplete does not, so a handler may call
            // enqueue. Handlers run in FIFO order.
            synchronized (lock) {
                item = queue.poll();
                if (item == null) {
                    // The flag is cleared under the same lock as the empty check, so anything
                    // enqueued later needs another drain call.
                    draining = false;         // Queue is empty.
                    break;
                }
            }
            item.onComplete(task);
        }
    }
}
