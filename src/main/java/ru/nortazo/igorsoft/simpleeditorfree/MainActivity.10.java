package ru.nortazo.igorsoft.simpleeditorfree;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import java.util.Timer;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import app.editor.EditorScrollView;
import startup.StartupInitializer;
import app.task.FileUtils;

public class MainActivity extends HostActivity implements
        NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    /**
     * These static fields outlive any single MainActivity instance while the process lives, so a
     * recreated activity sees the previous file and settings until they are reset or reloaded.
     */
    private static boolean saveMode = true;
    private static boolean additionalPanel = true;
    private static boolean recentFileFlag = false;
    private static int fontSize = 15;
    private static int fontStyle = Typeface.NORMAL;
    private static String fontFamily = "monospace";
    private static String defaultExtension = "";
    private static int currentPadding = 20;
    private static long launchTime;
    private static int startCount;
    private static boolean ratingSet;
    /**
     * An empty filePath means no file is attached; saving then opens the file browser instead of
     * writing.
     */
    public static String filePath = "";
    static String sourceFilePath = "";
    /**
     * When null, the file is addressed by filePath alone; otherwise saving and loading go through
     * this URI.
     */
    static Uri fileUri = null;
    private static String recentFileName = "";
    private static int recentFilePosition;
    private static String recentFileCodePage = "UTF-8";
    public static boolean sessionRestored = false;
    public static boolean fileLocked;

    private static boolean fileOpened = false;
    public static String codePage = "UTF-8";
    public static boolean editingLocked;
    public static boolean wrapText = true;
    public static boolean autodetectCodePage = true;
    public static boolean hidePanels;
    public static boolean hidePreview;
    public static boolean keepScreenOn;
    public static boolean fastScroll;
    public static boolean selectLine;
    private static boolean rtfImport = true;
    private static boolean pdfImport = true;
    static boolean readOnly;
    private static boolean pendingRestart;
    static boolean recentEnabled;
    private String textBuffer;
    boolean outOfMemory;
    SearchableEditText textEditor;
    Toolbar toolbar;
    AppCompatTextView infoTextView;
    private SharedPreferences preferences;

    private boolean running = false;
    private boolean darkTheme = false;
    boolean restoreCursor = false;
    private boolean restoreSession = false;
    boolean keepEditor = false;

    EditorDelegate editorDelegate;
    SaveTask saveTask;

    final FastScroller.FastScrollListener fastScrollListener;
    final int requestCodeSaveAs;

    private String pendingFileName;
    private boolean loadPending;
    private boolean showRecentList;
    private String language;
    boolean importPending;
    private boolean skipRestore;
    int cursorPosition;
    final int requestCodeOpen;


    // Drops the text buffer and flags the state after out-of-memory or illegal-state crashes
    class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Exact class comparison: subclasses of IllegalStateException or OutOfMemoryError do
            // not set the flag.
            if (e.getClass().equals(OutOfMemoryError.class)
                    || e.getClass().equals(IllegalStateException.class)) {
                if (!textBuffer.isEmpty()) {
                    textBuffer = "";
                }
                outOfMemory = true;
            }
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_top_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language", language).apply();

        UiModeManager uiModeManager = (UiModeManager) getBaseContext().getSystemService(UI_MODE_SERVICE);
        boolean isDarkMode = uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES;
        // State is saved here only when the app theme differs from the system night mode, and only
        // if no saved buffer exists yet.
        if (darkTheme != isDarkMode && hasNoSavedBuffer()) {
            saveState();
        }
        super.onDestroy();
    }

    @SuppressLint({"NonConstantResourceId", "QueryPermissionsNeeded"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menuToolbarTopGoFirst:
                scrollToTop();
                return true;
            case R.id.menuToolbarTopGoLast:
                scrollToBottom();
                return true;
            case R.id.menuToolbarTopSave:
                // Saving is refused while a text selection action mode is open, as well as when
                // the file or editing is locked or read-only.
                if (fileLocked || textEditor.getActionMode() != null || editingLocked || readOnly) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (!filePath.isEmpty()) {
                    // A null URI means a plain path write; otherwise the content goes back through
                    // the URI it came from.
                    if (fileUri == null) {
                        saveFile(filePath, codePage);
                    } else {
                        saveToUri(fileUri, codePage);
                    }
                } else {
                    openFileBrowser(1);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("additional panel", additionalPanel);
        editor.putBoolean("hide panels", hidePanels);
        editor.putInt("current padding", currentPadding);
        editor.putBoolean("keep screen on", keepScreenOn);
        editor.putBoolean("wrap options", wrapText);
        editor.putBoolean("fast scroll", fastScroll);
        editor.putBoolean("select line", selectLine);
        editor.putBoolean("read_only", readOnly);
        editor.putBoolean("recent", recentEnabled);
        editor.putBoolean("view recent files list", showRecentList);
        editor.putBoolean("save_mode", saveMode);
        editor.putString("extension default", defaultExtension);
        editor.putBoolean("recent file flag", recentFileFlag);
        editor.putBoolean("rtf import", rtfImport);
        editor.putBoolean("pdf import", pdfImport);
        // Font values are read back from the editor first, so changes made inside the editor are
        // the ones persisted.
        fontFamily = textEditor.getFontFamily();
        editor.putString("family of fonts", fontFamily);
        fontStyle = textEditor.getFontStyle();
        editor.putInt("style of fonts", fontStyle);
        fontSize = textEditor.getFontSize();
        editor.putInt("size of fonts", fontSize);
        editor.putString("current code page", codePage);
        editor.putBoolean("set rating", ratingSet);
        editor.putInt("start count", startCount);
        if (recentFileFlag) {
            editor.putString("recent file name", recentFileName);
            // Position and code page are written only when finishing; a pause that keeps the
            // activity leaves the stored values as they were.
            if (isFinishing()) {
                editor.putInt("recent file text position", recentFilePosition);
                editor.putString("recent file code page", recentFileCodePage);
            }
        } else {
            // The code page key is not cleared here, only the name and position.
            editor.putString("recent file name", "");
            editor.putInt("recent file text position", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (readOnly || editingLocked) {
                textEditor.clearFocus();
            }
        }
        editor.apply();

        // With keepEditor set, the editor stays attached and cursorPosition keeps its previous
        // value.
        if (keepEditor) return;
        if (!isFinishing()) {
            infoTextView.setText(getString(R.string.msgInfoLoading));
            infoTextView.setVisibility(View.VISIBLE);
        }

        // onResume uses this position to restore the selection or scroll.
        cursorPosition = detachEditor();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A one-shot flag. The return below also skips clearSavedBuffer and any pending load, even
        // when no saved file name is found.
        if (restoreSession) {
            restoreSession = false;
            SharedPreferences savedBufferPreferences = getSharedPreferences("savedBuffer", MODE_PRIVATE);
            if (savedBufferPreferences != null) {
                if (savedBufferPreferences.contains("MAIN_FileName")) {
                    infoTextView.setText(R.string.msgInfoSession);
                    infoTextView.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    // Restoration runs 500 ms later on the Timer's thread, after the session
                    // message is shown.
                    timer.schedule(new RestoreSessionTask(savedBufferPreferences), 500L);
                }
            }
            return;
        }
        // Without a session restore, any saved buffer is discarded on every resume.
        clearSavedBuffer();

        if (!loadPending) return;
        loadPending = false;
        if (fileUri != null) {
            String rExtension = FileUtils.getRExtension(filePath, true);
            // RTF and PDF go through the import dialog only when their import option is on;
            // otherwise the URI is loaded directly. An import type with importPending false falls
            // through to openDocument.
            if ((rExtension.equals("rtf") && rtfImport) || (rExtension.equals("pdf") && pdfImport)) {
                if (importPending) {
                    if (!filePath.isEmpty()) {
                        openFileWithDialog(filePath, null, false);
                    } else importPending = false;
                    return;
                }
            } else {
                loadDocument(fileUri, filePath);
                return;
            }
        } else {
            if (importPending) {
                // The source path takes priority over filePath for a pending import.
                if (!sourceFilePath.isEmpty()) {
                    openFileWithDialog(sourceFilePath, null, false);
                } else {
                    if (!filePath.isEmpty()) {
                        openFileWithDialog(filePath, null, false);
                    } else importPending = false;
                }
                return;
            }
        }
        openDocument();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only this request code is handled; other results are ignored.
        if (requestCode == 123) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("TAG", "Permission granted");
                Intent intent = getIntent();
                String action = intent.getAction();
                // After the grant, only a VIEW intent is processed again.
                if (action != null && action.compareTo("android.intent.action.VIEW") == 0) {
                    processIntentData(intent);
                }
            } else {
                Log.e("TAG", "Permission denied");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The window flag uses keepScreenOn as held before the reload below, so a newly stored
        // value takes effect on the next resume.
        if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each value is replaced only if its key exists, so the static defaults remain on a first
        // run.
        if (preferences.contains("additional panel")) additionalPanel = preferences.getBoolean("additional panel", true);
        if (preferences.contains("hide panels")) hidePanels = preferences.getBoolean("hide panels", false);
        if (preferences.contains("current padding")) currentPadding = preferences.getInt("current padding", 10);
        if (preferences.contains("keep screen on")) keepScreenOn = preferences.getBoolean("keep screen on", false);

        if (preferences.contains("wrap options")) wrapText = preferences.getBoolean("wrap options", true);
        if (preferences.contains("fast scroll")) fastScroll = preferences.getBoolean("fast scroll", false);
        if (preferences.contains("select line")) selectLine = preferences.getBoolean("select line", false);
        if (preferences.contains("read_only")) readOnly = preferences.getBoolean("read_only", false);
        if (preferences.contains("autodetect code page")) autodetectCodePage = preferences.getBoolean("autodetect code page", true);
        if (preferences.contains("hide preview")) hidePreview = preferences.getBoolean("hide preview", false);
        // The preview can be hidden only while code page autodetection is on.
        if (!autodetectCodePage) hidePreview = false;

        if (preferences.contains("recent")) recentEnabled = preferences.getBoolean("recent", false);
        if (preferences.contains("view recent files list")) showRecentList = preferences.getBoolean("view recent files list", false);
        if (preferences.contains("save_mode")) saveMode = preferences.getBoolean("save_mode", true);

        if (preferences.contains("extension default")) defaultExtension = preferences.getString("extension default", "");
        if (preferences.contains("recent file flag")) recentFileFlag = preferences.getBoolean("recent file flag", false);

        if (preferences.contains("rtf import")) rtfImport = preferences.getBoolean("rtf import", true);
        if (preferences.contains("pdf import")) pdfImport = preferences.getBoolean("pdf import", true);

        if (preferences.contains("family of fonts")) fontFamily = preferences.getString("family of fonts", "monospace");
        if (preferences.contains("style of fonts")) fontStyle = preferences.getInt("style of fonts", Typeface.NORMAL);
        if (preferences.contains("size of fonts")) fontSize = preferences.getInt("size of fonts", 15);

        if (preferences.contains("current code page")) codePage = preferences.getString("current code page", "UTF-8");
        // A missing or empty stored code page falls back to UTF-8.
        if (codePage == null || codePage.isEmpty()) codePage = "UTF-8";

        if (readOnly && textEditor.getEndFile() > 0) {
            EditorScrollView vScroll = findViewById(R.id.vScroll);
            if (vScroll != null) vScroll.setScrollAvailable(false);
        }

        // Focus and title are set only when no load is pending.
        if (!loadPending) {
            if (!readOnly && !editingLocked) textEditor.requestFocus();
            if (filePath.isEmpty()) {
                toolbar.setTitle(getText(R.string.titleToolBarTop));
            } else {
                int index = filePath.lastIndexOf('/');
                // For example, "/sdcard/notes.txt" with unsaved changes shows "*notes.txt"; a path
                // without '/' is shown whole.
                String showTitle = (textEditor.getTextChanged() ? "*" : "") + ((index >= 0)
                        ? filePath.substring(index + 1) : filePath);
                toolbar.setTitle(String.valueOf(showTitle));
            }
        }
        // skipRestore suppresses the cursor restore or scroll for one resume only.
        if (skipRestore) {
            skipRestore = false;
        } else if (restoreCursor) {
            textEditor.setEnabled(true);
            textEditor.requestFocus();
            if (textEditor.getText() != null) {
                // The position must lie strictly inside the text; a position equal to the length
                // is not applied.
                if (cursorPosition >= 0 && cursorPosition < textEditor.getText().toString().length()) {
                    textEditor.setSelection(cursorPosition);
                }
            }
        } else {
            scheduleScrollTo(cursorPosition);
        }
        // restoreCursor is cleared on every resume, so each restore must be requested anew.
        restoreCursor = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether night mode is active, so a restart can compare against the current
        // theme.
        outState.putBoolean("ISRUN", running);
        final int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        outState.putBoolean("THEMEDARK", currentNightMode == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override
    protected void onStart() {
        super.onStart();
        {
            StartupInitializer.initialize(getApplicationContext());
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // At these levels the state is only saved. Levels other than the four handled here are
        // ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN
                || level == TRIM_MEMORY_BACKGROUND) {
            if (hasNoSavedBuffer()) {
                saveState();
            }
        } else {
            if (level == TRIM_MEMORY_MODERATE
                    || level == TRIM_MEMORY_COMPLETE) {
                if (hasNoSavedBuffer()) {
                    saveState();
                }
                // This is checked again after saveState, so the reset runs only once a saved
                // buffer exists.
                if (!hasNoSavedBuffer() && shouldAutoSave()) {
                    // The static file state is reset because it would otherwise carry over to the
                    // next instance in the same process.
                    MainActivity.filePath = "";
                    MainActivity.fileUri = null;
                    MainActivity.fileLocked = false;
                    MainActivity.fileOpened = false;
                    MainActivity.codePage = "UTF-8";
                    textEditor.newFile();
                    finish();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In multi-window mode the activity can remain visible after losing focus, so state is
        // saved when focus is lost.
        if (!hasFocus) {
            if (isInMultiWindowMode()) {
                if (hasNoSavedBuffer()) {
                    saveState();
                }
            }
        }
    }

}
