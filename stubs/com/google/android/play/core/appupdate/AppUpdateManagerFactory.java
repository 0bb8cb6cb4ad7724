package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for the app store's in-app update service, which this build cannot reach: it creates
 * an {@link AppUpdateManager} that always reports that no update is available.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
