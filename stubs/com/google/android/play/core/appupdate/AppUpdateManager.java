package com.google.android.play.core.appupdate;

import tasks.Task;
import tasks.TaskCompletionSource;

/**
 * Stand-in for the app store's update manager: the update information it gives says that no
 * update is available.
 */
public class AppUpdateManager {

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        TaskCompletionSource<AppUpdateInfo> source = new TaskCompletionSource<>();
        source.trySetResult(new AppUpdateInfo());
        return source.getTask();
    }
}
