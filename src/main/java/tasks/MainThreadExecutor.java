package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import handler.MainThreadHandler;

/**
 * Executor which posts tasks to a handler on the main looper.
 */
final class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor() {
        // Bound to the main looper, so commands run on the main thread whichever thread calls
        // execute.
        handler = new MainThreadHandler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable command) {
        // Posting is asynchronous, so execute returns before the command runs.
        handler.post(command);
    }
}
