/*
 * Tests for the file browser activity opened from MainActivity's drawer, and for how a chosen file
 * comes back into the editor. setUp writes a small tree into a temporary storage root (notes.txt,
 * a 3000-byte big.log, a docs folder holding inner.txt, and an empty folder) and turns on the
 * recent-files setting before starting the main activity. The helpers lay out the browser's list
 * at a fixed size, read its adapter rows as maps keyed FileName, FileIcon, FileSize and FileDate,
 * and tap or long-press a row found by name. Tests cover listing, sorting, filtering, the storage
 * menu, code page detection, view mode, creating, renaming and deleting, and cancelling.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nortazo.igorsoft.simpleeditorfree.AppTestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
public class OpenFilesTest {

    /**
     * Written in windows-1251 by the test that uses it; after opening, the editor must hold
     * exactly this text.
     */
    private static final String RUSSIAN = "В начале было слово, и слово было у бога. Мы долго шли по лесу, пока не "
            + "увидели небольшую деревню на берегу реки. Жители встретили нас приветливо и предложили отдохнуть.";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File root;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        root = storage.getRoot();
        useStorage(root);
        // 11 + 1 + 11 + 1 = 24 bytes, shown as "24 B".
        write("notes.txt", "Hello world\nsecond line\n".getBytes("UTF-8"));
        // 3000 bytes, shown as 3000 / 1024 = 2.93 KB.
        write("big.log", new byte[3000]);
        new File(root, "docs").mkdir();
        write("docs/inner.txt", "inner".getBytes("UTF-8"));
        new File(root, "empty").mkdir();
        // Written before startMain so the new activity sees it; the code page test then finds the
        // opened name in the recent file.
        settings().edit().putBoolean("recent", true).commit();
        main = startMain(null);
    }

    private File write(String name, byte[] content) throws Exception {
        File file = new File(root, name);
        // Paths are relative to the storage root; an existing file is overwritten.
        Files.write(file.toPath(), content);
        return file;
    }

    private ActivityController<OpenActivity> browserController(int drawerItem) {
        drawer(main.get(), drawerItem);
        // The drawer item launches the browser, and startNext returns a controller for that
        // started activity so tests can end its lifecycle.
        return startNext(main.get(), OpenActivity.class);
    }

    private OpenActivity browser(int drawerItem) {
        return browserController(drawerItem).get();
    }

    private static ListView list(OpenActivity browser) {
        ListView list = browser.findViewById(R.id.FileListView);
        // The list is measured and laid out at a fixed size because a ListView makes child views
        // only during layout; without this, getChildAt would have no row views for tap and
        // longPress.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(OpenActivity browser) {
        ListView list = list(browser);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((Map<String, Object>) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static List<String> names(OpenActivity browser) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : rows(browser)) {
            names.add((String) row.get("FileName"));
        }
        return names;
    }

    private static void tap(OpenActivity browser, String name) {
        ListView list = list(browser);
        // Positions come from the current names, so they stay right after the list is re-sorted or
        // the folder changes.
        int position = names(browser).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        settle(300);
    }

    private static void longPress(OpenActivity browser, String name) {
        ListView list = list(browser);
        int position = names(browser).indexOf(name);
        // The long-click listener is called directly with the row's view and position, as a real
        // long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        settle(300);
    }

    private static EditText dialogField(int index) {
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth-first in view order, so in the rename dialog index 0 is the
        // name and index 1 the extension.
        collect(dialog().getWindow().getDecorView(), fields);
        return fields.get(index);
    }

    private static void collect(View view, List<EditText> fields) {
        // An EditText is taken as it is; only ViewGroups are descended into.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /**
     * Read as a plain TextView, since only its text and key listener are checked here.
     */
    private TextView editor() {
        return main.get().findViewById(R.id.editText);
    }

    private String title() {
        return String.valueOf(((Toolbar) main.get().findViewById(R.id.toolbarActivityMain)).getTitle());
    }

    @Test
    public void browsesFoldersFirstWithIconsDatesAndSizes() {
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        List<Map<String, Object>> rows = rows(browser);
        // Two folders and two files: the folder icons at rows 0 and 1 show folders are listed
        // first.
        assertEquals(4, rows.size());
        assertEquals(R.drawable.ic_ext_folder, rows.get(0).get("FileIcon"));
        assertEquals(R.drawable.ic_ext_folder, rows.get(1).get("FileIcon"));
        Map<String, Object> notes = rows.get(names(browser).indexOf("notes.txt"));
        assertEquals(R.drawable.ic_ext_txt, notes.get("FileIcon"));
        assertEquals("24 B", notes.get("FileSize"));
        // Dates use the form dd.MM.yyyy HH:mm.
        assertTrue(((String) notes.get("FileDate")).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals("2.93 KB", rows.get(names(browser).indexOf("big.log")).get("FileSize"));

        tap(browser, "docs");
        // A subfolder lists ".." first, and the path field shows it relative to the storage root
        // as "/docs".
        assertEquals(List.of("..", "inner.txt"), names(browser));
        assertEquals("/docs", ((TextView) browser.findViewById(R.id.CurDir)).getText().toString());
        tap(browser, "..");
        assertEquals(4, names(browser).size());

        tap(browser, "empty");
        // An empty folder still lists "..", so there is always a way back; the path popup offers
        // "/" to return to the root.
        assertEquals(List.of(".."), names(browser));
        browser.findViewById(R.id.CurDir).performClick();
        popup("/");
        assertEquals(4, names(browser).size());
    }

    @Test
    public void sortsByTheChosenKeyReversesOnLongPressAndKeepsTheChoice() {
        ActivityController<OpenActivity> controller = browserController(R.id.menuFileActionsOpen);
        OpenActivity browser = controller.get();
        browser.findViewById(R.id.buttonOpenSort).performClick();
        popup("By size");
        // subList(2, 4) skips the two folders; by size, big.log (3000 B) comes before notes.txt
        // (24 B).
        assertEquals(List.of("big.log", "notes.txt"), names(browser).subList(2, 4));
        // A long press reverses the order and stores the choice as "sort to length" in the
        // browser's own preferences.
        browser.findViewById(R.id.buttonOpenSort).performLongClick();
        settle(100);
        assertEquals(List.of("notes.txt", "big.log"), names(browser).subList(2, 4));
        assertTrue(browser.getSharedPreferences("app_fm_settings", Activity.MODE_PRIVATE).getBoolean("sort to length", false));

        // The browser is destroyed and opened again, so the order below can only come from the
        // stored setting.
        controller.pause().stop().destroy();
        OpenActivity again = browser(R.id.menuFileActionsOpen);
        assertEquals(List.of("notes.txt", "big.log"), names(again).subList(2, 4));
    }

    @Test
    public void filterKeepsOneExtensionUntilCleared() {
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        browser.findViewById(R.id.buttonOpenFilter).performClick();
        settle(100);
        dialogField(0).setText("log");
        press(DialogInterface.BUTTON_POSITIVE);
        // Folders stay listed, so only the rows after the first two are filtered: "log" leaves
        // just big.log.
        assertEquals(List.of("big.log"), names(browser).subList(2, names(browser).size()));

        browser.findViewById(R.id.buttonOpenFilter).performClick();
        settle(100);
        // The negative button clears the filter, bringing back all four rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, names(browser).size());
    }

    @Test
    public void storageMenuOffersOnlyTheStoragesThatExist() {
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        Menu menu = ((Toolbar) browser.findViewById(R.id.toolbarActivityOpen)).getMenu();
        // The toolbar menu is passed to onMenuOpened, which is where storage items are dropped;
        // here only the external storage item is left.
        browser.onMenuOpened(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.menu_File_ext));
        assertNull(menu.findItem(R.id.menu_File_root));
        assertNull(menu.findItem(R.id.menu_File_microSD));
        assertNull(menu.findItem(R.id.menu_File_usb));
    }

    @Test
    public void openedFileLoadsWithItsDetectedCodePage() throws Exception {
        write("russian.txt", RUSSIAN.getBytes(Charset.forName("windows-1251")));
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        tap(browser, "russian.txt");
        // The detected code page is preselected in the open dialog's spinner.
        assertEquals("windows-1251", String.valueOf(((android.widget.Spinner)
                dialog().findViewById(R.id.dialogFileOpenCharsetSpinner)).getSelectedItem()));
        // Turning on preview shows the start of the file decoded with that page.
        dialog().findViewById(R.id.dialogFileOpenPreviewCheckBox).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.dialogFileOpenPreviewText)).getText().toString().startsWith("В начале"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the browser; returnResult then carries its result back to the main
        // activity.
        assertTrue(browser.isFinishing());
        returnResult(browser, main, 19);

        assertEquals(RUSSIAN, editor().getText().toString());
        assertEquals("russian.txt", title());
        assertEquals("Code page: windows-1251", ShadowToast.getTextOfLatestToast());
        File recent = new File(main.get().getFilesDir(), "recent");
        // The recent list is a file in the app's files directory, and it now names the opened
        // file.
        assertTrue(new String(Files.readAllBytes(recent.toPath()), "UTF-8").contains("russian.txt"));
    }

    @Test
    public void readOnlyButtonOpensInViewMode() {
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        tap(browser, "notes.txt");
        // The neutral button opens the file in view mode: MainActivity.busy is set and the editor
        // has no key listener, so it takes no typed input.
        press(DialogInterface.BUTTON_NEUTRAL);
        returnResult(browser, main, 19);
        assertEquals("Hello world\nsecond line\n", editor().getText().toString());
        assertTrue(MainActivity.busy);
        assertNull(editor().getKeyListener());
    }

    @Test
    public void unsupportedDetectedCodePageFallsBackToUtf8() throws Exception {
        write("short.txt", ("Съешь же ещё этих мягких французских булок, да выпей чаю. Широкая электрификация "
                + "южных губерний даст мощный толчок подъёму сельского хозяйства.").getBytes(Charset.forName("windows-1251")));
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        tap(browser, "short.txt");
        // The toast names the detected page and says UTF-8 is used in its place, and the spinner
        // shows UTF-8.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is not supported: UTF-8 is used"));
        assertEquals("UTF-8", String.valueOf(((android.widget.Spinner)
                dialog().findViewById(R.id.dialogFileOpenCharsetSpinner)).getSelectedItem()));
    }

    @Test
    public void hiddenPreviewOpensAtOnce() throws Exception {
        main.pause().stop().destroy();
        // Both settings are written after the old activity is destroyed and before the new one
        // starts, so the new activity reads them.
        settings().edit().putBoolean("autodetect code page", true).putBoolean("hide preview", true).commit();
        main = startMain(null);
        OpenActivity browser = browser(R.id.menuFileActionsOpen);
        tap(browser, "notes.txt");
        // The expression is null unless a dialog exists and belongs to the browser, so the
        // assertion fails only if the browser showed a dialog.
        assertNull(dialog() != null && dialog().getOwnerActivity() == browser ? dialog() : null);
        assertTrue(browser.isFinishing());
        returnResult(browser, main, 19);
        assertEquals("Hello world\nsecond line\n", editor().getText().toString());
    }

    @Test
    public void createsRenamesAndDeletesUnderTheStorageRoot() {
        // Save As opens the same browser, where folders can be created.
        OpenActivity browser = browser(R.id.menuFileActionsSaveAs);
        browser.findViewById(R.id.Button_fm_new_folder).performClick();
        settle(100);
        dialogField(0).setText("made");
        press(DialogInterface.BUTTON_POSITIVE);
        // The new folder is created under the root and the browser moves into it, hence the tap on
        // ".".
        assertTrue(new File(root, "made").isDirectory());
        tap(browser, "..");

        longPress(browser, "notes.txt");
        popup("Rename");
        dialogField(0).setText("renamed");
        // Name and extension are separate fields, joined with a dot into "renamed.md".
        dialogField(1).setText("md");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "renamed.md").exists());
        assertTrue(names(browser).contains("renamed.md"));

        longPress(browser, "big.log");
        popup("Delete");
        // Deleting asks for confirmation; once given, the file is gone from disk and from the
        // list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "big.log").exists());
        assertFalse(names(browser).contains("big.log"));
    }

    @Test
    public void newFolderWhereWritingIsRefusedAsksForTheWholePrimaryStorage() {
        main.pause().stop().destroy();
        // Storage is pointed at /sys, where writing is refused even at the top level.
        useStorage(new File("/sys")); // refuses writing even to root
        android.os.storage.StorageManager storageManager = main.get().getSystemService(android.os.storage.StorageManager.class);
        shadowOf(storageManager).resetStorageVolumeList();
        // The volume list is replaced by a single primary emulated volume at /sys, so the request
        // below names the primary volume.
        shadowOf(storageManager).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("primary", new File("/sys"),
                "Internal storage", android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build());
        main = startMain(null);
        OpenActivity browser = browser(R.id.menuFileActionsSaveAs);
        browser.findViewById(R.id.Button_fm_new_folder).performClick();
        settle(100);
        // Creating the folder fails there, so the browser asks for access to a document tree
        // instead; the initial URI is the root of the primary volume, with the colon encoded as
        // %3A.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"),
                request.getParcelableExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI));
    }

    @Test
    public void cancelReturnsToTheEditorUnchanged() {
        editor().append("kept");
        drawer(main.get(), R.id.menuFileActionsOpen);
        // With text in the editor, Open shows a dialog first; its positive button leads on to the
        // browser.
        press(DialogInterface.BUTTON_POSITIVE);
        OpenActivity browser = startNext(main.get(), OpenActivity.class).get();
        ((Toolbar) browser.findViewById(R.id.toolbarActivityOpen)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        returnResult(browser, main, 19);
        assertEquals("kept", editor().getText().toString());
    }

    @Test
    public void fileFromAnotherAppGoesThroughTheOpenDialog() throws Exception {
        // The first activity is finished and a new one is started with an ACTION_VIEW intent for
        // notes.txt.
        main.get().finish();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "notes.txt")));
        main = startMain(view);
        // The incoming file opens the same "Open file" dialog as the browser; confirming loads the
        // text and sets the title to the file name.
        assertEquals("Open file", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hello world\nsecond line\n", editor().getText().toString());
        assertEquals("notes.txt", title());
    }
}
