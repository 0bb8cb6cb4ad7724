package ru.nortazo.igorsoft.simpleeditorfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.a_2;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import java.io.File;
import java.util.List;
import java.util.Locale;
import app.task.FileUtils;

/**
 * Simple text editor
 */

public class MainActivity extends b.c_2
        implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    SearchableEditText editor;
    AppCompatTextView statusText;
    Toolbar toolbar;
    boolean outOfMemory;
    /**
     * Installed at 263 as the default handler for every thread. Each exception reaching it is
     * printed and not passed on. OutOfMemoryError and IllegalStateException also clear fileText
     * and set outOfMemory.
     */
    class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if(ex.getClass().equals(OutOfMemoryError.class) || ex.getClass().equals(IllegalStateException.class)){
                if(!fileText.isEmpty())
                    fileText = "";
                outOfMemory = true;
            }
            ex.printStackTrace();
        }
    }
    private int orientation;
    private String fileText;

    private boolean isSearching = false;
    private boolean darkTheme = false;
    boolean created = false;

    private NavigationView navigationView;
    private Menu navigationMenu;
    private AppBarLayout appBar;
    EditorDelegate editorDelegate;
    private static boolean saveMode = true;
    private static boolean additionalPanel = true;

    private static boolean recentFileFlag = false;
    private static int fontSize = 15;
    private static int fontStyle = 0;
    private static String fontFamily = "monospace";
    private static String defaultExtension = "";

    public static String filePath = "";
    static Uri currentUri;
    private static int padding = 20;

    public static boolean busy = false;
    private static String recentFileName = "";
    private static int recentTextPosition = 0;
    private static String recentCodePage = "UTF-8";
    public static String codePage = "UTF-8";
    public static long fileLastModified = -1;
    public static boolean wrapText = true;
    public static boolean autodetectCodePage = true;
    public static boolean hidePanels = false;
    public static boolean keepScreenOn = false;
    public static boolean fastScroll = false;
    public static boolean selectLine = false;
    private static boolean importRtf = true;
    private static boolean importPdf = true;
    static boolean readOnly = false;
    private static boolean initialized = false;

    private v2.b_2 pdfDocument;

    private boolean exitRequested = false;
    boolean activityLaunched = false;
    public static int fontSize2;

    static boolean showRecent = false;
    public static boolean hidePreview = false;
    private static boolean ratingSet = false;
    private static int startCount = 0;
    boolean loaded = false;
    boolean isSaving = false;

    final int requestCode;

    private boolean viewRecentFiles;

    private boolean newVersion;
    private final List<String> recentPaths;
    private final List<String> recentNames;
    public static boolean fileChanged = false;
    private boolean fileOpened;
    private int lastScrollPosition;
    private int lastCursorLine;
    private SharedPreferences preferences;

    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A restored isSearching flag skips the intent, permission and recent-file block at 670 on
        // recreation.
        if (savedInstanceState != null) {
            isSearching = savedInstanceState.getBoolean("ISRUN", false);
        }
        super.onCreate(savedInstanceState);

        created = true;
        // Each setting is overwritten only when its key exists. Otherwise the static field keeps
        // its initial value or the value from an earlier instance in this process.
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        if (preferences.contains("additional panel")) {
            additionalPanel = preferences.getBoolean("additional panel", true);
        }
        if (preferences.contains("hide panels")) {
            hidePanels = preferences.getBoolean("hide panels", false);
        }
        if (preferences.contains("current padding")) {
            padding = preferences.getInt("current padding", 10);
        }
        if (preferences.contains("keep screen on")) {
            keepScreenOn = preferences.getBoolean("keep screen on", false);
        }
        if (preferences.contains("wrap options")) {
            wrapText = preferences.getBoolean("wrap options", true);
        }
        if (preferences.contains("fast scroll")) {
            fastScroll = preferences.getBoolean("fast scroll", false);
        }
        if (preferences.contains("select line")) {
            selectLine = preferences.getBoolean("select line", false);
        }
        if (preferences.contains("read_only")) {
            readOnly = preferences.getBoolean("read_only", false);
        }
        if (preferences.contains("recent")) {
            showRecent = preferences.getBoolean("recent", false);
        }
        if (preferences.contains("view recent files list")) {
            viewRecentFiles = preferences.getBoolean("view recent files list", false);
        }
        if (preferences.contains("save_mode")) {
            saveMode = preferences.getBoolean("save_mode", true);
        }
        if (preferences.contains("extension default")) {
            defaultExtension = preferences.getString("extension default", "");
        }
        if (preferences.contains("recent file flag")) {
            recentFileFlag = preferences.getBoolean("recent file flag", false);
        }
        // The recent file name is read only when no file or URI is open yet. These static fields
        // keep their values across activity instances in the same process.
        if (preferences.contains("recent file name") && recentFileFlag && filePath.isEmpty() && currentUri == null) {
            recentFileName = preferences.getString("recent file name", "");
        }
        if (preferences.contains("recent file text position") && recentFileFlag && !recentFileName.isEmpty()) {
            recentTextPosition = preferences.getInt("recent file text position", 0);
        }
        if (preferences.contains("recent file code page") && recentFileFlag && !recentFileName.isEmpty()) {
            recentCodePage = preferences.getString("recent file code page", "UTF-8");
        }
        if (preferences.contains("autodetect code page")) {
            autodetectCodePage = preferences.getBoolean("autodetect code page", true);
        }
        if (preferences.contains("hide preview")) {
            hidePreview = preferences.getBoolean("hide preview", false);
        }
        // Turning off code-page autodetection always turns off hidePreview.
        if (!autodetectCodePage) {
            hidePreview = false;
        }
        if (preferences.contains("rtf import")) {
            importRtf = preferences.getBoolean("rtf import", true);
        }
        if (preferences.contains("pdf import")) {
            importPdf = preferences.getBoolean("pdf import", true);
        }
        if (preferences.contains("new version")) {
            newVersion = preferences.getBoolean("new version", false);
        }
        if (preferences.contains("family of fonts")) {
            fontFamily = preferences.getString("family of fonts", "monospace");
        }
        if (preferences.contains("style of fonts")) {
            fontStyle = preferences.getInt("style of fonts", 0);
        }
        if (preferences.contains("size of fonts")) {
            fontSize = preferences.getInt("size of fonts", 15);
        }
        if (preferences.contains("set rating")) {
            ratingSet = preferences.getBoolean("set rating", false);
        }
        if (preferences.contains("start count")) {
            startCount = preferences.getInt("start count", 0);
        }
        initialized = false;

        if (newVersion) {
            z0.e_2<v1.a_2> updateTask = v1.c_2.a(this).a();
            a_2.a_3 builder = new a_2.a_3(MainActivity.this);
            updateTask.b(new z0.c_2<v1.a_2>() {
                @Override
                public void a(v1.a_2 result) {
                    // offer the store page when a newer version can be installed
                    if (result.b() == 2) {
                        if (result.a(1)) {
                            builder.r(R.string.dialogNewVersionTitle)
                                    .h(R.string.dialogNewVersionMsg)
                                    .o(R.string.dialogNewVersionBtnPos, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int id) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                // A device with no handler for the store URI throws
                                                // here; the exception is printed and nothing else
                                                // happens.
                                                intent.setData(Uri.parse("market://details?id=ru.nortazo.igorsoft.simpleeditorfree"));
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    })
                                    .j(R.string.dialogNewVersionBtnNeg, null)
                                    .u();
                        }
                    }
                }
            });
        }

        Thread.currentThread();
        // Replaces the process-wide handler, not only this thread's.
        Thread.setDefaultUncaughtExceptionHandler( new CrashHandler() );

        // The directory is statted only on API 29 and up; API 29 uses the external cache
        // directory, later versions the internal one. Any failure is printed and leaves
        // fileLastModified at its previous value, -1 on a first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File filesDir = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ? getExternalCacheDir() : getCacheDir();
            try {
                ParcelFileDescriptor ownerFileDescriptor = ParcelFileDescriptor.open(filesDir, ParcelFileDescriptor.MODE_READ_ONLY);
                if(ownerFileDescriptor != null) {
                    fileLastModified = Os.fstatvfs(ownerFileDescriptor.getFileDescriptor()).f_fsid;
                    ownerFileDescriptor.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        setContentView(R.layout.activity_main);
        getWindow().setNavigationBarColor(u.a_2.b(this, R.color.colorPrimaryDark));

        // Night-mode values other than yes or no leave darkTheme unchanged.
        switch(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                darkTheme = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                darkTheme = false;
                break;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int rotation = display.getRotation();
        // Stores the screen size in natural orientation: lastScrollPosition holds the natural
        // height and lastCursorLine the natural width, whatever the current rotation. A 1080x2340
        // phone gives 2340 and 1080, even when the activity is created in landscape. The keyboard
        // fallback below picks between them by rotation.
        lastScrollPosition = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.y : size.x;
        lastCursorLine = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.x : size.y;

        appBar = findViewById(R.id.toolbarBottomLayoutActivityMain);
        // Null when the bottom app bar is missing; the read-only branch then leaves the panel
        // buttons visible.
        Toolbar buttonsToolbar = appBar != null ? appBar.findViewById(R.id.toolbarActivityMainButtons) : null;

        View undoButton, redoButton, searchButton, replaceButton, keyboardButton, voiceInputButton,
                lineStartButton, lineEndButton, scrollToCursorButton;
        undoButton = findViewById(R.id.buttonUndo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo share one lock: nothing happens while fileChanged, busy or
                // readOnly is set, and the lock message is shown instead.
                if(!fileChanged && !busy && !readOnly)
                    editor.undo();
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });
        redoButton = findViewById(R.id.buttonRedo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !readOnly)
                    editor.redo();
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });
        searchButton = findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is allowed while busy and in read-only mode, unlike replace. It needs no
                // active action mode and non-empty text.
                if(!fileChanged && !(editor.getActionMode() != null)) {
                    if(editor.getText() != null && !editor.getText().toString().isEmpty())
                        editor.showSearch();
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });
        replaceButton = findViewById(R.id.buttonReplace);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !(editor.getActionMode() != null)) {
                    if(editor.getText() != null && !editor.getText().toString().isEmpty())
                        editor.showReplace();
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });
        keyboardButton = findViewById(R.id.buttonKeyboard);
        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !readOnly) {
                    if(!editor.isFocused())
                        editor.requestFocus();
                    boolean show = true;

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        try {
                            // Reflective call to a method that may be absent; any failure lands in
                            // the catch below. A positive height means the keyboard is up and is
                            // hidden; zero or less shows it. A result that is not an Integer does
                            // nothing.
                            Object result = imm.getClass().getMethod("getInputMethodWindowVisibleHeight").invoke(imm);
                            if (result instanceof Integer) {
                                if ((int) result > 0)
                                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                                else
                                    imm.showSoftInput(editor, 0);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            // fallback: guess the keyboard state from the position of the bottom panel
                            Toolbar bt = null;
                            if(appBar != null)
                                bt = appBar.findViewById(R.id.toolbarActivityMainButtons);
                            if(bt != null) {
                                WindowManager windowManager = getWindowManager();
                                Display display = windowManager.getDefaultDisplay();
                                Rect rect = new Rect();
                                int rotation = display.getRotation();
                                // Picks the current screen height from the values stored at
                                // start-up. On the phone above this is 2340 at rotation 0 or 180,
                                // and 1080 at rotation 90 or 270.
                                int size = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? lastScrollPosition : lastCursorLine;
                                // The keyboard is taken as open when the bottom toolbar ends more
                                // than 100 px away from the screen height. A bottom edge at 1400
                                // against 2340 means it is open, so it is hidden. Otherwise show
                                // stays true and the keyboard is shown.
                                if (bt.getGlobalVisibleRect(rect) && Math.abs(rect.bottom - size) > 100) {
                                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                                    show = false;
                                }
                            }

                            if(show)
                                FileUtils.showKeyboard(editor, editor.getContext());
                        }
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });

        voiceInputButton = findViewById(R.id.buttonVoiceInput);
        voiceInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast;
                if(fileChanged || busy || editor.getActionMode() != null) {
                    toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    if(editor.getText() != null) {

                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                                getString(R.string.msgInfoVoiceInput));
                        // loaded is set before launching the recognizer and cleared again when no
                        // activity can handle the intent. Its result arrives with request code 39.
                        loaded = true;
                        try {
                            startActivityForResult(intent, 39);
                        } catch (ActivityNotFoundException ex) {
                            loaded = false;
                            toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.msgInfoErrorVoiceInput),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
        });

        lineStartButton = findViewById(R.id.buttonLineStart);
        lineStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !(editor.getActionMode() != null)) {
                    if (editor.getText() != null) {
                        if (!editor.isFocused())
                            editor.requestFocus();
                        String text = editor.getText().toString();
                        int textPosition = 0;
                        // Empty text leaves the selection unchanged.
                        if (!text.isEmpty()) {
                            // Looks at the character before the cursor; -1 means the cursor is at
                            // offset 0.
                            int start = editor.getSelectionEnd();
                            start--;
                            if (start != -1) {
                                int r_n = text.lastIndexOf("\n", start);
                                int n_r = text.lastIndexOf("\r", start);
                                // A '\r' just before the cursor ends the current line, so the
                                // search for the previous break starts one character earlier. In
                                // "ab\r\ncd" with the cursor at 3 this gives no break, and the
                                // cursor goes to 0.
                                if (n_r == start) {
                                    start--;
                                    n_r = text.lastIndexOf("\r", start);
                                }
                                // A "\r\n" pair puts the cursor after the '\n'. In "ab\r\ncd" with
                                // the cursor at 6 that is offset 4. A lone '\r' or '\n' puts it
                                // after whichever break comes later.
                                if (r_n != -1 || n_r != -1) {
                                    if (r_n == -1)
                                        editor.setSelection(n_r + 1);
                                    else if (n_r == -1 || n_r + 1 == r_n)
                                        editor.setSelection(r_n + 1);
                                    else
                                        editor.setSelection(Math.max(n_r, r_n) + 1);
                                }
                                else
                                    editor.setSelection(textPosition);
                            }
                            else
                                editor.setSelection(textPosition);
                        }
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });

        lineEndButton = findViewById(R.id.buttonLineEnd);
        lineEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !(editor.getActionMode() != null)) {
                    if (editor.getText() != null) {
                        if (!editor.isFocused())
                            editor.requestFocus();
                        String text = editor.getText().toString();
                        if (!text.isEmpty()) {
                            int start = editor.getSelectionEnd();
                            // The line end is the first '\r' or '\n' at or after the cursor; a
                            // "\r\n" pair stops before the '\r'. In "ab\r\ncd" from offset 0 this
                            // is 2. With no later break the cursor goes to the end of the text.
                            int r_n = text.indexOf("\n", start);
                            int n_r = text.indexOf("\r", start);
                            if (r_n != -1 || n_r != -1) {
                                if (r_n == -1)
                                    editor.setSelection(n_r);
                                else if (n_r == -1)
                                    editor.setSelection(r_n);
                                else if (n_r + 1 == r_n)
                                    editor.setSelection(n_r);
                                else
                                    editor.setSelection(Math.min(n_r, r_n));
                            }
                            else
                                editor.setSelection(text.length());
                        }
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });

        scrollToCursorButton = findViewById(R.id.buttonScrollToCursor);
        scrollToCursorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fileChanged && !busy && !(editor.getActionMode() != null)) {
                    if(editor.getText() != null) {
                        editor.scrollToCursor();
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msgInfoLock),
                            Toast.LENGTH_SHORT).show();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            undoButton.setTooltipText(getString(R.string.buttonUndo));
            redoButton.setTooltipText(getString(R.string.buttonRedo));
            searchButton.setTooltipText(getString(R.string.buttonSearch));
            replaceButton.setTooltipText(getString(R.string.buttonReplace));
            keyboardButton.setTooltipText(getString(R.string.buttonKeyboard));
            voiceInputButton.setTooltipText(getString(R.string.buttonVoiceInput));
            lineStartButton.setTooltipText(getString(R.string.buttonLineStart));
            lineEndButton.setTooltipText(getString(R.string.buttonLineEnd));
            scrollToCursorButton.setTooltipText(getString(R.string.buttonScrollToCursor));
        }

        if(!additionalPanel) {
            RelativeLayout rl = findViewById(R.id.containerLayoutActivityMain);
            // All button lookups and listeners above run before the bar is removed.
            rl.removeView(appBar);
        }
        orientation = getResources().getConfiguration().orientation;

        a_2.a_3 builder = new a_2.a_3(MainActivity.this);

        // size value chosen by the screen resolution in pixels
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int resolution = width * height;
        // Buckets by total pixel count. A 720x1280 screen has 921,600 pixels and gets 18; a
        // 1080x1920 screen has 2,073,600 and gets 25. Anything larger gets 30.
        if (resolution <= 76800) {
            fontSize2 = 5;
        } else if (resolution <= 153600) {
            fontSize2 = 10;
        } else if (resolution <= 614400) {
            fontSize2 = 15;
        } else if (resolution <= 1024000) {
            fontSize2 = 18;
        } else if (resolution <= 2073600) {
            fontSize2 = 25;
        } else {
            fontSize2 = 30;
        }

        toolbar = findViewById(R.id.toolbarActivityMain);
        E(toolbar);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Combines display-size zoom with the font scale. densityDpi 560 over a stable 440 is
        // about 1.27; with a font scale of 1.3 the product is 1.65, above 1.5, so the scaled title
        // style is used.
        float relativeDensity = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE;
        float fontScale = Settings.System.getFloat(this.getContentResolver(),
                Settings.System.FONT_SCALE, 1);
        if(relativeDensity * fontScale > 1.5)
            toolbar.L(getApplicationContext(), R.style.ToolbarTitleScaled);

        toolbar.setOnLongClickListener(new ToolbarLongClickListener(this, this));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        b.b_2 toggle = new b.b_2(this, drawer, toolbar, R.string.titleNavigationDrawerOpen,
                R.string.titleNavigationDrawerClose) {

            // Hides the keyboard and collapses any selection to its end before delegating.
            @Override
            public void c(View drawerView) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                int end = editor.getSelectionEnd();
                editor.setSelection(end);
                super.c(drawerView);
            }
        };

        drawer.a(toggle);
        toggle.e().c(u.a_2.b(this, R.color.colorBarText));
        toggle.j();
        statusText = findViewById(R.id.labelOpenFile);
        fileText = "";

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navigationHeader = navigationView.g(0);
        navigationView.setItemIconTintList(null);
        styleMenuItem(navigationView, R.id.menuFileActionsOpen, 1.1f, 0, 0);
        styleMenuItem(navigationView, R.id.menuTextActionsSearch, 1.1f, 0, 0);
        styleMenuItem(navigationView, R.id.menuTextActionsFont, 1.1f, 0, 0);
        styleMenuItem(navigationView, R.id.menuOtherSettings, 1.1f, 0, 0);
        styleMenuItem(navigationView, R.id.menuOtherUsing, 1.0f, 2, 0);
        styleMenuItem(navigationView, R.id.menuOtherAdvanced, 1.0f, 2, 0);
        styleMenuItem(navigationView, R.id.menuOtherCloseApp, 1.1f, 0, 0);
        navigationMenu = navigationView.getMenu();
        MenuItem recentFilesMenuItem = navigationMenu.findItem(R.id.menuFileActionsRecent);
        // The recent-files entry and its list are set up only when showRecent is on.
        recentFilesMenuItem.setVisible(showRecent);

        if (showRecent) {
            styleMenuItem(navigationView, R.id.menuFileActionsRecent, 1.0f, 0, 0);
            loadRecentFiles();
        }
        // A saved buffer under "MAIN_FileName" also skips that block and sets exitRequested.
        SharedPreferences sharedPreferences = getSharedPreferences("savedBuffer", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("MAIN_FileName")) {
            isSearching = true;
            exitRequested = true;
        }
        if (readOnly) {
            navigationMenu.findItem(R.id.menuFileActionsNew).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuFileActionsNew, 1.1f, 0, R.color.DisableItemMenu);
            navigationMenu.findItem(R.id.menuFileActionsSave).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuFileActionsSave, 1.1f, 0, R.color.DisableItemMenu);
            navigationMenu.findItem(R.id.menuFileActionsSaveAs).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuFileActionsSaveAs, 1.1f, 0, R.color.DisableItemMenu);
            navigationMenu.findItem(R.id.menuTextActionsReplace).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuTextActionsReplace, 1.1f, 0, R.color.DisableItemMenu);
            navigationMenu.findItem(R.id.menuTextActionsUndo).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuTextActionsUndo, 1.1f, 0, R.color.DisableItemMenu);
            navigationMenu.findItem(R.id.menuOtherSend).setEnabled(false);
            styleMenuItem(navigationView, R.id.menuOtherSend, 1.1f, 0, R.color.DisableItemMenu);
            AppCompatTextView mode = navigationHeader.findViewById(R.id.navigationHeaderModeBottom);
            mode.setVisibility(View.VISIBLE);
            // Panel buttons are hidden in read-only mode only when the panel is kept and its
            // toolbar was found.
            if(additionalPanel && buttonsToolbar != null) {
                scrollToCursorButton.setVisibility(View.GONE);
                lineEndButton.setVisibility(View.GONE);
                lineStartButton.setVisibility(View.GONE);
                voiceInputButton.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.GONE);
                replaceButton.setVisibility(View.GONE);
                redoButton.setVisibility(View.GONE);
                undoButton.setVisibility(View.GONE);
            }
            setupVerticalScroll();
        } else {
            styleMenuItem(navigationView, R.id.menuFileActionsNew, 1.1f, 0, 0);
            styleMenuItem(navigationView, R.id.menuFileActionsSave, 1.1f, 0, 0);
            styleMenuItem(navigationView, R.id.menuFileActionsSaveAs, 1.1f, 0, 0);
            styleMenuItem(navigationView, R.id.menuTextActionsReplace, 1.1f, 0, 0);
            styleMenuItem(navigationView, R.id.menuTextActionsUndo, 1.1f, 0, 0);
            styleMenuItem(navigationView, R.id.menuOtherSend, 1.1f, 0, 0);
            setupFastScroll();
            if(busy)
                wrapEditorInScrollView();
        }
        setTitle(R.string.titleToolBarTop);

        if (!isSearching) {
            Intent intent = this.getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            // Only a VIEW intent that carries data and was not relaunched from recents counts as
            // opening a file. A relaunch from history falls through to the recent-file logic
            // instead.
            boolean firstRun = action != null && action.compareTo(Intent.ACTION_VIEW) == 0 && data != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int permissionStatus1 = u.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionStatus2 = u.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionStatus1 != PackageManager.PERMISSION_GRANTED || permissionStatus2 != PackageManager.PERMISSION_GRANTED) {
                    // When this check is true, only an explanatory dialog is shown and no
                    // permission request is made.
                    if (t.a_2.h(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        builder.s(getText(R.string.dialogTitleAttention))
                                .i(getText(R.string.dialogPermissionMsg))
                                .p(getText(R.string.dialogBtnClose),
                                        null)
                                .u();
                    } else {
                        String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        // The intent is processed on start-up only when both storage permissions
                        // are already granted. Otherwise it is not processed in this pass.
                        requestPermissions(permissionRequest, 123);
                    }
                } else {
                    if(firstRun) {
                        processIntentData(intent);
                    }
                }
            }
            else {
                // On API 30 and up, all-files access is required first. Without it the settings
                // screen is opened, isSaving is set and the intent is not processed in this pass.
                if(!Environment.isExternalStorageManager()) {
                    Intent intentPermission = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intentPermission.addCategory("android.intent.category.DEFAULT");
                    intentPermission.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
                    isSaving = true;
                    startActivity(intentPermission);
                }
                else {
                    if(firstRun) {
                        processIntentData(intent);
                    }
                }
            }

            if (recentFileFlag && !recentFileName.isEmpty()) {
                // An incoming file takes priority: the recent file is reopened only when there is
                // no such intent.
                boolean load = !firstRun;
                if(!firstRun) {
                    String path = "";
                    // set when the document has already been passed to loadDocument
                    boolean documentLoaded = false;
                    if(recentFileName.startsWith("content://")) {
                        Uri uri = Uri.parse(recentFileName);
                        k0.a_2 df = k0.a_2.g(getApplicationContext(), uri);
                        if (df != null) {
                            String title = df.i();
                            // When this check passes the document is loaded here. documentLoaded
                            // then keeps the block at 842 from also setting filePath.
                            if (df.a()) {
                                filePath = "";
                                currentUri = df.k();
                                codePage = recentCodePage;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("current code page", codePage);
                                editor.apply();
                                loadDocument(currentUri, title);
                                documentLoaded = true;
                            }
                            else {
                                String uriAuthority = uri.getAuthority();

                                if(uriAuthority == null)
                                    load = false;
                                else if("com.android.providers.downloads.documents".equals(uriAuthority)) {
                                    String documentId = DocumentsContract.getDocumentId(uri);
                                    String[] splittedDocumentId = documentId.split(":");
                                    if(splittedDocumentId.length > 1) {
                                        String type = splittedDocumentId[0];
                                        path = splittedDocumentId[1];
                                        if(type.equals("raw")) {
                                            if(!path.isEmpty()) {
                                                File file = new File(path);
                                                if(!file.exists() || !file.canRead())
                                                    load = false;
                                                else
                                                    currentUri = null;
                                            }
                                            else
                                                load = false;
                                        }
                                        else
                                            load = false;
                                    }
                                    else
                                        load = false;
                                }
                                else {
                                    // A URI from another authority whose last segment embeds an
                                    // external-storage content URI is unwrapped to that inner URI.
                                    if (!"com.android.externalstorage.documents".equals(uriAuthority)) {
                                        String uriString = uri.getLastPathSegment();
                                        if (uriString != null && uriString.startsWith("content://com.android.externalstorage.documents")) {
                                            uri = Uri.parse(uriString);
                                            uriAuthority = uri.getAuthority();
                                            if (uriAuthority == null)
                                                uriAuthority = "";
                                        }
                                    }

                                    if ("com.android.externalstorage.documents".equals(uriAuthority)) {
                                        String uriString = uri.getLastPathSegment();
                                        if(uriString != null) {
                                            // A document id such as "primary:Documents/a.txt"
                                            // splits into a volume part and a relative path. The
                                            // volume part selects a persisted tree URI.
                                            String[] array = uriString.split(":");
                                            Uri treeUri = findPersistedUri(array.length > 0 ? array[0] : null);
                                            if(treeUri != null) {
                                                k0.a_2 mainDocFile = k0.a_2.h(getApplicationContext(), treeUri);
                                                if(mainDocFile != null) {
                                                    df = findDocumentFile(uri, mainDocFile);
                                                    if (df != null) {
                                                        filePath = "";
                                                        currentUri = df.k();
                                                        codePage = recentCodePage;
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("current code page", codePage);
                                                        editor.apply();
                                                        loadDocument(currentUri, df.i());
                                                        load = true;
                                                        documentLoaded = true;
                                                    } else
                                                        load = false;
                                                }
                                                else
                                                    load = false;
                                            }
                                            else {
                                                String type = "";
                                                // Without a tree URI, the id must be exactly
                                                // "type:path". The type is mapped to a storage root,
                                                // giving e.g. root + "/Documents/a.txt". An unknown
                                                // type empties the path, so nothing is loaded.
                                                if (array.length == 2) {
                                                    type = array[0];
                                                    path = array[1];
                                                    String storagePath = FileUtils.convertStoragePath(type, 0, this);
                                                    if(storagePath != null)
                                                        path = storagePath + '/' + path;
                                                    else
                                                        path = "";
                                                }

                                                if(!path.isEmpty()) {
                                                    File file = new File(path);
                                                    if(!file.exists() || !file.canRead())
                                                        load = false;
                                                    else
                                                        currentUri = null;
                                                }
                                                else
                                                    load = false;
                                            }
                                        }
                                        else
                                            load = false;
                                    }
                                    else
                                        load = false;
                                }
                            }
                        }
                        else
                            load = false;
                    }
                    else {
                        File file = new File(recentFileName);
                        if(!file.exists() || !file.canRead())
                            load = false;
                        else {
                            currentUri = null;
                            path = recentFileName;
                        }
                    }

                    // Reached only for path-based sources. It sets filePath, restores the saved
                    // code page and persists it as the current one.
                    if(load && !documentLoaded) {
                        filePath = path;
                        fileOpened = true;
                        codePage = recentCodePage;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("current code page", codePage);
                        editor.apply();
                    }
                }
                // A recent file that cannot be reopened also drops its saved cursor position.
                if(!load)
                    recentTextPosition = 0;
            }
            // When the recent-files list is shown at start-up, start counting and the rating
            // prompt are skipped.
            if (viewRecentFiles) {
                if(!firstRun) {
                    if(!recentNames.isEmpty()) {
                        showRecentFiles();
                    }
                }
            }
            else {
                if(!firstRun) {
                    startCount++;
                    // The rating dialog appears only at these exact start counts and only until
                    // ratingSet is true.
                    if (!ratingSet && (startCount == 30 || startCount == 70 || startCount == 120 || startCount == 180 || startCount == 250 || startCount == 330 || startCount == 420 || startCount == 520)) {
                        showRateDialog();
                    }
                }
            }
        }
        // Set unconditionally after onCreate runs.
        isSearching = true;
    }
}
