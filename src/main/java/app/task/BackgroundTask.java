/*
 * Runs runInBackground on a new worker thread and, once it returns, posts onFinished to the host
 * activity's UI thread; with no activity attached, execute does nothing.
 */
package app.task;

import base.HostActivity;

public abstract class BackgroundTask<C> {

    private final HostActivity activity;

    public BackgroundTask(C context) {
        // A non-null context must be a HostActivity, otherwise the cast throws ClassCastException.
        activity = (context == null) ? null : (HostActivity) context;
    }

    public abstract void runInBackground();

    public abstract void onFinished();

    private void runAsync() {
        if (activity != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runInBackground();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFinished();
                        }
                    });
                }
            }).start();
        }
    }

    public void execute() {
        runAsync();
    }

    public boolean isAttached() {
        return activity != null;
    }
}
