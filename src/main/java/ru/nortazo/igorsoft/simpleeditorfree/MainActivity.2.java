package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.task.BackgroundTask;
import app.task.FileUtils;
import app.editor.EditorScrollView;

/**
 * Editor state lives in static fields, so it outlives a recreated activity within the same
 * process. saveState and restoreState carry it across a process restart.
 */
public class MainActivity extends HostActivity implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {
    private static final String EDIT_FONT_FAMILY = "EDIT_FontFamily";
    private static final String EDIT_FONT_SIZE = "EDIT_FontSize";
    private static final String EDIT_FONT_STYLE = "EDIT_FontStyle";
    private static final String EDIT_IS_TEXT_CHANGED = "EDIT_isTextChanged";
    private static final String EDIT_CHANGE_COUNTER = "EDIT_ChangeCounter";
    private static final String EDIT_POS_TEXT = "EDIT_PosText";
    private static final String EDIT_NEW_COUNT_TEXT = "EDIT_NewCountText";
    private static final String EDIT_CHANGE_COUNTER_ALL = "EDIT_ChangeCounterAll";
    private static final String EDIT_CURSOR_POS_TEXT = "EDIT_CursorPosText";
    private static final String EDIT_IS_READ_ONLY_ONE_FILE = "EDIT_isReadOnlyOneFile";
    private static final String EDIT_IS_BIG_FILE = "EDIT_isBigFile";
    private static final String EDIT_START_INDEX_FILE = "EDIT_StartIndexFile";
    private static final String EDIT_END_INDEX_FILE = "EDIT_EndIndexFile";
    private static final String EDIT_END_FILE = "EDIT_EndFile";
    private static final String DIR_REVERT_FILE = "savedBufferRevert";
    private static final String SAVED_BUFFER_NAME = "savedBuffer";
    private static final String MAIN_FILE_NAME_TEXT = "MAIN_FileName";
    private static final String MAIN_URI_FILE_NAME_TEXT = "MAIN_UriFileName";
    private static final String DIR_STRING_FILE = "savedBufferString";

    private static final String MAIN_CODE_PAGE_TEXT = "MAIN_CodePage";

    final int rateThreshold;

    //settings
    private static int fontSize = 15;
    private static int fontStyle;
    private static String fontFamily = "monospace";
    private static String defaultExtension = "";
    private static int padding = 20;

    private static long lastBackPressTime;
    private static int startCount;
    public static boolean isBigFile;
    public static boolean fileChanged;
    private static boolean hasNewFile;

    public static String codePage = "UTF-8";
    private static String recentFileName = "";
    private boolean isSearching = false;
    private boolean darkTheme = false;
    boolean stateRestored = false;
    public static boolean busy;
    static boolean readOnly;
    static boolean showRecent;
    private int orientation;

    final String[] charsetNames;

    SearchableEditText editor;
    boolean outOfMemory;

    Toolbar toolbar;
    AppCompatTextView statusText;

    ImportTask importTask;

    final int initialDelay;
    final String initialLanguage;

    private String fileText;

    private boolean isSaveAsPending;
    private Uri pendingUri;

    boolean isSaving = false;
    private byte[] cachedBytes;

    private boolean exitRequested2;

    //FULL PATH FOR FILES
    public static String filePath = "";
    static String currentFilePath = "";
    static Uri currentUri;

    int cursorPosition;


