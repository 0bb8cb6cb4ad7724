/*
 * Robolectric tests that drive the editor activity through saving, save-as, a new document, the
 * Back key, the recent-files list, reopening the last file, restoring a session after trimmed
 * memory, content-URI documents, storage-access requests and the crash handler. Before each test,
 * setUp hands a fresh temporary folder to useStorage, writes notes.txt in windows-1251 there,
 * turns the "recent" setting on and starts the activity. The statically imported helpers
 * (openFile, press, drawer, settle, startMain, startNext, returnResult) carry out the steps. Some
 * settings are read only when the activity starts. Tests that change one of these destroy the
 * activity, commit the setting and start it again.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nortazo.igorsoft.simpleeditorfree.AppTestSupport.*;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.nortazo.igorsoft.simpleeditorfree.openfile.OpenActivity;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {

    /**
     * A new folder is made for each test, so files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File root;
    /**
     * Controller of the activity under test. Tests that need a fresh start replace it after
     * pause().stop().destroy(), and every helper below reads views from its current activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        root = storage.getRoot();
        useStorage(root);
        // The file is written in windows-1251 so that later byte-level reads can show whether
        // saving keeps the file's own code page.
        Files.write(new File(root, "notes.txt").toPath(), "Первая строка\n".getBytes(Charset.forName("windows-1251")));
        // commit() rather than apply(), so the setting is stored before startMain creates the
        // activity that reads it.
        settings().edit().putBoolean("recent", true).commit();
        main = startMain(null);
    }

    /**
     * Looks the field up again on each call, so it stays correct after main is replaced by a new
     * start.
     */
    private EditText editor() {
        return main.get().findViewById(R.id.editText);
    }

    /**
     * The toolbar title as a string. A leading "*" marks unsaved changes, as the assertions below
     * rely on.
     */
    private String title() {
        return String.valueOf(((Toolbar) main.get().findViewById(R.id.toolbarActivityMain)).getTitle());
    }

    /**
     * Passes the toolbar's own menu item to the activity's handler, then calls settle(300) before
     * any assertion runs.
     */
    private void toolbarMenu(int itemId) {
        Toolbar toolbar = main.get().findViewById(R.id.toolbarActivityMain);
        main.get().onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        settle(300);
    }

    /**
     * Opens a file by name and answers the dialog that follows with its positive button.
     */
    private void open(String name) {
        openFile(main, name, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads the raw bytes and decodes them with the given code page, so a save in the wrong
     * encoding shows up as different text.
     */
    private String read(String name, String codePage) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), codePage);
    }

    @Test
    public void saveWritesBackInTheFilesCodePageAndClearsTheMark() throws Exception {
        open("notes.txt");
        // Appending to the editor's text counts as a change, so the title gains "*" before
        // anything is saved.
        editor().getText().append("Вторая\n");
        assertEquals("*notes.txt", title());
        toolbarMenu(R.id.menuToolbarTopSave);
        // Save writes the text back in windows-1251, with the new line after the file's original
        // one.
        assertEquals("Первая строка\nВторая\n", read("notes.txt", "windows-1251"));
        assertEquals("notes.txt", title());

        editor().getText().append("x");
        // The drawer's save item writes the same way as the toolbar's.
        drawer(main.get(), R.id.menuFileActionsSave);
        assertEquals("Первая строка\nВторая\nx", read("notes.txt", "windows-1251"));

        // A write that fails is reported and keeps the change mark.
        File notes = new File(root, "notes.txt");
        notes.delete();
        // The file becomes a symbolic link to /dev/full, where every write fails with "no space
        // left on device", so opening succeeds but writing fails.
        Files.createSymbolicLink(notes.toPath(), new File("/dev/full").toPath());
        editor().getText().append("y");
        toolbarMenu(R.id.menuToolbarTopSave);
        assertEquals("*notes.txt", title());
        // The toast carries the error message of the failed write.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NO SPACE LEFT"));
    }

    @Test
    public void untitledSaveGoesToTheBrowserAndLockedSaveRefuses() {
        // No file is open, so the text is untitled.
        editor().getText().append("new text");
        toolbarMenu(R.id.menuToolbarTopSave);
        // An untitled text cannot be saved in place, so Save starts the file browser with the
        // "mode" extra set to 1.
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OpenActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1, browser.getIntExtra("mode", -1));

        // While the static busy flag is set, Save only shows a toast.
        MainActivity.busy = true;
        toolbarMenu(R.id.menuToolbarTopSave);
        assertEquals("Not available now", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so null here means nothing was
        // started after the browser taken above.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void saveAsWritesTheChosenNameAndCodePageAndAsksBeforeOverwriting() throws Exception {
        // Restarted so that the "extension default" setting committed next is read at start.
        main.pause().stop().destroy();
        settings().edit().putString("extension default", "txt").commit();
        main = startMain(null);
        editor().getText().append("Привет");
        drawer(main.get(), R.id.menuFileActionsSaveAs);
        ActivityController<OpenActivity> browser = startNext(main.get(), OpenActivity.class);
        browser.get().findViewById(R.id.Button_fm_save).performClick();
        settle(100);
        EditText name = dialog().findViewById(R.id.dialogFileSaveFileName);
        EditText extension = dialog().findViewById(R.id.dialogFileSaveFileExtension);
        // The extension field is filled in from the "extension default" setting.
        assertEquals("txt", extension.getText().toString());
        name.setText("notes");
        android.widget.Spinner codePages = dialog().findViewById(R.id.dialogFileSaveCharsetSpinner);
        // The item is chosen by its text, not by a fixed position, so a different order of code
        // pages in the spinner does not break the test.
        for (int i = 0; i < codePages.getCount(); i++) {
            if ("windows-1251".equals(codePages.getItemAtPosition(i))) codePages.setSelection(i);
        }
        settle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        // The browser's result goes back to the editor, which then saves.
        returnResult(browser.get(), main, 19);

        // notes.txt already exists, so a dialog titled "Save" asks before overwriting it.
        assertEquals("Save", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative answer keeps the old file and writes a new one whose name adds an 8-digit
        // and a 6-digit group, which the filter below matches.
        press(DialogInterface.BUTTON_NEGATIVE);
        File[] saved = root.listFiles((dir, file) -> file.matches("notes_\\d{8}_\\d{6}\\.txt"));
        assertEquals(1, saved.length);
        // Comparing bytes shows that the new file was written in the code page chosen in the
        // dialog.
        assertArrayEquals("Привет".getBytes(Charset.forName("windows-1251")), Files.readAllBytes(saved[0].toPath()));
        // The existing file keeps its original content.
        assertEquals("Первая строка\n", read("notes.txt", "windows-1251"));
    }

    @Test
    public void newAsksToDiscardChangesThenGivesAnEmptyUntitledEditor() {
        open("notes.txt");
        editor().getText().append("changed");
        drawer(main.get(), R.id.menuFileActionsNew);
        // The text has changed, so New asks before discarding it.
        assertNotNull(dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", editor().getText().toString());
        // After the positive answer, the editor is empty and the title is the plain default one,
        // with no "*".
        assertEquals("Simple Editor", title());
    }

    @Test
    public void backClosesTheDrawerAsksForChangesAndExitsOnASecondPress() {
        androidx.drawerlayout.widget.DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(android.view.Gravity.START, false);
        // Closing the drawer does animate, so the loop below keeps calling computeScroll and
        // settle until it has slid shut.
        main.get().onBackPressed();
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            settle(20);
        }
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        // With the drawer closed, the first Back only warns.
        main.get().onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().isFinishing());
        // A second Back finishes the activity.
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());

        main = startMain(null);
        editor().getText().append("changed");
        // With unsaved text, Back asks instead of warning.
        main.get().onBackPressed();
        assertEquals("The text has changed. Save it before closing?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative answer closes the activity without saving.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void recentListKeepsOpenedFilesAndRemovesTheSelectedOnes() throws Exception {
        drawer(main.get(), R.id.menuFileActionsRecent);
        // Nothing has been opened yet, so the list is empty and only a toast appears.
        assertEquals("The list of recent files is empty", ShadowToast.getTextOfLatestToast());
        Files.write(new File(root, "other.txt").toPath(), "other".getBytes("UTF-8"));
        open("notes.txt");
        open("other.txt");
        drawer(main.get(), R.id.menuFileActionsRecent);
        GridView grid = dialog().findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 holds the newest entry, so other.txt, opened last, comes first.
        View newest = grid.getAdapter().getView(0, null, grid);
        assertEquals("other.txt", ((TextView) newest.findViewById(R.id.recentFileName)).getText().toString());

        // Position 1 is the older notes.txt. Tapping it and confirming opens it.
        grid.performItemClick(null, 1, 1);
        settle(300);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Первая строка\n", editor().getText().toString());

        drawer(main.get(), R.id.menuFileActionsRecent);
        grid = dialog().findViewById(R.id.gridView);
        // notes.txt was just reopened, so it is now at 0 and other.txt is at 1. Checking the box
        // on other.txt and pressing negative drops that entry from the file "recent" in the app's
        // files directory.
        View row = grid.getAdapter().getView(1, null, grid);
        ((android.widget.CheckBox) row.findViewById(R.id.recentFileRemove)).setChecked(true);
        press(DialogInterface.BUTTON_NEGATIVE);
        String recent = new String(Files.readAllBytes(new File(main.get().getFilesDir(), "recent").toPath()), "UTF-8");
        assertTrue(recent.contains("notes.txt"));
        assertFalse(recent.contains("other.txt"));

        // An entry marked above the tapped one is removed, and the tapped one still opens.
        open("other.txt");
        // other.txt is opened again, so the list now holds other.txt at 0 and notes.txt at 1.
        drawer(main.get(), R.id.menuFileActionsRecent);
        grid = dialog().findViewById(R.id.gridView);
        row = grid.getAdapter().getView(0, null, grid);
        ((android.widget.CheckBox) row.findViewById(R.id.recentFileRemove)).setChecked(true);
        grid.performItemClick(null, 1, 1);
        settle(300);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Первая строка\n", editor().getText().toString());
    }

    @Test
    public void recentListShowsAtStartWhenAsked() {
        open("notes.txt");
        main.pause().stop().destroy();
        // The setting is committed after the activity is destroyed, so the next start reads it and
        // opens with the "Recent files" dialog. notes.txt, opened above, gives the list an entry.
        settings().edit().putBoolean("view recent files list", true).commit();
        main = startMain(null);
        assertEquals("Recent files", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void lastFileReopensAtTheNextStart() {
        main.pause().stop().destroy();
        // With this setting on, the last file and its cursor are kept for the next start.
        settings().edit().putBoolean("recent file flag", true).commit();
        main = startMain(null);
        open("notes.txt");
        // The caret is put at offset 3, which must come back after the restart.
        editor().setSelection(3);
        // Two Back presses leave the editor, because the first one only warns.
        main.get().onBackPressed();
        main.get().onBackPressed();
        main.pause().stop().destroy();
        main = startMain(null);
        assertEquals("Первая строка\n", editor().getText().toString());
        assertEquals(3, editor().getSelectionEnd());

        main.pause().stop().destroy();
        // A stored code page name that no Charset supports makes the start show "Unsupported code
        // page".
        settings().edit().putString("recent file code page", "x-no-such-code-page").commit();
        main = startMain(null);
        assertEquals("Unsupported code page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimmedMemorySavesTheSessionThatTheNextStartRestoresWithItsUndo() {
        editor().getText().append("one");
        editor().getText().append(" two");
        // TRIM_MEMORY_UI_HIDDEN saves both the text and its undo history.
        main.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        main.pause().stop().destroy();
        main = startMain(null);
        assertEquals("one two", editor().getText().toString());
        // Each append was one undo step, so one undo removes " two" and leaves "one".
        main.get().findViewById(R.id.buttonUndo).performClick();
        assertEquals("one", editor().getText().toString());

        // After resuming, the saved buffer no longer holds "MAIN_FileName", so the following start
        // opens with an empty editor.
        main.pause().resume();
        settle(100);
        assertFalse(main.get().getSharedPreferences("savedBuffer", Activity.MODE_PRIVATE).contains("MAIN_FileName"));
        main.pause().stop().destroy();
        main = startMain(null);
        assertEquals("", editor().getText().toString());
    }

    @Test
    public void contentDocumentIsReadAndWrittenThroughItsUri() throws Exception {
        File document = new File(root, "shared.txt");
        Files.write(document.toPath(), "from another app".getBytes("UTF-8"));
        // The folder is set before setupContentProvider, because the provider reads it on every
        // call.
        SharedFiles.folder = root;
        // Registers the provider under the authority used in the URI below.
        org.robolectric.Robolectric.setupContentProvider(SharedFiles.class, "ru.example.files");
        Uri uri = Uri.parse("content://ru.example.files/shared.txt");
        // Like many content streams, this one gives fewer bytes a read than available() reports.
        shadowOf(main.get().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new java.io.ByteArrayInputStream("from another app".getBytes(Charset.forName("UTF-8"))) {
                    @Override
                    public synchronized int read(byte[] buffer, int offset, int length) {
                        // The stream gives at most 4 bytes per call. "from another app" is 16
                        // bytes, so reading it takes four calls, and a reader that stopped after
                        // the first short read would get only "from".
                        return super.read(buffer, offset, Math.min(length, 4));
                    }
                });
        main.get().finish();
        main = startMain(new Intent(Intent.ACTION_VIEW, uri));
        // The positive button confirms opening the document.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("from another app", editor().getText().toString());

        editor().getText().append(", edited");
        toolbarMenu(R.id.menuToolbarTopSave);
        // The saved text arrives in shared.txt in the provider's folder, so the write went through
        // the URI.
        assertEquals("from another app, edited", read("shared.txt", "UTF-8"));
    }

    @Test
    public void refusedWriteAsksForAccessToTheStorage() throws Exception {
        // Writes to this file are refused whatever the permissions, so the save is certain to
        // fail.
        File refused = new File("/sys/kernel/notes"); // refused for writing even to root

        android.os.storage.StorageManager storageManager = main.get().getSystemService(android.os.storage.StorageManager.class);
        // Adds a mounted, removable volume rooted at /sys, so the refused file lies on removable
        // storage.
        shadowOf(storageManager).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("card",
                new File("/sys"), "Card", android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                .setFsUuid("1234-ABCD").setIsRemovable(true).build());
        main.get().finish();
        main = startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(refused)));
        press(DialogInterface.BUTTON_POSITIVE);
        editor().getText().append("x");
        toolbarMenu(R.id.menuToolbarTopSave);
        // The failed write leads to a dialog about access to the storage.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("To write to this storage"));
        // Accepting starts ACTION_OPEN_DOCUMENT_TREE for a result with request code 4020.
        press(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(4020, request.requestCode);
    }

    /** Another app's provider that shares the files of a folder by name. */
    public static class SharedFiles extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. The test sets the folder before
         * registering the provider.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-row cursor with display name and size, for the file named by the URI's last
            // path segment. For a missing file, File.length() gives 0.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            File file = new File(folder, uri.getLastPathSegment());
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the same file with the mode string parsed, so reads and writes both reach the
            // folder. A file that cannot be opened throws FileNotFoundException.
            return android.os.ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // No rows are ever inserted, deleted or updated.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void crashHandlerSwallowsAndFlagsOutOfMemory() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // At start the app has installed its own default handler.
        assertTrue(handler.getClass().getName().endsWith("CrashHandler"));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken");
        });
        thread.start();
        // join returns normally, so the handler swallowed the exception instead of ending the
        // process.
        thread.join();
        // Even an IllegalStateException sets the activity's outOfMemory flag.
        assertTrue(main.get().outOfMemory);
        open("notes.txt");
        // With that flag set, opening a file only shows "Not enough memory".
        assertEquals("Not enough memory", ShadowToast.getTextOfLatestToast());

        // On the UI thread the exception goes on to the handler that was there before.
        java.util.List<Throwable> passedOn = new java.util.ArrayList<>();
        // The recorder is installed before the restart, so the handler the new activity installs
        // has it as the previous one.
        Thread.setDefaultUncaughtExceptionHandler((failed, exception) -> passedOn.add(exception));
        main.pause().stop().destroy();
        main = startMain(null);
        RuntimeException failure = new RuntimeException("on the UI thread");
        // Called on the test's own thread, which Robolectric runs as the main thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), failure);
        // The original handler is restored before the assertion, so a failed assertion cannot
        // leave the recorder installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The failure is passed on exactly once.
        assertEquals(java.util.Collections.singletonList(failure), passedOn);
    }
}
