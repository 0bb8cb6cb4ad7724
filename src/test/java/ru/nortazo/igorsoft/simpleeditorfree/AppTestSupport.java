/*
 * Static helpers that the UI tests chain together to act as a user on MainActivity and the
 * activities it starts. useStorage gives each test a fresh simulated process: mounted primary
 * storage at a folder, and the non-final statics of MainActivity and SearchableEditText restored
 * to their recorded values. Each action ends with settle, which runs the main looper in 50 ms
 * steps with real sleeps, so work posted back by background threads is handled before the next
 * step. openFile strings the drawer, dialog, browser and result helpers together in the order a
 * user and the framework would.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import app.editor2.SearchableEditText;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import ru.nortazo.igorsoft.simpleeditorfree.openfile.OpenActivity;

/**
 * Drives the app as a user would: the device's storage, the start, drawer items, dialogs, popups.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Recorded on the first useStorage call that finds this null; every later call writes these
     * values back.
     */
    private static Map<Field, Object> initialState;

    /**
     * A new process for the app: its static state as it was at the first start, and a mounted
     * external storage at the given folder.
     */
    static void useStorage(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getPath());
        // Both the Environment view and the StorageManager volume list are set, so code reading
        // either one finds the same mounted primary volume at root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Volumes left from an earlier test are dropped first, so only this root is listed.
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        try {
            if (initialState == null) {
                initialState = new HashMap<>();
                for (Class<?> type : new Class<?>[] {MainActivity.class, SearchableEditText.class}) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            Object value = field.get(null);
                            // Lists are copied, so later changes the app makes to the live list do
                            // not alter the recorded start state. Other values are kept as they
                            // are.
                            initialState.put(field, value instanceof List ? new ArrayList<>((List<?>) value) : value);
                        }
                    }
                }
            } else {
                for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
                    Object value = entry.getValue();
                    // A fresh copy is made on every restore, so one test's additions never reach
                    // the saved list used by the next test.
                    entry.getKey().set(null, value instanceof List ? new ArrayList<>((List<?>) value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            // An access failure fails the test rather than leaving the statics partly reset.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, also for work that timers and threads post to it within the time. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // idleFor advances the simulated clock by 50 ms, so delayed posts and timers fall due.
            // The real sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> startMain(Intent intent) {
        // setup takes the activity through create, start, resume and visible; the settle
        // afterwards lets the app's start-up work finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(1000);
        return controller;
    }

    /** The app's settings file, as MainActivity and SettingsActivity keep it. */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Activity.MODE_PRIVATE);
    }

    static void drawer(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Calls the activity's own item handler, as a tap in the drawer would, without opening the
        // drawer view.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        settle(100);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // Reads the intent the activity started most recently and passes it on to the new
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle(200);
        return controller;
    }

    /** Hands the finished activity's result back to the one that started it, which then resumes. */
    static void returnResult(Activity finished, ActivityController<? extends Activity> caller, int requestCode) {
        // Pausing first and resuming after the result matches the order in which Android delivers
        // an activity result.
        caller.pause();
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        caller.resume();
        settle(1200);
    }

    /**
     * Opens a file of the storage root as a user does: drawer, Open (discarding changes when
     * asked), a tap on its row in the browser, then the given button of the open dialog (none: 0).
     */
    static void openFile(ActivityController<MainActivity> main, String name, int dialogButton) {
        drawer(main.get(), R.id.menuFileActionsOpen);
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        ActivityController<OpenActivity> browser = startNext(main.get(), OpenActivity.class);
        ListView list = browser.get().findViewById(R.id.FileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are the maps that a SimpleAdapter reads, and "FileName" is the key that
            // FileEntry fills. Every row carrying that name gets clicked.
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("FileName"))) {
                list.performItemClick(null, i, i);
            }
        }
        settle(200);
        if (dialogButton != 0) press(dialogButton);
        returnResult(browser.get(), main, 19);
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed dialog or one of another kind gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void press(int whichButton) {
        // A showing alert is required: with none, dialog() returns null and this call fails.
        dialog().getButton(whichButton).performClick();
        settle(1000);
    }

    /** Taps the item with this title in the popup menu that shows last. */
    static void popup(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list may sit inside wrapper views, so the content tree is searched for it.
        ListView list = findList(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                window.dismiss();
                settle(300);
                return;
            }
        }
        // An unmatched title fails the test, and the message names the missing title.
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        // Depth-first search: the first ListView in child order wins, and a tree without one gives
        // null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