    //after cursor movement execute scrollTo
    final void scheduleScrollTo(int cursorPos) {
        if (!busy && !readOnly) {
            new Timer().schedule(new ScrollToCursorTask(this, cursorPos), 200L);
        } else {
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This restores paths, charset, font, the big-file window, cursor and undo history from the
     * "savedBuffer" preferences and the files written by saveState. It sets outOfMemory and stops
     * early if the text cannot be set.
     */
    final void restoreState(SharedPreferences sharedPreferences) {
        boolean is = true;
        File file = new File(getApplicationContext().getFilesDir(), DIR_STRING_FILE);
        if (sharedPreferences.contains(MAIN_FILE_NAME_TEXT)) {
            filePath = sharedPreferences.getString(MAIN_FILE_NAME_TEXT, "");
        }
        if (sharedPreferences.contains(MAIN_URI_FILE_NAME_TEXT)) {
            // restore URI
            String uriStr = sharedPreferences.getString(MAIN_URI_FILE_NAME_TEXT, "");
            currentUri = null;
            if (!uriStr.isEmpty()) {
                currentUri = Uri.parse(uriStr);
            }
        }
        if (sharedPreferences.contains(MAIN_CODE_PAGE_TEXT)) {
            codePage = sharedPreferences.getString(MAIN_CODE_PAGE_TEXT, "UTF-8");
        }
        if (codePage == null || codePage.isEmpty()) {
            codePage = "UTF-8";
        }
        if (sharedPreferences.contains(EDIT_FONT_FAMILY)) {
            fontFamily = sharedPreferences.getString(EDIT_FONT_FAMILY, "monospace");
        }
        if (sharedPreferences.contains(EDIT_FONT_STYLE)) {
            fontStyle = sharedPreferences.getInt(EDIT_FONT_STYLE, 0);
        }
        if (sharedPreferences.contains(EDIT_FONT_SIZE)) {
            fontSize = sharedPreferences.getInt(EDIT_FONT_SIZE, 15);
        }
        // The font is applied before the text is loaded.
        editor.setFont(fontFamily, fontStyle, fontSize);
        if (sharedPreferences.contains(EDIT_START_INDEX_FILE)) {
            editor.setStartIndexFile(sharedPreferences.getLong(EDIT_START_INDEX_FILE, 0L));
        }
        if (sharedPreferences.contains(EDIT_END_INDEX_FILE)) {
            editor.setEndIndexFile(sharedPreferences.getLong(EDIT_END_INDEX_FILE, 0L));
        }
        if (sharedPreferences.contains(EDIT_END_FILE)) {
            editor.setEndFile(sharedPreferences.getLong(EDIT_END_FILE, 0L));
        }
        if (sharedPreferences.contains(EDIT_CURSOR_POS_TEXT)) {
            cursorPosition = sharedPreferences.getInt(EDIT_CURSOR_POS_TEXT, 0);
        }
        if (sharedPreferences.contains(EDIT_IS_BIG_FILE)) {
            isBigFile = sharedPreferences.getBoolean(EDIT_IS_BIG_FILE, false);
        }
        if (sharedPreferences.contains(EDIT_IS_READ_ONLY_ONE_FILE)) {
            // The busy flag is saved under the read-only key (see saveState), so both sides must
            // keep this pairing.
            busy = sharedPreferences.getBoolean(EDIT_IS_READ_ONLY_ONE_FILE, false);
        }
        editor.setFileFlag(true);
        // Loading the editor text from the temporary file
        if (file.exists()) {
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
                int fileLength = (int) file.length();
                if (fileLength > 0) {
                    byte[] text = new byte[fileLength];
                    // Text is read with the restored codePage, which is why the charset is loaded
                    // before this point. Text is set only when at least one byte was read.
                    if (fileInputStream.read(text) > 0) {
                        is = editor.setTextSafely(new String(text, codePage));
                    }

                }
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // is becomes false only when setTextSafely fails. A missing or empty buffer file leaves it
        // true and the history is still restored.
        if (!is) {
            outOfMemory = true;
            return;
        }
        //RESTORE HISTORY
        if (!readOnly && !busy) {
            int changeCounter = 0;
            int newCountText;
            int posText;
            int changeCounterAll;
            if (sharedPreferences.contains(EDIT_IS_TEXT_CHANGED)) {
                editor.setTextChanged(sharedPreferences.getBoolean(EDIT_IS_TEXT_CHANGED, false));
            }
            if (sharedPreferences.contains(EDIT_CHANGE_COUNTER)) {
                changeCounter = sharedPreferences.getInt(EDIT_CHANGE_COUNTER, 0);
                editor.setChangeCounter(changeCounter);
            }
            if (sharedPreferences.contains(EDIT_CHANGE_COUNTER_ALL)) {
                changeCounterAll = sharedPreferences.getInt(EDIT_CHANGE_COUNTER_ALL, 0);
                editor.setChangeCounterAll(changeCounterAll);
            }
            // History entries use indices 0 to changeCounter - 1. This matches the suffix i that
            // saveState puts on the keys and revert file names.
            if (changeCounter > 0) {
                List<String> oldTextList = new ArrayList<>();
                List<Integer> posTextList = new ArrayList<>();
                List<Integer> newCountTextList = new ArrayList<>();
                for (int i = 0; i < changeCounter; ++i) {
                    if (sharedPreferences.contains(EDIT_POS_TEXT + i)) {
                        posText = sharedPreferences.getInt(EDIT_POS_TEXT + i, -1);
                    } else {
                        posText = -1;
                    }
                    if (sharedPreferences.contains(EDIT_NEW_COUNT_TEXT + i)) {
                        newCountText = sharedPreferences.getInt(EDIT_NEW_COUNT_TEXT + i, -1);
                    } else {
                        newCountText = -1;
                    }
                    // Entries missing a position or count are skipped, so the restored lists can
                    // be shorter than changeCounter.
                    if (posText == -1) {
                        continue;
                    }
                    if (newCountText == -1) {
                        continue;
                    }

                    File file2 = new File(getApplicationContext().getFilesDir(), DIR_REVERT_FILE + i);
                    FileInputStream fs;
                    if (file2.exists()) {
                        try {
                            fs = new FileInputStream(file2);
                            int fl = (int) file2.length();
                            // The list size is taken before the read so that position and count
                            // are added only when an old text was added. This keeps the three
                            // history lists index-aligned.
                            int listSize = oldTextList.size();
                            if (fl > 0) {
                                byte[] buff = new byte[fl];
                                if (fs.read(buff) > 0) {
                                    oldTextList.add(new String(buff, codePage));
                                }
                            }
                            else {
                                // A zero-length revert file stands for an empty old text and still
                                // counts as a history entry.
                                oldTextList.add("");
                            }
                            fs.close();
                            //ADD ORIGIN VALUES IF FILE READING IS SUCCESS
                            if(!(listSize == oldTextList.size())) {
                                posTextList.add(posText);
                                newCountTextList.add(newCountText);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //SET UNDO/REDO VALUES
                if (!oldTextList.isEmpty()) {
                    editor.setOldText(oldTextList);
                    editor.setPosText(posTextList);
                    editor.setNewCountText(newCountTextList);
                }
            }
        }
    }

    /**
     * This clears path, URI and charset back to UTF-8 and empties the history. A busy editor first
     * leaves that mode and gets the fast-scroll wrapper again.
     */
    private void resetState() {
        // Reset flags
        filePath = "";
        currentUri = null;
        codePage = "UTF-8";

        // Reset history
        editor.setChangeCounterAll(0);
        editor.setChangeCounter(0);

        if (busy) {
            busy = false;
            wrapInFastScroll();
        }

        editor.newFile();
        toolbar.setTitle(getText(R.string.titleToolBarTop));
    }

    /**
     * This does nothing while fileChanged is set, so it cannot run during a tail load started by
     * scrollToBottom.
     */
    private void scrollToTop() {
        if (fileChanged || editor.getText() == null || editor.getText().length() <= 0) {
            return;
        }
        if (!editor.isFocused()) {
            editor.requestFocus();
        }
        // A plain scroll is enough unless a big file is shown in read-only or busy mode, where
        // only a window of the file is loaded.
        if ((!readOnly && !busy) || !isBigFile) {
            editor.setSelection(0);
            final ScrollView scroll = (ScrollView) findViewById(R.id.vScroll);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        } else if (editor.getStartIndexFile() > 0) {
            fileText = "";
            try {
                RandomAccessFile file = new RandomAccessFile(new File(filePath), "r");
                // This loads the first 81920 bytes and sets the window to [0, 81920).
                byte[] arr = new byte[81920];
                file.readFully(arr);
                file.close();
                fileText = new String(arr, codePage);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Toast.makeText(this, getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
            }
            // fileText stays empty after a read error, and the current window is then kept.
            if (fileText.isEmpty()) {
                return;
            }
            final EditorScrollView scroll = (EditorScrollView) findViewById(R.id.vScroll);
            scroll.setScrollAvailable(false);
            editor.setStartIndexFile(0L);
            editor.setEndIndexFile(81920L);
            editor.setTextSafely(fileText);
            editor.setSelection(0);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                }
            });
            fileText = "";
        } else {
            editor.setSelection(0);
            final EditorScrollView scroll = (EditorScrollView) findViewById(R.id.vScroll);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    /**
     * This persists the editor state. Preferences hold the settings and history positions. The
     * text and old history texts go to private files written with the current codePage, which
     * restoreState reads back with the same charset.
     */
    private void saveState() {
        SharedPreferences.Editor editor2;
        boolean isWritable;
        // Nothing is saved when there is no file path and the editor is empty, so an earlier saved
        // buffer stays as it was.
        if (filePath.isEmpty() && !(editor.getText() != null && !editor.getText().toString().isEmpty())) {
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(SAVED_BUFFER_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor2 = sharedPreferences.edit();
            editor2.putString(MAIN_FILE_NAME_TEXT, filePath);
            editor2.putString(MAIN_URI_FILE_NAME_TEXT,
                    currentUri != null ? currentUri.toString() : "");
            editor2.putString(MAIN_CODE_PAGE_TEXT, codePage);

            editor2.putString(EDIT_FONT_FAMILY, this.editor.getFontFamily());
            editor2.putInt(EDIT_FONT_SIZE, this.editor.getFontSize());
            editor2.putInt(EDIT_FONT_STYLE, this.editor.getFontStyle());
            editor2.putLong(EDIT_START_INDEX_FILE, this.editor.getStartIndexFile());
            editor2.putLong(EDIT_END_INDEX_FILE, this.editor.getEndIndexFile());
            editor2.putLong(EDIT_END_FILE, this.editor.getEndFile());
            editor2.putInt(EDIT_CURSOR_POS_TEXT, this.editor.getSelectionEnd());
            editor2.putBoolean(EDIT_IS_TEXT_CHANGED, this.editor.getTextChanged());
            editor2.putBoolean(EDIT_IS_READ_ONLY_ONE_FILE, busy);
            editor2.putBoolean(EDIT_IS_BIG_FILE, isBigFile);
            List<String> oldText = this.editor.getOldText();
            if (!oldText.isEmpty()) {
                editor2.putInt(EDIT_CHANGE_COUNTER, this.editor.getChangeCounter());
                editor2.putInt(EDIT_CHANGE_COUNTER_ALL, this.editor.getChangeCounterAll());
                List<Integer> posText = this.editor.getPosText();
                List<Integer> newCountText = this.editor.getNewCountText();
                for (int i = 0; i < oldText.size(); ++i) {
                    isWritable = true;
                    File file = new File(getApplicationContext().getFilesDir(), DIR_REVERT_FILE + i);
                    if (!file.exists()) {
                        try {
                            isWritable = file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    BufferedWriter bw;
                    FileOutputStream fs;
                    if (isWritable) {
                        try {
                            // openFileOutput writes into the same files directory that
                            // restoreState reads the revert files from.
                            fs = openFileOutput(DIR_REVERT_FILE + i, android.content.Context.MODE_PRIVATE);
                            bw = new BufferedWriter(new OutputStreamWriter(fs, codePage));
                            bw.write(oldText.get(i));
                            bw.close();
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The position and count share index i with the revert file, so restoreState
                    // can pair them up.
                    editor2.putInt(EDIT_POS_TEXT + i, posText.get(i));
                    editor2.putInt(EDIT_NEW_COUNT_TEXT + i, newCountText.get(i));
                }
            }
            // apply() commits asynchronously, and the buffer file below is written independently
            // of it.
            editor2.apply();
            isWritable = true;
            File file = new File(getApplicationContext().getFilesDir(), DIR_STRING_FILE);
            if (!file.exists()) {
                try {
                    isWritable = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isWritable) {
                try {
                    FileOutputStream fos = openFileOutput(DIR_STRING_FILE, android.content.Context.MODE_PRIVATE);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, codePage));
                    if (editor.getText() != null) {
                        bw.write(editor.getText().toString());
                    }
                    bw.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isSaving) {
                isSaving = false;
            }
        }
    }

    /**
     * Like scrollToTop, this returns while fileChanged is set.
     */
    private void scrollToBottom() {
        if (fileChanged || editor.getText() == null || editor.getText().length() <= 0) {
            return;
        }
        if (!editor.isFocused()) {
            editor.requestFocus();
        }
        if ((readOnly || busy) && isBigFile) {
            BackgroundTask<android.content.Context> task = new TailLoadTask(this);
            if (task.isAttached()) {
                // fileChanged is set before the task starts, which blocks both scroll methods
                // until it is cleared.
                fileChanged = true;
                statusText.setText(R.string.msgInfoSearchEndOfFile);
                statusText.setVisibility(View.VISIBLE);
                task.execute();
            }
        } else {
            final ScrollView scroll = (ScrollView) findViewById(R.id.vScroll);
            editor.setSelection(editor.getText().length());
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * The codePage parameter shadows the static field. The static is written only where it is
     * named explicitly.
     */
    private void saveFile(String newPath, String codePage) {
        if (newPath.isEmpty()) {
            return;
        }
        this.filePath = newPath;

        File file = new File(this.filePath);
        String stringFile = file.getName();

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            writeToStream(outputStream, codePage, stringFile);

            // Only a pending "save as" adds the path to the recent list, and only when that list
            // is shown.
            if (isSaveAsPending && showRecent) {
                addRecentFile(newPath, null);
            }

            if (exitRequested2) {
                this.filePath = "";
                currentUri = null;
                busy = false;
                fileChanged = false;
                hasNewFile = false;
                MainActivity.codePage = "UTF-8";
                // finish() only requests the close, so the reset and the buffer clear below still
                // run in this call.
                finish();
                this.editor.newFile();
                clearSavedBuffer();
            }
        } catch (Throwable e) {
            // e.toString() starts with the exception class name, so an errno token can never sit
            // at index 0, and a check for > 0 is enough to find it.
            String errorMsg = e.toString().toUpperCase();
            Toast toast;
            if (errorMsg.indexOf("EROFS") > 0 || errorMsg.indexOf("READ-ONLY FILE SYSTEM") > 0) {
                toast = Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoErrorReadOnly), Toast.LENGTH_LONG);

            } else if (errorMsg.indexOf("EACCES") > 0 || errorMsg.indexOf("PERMISSION DENIED") > 0) {
                String parentPath = file.getParent();
                // Mode 1 results are used as a storage id and mode 3 results as the path under
                // that storage.
                String storageIdParent = FileUtils.convertStoragePath(parentPath, 1, this);
                if (storageIdParent == null) {
                    try {
                        // The canonical path resolves symbolic links, which gives the storage
                        // lookup a second chance when the given parent path maps to no storage id.
                        String parentPath2 = file.getCanonicalPath();
                        parentPath = new File(parentPath2).getParent();
                    } catch (IOException ev) {
                        ev.printStackTrace();
                    }
                    if (parentPath != null && !parentPath.isEmpty()) {
                        storageIdParent = FileUtils.convertStoragePath(parentPath, 1, this);
                    }
                }
                boolean isSuccess = false;
                if (storageIdParent != null) {
                    Uri treeUri = findPersistedUri(storageIdParent);
                    if (treeUri != null) {
                        DocumentFile docTree = DocumentFile.fromTreeUri(
                                getApplicationContext(),
                                treeUri
                        );
                        if (docTree != null) {
                            String childPath = FileUtils.convertStoragePath(parentPath, 3, this);
                            if (childPath != null) {
                                if (childPath.isEmpty()) childPath = "/";
                                DocumentFile childDoc = findChildDocument(childPath, docTree);
                                if (childDoc != null) {
                                    Uri childDocUri = childDoc.getUri();
                                    String docUriText = childDocUri.toString();
                                    // The document URI ends in "%3A" when the folder is a storage
                                    // root, e.g. "...primary%3A" gives j = length + 1, so only the
                                    // encoded name is appended. A subfolder such as
                                    // "...primary%3ADocs" gives j < length, so "%2F" plus the name
                                    // is appended.
                                    int j = docUriText.lastIndexOf("%3A") + 4;
                                    docUriText = docUriText + Uri.encode(j < docUriText.length() ?
                                            "/" + file.getName() : file.getName());
                                    Uri parsedUri = Uri.parse(docUriText);
                                    // After switching to the document URI, filePath holds only the
                                    // bare file name.
                                    this.filePath = file.getName();
                                    currentUri = parsedUri;
                                    saveToUri(parsedUri, codePage);
                                    isSuccess = true;
                                }
                            }
                        }
                    } else {
                        String path = FileUtils.convertStoragePath(parentPath, 3, getApplicationContext());
                        // With no persisted grant, an ExternalStorageProvider URI is built by
                        // hand. For storage "primary", path "/Docs" and file "a.txt" it becomes
                        // ".../tree/primary%3A/document/primary%3ADocs%2Fa.txt". substring(1)
                        // drops the leading "/" of the path.
                        String uriString = "content://com.android.externalstorage.documents/tree/"
                                + storageIdParent + Uri.encode(":");
                        if (path.isEmpty()) {
                            uriString = uriString + "/document/"
                                    + storageIdParent + Uri.encode(":" + stringFile);
                        } else {
                            uriString = uriString + "/document/"
                                    + storageIdParent + Uri.encode(":" + path.substring(1) + "/" + stringFile);
                        }
                        currentUri = Uri.parse(uriString);
                        // The file name and charset are kept in statics so the save can go on once
                        // access is granted.
                        currentFilePath = stringFile;
                        MainActivity.codePage = codePage;
                        if (requestStorageAccess(new File(parentPath + "/" + stringFile), currentUri)) {
                            isSuccess = true;
                        }
                    }
                }
                // Success returns before the toast, and leaves exitRequested2 as it is.
                if (isSuccess) {
                    isSaveAsPending = false;
                    return;
                } else {
                    toast = Toast.makeText(getApplicationContext(),
                            storageIdParent != null
                                    ? getText(R.string.msgInfoErrorPermissionDenied)
                                    : getText(R.string.msgInfoErrorStorageID),
                            Toast.LENGTH_LONG);
                }
            } else if (errorMsg.indexOf("ENOENT") > 0 || errorMsg.indexOf("NO SUCH FILE OR DIRECTORY") > 0) {
                toast = Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoErrorNoSuchFile), Toast.LENGTH_LONG);
            } else {
                // any other error
                toast = Toast.makeText(getApplicationContext(),
                        "Exception: " + errorMsg, Toast.LENGTH_LONG);
            }

            toast.show();
            // After a failed save the exit request is dropped, so the activity stays open.
            exitRequested2 = false;
        }
        // Reached after a successful plain save and after every failure except a resolved
        // permission case.
        isSaveAsPending = false;
    }

}
