package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import base.HostActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import ru.nortazo.igorsoft.simpleeditorfree.EditorDelegate;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import app.editor.EditorScrollView;
import app.task.FileUtils;

/**
 * Hosts the editor and handles results from the file chooser, settings, speech input and folder
 * access, plus back-press exit and configuration changes. Most state is static, so it outlives any
 * single instance within the process.
 */
public class MainActivity extends HostActivity
        implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2{

    private SharedPreferences preferences;
    private static boolean saveMode = true;
    private int openMode = 0;
    private static boolean additionalPanel = true;
    private static boolean recentFileFlag = false;
    private static String defaultExtension = "";
    private static int padding = 20;
    private static long lastBackPressTime = 0;
    private static int startCount=0;
    AppCompatTextView statusText;
    private AppBarLayout appBar;
    public static String filePath = "";
    static Uri currentUri;
    private static String recentFileName = "";
    private static int recentTextPosition = 0;
    private static String recentCodePage = "UTF-8";
    public static boolean isBigFile = false;
    public static boolean exitPending=false;
    public static boolean fileChanged=false;
    private static boolean hasNewFile = false;
    public static String codePage = "UTF-8";
    public static long fileLastModified = -1;
    public static boolean busy = false;
    public static boolean wrapText = true;
    public static boolean autodetectCodePage = true;
    public static boolean hidePanels = false;
    public static boolean hidePreview = false;
    public static boolean keepScreenOn = false;
    public static boolean fastScroll = false;
    public static boolean selectLine = false;
    static boolean readOnly = false;
    private static boolean importRtf = true;
    private static boolean importPdf = true;
    static boolean showRecent = false;
    private static boolean initialized = false;
    EditorDelegate editor;
    ContextTask contextTask;
    private NavigationView navigationView;
    private Menu navigationMenu;
    private int orientation;
    boolean activityLaunched = false;
    boolean loaded = false;
    boolean searchActive = false;
    final int recentLimit;
    final String initialLanguage;
    private boolean viewRecentFiles;
    private boolean newVersion;
    private final List<String> recentPaths;
    private final List<String> recentNames;
    private String previousFilePath;
    private Uri pendingUri;
    private boolean fileOpened;
    private String language;
    private boolean exitRequested2;
    private boolean resultReceived;
    private boolean skipNextReload;
    private boolean isSaveAsPending;
    int cursorPosition;
    private boolean editorReady;
    private int lastScrollPosition;
    private int lastCursorLine;

    /**
     * Обработчик, вызываемый при получении результата работы другой Activity.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param resultIntent     the resultIntent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // scroll stays true only for results that end at the scheduleScrollTo below. Every branch
        // that manages its own view state clears it or returns.
        boolean scroll = true;
        resultReceived = true;
        activityLaunched = false;
        loaded = false;

        // A cancelled or failed result skips every case and only rescrolls to the cursor.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 19: {
                    String fileName = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_FILENAME");
                    boolean isEmptyName = fileName == null || fileName.isEmpty();

                    if (!isEmptyName) {
                        final Uri uriContent = Uri.parse(fileName);
                        final boolean fileIsContentUri = k0.a_2.m(getApplicationContext(), uriContent);

                        // A content-URI file is refused while readOnly is set. Plain paths always
                        // pass this check.
                        if (!fileIsContentUri || !readOnly) {
                            // открываем файл
                            final boolean backup = busy;
                            // busy is overwritten with the chooser's read-only choice, and backup
                            // lets it be restored if the open is refused.
                            busy = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_READ_ONLY", false);
                            if (fileIsContentUri && busy) {
                                // отменяем попытку открыть файл
                                busy = backup;
                                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorOpenFileInReadOnly), Toast.LENGTH_LONG).show();
                            } else {
                                // searchActive records whether this open changed the busy state.
                                searchActive = backup != busy;
                                codePage = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_CP");
                                // A missing or empty code page falls back to UTF-8. The value is
                                // persisted before any open or save runs.
                                if (codePage == null || codePage.isEmpty()) {
                                    codePage = "UTF-8";
                                }
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putString("current code page", codePage);
                                edit.apply();
                                k0.a_2 saf = null;
                                if (fileIsContentUri) {
                                    final Uri uri = Uri.parse(fileName);
                                    saf = k0.a_2.g(getApplicationContext(), uri);
                                }
                                // openMode 0 opens the chosen file; modes 1 and 2 save the buffer
                                // under it. Any other value changes nothing but the code page.
                                switch (openMode) {
                                    case 0:
                                        // When saf is null, filePath and currentUri keep their old
                                        // values and fileOpened stays unset.
                                        previousFilePath = filePath;
                                        pendingUri = currentUri;
                                        if (fileIsContentUri) {
                                            if (saf != null) {
                                                filePath = saf.i();
                                                currentUri = saf.k();
                                                fileOpened = true;
                                            }
                                        } else {
                                            filePath = fileName;
                                            // Clearing currentUri routes later saves through
                                            // saveFile and saveToPath instead of saveToUri.
                                            currentUri = null;
                                            fileOpened = true;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        // isSaveAsPending is true only when the buffer had no path
                                        // yet, as opposed to Save As on an opened file.
                                        final boolean notSaveAsForOpenedFile = filePath.isEmpty();
                                        isSaveAsPending = notSaveAsForOpenedFile;
                                        scheduleScrollTo(cursorPosition);
                                        boolean fileSaved = false;
                                        if (fileIsContentUri) {
                                            if (saf != null) {
                                                // Here filePath holds a display name rather than a
                                                // filesystem path, and currentUri is the real
                                                // target.
                                                filePath = getDisplayName(fileName);
                                                final Uri targetUri = saf.k();
                                                currentUri = targetUri;
                                                saveToUri2(targetUri, codePage);
                                                editor.setFocusable(true);
                                                fileSaved = true;
                                            }
                                            // fileSaved is false only when saf is null. The
                                            // plain-path branch shows no error toast.
                                            if (!fileSaved) {
                                                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            filePath = fileName;
                                            currentUri = null;
                                            saveToPath(fileName, codePage);
                                            editor.setFocusable(true);
                                        }
                                        // Only mode 2 updates recentCodePage, which is persisted
                                        // with the recent-file entry when recentFileFlag is set.
                                        if(openMode == 2) {
                                            recentCodePage = codePage;
                                        }
                                        break;
                                }
                                // This is reached only when the open or save went ahead. Refused
                                // opens and empty names fall through to the final scroll.
                                scroll = false;
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorOpenFileInReadOnly), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (!scroll) {
                        return;
                    }
                    break;
                }
                // The old values are captured first so that only settings that actually changed
                // rebuild views.
                case 29: {
                    final boolean roBackup = readOnly;
                    final boolean wrap = wrapText;
                    final boolean showRecentBackup = showRecent;
                    final int currentPadding = padding;
                    final boolean panelStatus = additionalPanel;
                    language = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_LANGUAGE");
                    if(language == null) {
                        language = "en";
                    }
                    additionalPanel = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_ADD_PANEL", true);
                    hidePanels = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIDE_PANELS", false);
                    padding = resultIntent.getIntExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_PADDING", 20);
                    keepScreenOn = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_KEEP_SCREEN_ON", false);
                    wrapText = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_WRAP", true);
                    fastScroll = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_FAST_SCROLL", false);
                    selectLine = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIGHLIGHT_LINE", false);
                    readOnly = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_READ_ONLY", false);
                    viewRecentFiles = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_VIEW_RECENT_FILES_LIST", false);
                    autodetectCodePage = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_AUTODETECT_CP", true);
                    hidePreview = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIDE_PREVIEW", false);
                    // The preview can be hidden only while code-page autodetection is on.
                    if(!autodetectCodePage) hidePreview = false;
                    initialized = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_SYSTEM", false);
                    showRecent = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_RECENT", false);
                    // Switching the recent list off empties it and persists the empty list.
                    if(showRecentBackup && !showRecent) {
                        recentPaths.clear();
                        recentNames.clear();
                        saveRecentList();
                    }
                    saveMode = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_SAVE_MODE", true);
                    recentFileFlag = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_RECENT_FILE", false);
                    defaultExtension = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_EXT_DEFAULT");
                    if(defaultExtension == null) defaultExtension = "";
                    importRtf = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_IMPORT_RTF", true);
                    importPdf = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_IMPORT_PDF", true);
                    newVersion = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_NEW_VERSION", false);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("additional panel", additionalPanel);
                    edit.putBoolean("hide panels", hidePanels);
                    edit.putInt("current padding", padding);
                    edit.putBoolean("keep screen on", keepScreenOn);
                    edit.putBoolean("wrap options", wrapText);
                    edit.putBoolean("fast scroll", fastScroll);
                    edit.putBoolean("select line", selectLine);
                    edit.putBoolean("read_only", readOnly);
                    edit.putBoolean("autodetect code page", autodetectCodePage);
                    edit.putBoolean("hide preview", hidePreview);
                    edit.putBoolean("recent", showRecent);
                    edit.putBoolean("view recent files list", viewRecentFiles);
                    edit.putBoolean("save_mode", saveMode);
                    edit.putString("extension default", defaultExtension);
                    edit.putBoolean("recent file flag", recentFileFlag);
                    // With the flag off, the stored name and position are blanked. The stored
                    // recent code page is left as it was.
                    if(recentFileFlag) {
                        edit.putString("recent file name", recentFileName);
                        edit.putInt("recent file text position", recentTextPosition);
                        edit.putString("recent file code page", recentCodePage);
                    } else {
                        edit.putString("recent file name", "");
                        edit.putInt("recent file text position", 0);
                    }
                    edit.putBoolean("rtf import", importRtf);
                    edit.putBoolean("pdf import", importPdf);
                    edit.putBoolean("new version", newVersion);
                    boolean hideStatus = false;
                    // apply writes asynchronously, but the static fields already hold the new
                    // values.
                    edit.apply();
                    // Toggling read-only resets everything to an untitled UTF-8 document and
                    // finishes the activity instead of adjusting the layout.
                    if (roBackup != readOnly) {
                        filePath = "";
                        currentUri = null;
                        busy = false;
                        fileChanged = false;
                        hasNewFile = false;
                        codePage = "UTF-8";
                        finish();
                        editor.newFile();
                        clearSavedBuffer();
                        hideStatus = true;
                        scroll = false;
                    } else {
                        Menu menu = navigationMenu;
                        menu.findItem(R.id.menuFileActionsRecent).setVisible(showRecent);
                        if(showRecent) {
                            styleMenuItem(navigationView, R.id.menuFileActionsRecent, 1.0f, 0, 0);
                        }
                        // Only the horizontal padding follows the setting; the vertical padding
                        // stays 1.
                        if(currentPadding != padding) editor.setPadding(padding, 1, padding, 1);
                        // The app bar is added or removed only on a change, so it is never added
                        // twice.
                        if(panelStatus != additionalPanel) {
                            RelativeLayout container = findViewById(R.id.containerLayoutActivityMain);
                            if(additionalPanel)
                                container.addView(appBar);
                            else
                                container.removeView(appBar);
                        }
                        // A wrap change rebuilds the hierarchy. Without wrap, the editor sits in
                        // hScroll inside vScroll; with wrap, it sits directly in vScroll. Nothing
                        // is rebuilt while busy is set.
                        if(wrap != wrapText && !busy) {
                            FastScrollView groupLinear = findViewById(R.id.vScroll);
                            if (!wrapText) {
                                FastScrollView groupLinearV = groupLinear;
                                // The editor must leave its current parent before it can be added
                                // elsewhere. Android throws if a view that already has a parent is
                                // added again.
                                if (groupLinearV.findViewById(R.id.editText) != null) {
                                    groupLinearV.removeView(editor);
                                }
                                HorizontalScrollView hscroll = findViewById(R.id.hScroll);
                                HorizontalScrollView horizontalScrollView = hscroll;
                                // hScroll is created on demand when the layout has none.
                                if (hscroll == null) {
                                    horizontalScrollView = createHorizontalScrollView();
                                }
                                groupLinearV.addView(horizontalScrollView);
                            } else {
                                HorizontalScrollView hsview = findViewById(R.id.hScroll);
                                if (hsview.findViewById(R.id.editText) != null) {
                                    hsview.removeView(editor);
                                }
                                groupLinear.removeView(hsview);
                            }
                            // The editor is re-attached 200 ms later. Timer callbacks run on a
                            // background thread, so the view work is handed back through
                            // runOnUiThread.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This reads wrapText when the task runs, not when it
                                            // was scheduled, so a later settings change within the
                                            // 200 ms wins.
                                            if (!wrapText) {
                                                HorizontalScrollView hsv = findViewById(R.id.hScroll);
                                                if (hsv != null) {
                                                    hsv.addView(editor);
                                                }
                                            } else {
                                                FastScrollView groupLinear = findViewById(R.id.vScroll);
                                                if (groupLinear != null) {
                                                    FastScrollView groupLinearV = groupLinear;
                                                    groupLinearV.addView(editor);
                                                }
                                            }
                                            editor.requestFocus();
                                            statusText.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }, 200);
                            // The delayed task hides the status text, so it is not hidden here.
                            scroll = false;
                        } else {
                            hideStatus = true;
                        }
                    }
                    // Returning skips the final scroll. The status text is hidden now unless the
                    // delayed task will hide it.
                    if (!scroll) {
                        if (hideStatus) {
                            statusText.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }
                    break;
                }
                // The first recognized entry plus a newline is inserted at the selection end, or
                // appended when the cursor is at the end of the text.
                case 39:
                    if(resultIntent != null) {
                        final List<String> recognized = resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if(recognized != null && editor.getText() != null) {
                            if (!editor.isFocused()) {
                                editor.requestFocus();
                            }
                            int selectionEnd = editor.getSelectionEnd();
                            if (selectionEnd < editor.getText().toString().length()) {
                                editor.getText().insert(selectionEnd, recognized.get(0) + "\n");
                            } else {
                                editor.append(recognized.get(0) + "\n");
                            }
                        }
                    }
                    return;
                case 4020: {
                    if (skipNextReload) {
                        skipNextReload = false;
                    } else {
                        scheduleScrollTo(cursorPosition);
                    }
                    final Uri uri = resultIntent.getData();
                    boolean match=false;
                    String result = "";
                    if(uri != null) {
                        final String uriString = Uri.decode(uri.toString());
                        // выбран корень хранилища: строка заканчивается двоеточием
                        boolean storageSelection = uriString.lastIndexOf(":") + 1 == uriString.length();
                        if (storageSelection) {
                            final int folderMark = uriString.lastIndexOf("/");
                            if (folderMark > 0) {
                                final String uriStringFolder = uriString.substring(folderMark);
                                // For a URI-backed document, it matches when the decoded current
                                // URI contains that segment. For a path-backed one, the storage
                                // form of the parent folder must be contained in the segment.
                                if(currentUri != null) {
                                    match = Uri.decode(currentUri.toString()).contains(uriStringFolder);
                                } else {
                                    File file = new File(filePath);
                                    final String parent = file.getParent();
                                    String folder = FileUtils.convertStoragePath(parent, 1, this);
                                    // The retry uses the parent of the canonical path, which has
                                    // symbolic links resolved. An IOException just leaves
                                    // canonicalParent null, so the error message below is shown.
                                    if(folder == null) { // try again with canonical notation
                                        String canonicalParent = null;
                                        try {
                                            canonicalParent = file.getCanonicalPath();
                                            canonicalParent = new File(canonicalParent).getParent();
                                        } catch(IOException e) {e.printStackTrace();}
                                        if(canonicalParent != null && !canonicalParent.isEmpty()) {
                                            folder = FileUtils.convertStoragePath(canonicalParent, 1, this);
                                        }
                                    }
                                    if (folder != null) {
                                        match = uriStringFolder.contains(folder);
                                    } else {
                                        result = getString(R.string.msgInfoErrorStorageID);
                                    }
                                }
                            }
                        }
                        // The permission is taken and the save retried only when a storage root
                        // was picked and it matches the document's location. Picking any non-root
                        // folder never matches.
                        if (match) {
                            final boolean permission = takeUriPermission(uri);
                            if (permission) {
                                if(currentUri == null) {
                                    saveFile(filePath, codePage);
                                } else {
                                    saveToUri(currentUri, codePage);
                                }
                            }
                        } else {
                            if(result.isEmpty()) {
                                showFolderAccessError();
                            } else {
                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // This always returns, so the final scroll is skipped. The scroll was already
                    // scheduled above unless the one-shot skipNextReload flag was consumed.
                    return;
                }
                // Unknown request codes do nothing, not even rescroll.
                default:
                    return;
            }
        }
        // прокручиваем текст к позиции курсора
        scheduleScrollTo(cursorPosition);
    }

    /**
     * Обработчик, вызываемый при обратном действии.
     * Задан диалог на сохранение файла при выходе из
     * редактора и обработчик выхода из программы
     * по двойному нажатию кнопки БАК.
     */
    @Override
    public void onBackPressed() {
        // The recent name is captured before any exit path resets filePath and currentUri. A
        // URI-backed document is stored as the URI string.
        if(currentUri == null)
            recentFileName = filePath;
        else
            recentFileName = currentUri.toString();
        if(editor.getTextChanged()) {
            new androidx.appcompat.app.a_2.a_3(this)
                    .r(R.string.dialogTitleAttention)
                    .d(false)
                    .h(R.string.dialogCloseAppMsg)
                    .o(R.string.dialogCloseAppBtnPos, new DialogInterface.OnClickListener() {
                        /**
                         * Обработчик нажатия кнопки "Сохранить и выйти".
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // An untitled buffer opens the browser in mode 1, which saves through
                            // onActivityResult. exitRequested2 is set only for direct saves.
                            if(!filePath.isEmpty()) {
                                exitRequested2 = true;
                                if (currentUri == null) {
                                    saveFile(filePath, codePage);
                                } else {
                                    saveToUri(currentUri, codePage);
                                }
                            } else {
                                openFileBrowser(1);
                            }
                        }
                    })
                    .j(R.string.dialogCloseAppBtnNeg, new DialogInterface.OnClickListener() {
                        /**
                         * Обработчик нажатия кнопки "Выйти".
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The cursor position is recorded only when recentFileFlag is set.
                            // Then the document state is reset and the activity finishes.
                            filePath = "";
                            currentUri = null;
                            busy = false;
                            if(recentFileFlag) {
                                recentTextPosition = editor.getSelectionEnd();
                            }
                            fileChanged = false;
                            hasNewFile = false;
                            codePage = "UTF-8";
                            finish();
                            editor.newFile();
                            clearSavedBuffer();
                        }
                    })
                    .l(R.string.dialogCloseAppBtnNuetral, null)
                    .u();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.C(Gravity.START)) {
                drawer.d(Gravity.START);
            } else {
                // Two presses within 2000 ms exit. A press at 11500 after one at 10000 exits,
                // since 12000 > 11500. The time is static and updated on every press, including
                // the exiting one.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    filePath = "";
                    currentUri = null;
                    busy = false;
                    if(recentFileFlag) {
                        recentTextPosition = editor.getSelectionEnd();
                    }
                    editor.newFile();
                    fileChanged = false;
                    hasNewFile = false;
                    codePage = "UTF-8";
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.msgInfoButtonBack), Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Вызывается в случае изменения ориентации
     * экрана пользователем.
     *
     * @param newConfig the newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Until the editor is ready, the incoming Configuration is rewritten to the stored
        // orientation, so super and everything after it see no orientation change. This mutates
        // the caller's object.
        if (!editorReady) {
            if (orientation != newConfig.orientation) { // проверка должна быть раньше вызова super
                newConfig.orientation = orientation;
            }
        }
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int rotation = display.getRotation();
        // At rotation 0 or 180, shortestSide takes size.y; at 90 or 270 it takes size.x. So both
        // values stay tied to the display's natural axes. For a display of natural size 1080x2340,
        // size is (1080, 2340) at rotation 0 and (2340, 1080) at rotation 90, and shortestSide is
        // 2340 in both cases.
        final int shortestSide = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.y : size.x;
        final int longestSide = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.x : size.y;
        lastScrollPosition = shortestSide;
        lastCursorLine = longestSide;
        // This runs only for a big file opened read-only or with busy set, and only when its
        // loaded part does not start at index 0. Scrolling is switched off, and a smooth scroll is
        // posted 250 ms later to font size times 30; for example, a font size of 40 gives y =
        // 1200.
        if((readOnly || busy) && isBigFile && editor.getStartIndexFile() > 0) {
            final EditorScrollView scrollView = findViewById(R.id.vScroll);
            if(scrollView != null) {
                scrollView.setScrollAvailable(false);
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, editor.getFontSize() * 30); // Откладываем прокрутку.
                    }
                }, 250);
            }
        }
    }
}
