/*
 * Runnable posted by SuccessCallbackDispatcher that passes the task's result, not the task itself,
 * to the owner's OnSuccessListener.
 */
package tasks;

final class ResultNotifier implements Runnable {
    final SuccessCallbackDispatcher owner;
    final Task task;
    ResultNotifier(SuccessCallbackDispatcher successCallbackDispatcher, Task task) {
        this.owner = successCallbackDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener is checked again under the owner's lock, and the lock is held while
        // onSuccess runs.
        synchronized (SuccessCallbackDispatcher.getLock(this.owner)) {
            if (SuccessCallbackDispatcher.getListener(this.owner) != null) {
                SuccessCallbackDispatcher.getListener(this.owner).onSuccess(task.getResult());
            }
        }
    }
}
