package tasks;

import java.util.concurrent.Executor;

/**
 * Executor which runs each command at once on the calling thread.
 */
final class DirectExecutor implements Executor {

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
