/*
 * Runnable built by ExecutorCompletionListener that hands the completed task to the owner's
 * listener on the executor's thread.
 */
package tasks;

/**
 * Notifies the task listener.
 */
final class ListenerNotifier implements Runnable {
    final ExecutorCompletionListener owner;
    final Task task;
    ListenerNotifier(ExecutorCompletionListener completionListener, Task task) {
        this.owner = completionListener;
        this.task = task;
    }
    @Override
    public final void run() {
        // The owner's lock is held during the callback, so the null check and the call see the
        // same listener.
        synchronized (ExecutorCompletionListener.getLock(this.owner)) {
            if (ExecutorCompletionListener.getListener(this.owner) != null) {
                ExecutorCompletionListener.getListener(this.owner).onComplete(this.task);
            }
        }
    }
}
