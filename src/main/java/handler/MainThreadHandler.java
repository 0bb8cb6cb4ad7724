package handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the looper it is given (the main looper, for MainThreadExecutor).
 */
public class MainThreadHandler extends Handler {

    public MainThreadHandler(Looper looper) {
        super(looper);
    }
}
