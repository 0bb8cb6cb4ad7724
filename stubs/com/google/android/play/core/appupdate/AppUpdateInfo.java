package com.google.android.play.core.appupdate;

/**
 * Stand-in for the app store's update information: no update is available (1) and no update
 * type is allowed.
 */
public class AppUpdateInfo {

    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
