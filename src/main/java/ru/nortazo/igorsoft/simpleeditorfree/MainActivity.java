/*
 * Runs the editor's main screen: opening files by path or content URI into a SearchableEditText,
 * saving them by path, file descriptor or document provider, and keeping the session across
 * restarts. Chosen files reach the loadDocument overloads or the RTF and PDF import tasks, often
 * through openFileWithDialog and openChosenFile, and successful loads end in finishLoad. Saves go
 * through saveFile and saveToUri, which fall back on saveToResolvedUri or on a folder access
 * request answered in onActivityResult. Static fields such as filePath, currentUri, codePage and
 * busy hold the open file, and one-shot flags such as fileOpened and needsReload defer loads to
 * onPostResume.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import app.editor.EditorScrollView;
import app.editor2.SearchableEditText;
import app.task.BackgroundTask;
import app.task.FileUtils;
import base.HostActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.rtfparserkit.converter.text.StringTextConverter;
import com.rtfparserkit.parser.RtfStreamSource;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import encoding.EncodingDetector;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import recent.RecentFileItem;
import recent.RecentFilesAdapter;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import ru.nortazo.igorsoft.simpleeditorfree.openfile.OpenActivity;
import ru.nortazo.igorsoft.simpleeditorfree.settings.SettingsActivity;
import tasks.OnSuccessListener;
import tasks.Task;

public class MainActivity extends HostActivity
    implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    /**
     * Passed to the file browser and the settings screen and written back to preferences under
     * save_mode; nothing else in this class reads it.
     */
    private static boolean saveMode = true;
    /**
     * When false, onCreate takes the bottom button bar (appBar) out of the main layout; the
     * settings result adds it back or removes it when this value changes.
     */
    private static boolean additionalPanel = true;
    /**
     * When set, the name, caret position and code page of the last file are kept in preferences,
     * so that a normal launch reopens that file and finishLoad puts the caret back.
     */
    private static boolean recentFileFlag = false;

    /**
     * Editor font defaults. onCreate and onResume overwrite them from preferences, and onPause and
     * the font menu refresh them from the editor, so they hold the last applied font rather than a
     * constant.
     */
    private static int fontSize = 15;
    private static int fontStyle;
    private static String fontFamily = "monospace";
    private static String defaultExtension = "";
    private static int padding = 20;

    /**
     * Time in milliseconds of the last back press made with no unsaved changes and the drawer
     * closed; a second press less than 2000 ms later ends the activity. Being static, it outlives
     * a recreated activity.
     */
    private static long lastBackPressTime = 0;

    /**
     * Counts launches that were not VIEW intents while the recent list is not shown at start. The
     * rate dialog appears at fixed counts unless ratingSet is true; onPause stores both values.
     */
    private static int startCount = 0;
    private static boolean ratingSet = false;

    /**
     * Path of the open file when currentUri is null. When currentUri is set it holds the
     * document's display name instead, which is why title code takes the text after the last '/'.
     * Empty means an untitled buffer, and Save then opens the file browser.
     */
    public static String filePath = "";
    /**
     * Path chosen for opening but not yet loaded. openChosenFile moves it into filePath and clears
     * it; saveFile also stores a bare file name here before asking for folder access.
     */
    static String currentFilePath = "";
    /**
     * Document URI of the open file, or null for a plain path. Every Save entry point chooses
     * saveToUri when it is set and saveFile otherwise.
     */
    static Uri currentUri;

    /**
     * Path or URI string of the last file, taken when the app is closed and written to preferences
     * when recentFileFlag is on. onCreate reads it back only when no file is open yet.
     */
    private static String recentFileName = "";
    /**
     * Caret position to restore. finishLoad clamps it to the loaded text and then resets it to 0,
     * so it applies to one load only.
     */
    private static int recentTextPosition = 0;
    /**
     * Code page of the last opened file, stored beside recentFileName and used when onCreate
     * reopens that file.
     */
    private static String recentCodePage = "UTF-8";

    /**
     * Set once in onCreate from the screen's pixel count, from 5 on the smallest screens up to 30
     * on the largest.
     */
    public static int screenFontSize;
    /**
     * True when the file opened in view mode is longer than 81920 bytes, so only a window of it is
     * in the editor. scrollToTop, scrollToBottom and showFileInfo then work with byte windows
     * instead of the whole text.
     */
    public static boolean isBigFile;
    /**
     * Whether the preview box in the open dialog was last ticked; kept static so the next dialog
     * starts with the same choice.
     */
    public static boolean previewChecked;
    /**
     * True while a file is being read or imported. Menu items and toolbar buttons check it and
     * show the lock message instead of acting, so each loading path has to clear it when done.
     */
    public static boolean fileChanged;
    /**
     * Tells the import tasks whether their result is still wanted: runInBackground sets it, and
     * PdfImportTask's range check clears it when the user gives an invalid page range.
     */
    private static boolean hasNewFile = false;

    /**
     * Character set used to decode on load and encode on save. onResume reloads it from the
     * current code page preference, so code that changes it for a load also writes that
     * preference.
     */
    public static String codePage = "UTF-8";

    /**
     * Filesystem id of the app's cache directory from fstatvfs, read in onCreate on API 29 and
     * later; it stays -1 when it could not be read.
     */
    public static long primaryFsid = -1;

    /**
     * True when the current file was opened view-only from the open dialog's neutral button or the
     * file browser. Together with readOnly it selects the EditorScrollView layout, where text is
     * paged and editing, saving and undo are refused.
     */
    public static boolean busy;

    public static boolean wrapText = true;
    public static boolean autodetectCodePage = true;
    public static boolean hidePanels = false;
    public static boolean hidePreview = false;
    public static boolean keepScreenOn = false;
    public static boolean fastScroll = false;
    public static boolean selectLine = false;
    private static boolean importRtf = true;
    private static boolean importPdf = true;
    /**
     * The read-only setting. It changes the layout built in onCreate, so the settings result
     * finishes the activity when this value changes.
     */
    static boolean readOnly = false;
    private static boolean systemAccess = false;
    static boolean restored = false;

    /**
     * Text read by the loaders and import tasks, waiting for finishLoad to put it into the editor.
     * finishLoad and the failure paths set it back to empty so a large text is not held twice.
     */
    private String fileText;

    /**
     * Set when reading ran out of memory, by the loaders, the PDF task or CrashHandler. The next
     * check on the UI side turns it into a toast and clears it.
     */
    boolean outOfMemory;

    /**
     * Document opened by PdfImportTask to count pages; ImportTask extracts the chosen pages and
     * closes it, and an invalid range in the page dialog closes it too.
     */
    private PDDocument pdfDocument;
    /**
     * First PDF page to import, 1-based. It is not a text selection; it pairs with endPage as the
     * page range for the text extractor.
     */
    private int selectionStart;
    private Integer endPage;
    /**
     * Text of the status label during loading: a loading or import prefix followed by the file
     * name.
     */
    private String loadingMessage;

    SearchableEditText editor;
    Toolbar toolbar;
    AppCompatTextView statusText;
    private AppBarLayout appBar;
    private int orientation;
    private NavigationView navigationView;
    private Menu navigationMenu;

    /**
     * Tasks for PDF page counting and for RTF or PDF text extraction, kept in fields so the page
     * dialog can start an ImportTask after PdfImportTask finishes.
     */
    ImportTask importTask;
    PdfImportTask pdfImportTask;

    private SharedPreferences preferences;

    /**
     * Mode the file browser was opened in: 0 to open a file, 1 to save an untitled buffer, 2 for
     * Save as. onActivityResult reads it to decide whether the chosen name is loaded or written.
     */
    private int openMode = 0;
    /**
     * Set once onCreate has run its start-up block, and carried across recreation in the ISRUN
     * entry of the instance state, so an incoming intent or the last file is not handled twice.
     */
    private boolean isRunning = false;
    /**
     * Night mode at creation; onDestroy compares it with the current night mode and saves the
     * session when they differ.
     */
    private boolean darkTheme = false;

    /**
     * True from onCreate until the end of the following onResume. While set, new EditorScrollViews
     * start with paging off, and onResume restores the caret directly instead of scheduling a
     * scroll.
     */
    boolean created = false;
    /**
     * Set in onCreate when a saved session exists; onPostResume then clears it and schedules
     * RestoreSessionTask instead of loading a file.
     */
    private boolean exitRequested = false;
    /**
     * True while another activity started from here is expected to return. onPause then leaves the
     * editor attached, shouldAutoSave refuses, and onActivityResult clears it.
     */
    boolean activityLaunched = false;

    /**
     * Set before starting speech recognition and cleared when it cannot start or any activity
     * result arrives.
     */
    boolean speechInputPending = false;
    /**
     * Set before leaving for the all-files-access settings screen; shouldAutoSave returns false
     * once while it is set and clears it, and saveState clears it as well.
     */
    boolean isSaving = false;

    /**
     * Set when an open changes busy; finishLoad then swaps the scroll container to match the new
     * mode and clears it.
     */
    boolean busyChangedByOpen = false;

    /**
     * Request codes. The open and save codes equal REQ_CODE_OPEN and REQ_CODE_SETTINGS, which
     * onActivityResult switches on; requestCodeExtra carries speech results and requestCodeStorage
     * the folder access grant.
     */
    final int requestCodeOpen = 19;
    final int requestCodeSave = 29;
    final int requestCodeExtra = 39;
    final int requestCodeStorage = 4020;
    final int requestCodePermissions = 123;

    /**
     * Preference key names; the same strings appear as literals where onCreate, onPause, onResume
     * and the settings result read and write the app_settings preferences.
     */
    final String keyLanguage = "language";
    final String keyAdditionalPanel = "additional panel";
    final String keyHidePanels = "hide panels";
    final String keyCurrentPadding = "current padding";
    final String keyKeepScreenOn = "keep screen on";
    final String keyWrapOptions = "wrap options";
    final String keyFastScroll = "fast scroll";
    final String keySelectLine = "select line";
    final String keyReadOnly = "read_only";
    final String keyAutoDetectCodePage = "autodetect code page";
    final String keyHidePreview = "hide preview";

    final String keyRecent = "recent";
    final String keyViewRecentList = "view recent files list";
    final String keySaveMode = "save_mode";
    final String keyExtensionDefault = "extension default";
    final String keyRecentFileFlag = "recent file flag";
    final String keyRecentFileName = "recent file name";
    final String keyRecentTextPosition = "recent file text position";
    final String keyRecentFileCodePage = "recent file code page";
    final String keyRtfImport = "rtf import";
    final String keyPdfImport = "pdf import";
    final String keyNewVersion = "new version";
    final String keyFontFamily = "family of fonts";
    final String keyFontStyle = "style of fonts";
    final String keyFontSize = "size of fonts";
    final String keyCurrentCodePage = "current code page";

    final String keyStartCount = "start count";
    final String keySetRating = "set rating";

    /**
     * Whether the recent files list is kept. Turning it off in settings clears the lists and saves
     * an empty file.
     */
    private boolean showRecent = false;
    private boolean clearHistory = false;
    /**
     * Parallel lists of recent entries, newest first, kept at 10 or fewer by addRecentEntry. A
     * path entry has the form volume:type:location, and index i of recentNames is the display name
     * for index i of recentPaths.
     */
    private final List<String> recentPaths = new ArrayList<>();
    private final List<String> recentNames = new ArrayList<>();
    /**
     * previousFilePath and pendingUri hold the file that was open before a load began; each
     * failure path copies them back into filePath and currentUri, and finishLoad clears them.
     */
    private String previousFilePath = "";

    private Uri pendingUri = null;

    /**
     * Document URI of the entry picked in the recent list, handed on to openFileWithDialog.
     */
    private Uri currentFileUri = null;
    /**
     * Set when a file has been chosen but not loaded. onPostResume clears it and starts the load,
     * so a choice takes effect on the next resume.
     */
    private boolean fileOpened = false;

    /**
     * Error text from the loaders and tasks; empty means success. The code that shows it in a
     * toast clears it so the next load starts clean.
     */
    private String errorMessage = "";
    private String language = "";

    /**
     * Languages the interface offers; attachBaseContext falls back to en for any other saved or
     * device language.
     */
    final String[] supportedLanguages =
            {"ru", "en", "de", "fr", "es", "pt", "it"};

    /**
     * Bytes read for the preview (the read helpers are passed 4096), read once per dialog and
     * decoded again with each code page chosen in the spinner.
     */
    private byte[] cachedBytes = null;
    /**
     * Set when the user chose to save and exit. A save that succeeds then finishes the activity;
     * each failure path clears it so a later save does not close the app.
     */
    private boolean secondExitRequest = false;
    /**
     * When set, onPostResume shows the open dialog for the chosen file instead of loading it at
     * once, and the dialog offers the view-only button.
     */
    boolean needsReload = false;

    private boolean resultReceived = false;

    /**
     * One-shot flag: when set, the next onResume or storage access result skips its caret restore
     * or scroll, and requestStorageAccess clears it when no request was started.
     */
    private boolean skipNextReload = false;

    /**
     * Set by the browser's save results when the buffer had no name; a successful save then adds
     * the file to the recent list.
     */
    private boolean isSaveAsPending = false;

    /**
     * Caret offset kept across a pause or a failed load, so ScrollToCursorTask can put the caret
     * back.
     */
    int cursorPosition = 0;

    /**
     * False while an RTF or PDF import runs; onConfigurationChanged then keeps the orientation
     * recorded when the import started.
     */
    private boolean editorReady = true;

    // Shows the current scroll position as a percentage in the fast scroll bubble
    final FastScroller.FastScrollListener fastScrollListener = new FastScroller.FastScrollListener() {
        @Override
        public void onFastScrollStart(View view, FastScroller fastScroller) {
        }

        @Override
        public void onFastScroll(View view, FastScroller fastScroller, int from, int to, float fraction) {
            // The fraction is scaled to a whole percentage, e.g. 0.426 gives 42%; the cast
            // truncates rather than rounds.
            fastScroller.setBubbleText((int) (fraction * 100.0F) + "%");
        }

        @Override
        public void onFastScrollStop(View view, FastScroller fastScroller) {
        }
    };

    private int savedStart = 0;
    private int savedEnd = 0;
    final int maxValue = 100;

    /**
     * Code pages offered in the open dialog's spinner, whose positions are these indexes. A
     * detected charset not found here, compared without case, is replaced by defaultCodePage.
     */
    final String[] supportedCodePages = {"Big5", "EUC-KR", "GB18030", "IBM037", "IBM273", "IBM280", "IBM284",
            "IBM285", "IBM297", "IBM424", "IBM437", "IBM855", "IBM857", "IBM860", "IBM863", "IBM866", "ISO-2022-JP",
            "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "KOI8-R", "KOI8-U", "Shift_JIS", "US-ASCII", "UTF-16",
            "UTF-16BE", "UTF-16LE", "UTF-8", "windows-1250", "windows-1251", "windows-1252", "windows-1254",
            "windows-1255"};
    /**
     * Keys in the savedBuffer preferences written by saveState and read by restoreState.
     * EDIT_POS_TEXT and EDIT_NEW_COUNT_TEXT get the undo step index appended, e.g. EDIT_PosText0.
     */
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
    /**
     * File name prefixes in the app's files directory: savedBufferRevert plus an index holds the
     * old text of one undo step, and savedBufferString holds the whole editor text.
     * removeSavedBuffers deletes every file starting with either prefix.
     */
    private static final String DIR_REVERT_FILE = "savedBufferRevert";
    private static final String SAVED_BUFFER_NAME = "savedBuffer";
    private static final String MAIN_FILE_NAME_TEXT = "MAIN_FileName";
    private static final String MAIN_URI_FILE_NAME_TEXT = "MAIN_UriFileName";
    private static final String DIR_STRING_FILE = "savedBufferString";

    private static final String MAIN_CODE_PAGE_TEXT = "MAIN_CodePage";

    private static int savedPosition;
    private static int savedOffset;
    private static boolean positionSaved;
    /**
     * Code page used for files opened by path and for detected charsets that the spinner does not
     * list.
     */
    public static final String defaultCodePage = "UTF-8";

    private boolean newVersion;

    /**
     * Request codes switched on in onActivityResult: 19 for the file browser and 29 for settings.
     */
    private static final int REQ_CODE_OPEN = 19;
    private static final int REQ_CODE_SETTINGS = 29;

    private boolean viewRecentFiles;

    public static int openCount;
    /**
     * Screen size in the display's natural orientation, so the keyboard check can pick the current
     * height after a rotation.
     */
    private int naturalWidth;
    private int naturalHeight;
    private static boolean launched;
    private boolean isFloatingActionMode;

    /**
     * Loads the file at filePath with codePage. In edit mode, RTF and PDF with their import option
     * on go to the import tasks, and other files are read whole by readFileText. In view mode only
     * the first 81920 bytes are read, and isBigFile records whether more remain. Success sets the
     * editor's byte window and calls finishLoad 300 ms later; failure shows a toast and restores
     * filePath and currentUri from previousFilePath and pendingUri.
     */
    final void loadDocument() {

        errorMessage = "";
        File file = new File(filePath);

        String fileExtension = FileUtils.getExtension(file.getName(), true);

        loadingMessage = getString(R.string.msgInfoLoading) + " ";

        // Edit mode. The view-mode branch below reads only a bounded window of bytes instead.
        if (!readOnly && !busy) {

            // RTF and PDF are converted to text by the import tasks only when their import option
            // is on; otherwise they are read like any other file.
            if (fileExtension.equals("pdf") && importPdf
                    || fileExtension.equals("rtf") && importRtf) {

                // The editor stays disabled until finishLoad or an import failure path enables it
                // again.
                editor.setEnabled(false);

                loadingMessage = fileExtension.equals("rtf") ?
                        getString(R.string.settingsImportRTF) + " " :
                        getString(R.string.settingsImportPDF) + " ";
                loadingMessage += file.getName();

                statusText.setText(loadingMessage);
                statusText.setVisibility(View.VISIBLE);

                // fileChanged locks the menus and buttons for the duration of the import, and
                // editorReady false keeps the orientation fixed; the import tasks' finishing code
                // resets both.
                fileChanged = true;
                outOfMemory = false;
                editorReady = false;

                orientation = getResources().getConfiguration().orientation;

                // The file enters the recent list before the import's outcome is known.
                addRecentIfEnabled(filePath, file.getName(), currentUri);

                // A PDF first has its pages counted so the user can pick a range; RTF goes
                // straight to text extraction.
                if (fileExtension.equals("pdf")) {

                    pdfImportTask = new PdfImportTask(this);
                    pdfImportTask.execute();

                } else {

                    importTask = new ImportTask(this);
                    importTask.execute();
                }

                // The import tasks finish the load themselves, so nothing below runs for RTF or
                // PDF.
                return;
            }

            // Caret position saved so a failed read can scroll back to where the user was.
            cursorPosition = editor.getSelectionEnd();
            loadingMessage = loadingMessage + file.getName();
            statusText.setText(loadingMessage);
            statusText.setVisibility(View.VISIBLE);

            // The whole file is read into memory; errorMessage or outOfMemory report a failure,
            // and the text is empty in that case.
            fileText = readFileText(file, codePage);

            // The editor window spans the whole file: start 0, with end and file end both the
            // length in bytes.
            long endIndex = file.length();
            long endFile = file.length();

            if (outOfMemory) {

                errorMessage = getString(R.string.msgOutOfMemory);
                outOfMemory = false;
            }

            if (errorMessage.isEmpty()) {

                addRecentIfEnabled(filePath, file.getName(), currentUri);

                editor.setFileFlag(true);

                editor.setInputType(InputType.TYPE_NULL);
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                editor.setTextChanged(false);

                // The text goes into the editor 300 ms later on the UI thread through finishLoad;
                // the values captured here set the editor's byte window first.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs once, so the timer's thread ends with it.
                        timer.cancel();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.setStartIndexFile(0L);
                                editor.setEndIndexFile(endIndex);
                                editor.setEndFile(endFile);
                                finishLoad();
                            }
                        });
                    }
                }, 300);

            } else {

                // Failure: the previous file's path and URI are put back, so the editor keeps
                // showing and saving the file it had.
                Context applicationContext = getApplicationContext();
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show();
                scheduleScrollTo(cursorPosition);

                errorMessage = "";
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                fileText = "";
            }

        } else {

            // View mode (readOnly or busy): only the start of the file is decoded, and the editor
            // pages through the rest.
            loadingMessage = loadingMessage + file.getName();
            statusText.setText(loadingMessage);
            statusText.setVisibility(View.VISIBLE);

            fileText = "";

            int startIndex = 0;
            int endIndex = 0;
            long endFile = 0;

            if (file.length() > 0) {

                // Only the beginning of a large file is read here
                if (file.length() > 81920) {
                    // A 200000-byte file sets isBigFile and reads bytes 0 to 81919; a 5000-byte
                    // file reads all 5000 bytes and clears isBigFile.
                    isBigFile = true;
                    endIndex = 81920;
                } else {
                    isBigFile = false;
                    endIndex = (int) file.length();
                }

                // errorId starts at the generic open error; it becomes 0 only after a successful
                // decode and stays generic for any other Throwable.
                int errorId = R.string.msgInfoErrorOpenFile;

                try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                    byte[] fileBytes = new byte[endIndex];
                    f.readFully(fileBytes);
                    f.close();

                    // The bytes are decoded with the chosen codePage; an unknown name raises
                    // UnsupportedEncodingException, which picks its own message.
                    fileText = new String(fileBytes, codePage);
                    errorId = 0;

                } catch (UnsupportedEncodingException e) {
                    errorId = R.string.msgInfoErrorUnsupportedEncoding;
                } catch (SecurityException e) {
                    errorId = R.string.msgInfoErrorPermissionDenied;
                } catch (Throwable e) {
                }

                if (errorId != 0) {
                    errorMessage = getString(errorId);
                }
            }

            if (outOfMemory) {
                errorMessage = getString(R.string.msgOutOfMemory);
                outOfMemory = false;
            }

            if (errorMessage.isEmpty()) {

                // When the decoded text is empty, the end index and file end stay 0, so an empty
                // file gives the editor a window of nothing.
                int loadedEndIndex = 0;
                if (!fileText.isEmpty()) {
                    endFile = file.length();
                    loadedEndIndex = endIndex;
                }

                addRecentIfEnabled(filePath, file.getName(), currentUri);

                Timer timer = new Timer();
                // Copies for the anonymous TimerTask, which can only capture effectively final
                // locals.
                int finalStartIndex = startIndex;
                int finalEndIndex = loadedEndIndex;
                long finalEndFile = endFile;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs once, so the timer's thread ends with it.
                        timer.cancel();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.setStartIndexFile(finalStartIndex);
                                editor.setEndIndexFile(finalEndIndex);
                                editor.setEndFile(finalEndFile);
                                finishLoad();
                            }
                        });
                    }
                }, 300);

            } else {
                // Failure in view mode: the status label is hidden and the previous file restored,
                // as in the edit branch.
                Context applicationContext = getApplicationContext();
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show();
                statusText.setVisibility(View.INVISIBLE);

                errorMessage = "";
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                fileText = "";
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks and decodes it with codePage. It returns "" for an
     * empty file and on any failure. A permission error, an unsupported encoding or other failure
     * sets errorMessage. An OutOfMemoryError sets only outOfMemory, which the caller must turn into
     * a message.
     */
    private String readFileText(File file, String codePage) {
        String result = "";
        int errorId = R.string.msgInfoErrorOpenFile;

        try (FileInputStream fis = new FileInputStream(file)) {

            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Read in 1024-byte chunks into a growing buffer; a read returning -1 marks the
                // end of the stream.
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = fis.read(bArr, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                byteArrayOutputStream.flush();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // An empty file leaves the result as the empty string without decoding.
                if (byteArray.length > 0) {
                    result = new String(byteArray, codePage);
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                // On running out of memory the partial buffer is dropped and a collection is
                // requested; no message is set here, so the caller must read outOfMemory.
                fis.close();
                outOfMemory = true;
                System.gc();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                errorMessage = getString(R.string.msgInfoErrorUnsupportedEncoding);
            }
            fis.close();
            // Normal return: the text, or the empty string after an encoding error, in which case
            // errorMessage is already set.
            return result;
        } catch (SecurityException e) {
            // Reached when the stream cannot be opened or an I/O error escapes the inner block;
            // the chosen message goes to errorMessage and the empty string is returned.
            errorId = R.string.msgInfoErrorPermissionDenied;
        } catch (Throwable th) {
        }
        errorMessage = getString(errorId);
        return result;
    }

    /**
     * Fills recentPaths and recentNames from the private file named recent, one entry per line,
     * and creates an empty file when none exists. Lines are split at the double quote that
     * saveRecentList writes between path and name.
     */
    private void loadRecentFiles() {

        String FILE = "recent";

        Context applicationContext = getApplicationContext();

        File file = new File(applicationContext.getFilesDir(), FILE);

        if (file.exists()) {

            try (BufferedReader br = new BufferedReader
                        (new InputStreamReader(openFileInput(FILE)))) {
                String line;

                // The lists are cleared first, so reading again replaces the list rather than
                // adding to it.
                recentPaths.clear();
                recentNames.clear();

                while ((line = br.readLine()) != null) {
                    // The line primary:Label:/storage/a.txt"a.txt splits into the entry and the
                    // name a.txt. A name holding a double quote splits into three parts and is
                    // skipped, as is an entry starting with content or /, which lacks the volume
                    // prefix.
                    String[] buf = line.split("\"");
                    if (buf.length == 2 && !(buf[0].toLowerCase().startsWith("content")
                            || buf[0].startsWith("/"))) {
                        recentPaths.add(buf[0]);
                        recentNames.add(buf[1]);
                    }
                }

                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (!file.createNewFile()) {
                    Log.e("TAG", "Cannot create file");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws away the current editor and builds a fresh empty one in the scroll container,
     * resetting filePath, currentUri and codePage. finishLoad calls it when setTextSafely refuses
     * the loaded text.
     */
    final void recreateEditor() {

        filePath = "";
        currentUri = null;
        codePage = "UTF-8";

        editor.setContext(null);

        // The new editor takes the same view id, so the old one is removed from its parent first.
        if (editor.getParent() != null) {
            ((ViewGroup) editor.getParent()).removeView(editor);
        }

        editor = new SearchableEditText(this);
        editor.init(readOnly);
        editor.setId(R.id.editText);
        editor.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        editor.setBackgroundResource(R.color.Transparent);
        editor.setGravity(Gravity.TOP | Gravity.START);

        editor.setScrollContainer(true);

        editor.setContext(this);
        // The font comes from the static fields, which hold the last applied font.
        editor.setFont(fontFamily, fontStyle, fontSize);

        ViewGroup scrollView;

        // View mode puts the editor straight into the EditorScrollView; edit mode uses the
        // FastScrollView, through a HorizontalScrollView when wrapping is off.
        if (readOnly) {
            scrollView = (EditorScrollView) findViewById(R.id.vScroll);

            if (scrollView != null) {

                editor.setReadOnlyMode();
                scrollView.addView(editor);

            }

        } else {
            // The edit layout is being built, so view-only mode ends here.
            busy = false;

            scrollView = (FastScrollView) findViewById(R.id.vScroll);
            HorizontalScrollView horizontalScrollView = findViewById(R.id.hScroll);

            if (wrapText) {
                scrollView.addView(editor);

            } else {

                if (horizontalScrollView == null) {
                    horizontalScrollView = createHorizontalScrollView();
                    scrollView.addView(horizontalScrollView);
                }

                horizontalScrollView.addView(editor);
            }
        }

        editor.setFileFlag(true);
        editor.setText("");
        editor.setTextChanged(false);

    }

    /**
     * Asks the user for access to the volume or folder holding file; the grant returns to
     * onActivityResult under requestCodeStorage, which repeats the save. On API 29 and below it
     * finds the StorageVolume and starts that volume's access intent. Later versions show an
     * explanation whose button opens the folder picker at initialUri. False is returned only when
     * a request could not be started here; on the dialog path the click comes after the return, so
     * the result is true.
     */
    private boolean requestStorageAccess(File file, Uri initialUri) {
        // Written from the dialog's click handler, so it is held in an array
        boolean[] isRequestPermission = {true};
        if (Build.VERSION.SDK_INT <= 29) {
            StorageManager storageManager =
                    (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            if (storageManager != null) {
                // getStorageVolume gives null for a path it does not recognise; the volume is then
                // looked up by the id convertStoragePath gives for the path, compared with each
                // volume's UUID ignoring case.
                StorageVolume storageVolume = storageManager.getStorageVolume(file);

                if (storageVolume == null) {
                    String volumeId = FileUtils.convertStoragePath(file.getAbsolutePath(),
                            1, this);

                    if (volumeId != null) {
                        List<StorageVolume> volumes = storageManager.getStorageVolumes();

                        for (StorageVolume volume : volumes) {
                            String uuid = volume.getUuid();
                            if (uuid != null && uuid.equalsIgnoreCase(volumeId)) {
                                storageVolume = volume;
                                break;
                            }
                        }
                    }
                }

                if (storageVolume != null) {
                    // Below API 29 the whole-volume access intent is used, a null directory
                    // meaning the volume root; API 29 opens the document tree picker on that
                    // volume.
                    Intent intent = Build.VERSION.SDK_INT < 29 ? storageVolume.createAccessIntent(null)
                            : storageVolume.createOpenDocumentTreeIntent();

                    if (intent != null) {
                        try {
                            // Set before starting so onPause leaves the editor attached; undone if
                            // the start throws.
                            activityLaunched = true;
                            startActivityForResult(intent, requestCodeStorage);
                        } catch (Throwable th) {
                            activityLaunched = false;
                            isRequestPermission[0] = false;
                            th.printStackTrace();
                        }
                    } else {
                        isRequestPermission[0] = false;
                    }
                }
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getText(R.string.dialogTitleAttention))
                    .setMessage(getText(R.string.dialogStorageAccessMsg)).setCancelable(false)
                    .setPositiveButton(getText(R.string.dialogBtnClose), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            if (initialUri != null) {
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                            }
                            try {
                                activityLaunched = true;
                                startActivityForResult(intent, requestCodeStorage);
                            } catch (Throwable th) {
                                activityLaunched = false;
                                isRequestPermission[0] = false;
                                th.printStackTrace();
                            }
                        }
                    }).show();
        }

        // When no request was started, a pending skipNextReload would otherwise swallow the next
        // unrelated resume.
        if (!isRequestPermission[0] && skipNextReload) {
            skipNextReload = false;
        }

        return isRequestPermission[0];
    }

    /**
     * Asks the user to rate the app. The positive button opens a market details link and sets
     * ratingSet even if no app can open it, so the dialog is not offered again; onPause stores the
     * flag.
     */
    private void showRateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        builder.setMessage(getText(R.string.dialogRateMsg)).setCancelable(false)
                .setPositiveButton(getText(R.string.dialogRateBtnPos), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.example.simpleeditorfree"));
                            startActivity(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        ratingSet = true;
                    }
                }).setNegativeButton(getText(R.string.dialogRateBtnNeg), null).show();
    }


    //after cursor movement execute scrollTo
    final void scheduleScrollTo(int cursorPos) {
        // In view mode there is nothing to restore, so only the loading label is hidden.
        if (!busy && !readOnly) {
            // ScrollToCursorTask runs after 200 ms on a timer thread and posts to the UI thread,
            // letting the layout settle; it also puts back an editor that onPause took out.
            new Timer().schedule(new ScrollToCursorTask(this, cursorPos), 200L);
        } else {
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the session saved by saveState: path, URI, code page, font, the editor's byte
     * window, caret and view-only flag, then the text from savedBufferString and, in edit mode,
     * the undo history. Values whose key is absent keep what they had. If the editor refuses the
     * text, outOfMemory is set and the history is skipped.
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
        // A stored empty code page falls back to UTF-8 so the text below can be decoded.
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
        // The font is applied before the text, so the first layout already uses it.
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
        // The view-only flag comes back too, since the saved text may be a window of a large file.
        if (sharedPreferences.contains(EDIT_IS_READ_ONLY_ONE_FILE)) {
            busy = sharedPreferences.getBoolean(EDIT_IS_READ_ONLY_ONE_FILE, false);
        }
        editor.setFileFlag(true);
        // Loading the editor text from the temporary file
        if (file.exists()) {
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
                // The text file was written with the saved codePage, restored above and used again
                // here to decode it.
                int fileLength = (int) file.length();
                if (fileLength > 0) {
                    byte[] text = new byte[fileLength];
                    if (fileInputStream.read(text) > 0) {
                        is = editor.setTextSafely(new String(text, codePage));
                    }

                }
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // `is` stays true when there is no text file or it is empty; only a refusal by
        // setTextSafely makes it false.
        if (!is) {
            outOfMemory = true;
            return;
        }
        //RESTORE HISTORY
        if (!readOnly && !busy) {
            // Undo history is restored only in edit mode; changeCounter stays 0 when its key is
            // absent, and no steps are read then.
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
            // Each step i has a position, a new-text count and a savedBufferRevert file. A step
            // missing its position or count is skipped; e.g. with 3 steps and no EDIT_PosText1,
            // steps 0 and 2 give lists of size 2.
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
                    if (posText == -1) {
                        continue;
                    }
                    if (newCountText == -1) {
                        continue;
                    }

                    // Old text of step i, written by saveState in codePage.
                    File file2 = new File(getApplicationContext().getFilesDir(), DIR_REVERT_FILE + i);
                    FileInputStream fs;
                    if (file2.exists()) {
                        try {
                            fs = new FileInputStream(file2);
                            int fl = (int) file2.length();
                            int listSize = oldTextList.size();
                            // An empty revert file stands for a step whose old text was empty.
                            if (fl > 0) {
                                byte[] buff = new byte[fl];
                                if (fs.read(buff) > 0) {
                                    oldTextList.add(new String(buff, codePage));
                                }
                            }
                            else {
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
                    // The three lists are set together and only when a step was read, so they stay
                    // the same length.
                    editor.setOldText(oldTextList);
                    editor.setPosText(posTextList);
                    editor.setNewCountText(newCountTextList);
                }
            }
        }
    }

    /**
     * Handles New: forgets the file, the undo counters and the code page, and goes back to the
     * edit layout when the file was open view-only. editor.newFile clears the text.
     */
    private void resetState() {
        // Reset flags
        filePath = "";
        currentUri = null;
        codePage = "UTF-8";

        // Reset history
        editor.setChangeCounterAll(0);
        editor.setChangeCounter(0);

        // wrapInFastScroll expects the view layout's EditorScrollView, which is in place while
        // busy is set.
        if (busy) {
            busy = false;
            wrapInFastScroll();
        }

        editor.newFile();
        toolbar.setTitle(getText(R.string.titleToolBarTop));
    }

    /**
     * Moves to the beginning. Nothing happens while a load runs or the editor is empty. A large
     * file in view mode whose window starts after byte 0, e.g. after scrollToBottom loaded the
     * tail, has its first 81920 bytes read again and the window reset to 0 through 81920.
     */
    private void scrollToTop() {
        if (fileChanged || editor.getText() == null || editor.getText().length() <= 0) {
            return;
        }
        if (!editor.isFocused()) {
            editor.requestFocus();
        }
        // Edit mode, or a file small enough to be fully loaded: the caret goes to 0.
        if ((!readOnly && !busy) || !isBigFile) {
            editor.setSelection(0);
            final ScrollView scroll = findViewById(R.id.vScroll);
            // The scroll is posted so it runs after the selection change has been laid out.
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        } else if (editor.getStartIndexFile() > 0) {
            fileText = "";
            try {
                RandomAccessFile file = new RandomAccessFile(new File(filePath), "r");
                // isBigFile means the file is longer than 81920 bytes, so readFully can fill the
                // whole buffer.
                byte[] arr = new byte[81920];
                file.readFully(arr);
                file.close();
                fileText = new String(arr, codePage);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Toast.makeText(this, getText(R.string.msgInfoErrorReadFile), Toast.LENGTH_LONG).show();
            }
            if (fileText.isEmpty()) {
                return;
            }
            final EditorScrollView scroll = findViewById(R.id.vScroll);
            // With paging off, the end-of-scroll listener cannot load another chunk while the head
            // is being put in.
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
            // View mode already showing the head: only the caret and the scroll move.
            editor.setSelection(0);
            final EditorScrollView scroll = findViewById(R.id.vScroll);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    /**
     * Writes the session so restoreState can rebuild it: values go to the savedBuffer preferences,
     * each undo step's old text to savedBufferRevert plus its index, and the editor text to
     * savedBufferString, all encoded with codePage. Nothing is saved for an untitled empty buffer.
     * Its callers check hasNoSavedBuffer first, so an existing saved session is not overwritten.
     */
    private void saveState() {
        SharedPreferences.Editor prefsEditor;
        boolean isWritable;
        // Returns when there is no path and the editor text is null or empty.
        if (filePath.isEmpty() && !(editor.getText() != null && !editor.getText().toString().isEmpty())) {
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(SAVED_BUFFER_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(MAIN_FILE_NAME_TEXT, filePath);
            prefsEditor.putString(MAIN_URI_FILE_NAME_TEXT,
                    currentUri != null ? currentUri.toString() : "");
            prefsEditor.putString(MAIN_CODE_PAGE_TEXT, codePage);

            prefsEditor.putString(EDIT_FONT_FAMILY, this.editor.getFontFamily());
            prefsEditor.putInt(EDIT_FONT_SIZE, this.editor.getFontSize());
            prefsEditor.putInt(EDIT_FONT_STYLE, this.editor.getFontStyle());
            prefsEditor.putLong(EDIT_START_INDEX_FILE, this.editor.getStartIndexFile());
            prefsEditor.putLong(EDIT_END_INDEX_FILE, this.editor.getEndIndexFile());
            prefsEditor.putLong(EDIT_END_FILE, this.editor.getEndFile());
            // The caret is stored as the selection end; restoreState reads it into cursorPosition.
            prefsEditor.putInt(EDIT_CURSOR_POS_TEXT, this.editor.getSelectionEnd());
            prefsEditor.putBoolean(EDIT_IS_TEXT_CHANGED, this.editor.getTextChanged());
            prefsEditor.putBoolean(EDIT_IS_READ_ONLY_ONE_FILE, busy);
            prefsEditor.putBoolean(EDIT_IS_BIG_FILE, isBigFile);
            // Counters and steps are written only when there is undo history; restoreState
            // otherwise leaves the counters at 0.
            List<String> oldText = this.editor.getOldText();
            if (!oldText.isEmpty()) {
                prefsEditor.putInt(EDIT_CHANGE_COUNTER, this.editor.getChangeCounter());
                prefsEditor.putInt(EDIT_CHANGE_COUNTER_ALL, this.editor.getChangeCounterAll());
                List<Integer> posText = this.editor.getPosText();
                List<Integer> newCountText = this.editor.getNewCountText();
                // Step i goes to the file savedBufferRevert followed by i and to the keys
                // EDIT_PosText and EDIT_NewCountText followed by i, so the first step uses
                // savedBufferRevert0.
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
                    // When the file cannot be created, the step's text is not written, but its
                    // position and count are still stored below.
                    if (isWritable) {
                        try {
                            fs = openFileOutput(DIR_REVERT_FILE + i, Context.MODE_PRIVATE);
                            bw = new BufferedWriter(new OutputStreamWriter(fs, codePage));
                            bw.write(oldText.get(i));
                            bw.close();
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    prefsEditor.putInt(EDIT_POS_TEXT + i, posText.get(i));
                    prefsEditor.putInt(EDIT_NEW_COUNT_TEXT + i, newCountText.get(i));
                }
            }
            // apply() writes the preferences asynchronously; the text file below is written on
            // this thread.
            prefsEditor.apply();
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
                try (FileOutputStream fos = openFileOutput(DIR_STRING_FILE, Context.MODE_PRIVATE)) {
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
            // Clears the settings-trip flag so a later shouldAutoSave check is not blocked by it.
            if (isSaving) {
                isSaving = false;
            }
        }
    }

    /**
     * Moves to the end. In view mode with a large file, TailLoadTask replaces the window with the
     * last 81920 bytes; otherwise the caret moves to the end of the text and the view scrolls
     * down.
     */
    private void scrollToBottom() {
        if (fileChanged || editor.getText() == null || editor.getText().length() <= 0) {
            return;
        }
        if (!editor.isFocused()) {
            editor.requestFocus();
        }
        if ((readOnly || busy) && isBigFile) {
            BackgroundTask<Context> task = new TailLoadTask(this);
            // The task runs only when isAttached reports true; fileChanged then locks the UI until
            // TailLoadTask.onFinished clears it.
            if (task.isAttached()) {
                fileChanged = true;
                statusText.setText(R.string.msgInfoSearchEndOfFile);
                statusText.setVisibility(View.VISIBLE);
                task.execute();
            }
        } else {
            final ScrollView scroll = findViewById(R.id.vScroll);
            editor.setSelection(editor.getText().length());
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Writes the editor text to newPath in the given code page and makes newPath the current file.
     * A failed write is classified by the exception's text: a read-only filesystem, a missing file
     * and anything else give toasts. A permission error tries the document provider instead,
     * through a persisted folder grant covering the volume, or else by building the document URI
     * and asking for access, whose result repeats the save.
     */
    private void saveFile(String newPath, String codePage) {
        if (newPath.isEmpty()) {
            return;
        }
        // filePath is replaced before the write, so it holds newPath even when the write fails.
        this.filePath = newPath;

        File file = new File(this.filePath);
        String stringFile = file.getName();

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // writeToStream closes the stream and, on success, clears the undo history and shows
            // the saved toast; it throws on failure.
            writeToStream(outputStream, codePage, stringFile);

            // Only a Save as of an untitled buffer adds the path to the recent list, and only when
            // the list is enabled.
            if (isSaveAsPending && showRecent) {
                addRecentFile(newPath, null);
            }

            // Save and exit: the statics are reset so a new activity starts with no file, and the
            // saved session is deleted because the text is now on disk.
            if (secondExitRequest) {
                this.filePath = "";
                currentUri = null;
                busy = false;
                fileChanged = false;
                hasNewFile = false;
                MainActivity.codePage = "UTF-8";
                finish();
                this.editor.newFile();
                removeSavedBuffers();
            }
        } catch (Throwable e) {
            // Errors are recognised by text; e.g. java.io.FileNotFoundException: /storage/X/a.txt:
            // open failed: EACCES (Permission denied) holds EACCES after the class name, so its
            // index is above 0.
            String errorMsg = e.toString().toUpperCase();
            Toast toast;
            if (errorMsg.indexOf("EROFS") > 0 || errorMsg.indexOf("READ-ONLY FILE SYSTEM") > 0) {
                toast = Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoErrorReadOnly), Toast.LENGTH_LONG);

            } else if (errorMsg.indexOf("EACCES") > 0 || errorMsg.indexOf("PERMISSION DENIED") > 0) {
                String parentPath = file.getParent();
                // convertStoragePath with mode 1 gives an id for the folder, used to find a grant
                // or build a URI; when it gives null, the canonical path's parent is tried, as the
                // path given may not map.
                String storageIdParent = FileUtils.convertStoragePath(parentPath, 1, this);
                if (storageIdParent == null) {
                    try {
                        String canonicalPath = file.getCanonicalPath();
                        parentPath = new File(canonicalPath).getParent();
                    } catch (IOException ev) {
                        ev.printStackTrace();
                    }
                    if (parentPath != null && !parentPath.isEmpty()) {
                        storageIdParent = FileUtils.convertStoragePath(parentPath, 1, this);
                    }
                }
                boolean isSuccess = false;
                if (storageIdParent != null) {
                    // A persisted writable tree grant whose path contains the volume id lets the
                    // file be written through DocumentFile without asking again.
                    Uri treeUri = findPersistedUri(storageIdParent);
                    if (treeUri != null) {
                        DocumentFile docTree = DocumentFile.fromTreeUri(
                                getApplicationContext(),
                                treeUri
                        );
                        if (docTree != null) {
                            // convertStoragePath with mode 3 gives the folder relative to the
                            // volume; an empty result stands for the volume root and is walked
                            // from the tree as /.
                            String childPath = FileUtils.convertStoragePath(parentPath, 3, this);
                            if (childPath != null) {
                                if (childPath.isEmpty()) childPath = "/";
                                DocumentFile childDoc = findChildDocument(childPath, docTree);
                                if (childDoc != null) {
                                    Uri childDocUri = childDoc.getUri();
                                    String docUriText = childDocUri.toString();
                                    // The document URI ends in "%3A" when the folder is a storage
                                    // root, e.g. "...primary%3A" gives j = length, so only the
                                    // encoded name is appended. A subfolder such as
                                    // "...primary%3ADocs" gives j < length, so "%2F" plus the name
                                    // is appended.
                                    int j = docUriText.lastIndexOf("%3A") + 3;
                                    docUriText = docUriText + Uri.encode(j < docUriText.length() ?
                                            "/" + file.getName() : file.getName());
                                    Uri parsedUri = Uri.parse(docUriText);
                                    // From now on the file is addressed by URI, so filePath keeps
                                    // only the name and later saves go through saveToUri.
                                    this.filePath = file.getName();
                                    currentUri = parsedUri;
                                    saveToUri(parsedUri, codePage);
                                    isSuccess = true;
                                }
                            }
                        }
                    } else {
                        // No grant yet: a document URI is built. With volume id 1234-ABCD and
                        // /Docs as the folder, file a.txt gives the tree part 1234-ABCD%3A and the
                        // document part 1234-ABCD%3ADocs%2Fa.txt, since Uri.encode escapes both
                        // ':' and '/'.
                        String path = FileUtils.convertStoragePath(parentPath, 3, getApplicationContext());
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
                        // The name and code page are kept so the storage access result can save to
                        // currentUri once access is granted.
                        currentFilePath = stringFile;
                        MainActivity.codePage = codePage;
                        if (requestStorageAccess(new File(parentPath + "/" + stringFile), currentUri)) {
                            isSuccess = true;
                        }
                    }
                }
                // Success returns before the toast, and leaves secondExitRequest as it is.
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

            // Each failure that reaches here cancels a pending exit.
            toast.show();
            secondExitRequest = false;
        }
        isSaveAsPending = false;
    }

    /**
     * Shows a dialog with the file name, code page, URI, a resolved path and, when the whole text
     * is loaded, counts of lines, characters and words; a large file in view mode shows its size
     * instead. For a URI the path comes from the document id or from FileUtils.getRealPath, and a
     * result without '/' is dropped.
     */
    final void showFileInfo(final Context context) {

        String fileName = "";
        File file = null;

        // get file name
        if (!filePath.isEmpty()) {
            file = new File(filePath);
            fileName = file.getName();
        }

        String uriName = "";
        if (currentUri != null) {
            uriName = currentUri.toString();
        }
        // Shadows the static filePath; from here on it holds the resolved path shown in the
        // dialog.
        String filePath = "";
        int lines = 0;
        int symbols = 0;
        int words;

        if (editor.getText() != null) {
            words = 0;
            String text = editor.getText().toString();
            symbols = text.length();
            if (symbols > 0) {
                // Lines are newlines plus one: a, newline, b, newline is 4 characters, 2 without
                // the newlines, so 3 lines. Empty text keeps 0.
                lines = symbols - text.replace("\n", "").length() + 1;
            }
            if (!text.trim().isEmpty()) {
                words = FileUtils.countWords(text);
            }
        }
        else {
            // -1 marks that the editor had no text object, and the words line is then left out.
            words = -1;
        }

        if (currentUri != null) {
            // file is saved via SAF?
            String currPath = "";
            String authority = currentUri.getAuthority();
            if (authority != null) {
                Uri uri = null;
                String lastPathSegment;
                // A URI from another provider may carry a whole external storage URI as its last
                // segment; that inner URI is used instead.
                if (!authority.equals("com.android.externalstorage.documents")
                        && (lastPathSegment = currentUri.getLastPathSegment()) != null
                        && lastPathSegment.indexOf("content://com.android.externalstorage.documents") == 0) {
                    // last segment holds an external storage document Uri
                    uri = Uri.parse(lastPathSegment);
                    authority = uri.getAuthority();
                    if (authority == null)
                        authority = "";
                }
                if (!authority.equals("com.android.externalstorage.documents")) {
                    // file is saved via SAF, but external storage can be not permitted
                    if (uri != null) {
                        currPath = FileUtils.getRealPath(context, uri);
                    }
                    else {
                        currPath = FileUtils.getRealPath(context, currentUri);
                    }
                    if (currPath == null) {
                        currPath = "";
                    }
                }
                else {
                    // try to get document path segment
                    String lastSegment;
                    if (uri != null) {
                        lastSegment = uri.getLastPathSegment();
                    }
                    else {
                        lastSegment = currentUri.getLastPathSegment();
                    }
                    if (lastSegment != null) {
                        // A document id such as primary:Docs/a.txt splits into the volume id and
                        // the path within it; convertStoragePath with mode 0 maps the id to a
                        // folder, and the relative path is appended.
                        String[] split = lastSegment.split(":");
                        if (split.length == 2) {
                            String storageId = split[0];
                            String relPath = split[1];
                            String storageName = FileUtils.convertStoragePath(storageId, 0, getApplicationContext());
                            if (storageName != null) {
                                currPath = storageName + "/" + relPath;
                            }
                            else {
                                currPath = "";
                            }
                        }
                    }
                }
            }
            // A result without '/' is not treated as a path and is not shown.
            if (currPath != null && !currPath.contains("/")) {
                currPath = "";
            }
            filePath = currPath;
        }
        else {
            // file is saved via classic path - get canonical path
            String canonicalPath = null;
            if (file != null) {
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException e) {
                    // If canonicalization fails, only the parent directory is shown. This can be
                    // null, which the parent checks below allow for.
                    canonicalPath = file.getParent();
                    e.printStackTrace();
                }
            }
            if (canonicalPath != null && !canonicalPath.contains("/"))
                canonicalPath = "";
            filePath = canonicalPath;
        }

        SpannableStringBuilder text = new SpannableStringBuilder();

        text.append(getText(R.string.dialogFileInfoName)).append(fileName).append("\n\n")
                .append(getText(R.string.dialogFileInfoCodePage)).append(codePage).append("\n\n");
        if (!uriName.isEmpty()) {
            text.append(getText(R.string.dialogFileInfoUri)).append(uriName).append("\n\n");
        }
        if (filePath != null && !filePath.isEmpty()) {
            text.append(getText(R.string.dialogFileInfoPath)).append(filePath).append("\n\n");
        }
        // Counts need the whole text, which is loaded in edit mode or for a file that is not big.
        if ((!busy && !readOnly) || !isBigFile) {
            text.append(getText(R.string.dialogFileInfoCountLines)).append(Integer.toString(lines)).append("\n\n")
                    .append(getText(R.string.dialogFileInfoCountSymbols)).append(Integer.toString(symbols)).append("\n\n");
            if (words > -1) {
                text.append(getText(R.string.dialogFileInfoCountWords)).append(Integer.toString(words));
            }
        }
        else {
            text.append(getText(R.string.dialogFileInfoSize))
                    .append(FileUtils.formatSize(context, editor.getEndFile())).append("\n\n");
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialogFileInfoMsg)
                .setMessage(text)
                .setPositiveButton(R.string.dialogBtnClose, null)
                .show();
    }
    /**
     * Fallback used by saveToUri. It first tries a real file path and saves there. Otherwise it
     * looks for an external storage document id, nested in the URI or rebuilt from a USB mount
     * path, then saves by path, through a persisted USB grant, or after asking for access. With no
     * such id it writes straight to uri. A failure shows a dialog titled with displayName and
     * cancels a pending exit.
     */
    private void saveToResolvedUri(Uri uri, String encoding) {
        // Dialog title when nothing below replaces it.
        String displayName = getString(R.string.msgInfoErrorPathFile);
        boolean isPathFounded = false;
        String path;
        if ((path = FileUtils.getRealPath(this, uri)) != null && new File(path).exists()) {
            // The file is now saved by path, so currentUri is cleared and later saves use
            // saveFile.
            currentUri = null;
            saveFile(path, encoding);
            isPathFounded = true;
        }
        if (!isPathFounded) {
            boolean isSuccess = false;
            Uri newUri = null;
            String authority = uri.getAuthority();
            if (authority != null) {
                if (!authority.equals("com.android.externalstorage.documents")) {
                    String uriStr = uri.getLastPathSegment();
                    if (uriStr != null && uriStr.indexOf("content://com.android.externalstorage.documents") == 0) {
                        newUri = Uri.parse(uriStr);
                    }
                    else if (uriStr != null) {
                        // try get last segment for USB card
                        String usbDevName = FileUtils.getUsbDeviceName(this.getApplicationContext());
                        // For a USB device the decoded path is searched for the mount point. With
                        // mount point /mnt/usb1 and path /document/raw:/mnt/usb1/dir/a.txt, the
                        // rest is dir/a.txt and the document part becomes usb1%3Adir%2Fa.txt.
                        if (!usbDevName.isEmpty()) {
                            // physical path: /document/ID:/folder/document
                            String mountUsbPathShort = FileUtils.getUsbMountPoint(true);
                            if (!mountUsbPathShort.isEmpty()) {
                                String sUri = Uri.decode(uri.getPath());
                                if (sUri != null && sUri.contains(mountUsbPathShort)) {
                                    String file_phisical_path_long = sUri;
                                    String file_phisical_path_short = mountUsbPathShort;
                                    String dev_name = new File(file_phisical_path_short).getName();
                                    int i = file_phisical_path_long.indexOf(file_phisical_path_short);
                                    // The mount point must not start the path and must be followed
                                    // by at least one character after its separator.
                                    if (i > 0 && (i + file_phisical_path_short.length() + 1) < file_phisical_path_long.length()) {
                                        String file_path = file_phisical_path_long.substring(i + file_phisical_path_short.length() + 1);
                                        uriStr = "content://com.android.externalstorage.documents/tree/" +
                                                dev_name + Uri.encode(":") + "/document/" +
                                                dev_name + Uri.encode(":" + file_path);
                                        newUri = Uri.parse(uriStr);
                                    }
                                }
                            }
                        }
                    }
                }
                if (newUri != null) {
                    String str = newUri.getLastPathSegment();
                    if (str != null) {
                        String[] split = str.split(":");
                        if (split.length == 2) {
                            String id = split[0];
                            String relPath = split[1];
                            String storageName = FileUtils.convertStoragePath(id, 0, getApplicationContext());
                            // A volume with a known folder is saved by plain path.
                            if (storageName != null) {
                                String openPath = storageName + "/" + relPath;
                                currentUri = null;
                                isSuccess = true;
                                saveFile(openPath, encoding);
                            }
                            else {
                                // A volume convertStoragePath cannot map is handled only when it
                                // is the USB volume.
                                String usbId = FileUtils.getUsbMountPoint(false);
                                if (id.equals(usbId)) {
                                    File outFile = new File("/" + relPath);
                                    Uri persistedUri = findPersistedUri(id);
                                    if (persistedUri != null) {
                                        DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), persistedUri);
                                        if (documentFile != null) {
                                            String dirPath = outFile.getParent();
                                            if (dirPath != null) {
                                                DocumentFile childDocument = findChildDocument(dirPath, documentFile);
                                                if (childDocument != null) {
                                                    String childUri = childDocument.getUri().toString();
                                                    String childName;
                                                    // A child URI ending right after %3A is the volume
                                                    // root, so the name is appended bare; otherwise a
                                                    // '/' goes first. Both are encoded, so '/' becomes
                                                    // %2F.
                                                    if (childUri.lastIndexOf("%3A") + 3 < childUri.length())
                                                        childName = "/" + outFile.getName();
                                                    else
                                                        childName = outFile.getName();
                                                    currentUri = Uri.parse(childUri + Uri.encode(childName));
                                                    saveToUri(currentUri, encoding);
                                                    isSuccess = true;
                                                } else {
                                                    isSuccess = false;
                                                }
                                            } else {
                                                isSuccess = false;
                                            }
                                        } else {
                                            isSuccess = false;
                                        }
                                    } else {
                                        String newUriStr = "content://com.android.externalstorage.documents/tree/" +
                                                id + Uri.encode(":") + "/document/" +
                                                id + Uri.encode(":" + relPath);

                                        // we have not permissions to read file (example: USB Card)
                                        currentUri = Uri.parse(newUriStr);
                                        // Success here means the request was started; the save
                                        // itself is repeated by the storage access result.
                                        isSuccess = requestStorageAccess(outFile, currentUri);
                                        if (!isSuccess) {
                                            displayName = getString(R.string.msgInfoErrorPermissionDenied);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // no document Uri found - write to the Uri directly
                    String openPath = toolbar.getTitle().toString();
                    try {
                        OutputStream os = getApplicationContext().getContentResolver().openOutputStream(uri);
                        if (os != null) {
                            writeToStream(os, encoding, openPath);
                            displayName = "";
                        }
                    }
                    catch (FileNotFoundException e) {
                        displayName = getString(R.string.msgInfoErrorFileNotFound);
                    }
                    catch (SecurityException e) {
                        displayName = getString(R.string.msgInfoErrorPermissionDenied);
                    }
                    catch (Throwable e) {
                        displayName = getString(R.string.msgInfoErrorWriteFile);
                    }
                    // displayName is emptied only by a successful write.
                    isSuccess = displayName.isEmpty();
                }
            }

            if (!isSuccess) {
                showReadOnlyDialog(displayName);
                secondExitRequest = false;
            }
        }
    }

    /**
     * Saves the editor text to uri. Listed provider authorities are written directly, and others
     * go through DocumentFile or fall back to saveToResolvedUri.
     */
    private void saveToUri(Uri uri, String encoding) {
        // Stays the generic write error until a write succeeds and empties it; writeToDescriptor
        // may return FAIL, which is replaced below.
        String displayName = getString(R.string.msgInfoErrorWriteFile);
        // Only the name part of filePath is used, for the title and the recent list.
        File file = new File(filePath);
        String filename = file.getName();

        boolean isSuccess = false;
        final String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // By operator precedence the scheme test binds only to the first authority; the other
        // three match on the authority alone.
        if ((scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT) &&
                "com.google.android.apps.docs.storage.legacy".equals(authority)) ||
                "com.microsoft.skydrive.content.external".equals(authority) ||
                "com.dropbox.android.FileCache".equals(authority) ||
                "com.huawei.hidisk.fileprovider".equals(authority)
           ) {

            // Before API 29 writeToDescriptor is not tried, displayName keeps its error text, and
            // the stream write below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                displayName = writeToDescriptor(encoding, filename, uri);
            }
            isSuccess = displayName.isEmpty();
            if (!isSuccess) {
                if (displayName.equals("FAIL"))
                    displayName = getString(R.string.msgInfoErrorWriteFile);
                try {
                    // Fallback through an output stream from the content resolver; writeToStream
                    // closes it.
                    OutputStream os = getApplicationContext().getContentResolver().openOutputStream(uri);
                    if (os != null) {
                        writeToStream(os, encoding, filename);
                        isSuccess = true;
                        displayName = "";
                    }
                } catch (FileNotFoundException ignored) {
                    displayName = getString(R.string.msgInfoErrorFileNotFound);
                    isSuccess = false;
                }
                catch (IOException e) {
                    displayName = getString(R.string.msgInfoErrorWriteFile);
                    isSuccess = false;
                }
                catch (SecurityException e) {
                    displayName = getString(R.string.msgInfoErrorPermissionDenied);
                    isSuccess = false;
                }
            }
        }
        else {
            DocumentFile documentFile = null;
            boolean isDocument = DocumentFile.isDocumentUri(this, uri);
            if (isDocument) {
                Context context = this.getApplicationContext();
                documentFile = DocumentFile.fromSingleUri(context, uri);
                String externalStorageAuthority = "com.android.externalstorage.documents";
                // A document that does not exist yet on external storage is created in its folder
                // before writing.
                if (documentFile != null && !documentFile.exists() && externalStorageAuthority.equals(authority)) {
                    String docPath = uri.getPath();
                    // Paths under "/document" are resolved by saveToResolvedUri instead, and
                    // nothing below runs.
                    if (docPath != null && docPath.startsWith("/document")) {
                        saveToResolvedUri(uri, encoding);
                        return;
                    }
                    String documentUri = documentFile.getUri().toString();
                    // The URI is cut right after its last encoded colon and opened as a tree to
                    // start the folder walk.
                    int l = documentUri.lastIndexOf("%3A");
                    if (l > 0) {
                        documentUri = documentUri.substring(0, l + "%3A".length());
                        DocumentFile baseDocFile = DocumentFile.fromTreeUri(this, Uri.parse(documentUri));
                        if (baseDocFile != null) {
                            String lastSegment = uri.getLastPathSegment();
                            if (lastSegment != null) {
                                String[] split = lastSegment.split(":");
                                String relPath = "/";
                                if (split.length == 2) {
                                    // For the id primary:Docs/a.txt the folder is /Docs; for
                                    // primary:a.txt it is /.
                                    File file2 = new File("/" + split[1]);
                                    relPath = file2.getParent() != null ? file2.getParent() : "/" + split[1];
                                }
                                DocumentFile parent = findChildDocument(relPath, baseDocFile);
                                // The new file is created with a wildcard MIME type and the
                                // current file name.
                                documentFile = parent.createFile("*/*", filename);
                            }
                        }
                    }
                }
            }
            // A null documentFile falls back to path-based saving through saveToResolvedUri.
            isSuccess = documentFile != null;
            if (isSuccess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Same order as for the listed providers: descriptor first, then a stream; a
                    // permission error on the stream hands over to saveToResolvedUri.
                    displayName = writeToDescriptor(encoding, filename, uri);
                }
                isSuccess = displayName.isEmpty();
                if (!isSuccess) {
                    if (displayName.equals("FAIL"))
                        displayName = getString(R.string.msgInfoErrorWriteFile);
                    try {
                        OutputStream os = getApplicationContext().getContentResolver().openOutputStream(documentFile.getUri());
                        if (os != null) {
                            writeToStream(os, encoding, filename);
                            isSuccess = true;
                            displayName = "";
                        }
                    } catch (FileNotFoundException ignored) {
                        displayName = getString(R.string.msgInfoErrorFileNotFound);
                        isSuccess = false;
                    }
                    catch (SecurityException e) {
                        // A permission error retries through saveToResolvedUri and returns at once.
                        // This skips the toast below and leaves isSaveAsPending as it is.
                        saveToResolvedUri(uri, encoding);
                        return;
                    }
                    catch (Throwable e) {
                        displayName = getString(R.string.msgInfoErrorWriteFile);
                        isSuccess = false;
                    }
                }
            }
            else {
                // no document file: fall back to path based saving
                saveToResolvedUri(uri, encoding);
                return;
            }
        }

        // A failed save shows its message and cancels a pending exit.
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), displayName, Toast.LENGTH_LONG).show();
            secondExitRequest = false;
        }
        else {
            if (isSaveAsPending && showRecent) {
                addRecentFile(filename, uri);
            }
            // Only after a successful save with an exit pending. The statics are reset so the next
            // editor sees no open file. finish() does not end this method, so newFile and
            // importTask still run after it.
            if (secondExitRequest) {
                filePath = "";
                currentUri = null;
                busy = false;
                fileChanged = false;
                hasNewFile = false;
                codePage = "UTF-8";
                finish();
                editor.newFile();
                removeSavedBuffers();
            }
        }
        // Reached only by paths that do not return early. The early returns leave
        // isSaveAsPending set.
        isSaveAsPending = false;
    }

    /**
     * Writes the editor text through a descriptor opened in w mode and truncates the file to the
     * new length. It returns the empty string on success, after clearing undo state, setting the
     * title and showing the saved toast. It returns the unsupported-encoding message for an
     * unknown code page, and FAIL for any other failure, including a null descriptor or no text.
     */
    private String writeToDescriptor(String encoding, String currFileName, Uri uri) {
        String displayName = "FAIL";
        byte[] bytes = null;
        if (editor.getText() != null) {
            try {
                bytes = editor.getText().toString().getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                displayName = getString(R.string.msgInfoErrorUnsupportedEncoding);
            }
        }
        if (bytes != null) {
            try (ParcelFileDescriptor pfd = getApplicationContext().getContentResolver().
                        openFileDescriptor(uri, "w")) {
                if (pfd != null) {
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());
                    FileChannel outChan = fileOutputStream.getChannel();
                    fileOutputStream.write(bytes);
                    // The size is read after writing, so bytes left from a longer old version show
                    // as a larger size; an old 500-byte file rewritten with 300 bytes is truncated
                    // to 300.
                    long len = pfd.getStatSize();
                    if (len > bytes.length) {
                        outChan.truncate(bytes.length);
                    }

                    fileOutputStream.close();
                    pfd.close();
                    if (currFileName != null) {
                        if (!currFileName.isEmpty()) {
                            toolbar.setTitle(currFileName);
                        }
                    }
                    // After a save the undo history is cleared and the text counts as unchanged.
                    editor.setChangeCounterAll(0);
                    editor.setChangeCounter(0);
                    editor.setTextChanged(false);
                    editor.clearUndoHistory();
                    Toast.makeText(getApplicationContext(),
                            getText(R.string.msgInfoFileSaved), Toast.LENGTH_SHORT).show();
                    displayName = "";
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return displayName;
    }
    /**
     * Writes the editor text to os in encoding, or in the platform default charset when encoding
     * is empty, then closes writer and stream. On success it sets the title, clears the undo
     * history and shows the saved toast. It throws IOException so each caller can report the
     * failure.
     */
    private void writeToStream(OutputStream os, String encoding,
                               String currFileName) throws IOException {
        Writer out = null;
        if (encoding.isEmpty()) {
            out = new BufferedWriter(new OutputStreamWriter(os));
        }
        else {
            try {
                out = new BufferedWriter(new OutputStreamWriter(os, encoding));
            }
            catch (UnsupportedEncodingException e) {
                // With an unsupported encoding nothing is written, and the caller gets the error.
                Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoErrorUnsupportedEncoding),
                        Toast.LENGTH_LONG).show();
                os.close();
                throw e;
            }
        }
        if (out != null && editor.getText() != null) {
            try {
                out.write(editor.getText().toString());
                // Closing the BufferedWriter flushes the buffered text, so it must come before
                // closing the underlying stream. Both come before the text counts as saved.
                out.close();
                os.close();
                if (!currFileName.isEmpty()) {
                    toolbar.setTitle(currFileName);
                }
                editor.setChangeCounterAll(0);
                editor.setChangeCounter(0);
                editor.setTextChanged(false);
                editor.clearUndoHistory();
                Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoFileSaved), Toast.LENGTH_SHORT)
                        .show();
            } catch (IOException e) {
                e.printStackTrace();
                os.close();
                throw e;
            }
        }
    }
    /**
     * Switches from the view layout to the edit layout: the EditorScrollView is replaced by a new
     * FastScrollView with the same id, and the editor is made editable again, inside a
     * HorizontalScrollView when wrapping is off. It expects an EditorScrollView at vScroll.
     */
    private void wrapInFastScroll() {
        LinearLayout container = findViewById(R.id.containerScroll);
        EditorScrollView vScroll = findViewById(R.id.vScroll);
        vScroll.removeView(editor);
        container.removeView(vScroll);

        FastScrollView fastScrollView = new FastScrollView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fastScrollView.setLayoutParams(layoutParams);
        // Same id, so later findViewById(R.id.vScroll) calls find the new container.
        fastScrollView.setId(R.id.vScroll);
        fastScrollView.setFillViewport(true);

        fastScrollView.getFastScroller()
                .setConfig(new FastScroller.Config.Builder(fastScrollView
                        .getFastScroller())
                        .setTextSize(18)
                        .build());
        fastScrollView.getFastScroller().setThumbDrawable(ContextCompat.getDrawable(this,R.drawable.thumb_scrollview));
        // The thumb stays visible and shows scroll percentages through fastScrollListener.
        fastScrollView.getFastScroller().setAutoHideEnabled(false);
        fastScrollView.getFastScroller().setThumbSize(24,48);
        fastScrollView.getFastScroller().setScrollListener(fastScrollListener);
        container.addView(fastScrollView);

        editor.enableEditing();

        HorizontalScrollView hScroll = findViewById(R.id.hScroll);

        if (!wrapText) {
            if (hScroll == null) {
                hScroll = createHorizontalScrollView();
            }
            fastScrollView.addView(hScroll);
            hScroll.addView(editor);
        }
        else {
            fastScrollView.addView(editor);
        }
        editor.requestFocus();
    }

    /**
     * Switches from the edit layout to the view layout when the container is a FastScrollView, and
     * does nothing otherwise. The editor leaves any HorizontalScrollView, goes read-only into a
     * new EditorScrollView, and further text is paged in when the view reaches its bottom.
     */
    final void wrapEditorInScrollView() {
        final View ob = findViewById(R.id.vScroll);
        if (ob instanceof FastScrollView) {
            final LinearLayout container = findViewById(R.id.containerScroll);
            final FastScrollView scrollTmp = (FastScrollView) ob;

            final HorizontalScrollView hScroll = findViewById(R.id.hScroll);

            if (hScroll != null) {
                hScroll.removeView(editor);
                scrollTmp.removeView(hScroll);
            } else {
                scrollTmp.removeView(editor);
            }
            container.removeView(scrollTmp);

            final EditorScrollView scroller = new EditorScrollView(this);
            // During creation paging starts disabled.
            if (created) {
                scroller.setScrollAvailable(false);
            }
            scroller.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scroller.setId(R.id.vScroll);
            scroller.setFillViewport(true);
            scroller.setVerticalScrollBarEnabled(false);

            scroller.setScrollEndingListener(new EditorScrollView.ScrollEndListener() {
                @Override
                public void onScrollEnd() {
                    // canScrollVertically(1) false means the bottom is reached; paging is switched
                    // off before loadNextChunk so one arrival loads one chunk.
                    if (scroller.isScrollAvailable() && !scroller.canScrollVertically(1)) {
                        scroller.setScrollAvailable(false);
                        scroller.loadNextChunk();
                    }
                }
            });

            container.addView(scroller);
            editor.setReadOnlyMode();
            scroller.addView(editor);

            // A window starting after byte 0 is scrolled a little down after 250 ms, to font size
            // times 30, e.g. 450 for size 15.
            if (created && (editor.getStartIndexFile() > 0)) {
                scroller.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scroller.smoothScrollTo(0, editor.getFontSize() * 30);
                    }
                }, 250L);
            }
        }
    }

    /**
     * Restyles a navigation item's title with a relative size, a StyleSpan typeface constant (0
     * normal, 2 italic) and, when colorResourceId is above 0, a text colour.
     */
    private void styleMenuItem(NavigationView navigationView, int itemId, float scale, int typeface, int colorResourceId) {
        MenuItem item = navigationView.getMenu().findItem(itemId);
        final SpannableString s = new SpannableString(item.getTitle());
        int start = 0;
        int end = s.length();

        if (colorResourceId > 0) {
            int backColor = ContextCompat.getColor(this, colorResourceId);
            s.setSpan(new ForegroundColorSpan(backColor), 0, s.length(), 0);
        }

        s.setSpan(new StyleSpan(typeface), start, end, 0);
        s.setSpan(new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
    }

    /**
     * Records an existing path for opening without loading it. With fileOpened and needsReload set
     * and currentUri null, the next onPostResume shows the open dialog for currentFilePath. A
     * null, empty or missing path only shows an error toast.
     */
    private void openFileFromPath(final String path) {
        if (path != null && !path.isEmpty() && new File(path).exists()) {
            currentFilePath = path;
            codePage = defaultCodePage;
            fileOpened = true;
            needsReload = true;
            currentUri = null;
        } else {
            Toast.makeText(getApplicationContext(), R.string.msgInfoErrorOpenFile, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog with the read-only access message, titled with the given text
     */
    private void showReadOnlyDialog(final String msg) {
        new AlertDialog.Builder(this)
                .setTitle(msg)
                .setMessage(getText(R.string.dialogFileAccessReadOnlyMsg))
                .setCancelable(false)
                .setPositiveButton(R.string.dialogBtnClose, null)
                .show();
    }

    /**
     * Starts the file browser in the given mode with the current options; openMode is kept for
     * onActivityResult.
     */
    private void openFileBrowser(int mode) {
        Intent openIntent = new Intent(this, OpenActivity.class);
        openMode = mode;
        openIntent.putExtra("mode", mode);
        openIntent.putExtra("system_access", systemAccess);
        openIntent.putExtra("current_CodePage", codePage);

        openIntent.putExtra("import_rtf", importRtf);
        openIntent.putExtra("import_pdf", importPdf);

        openIntent.putExtra("read_only", readOnly);
        openIntent.putExtra("save_mode", saveMode);
        openIntent.putExtra("extension default", defaultExtension);
        try {
            startActivityForResult(openIntent, REQ_CODE_OPEN);
            // Set after a successful start; onPause comes later and so still sees it.
            activityLaunched = true;
        } catch (ActivityNotFoundException e) {
            activityLaunched = false;
            e.printStackTrace();
        }
    }

    /**
     * Starts the settings activity
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);

        //load current settings
        settingsIntent.putExtra("language", language);
        settingsIntent.putExtra("additional panel", additionalPanel);
        settingsIntent.putExtra("hide panels", hidePanels);
        settingsIntent.putExtra("indents", padding);
        settingsIntent.putExtra("keep screen on", keepScreenOn);
        settingsIntent.putExtra("wrap", wrapText);
        settingsIntent.putExtra("fast scroll", fastScroll);
        settingsIntent.putExtra("highlight line", selectLine);
        settingsIntent.putExtra("read only", readOnly);
        settingsIntent.putExtra("autodetect CP", autodetectCodePage);
        settingsIntent.putExtra("hide preview", hidePreview);
        settingsIntent.putExtra("system access", systemAccess);
        settingsIntent.putExtra("recent list", showRecent);
        settingsIntent.putExtra("view recent files list", viewRecentFiles);
        settingsIntent.putExtra("save mode", saveMode);
        settingsIntent.putExtra("extension default", defaultExtension);
        settingsIntent.putExtra("open recent file", recentFileFlag);
        settingsIntent.putExtra("import rtf", importRtf);
        settingsIntent.putExtra("import pdf", importPdf);
        settingsIntent.putExtra("new version", newVersion);

        try {
            // The chosen values come back as CHOOSE_ extras in onActivityResult.
            startActivityForResult(settingsIntent, REQ_CODE_SETTINGS);
            activityLaunched = true;
        } catch (ActivityNotFoundException e) {
            activityLaunched = false;
            e.printStackTrace();
        }
    }

    /**
     * Writes the recent lists to the private file recent, one path and name per line joined by a
     * double quote, replacing the old contents. Only a file that could not be created gives an
     * error toast; if creating it throws, writing is still tried.
     */
    private void saveRecentList() {
        final Context context = getApplicationContext();
        final File file = new File(context.getFilesDir(), "recent");
        boolean created;
        if (!file.exists()) {
            try {
                created = file.createNewFile();
            } catch  (IOException e) {
                e.printStackTrace();
                created = true;
            }
        } else  {
            created = true;
        }
        if(created) {
            try {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(openFileOutput("recent", Context.MODE_PRIVATE)));
                for (int i = 0; i < recentPaths.size(); i++) {
                    String data = recentPaths.get(i) + "\"" +
                            recentNames.get(i) + "\n";
                    writer.write(data);
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), getText(R.string.msgRecentListErrorSave), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds an opened file to the recent files list
     * @param file (String):
     * path or name of the file
     * @param uri (Uri):
     * uri of the file, or null when the file is given by its path
     */

    final void addRecentFile(final String file, final Uri uri) {
        // Builds an entry of the form volume:type:location. For /storage/emulated/0/Docs/a.txt,
        // when convertStoragePath gives primary and no type name, the entry is primary, the
        // external storage label and the path joined by ':'. A path with no volume id is not
        // added.
        if (!file.isEmpty()) {
            String entryName;

            if (uri == null) {
                File filePath = new File(file);
                String parent = filePath.getPath();
                String volumeId = FileUtils.convertStoragePath(parent, 1, getApplicationContext());

                if (volumeId != null) {
                    String typeStorage = FileUtils.convertStoragePath(volumeId, 4, getApplicationContext());

                    if (typeStorage == null) {
                        // A volume with no type name is labelled external storage for primary and
                        // removable otherwise.
                        if (volumeId.equals("primary")) {
                            typeStorage = getString(R.string.msgInfoTypeStorageExternal);
                        } else {
                            typeStorage = getString(R.string.msgInfoTypeStorageRemovable);
                        }
                    }
                    entryName = volumeId + ":" + typeStorage + ":" + file;
                    addRecentEntry(entryName, filePath.getName());
                }
             } else {
                 final String fileName = new File(file).getName();
                 String authority = uri.getAuthority();
                 String volume = "";
                 String path;

                 if (authority != null) {
                     boolean isExternalStorage = authority.equals("com.android.externalstorage.documents");
                     String lastSegment;
                     Uri innerUri;
                     // the last segment may hold a nested external storage uri
                     if (!isExternalStorage && (lastSegment = uri.getLastPathSegment()) != null
                             && lastSegment.indexOf("content://com.android.externalstorage.documents") == 0) {
                         innerUri = Uri.parse(lastSegment);
                         authority = innerUri.getAuthority();
                         if (authority == null) {
                             authority = "";
                         }
                     } else {
                         innerUri = null;
                     }

                     if (authority.equals("com.android.externalstorage.documents")) {
                         String fileUriString;
                         if (innerUri != null) {
                             fileUriString = innerUri.getLastPathSegment();
                         } else {
                             fileUriString = uri.getLastPathSegment();
                         }
                         String[] array;
                         if (fileUriString != null && (array = fileUriString.split(":")).length == 2) { // volume:path
                             String volumeName = array[0];
                             String pathString = array[1];
                             String mountPoint = FileUtils.convertStoragePath(volumeName, 0, getApplicationContext());
                             if (mountPoint != null) {
                                 path = mountPoint + "/" + pathString;
                             } else {
                                 path = "";
                             }
                             volume = volumeName;
                         } else {
                             path = "";
                         }
                     } else { // try to get a path returned by a resolver
                         final Context context = getApplicationContext();
                         if (innerUri != null) {
                             path = FileUtils.getRealPath(context, innerUri);
                         } else {
                             path = FileUtils.getRealPath(context, uri);
                         }
                         if (path != null && !path.isEmpty()) {
                             File file1 = new File(path);
                             if (file1.exists()) {
                                 // obtain volume from the parent folder
                                 volume = FileUtils.convertStoragePath(file1.getParent(), 1, getApplicationContext());

                                 if (volume == null) {
                                     String parentPath = null;
                                     try {
                                         parentPath = file1.getCanonicalPath();
                                         File parentFile = new File(parentPath);
                                         parentPath = parentFile.getParent();
                                     } catch (IOException e) {
                                         e.printStackTrace();
                                     }
                                     if (parentPath != null && !parentPath.isEmpty()) {
                                         volume = FileUtils.convertStoragePath(parentPath, 1, getApplicationContext());
                                     }
                                 }
                             }
                         }
                     }
                 } else {
                     path = "";
                 }
                 // Entries without a volume are not added.
                 if(volume != null && !volume.isEmpty()) {
                     if(!path.isEmpty()) {
                         String typeStorage = FileUtils.convertStoragePath(volume, 4, getApplicationContext());
                         if (typeStorage == null) {
                             if (volume.equals("primary")) {
                                 typeStorage = getString(R.string.msgInfoTypeStorageExternal);
                             } else {
                                 typeStorage = getString(R.string.msgInfoTypeStorageRemovable);
                             }
                         }
                         File file1 = new File(path);
                         // A readable path is stored as a path; otherwise the URI is kept, so the
                         // file can be reopened through its provider.
                         if (file1.canRead()) {
                             entryName = volume + ":" + typeStorage + ":" + path;
                         } else {
                             entryName = volume + ":" + typeStorage + ":" + uri;
                         }
                     } else {
                         // With no path, only the USB volume is kept, marked with the word USB.
                         if (!volume.equals(FileUtils.getUsbMountPoint(false))) {
                             return;
                         }
                         entryName = volume + ":USB:" + uri;
                     }
                     addRecentEntry(entryName, fileName);
                 }
             }
        }
    }

    /**
     * Puts an entry at the front of the recent lists and saves them. An entry equal in both path
     * and name is moved rather than duplicated, and the list keeps 10 entries at most: adding a
     * new file to a full list drops index 9, while re-adding the entry at index 4 removes it there
     * and drops nothing else.
     */
    private void addRecentEntry(String path, String name) {
        // A nameless entry is ignored.
        if(name.isEmpty()) {
            return;
        }
        /**
         * check if this file is already added to the list, if yes, remove it for further re-adding it at the top
         **/
        String list;
        int p = recentPaths.size();

        for(int p0 = 0; p0 < recentPaths.size(); p0++) {
            list = recentPaths.get(p0);

            if(list.equals(path) && recentNames.get(p0).equals(name)) {
                p = p0;
                break;
            }
        }
        if (p < recentPaths.size()) {
            recentPaths.remove(p);
            recentNames.remove(p);
        }

        if(recentPaths.size() == 10) {
            recentPaths.remove(9);
            recentNames.remove(9);
        }
        recentPaths.add(0, path);
        recentNames.add(0, name);

        saveRecentList(); // save modified recent files list in a file
    }

    /**
     * procedure called when a file has been successfully opened,
     * to add it to the list of recent files after checking the flag <code>showRecent</code>;
     * files given by uri are added only on Android 8.0 and later
     *
     * @param filePath (String) path to the opened file
     * @param name     (String) name of the file, used with the uri
     * @param uri      (Uri) uri to selected file
     */
    private void addRecentIfEnabled(String filePath, String name, Uri uri) {
        if(showRecent) {
            if (uri == null) {
                addRecentFile(filePath, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addRecentFile(name, uri);
            }
        }
    }

    /**
     * Detects the code page of a file and opens it, either directly or through the open dialog with preview
     */
    private void openFileWithDialog(final String mFilePath, final Uri uri, final boolean recent) {
        // RTF and PDF with import on are imported later, so they get no charset detection, no
        // preview and no view-only button.
        String ext = FileUtils.getExtension(mFilePath, true);
        boolean flag = false;

        if(ext.equals("rtf") && importRtf ||
                ext.equals("pdf") && importPdf) {
            flag = true;
        }

        final String fileName = new File(mFilePath).getName();

        // The code page from before detection; the Cancel button puts it back.
        final String codePage = MainActivity.codePage;

        if(!flag &&	autodetectCodePage){
            final EncodingDetector mEncodingDetector = new EncodingDetector();
            String charset = mEncodingDetector.detectEncoding(mFilePath, uri, MainActivity.this);
            if(charset != null) {
                boolean charsetFound = false;
                int len = supportedCodePages.length;
                for(int j = 0; j < len; j++){
                    if(supportedCodePages[j].equalsIgnoreCase(charset)){
                        charsetFound = true;
                        break;
                    }
                }
                // A detected charset missing from supportedCodePages is replaced by the default after a
                // toast. A null result leaves the current code page unchanged.
                if(!charsetFound){
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorEncoding1) + " " + charset +
                            " " + getString(R.string.msgInfoErrorEncoding2), Toast.LENGTH_LONG).show();
                    charset = defaultCodePage;
                }
                MainActivity.codePage = charset;
            }
        }

        // With the preview hidden the file opens without a dialog after 300 ms, with busy cleared
        // so it opens for editing.
        if (hidePreview) {
            needsReload = false;
            busy = false;
            new Timer().schedule(new DelayedOpenTask(this, recent, codePage, uri, fileName), 300L);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_file_open, null);
            if (view != null) {
                final AppCompatEditText fileName_ = view.findViewById(R.id.dialogFileOpenFileName);
                fileName_.setText(fileName);
                fileName_.setInputType(InputType.TYPE_NULL);

                final AppCompatTextView previewText = view.findViewById(R.id.dialogFileOpenPreviewText);

                final AppCompatSpinner spinner = view.findViewById(R.id.dialogFileOpenCharsetSpinner);

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        R.layout.spinner_item, supportedCodePages);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // The spinner starts on the current code page, matched without case, e.g. utf-8
                // selects UTF-8 at index 27; with no match the first entry is selected.
                int mIndex = 0;
                int k = 1;
                for(String charset : supportedCodePages) {
                    if (charset.equalsIgnoreCase(MainActivity.codePage)) {
                        mIndex = k - 1;
                        break;
                    }
                    k++;
                }

                spinner.setSelection(mIndex);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // With previewChecked off, changing the charset only stores the choice.
                        MainActivity.codePage = supportedCodePages[position];
                        //Performs the action only if the preview is selected
                        if (previewChecked) {
                            // check if we already have cached bytes
                            if (cachedBytes == null) {
                                // if not, read and cache the bytes
                                if (uri != null) {
                                    cachedBytes = FileUtils.readBytes(uri, MainActivity.this, 4096);
                                } else {
                                    cachedBytes = FileUtils.readFileBytes(mFilePath, MainActivity.this, 4096);
                                }
                            }
                            //and in any case shows the results
                            if (cachedBytes != null) {
                                try {
                                    final String output = new String(cachedBytes, MainActivity.codePage);
                                    previewText.setText(output);
                                } catch (UnsupportedEncodingException e) {
                                    Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorUnsupportedEncoding), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                MainActivity host = this;

                if (!flag) { // create preview only if the file is not imported as a document
                    // Bytes cached for a previous dialog must not be previewed for this file.
                    cachedBytes = null; // reset cached bytes

                    final ScrollView previewScroll = view.findViewById(R.id.dialogFileOpenPreviewLayout);

                    final AppCompatCheckBox previewCheck = view.findViewById(R.id.dialogFileOpenPreviewCheckBox);
                    previewCheck.setVisibility(View.VISIBLE);

                    previewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            previewCheck.setChecked(isChecked);
                            previewChecked = isChecked;

                            if (previewCheck.isChecked()) {
                                previewScroll.setVisibility(View.VISIBLE);
                                // check if we already have cached bytes
                                if (cachedBytes == null) {
                                    // if not, read and cache the bytes
                                    if(uri != null){
                                        cachedBytes = FileUtils.readBytes(uri, host, 4096);
                                    } else {
                                        cachedBytes = FileUtils.readFileBytes(mFilePath, host, 4096);
                                    }
                                }
                                if (cachedBytes != null) {
                                    try {
                                        final String output = new String(cachedBytes, MainActivity.codePage);
                                        previewText.setText(output);
                                    } catch (UnsupportedEncodingException e) {
                                        Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorUnsupportedEncoding), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                previewScroll.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Restores the last preview choice; when this changes the box's state, the
                    // listener above runs and fills the preview.
                    previewCheck.setChecked(previewChecked);
                }

                builder
                        .setView(view)
                        .setCancelable(false)
                        .setTitle(getText(R.string.dialogOpenFileTitle))
                        .setPositiveButton(getText(R.string.dialogOpenFileBtnPos),
                                new OpenClickListener(this, fileName_, host, recent, codePage, uri, fileName))
                        .setNegativeButton(getText(R.string.dialogOpenFileBtnNeg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FileUtils.hideKeyboard(fileName_, host);
                                // Cancel undoes the code page chosen in the dialog or by
                                // detection.
                                MainActivity.codePage = codePage;

                                currentFilePath = "";

                                // An open that set needsReload also clears the pending path and
                                // URI.
                                if (needsReload) {
                                    needsReload = false;
                                    filePath = "";
                                    currentUri = null;
                                }

                                if (!readOnly && !busy) {
                                    editor.requestFocus();
                                }
                            }
                        });

                // The view-only button is offered only for files that are not imported, not under
                // the read-only setting, and only when needsReload is set.
                if (!flag && !readOnly) {
                    if (needsReload) {
                        builder.setNeutralButton(getText(R.string.dialogOpenFileBtnNeutral), new NeutralClickListener(this, fileName_, host, recent));
                    }
                }
                builder.show();
            }
        }
    }

    /**
     * Deletes the saved session: clears the savedBuffer preferences and removes every
     * savedBufferString and savedBufferRevert file. It does nothing when no file name was saved,
     * the same test hasNoSavedBuffer uses.
     */
    private void removeSavedBuffers() {
        File file;
        SharedPreferences prefs = this.getSharedPreferences("savedBuffer", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("MAIN_FileName")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();

            File[] array = getApplicationContext().getFilesDir().listFiles();

            if (array != null) {
                int offset = 0;

                for (int length = array.length; offset < length; ++offset) {
                    if ((file = array[offset]).getName().startsWith("savedBufferString") || file.getName().startsWith("savedBufferRevert")) {
                        file.delete();
                    }
                }
            }
        }
    }

    // Detaches the editor from its scroll container and returns the caret position.
    private int removeEditorFromScroll() {
        int selectionStart;

        // Only edit mode with text takes the editor out; view mode and an empty editor return 0
        // and leave it in place.
        if (!busy && !readOnly && editor.getText() != null && !editor.getText().toString().isEmpty()) {
            selectionStart = editor.getSelectionStart();
            FrameLayout layout;

            if (!wrapText) {
                layout = (HorizontalScrollView) findViewById(R.id.hScroll);
            } else {
                layout = (FastScrollView) findViewById(R.id.vScroll);
            }

            // An editor already detached, or a missing container, returns the caret without
            // removing anything.
            if (layout == null || layout.findViewById(R.id.editText) == null) {
                return selectionStart;
            }

            layout.removeView(editor);
        } else {
            selectionStart = 0;
        }

        return selectionStart;
    }

    /**
     * Handles a document URI chosen for Save as. It finds the volume root from the URI, looks for
     * an existing file there, and asks whether to overwrite it or save under a new name in the
     * same folder. When no such file is found it saves to the URI directly. A root that cannot be
     * found or a failure gives the write error toast.
     */
    private void saveAsToUri(final Uri uri, final String encoding) {
        String uriPath;
        String uriPathSegments;
        DocumentFile documentFile;
        String uriStart = null;
        int lastSlash;

        if (uri == null) {
            return;
        }

        uriPathSegments = uri.getLastPathSegment();

        if (uriPathSegments != null) {
            String[] pathParts = uriPathSegments.split(":");

            if (pathParts.length > 0) {
                // The part before the first colon of the last segment, e.g. primary for
                // primary:Docs/a.txt, is taken as the volume id.
                uriStart = pathParts[0];
            }

            if (uriStart != null) {
                uriPath = Uri.decode(uri.toString());
                lastSlash = uriPath.indexOf(uriStart);

                if (lastSlash > 0) {
                    // The decoded URI is cut just after the volume id and its colon; a decoded URI
                    // with /tree/primary:Docs/document/primary:Docs/a.txt ends at /tree/primary:,
                    // which opens the volume root as a tree.
                    String cutUri = uriPath.substring(0, lastSlash + uriStart.length() + 1);

                    try {
                        DocumentFile treeFile = DocumentFile.fromTreeUri(this.getApplicationContext(), Uri.parse(cutUri));

                        documentFile = findDocumentFile(uri, treeFile);

                        if (documentFile != null) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getText(R.string.dialogSaveTitle))
                                    .setCancelable(false)
                                    .setMessage(getText(R.string.dialogSaveMsg))
                                    .setPositiveButton(getText(R.string.dialogSaveBtnPos), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            MainActivity.currentUri = documentFile.getUri();
                                            saveToUri(MainActivity.currentUri, encoding);
                                        }
                                    })
                                    .setNegativeButton(getText(R.string.dialogSaveBtnNeg), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The document found above in the tree, which knows its
                                            // parent; one made from the single URI would not.
                                            DocumentFile document = documentFile;

                                            if (document != null) {
                                                String fileName = document.getName();

                                                if (fileName != null) {
                                                    fileName = FileUtils.generateFileName(fileName);
                                                    document = document.getParentFile();

                                                    if (document != null) {
                                                        String name = Uri.decode(document.getUri().toString());
                                                        String path = "";

                                                        // A parent URI that goes on after its last ':' is a
                                                        // folder below the volume root, so a '/' is inserted
                                                        // before the file name.
                                                        if (name.lastIndexOf(":") + 1 < name.length()) {
                                                            path = "/";
                                                        }

                                                        // Only the appended name is encoded, as in the
                                                        // parent's document id.
                                                        MainActivity.currentUri = Uri.parse(document.getUri().toString() + Uri.encode(path + fileName));
                                                        saveToUri(MainActivity.currentUri, encoding);
                                                    }
                                                }
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            MainActivity.currentUri = uri;
                            saveToUri(uri, encoding);
                        }
                    } catch (Throwable e) {
                        Toast.makeText(this.getApplicationContext(), this.getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            }
        }

        Toast.makeText(this.getApplicationContext(), this.getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
    }

    /**
     * Saves to a file path, asking first when the file exists: the positive button overwrites and
     * the negative one saves under the name from FileUtils.generateFileName.
     */
    private void saveToPath(final String path, final String encoding) {
        if (path.isEmpty()) {
            return;
        }

        if (new File(path).exists()) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.dialogSaveTitle))
                    .setCancelable(false)
                    .setMessage(getText(R.string.dialogSaveMsg))
                    .setPositiveButton(getText(R.string.dialogSaveBtnPos), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveFile(path, encoding);
                        }
                    })
                    .setNegativeButton(getText(R.string.dialogSaveBtnNeg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveFile(FileUtils.generateFileName(path), encoding);
                        }
                    })
                    .show();
        } else {
            saveFile(path, encoding);
        }
    }

    /**
     * Finds a file in a granted tree from a document URI whose id has the form volume:path. For
     * primary:Docs/a.txt it walks to the folder /Docs and looks up a.txt there. An id without
     * exactly one colon or a null tree gives null; otherwise the result of findFile.
     */
    private DocumentFile findDocumentFile(Uri uri, DocumentFile documentFile) {
        String uriFile = null;
        File file;
        String uriDirectory;
        DocumentFile directoryDocument;

        if (documentFile != null) {
            uriFile = uri.getLastPathSegment();
            if (uriFile != null) {
                String[] uriParts = uriFile.split(":");
                if (uriParts.length == 2) {
                    String fullPath = "/" + uriParts[1];
                    file = new File(fullPath);
                    uriFile = file.getName();

                    if (file.getParent() != null) {
                        uriDirectory = file.getParent();
                    } else {
                        uriDirectory = fullPath;
                    }

                    directoryDocument = findChildDocument(uriDirectory, documentFile);

                    return directoryDocument.findFile(uriFile);
                }
            }
        }

        return null;
    }

    /**
     * Walks from primaryFile down the folders named in path and returns the deepest one reached.
     * Each non-empty part is looked up among the current folder's child directories, and a part
     * with no match leaves the current folder in place. /Docs/Notes splits into an empty part,
     * Docs and Notes; a path without '/' or equal to / returns primaryFile.
     */
    private DocumentFile findChildDocument(String path, DocumentFile primaryFile) {
        DocumentFile[] existingFiles;
        String fileName;
        String[] pathParts = path.split("/");

        if (pathParts.length > 1) {
            for (String pathPart : pathParts) {
                if (!pathPart.isEmpty()) {
                    existingFiles = primaryFile.listFiles();
                    for (DocumentFile currentFile : existingFiles) {
                        fileName = currentFile.getName();
                        if (fileName != null) {
                            if (currentFile.isDirectory() && fileName.equals(pathPart)) {
                                primaryFile = currentFile;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return primaryFile;
    }

    private String getDisplayName(String primaryPath) {
        Uri uri = Uri.parse(primaryPath);
        String pathSegment;

        if (DocumentFile.isDocumentUri(this.getApplicationContext(), uri)) {
            pathSegment = uri.getLastPathSegment();

            if (pathSegment != null) {
                primaryPath = null;
                String[] pathSegments = pathSegment.split(":");

                if (pathSegments.length == 2) {
                    primaryPath = pathSegments[1];
                }

                if (primaryPath == null) {
                    primaryPath = new File(pathSegment).getName();
                }
            }
        } else {
            primaryPath = new File(primaryPath).getName();
        }

        return primaryPath;
    }

    /**
     * Keeps read and write access to uri across restarts by persisting the grant; returns false
     * and shows a toast when the system refuses.
     */
    private boolean takeUriPermission(Uri uri) {
        boolean success = false;

        if (uri != null) {
            try {
                this.getApplicationContext().grantUriPermission(this.getPackageName(), uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                success = true;
            } catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.msgInfoErrorPermissionWrite, Toast.LENGTH_LONG).show();
            }
        }

        return success;
    }

    private HorizontalScrollView createHorizontalScrollView() {
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        hScroll.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        hScroll.setId(R.id.hScroll);
        hScroll.setFillViewport(true);
        return hScroll;
    }

    // Returns the last persisted writable URI whose path contains the given text.
    private Uri findPersistedUri(String filePath) {
        Uri oldUri = null;

        List<UriPermission> perms = this.getApplicationContext().getContentResolver().getPersistedUriPermissions();

        if (!perms.isEmpty()) {
            String permPath;

            for (UriPermission p : perms) {
                Uri permUri = p.getUri();
                permPath = permUri.getPath();
                // The loop does not stop at a match, so the last matching grant in the list is
                // returned.
                if (permPath != null && permPath.contains(filePath) && p.isWritePermission()) {
                    oldUri = permUri;
                }
            }
        }

        return oldUri;
    }

    private void showFolderAccessError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialogTitleAttention)
                .setMessage(R.string.dialogFolderAccessWrongMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialogBtnClose, null).show();
    }

    /**
     * Builds the view layout during onCreate: a new EditorScrollView with id vScroll in the scroll
     * container, paging in text at its bottom. The editor is created with the stored font and
     * padding when there is none yet; an existing one keeps its own font. With wrapping off a
     * HorizontalScrollView sits between them.
     */
    private void setupVerticalScroll() {

        final EditorScrollView scrollView;
        String scrollFontFamily;
        int scrollFontStyle;
        int scrollFontSize;

        scrollView = new EditorScrollView(this);

        if (created) {
            scrollView.setScrollAvailable(false);
        }

        LinearLayout linearLayout = findViewById(R.id.containerScroll);

        linearLayout.setPadding(0, 1, 0, 1);

        scrollView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setId(R.id.vScroll);
        scrollView.setFillViewport(true);
        linearLayout.addView(scrollView);

        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setScrollEndingListener(new EditorScrollView.ScrollEndListener() {
            @Override
            public void onScrollEnd() {
                if (scrollView.isScrollAvailable()) {
                    if (!scrollView.canScrollVertically(1)) {
                        scrollView.setScrollAvailable(false);
                        scrollView.loadNextChunk();
                    }
                }
            }
        });

        if (editor == null) {
            editor = new SearchableEditText(this);
            editor.init(readOnly);
            editor.setId(R.id.editText);
            editor.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            editor.setBackgroundResource(R.color.Transparent);
            editor.setGravity(Gravity.START | Gravity.TOP);
            editor.setPadding(padding, 1, padding, 1);
            editor.setScrollContainer(true);

            scrollFontFamily = fontFamily;
            scrollFontStyle = fontStyle;
            scrollFontSize = fontSize;
        } else {
            editor.setContext(this);

            scrollFontFamily = editor.getFontFamily();
            scrollFontStyle = editor.getFontStyle();
            scrollFontSize = editor.getFontSize();
        }

        editor.setFont(scrollFontFamily, scrollFontStyle, scrollFontSize);

        if (!wrapText) {
            HorizontalScrollView hScroll = createHorizontalScrollView();
            scrollView.addView(hScroll);

            // The editor is added only if it is not already inside.
            if (hScroll.findViewById(R.id.editText) == null) {
                hScroll.addView(editor);
            }
        } else {
            if (scrollView.findViewById(R.id.editText) == null) {
                scrollView.addView(editor);
            }
        }

        if (created) {
            if (editor.getStartIndexFile() > 0) {
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, editor.getFontSize() * 30);
                    }
                }, 250);
            }
        }
    }

    /**
     * Builds the edit layout during onCreate: a FastScrollView with id vScroll whose thumb shows
     * the scroll percentage, holding the editor directly or through a HorizontalScrollView when
     * wrapping is off. Editor creation follows setupVerticalScroll.
     */
    private void setupFastScroll() {
        String scrollFontFamily;
        int scrollFontStyle;
        int scrollFontSize;

        FastScrollView scrollView = new FastScrollView(this);

        LinearLayout linearLayout = findViewById(R.id.containerScroll);

        linearLayout.setPadding(0, 1, 0, 1);

        scrollView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setId(R.id.vScroll);
        scrollView.setFillViewport(true);
        scrollView.getFastScroller().setConfig(
                new FastScroller.Config.Builder(scrollView.getFastScroller())
                        .setWidth(18)
                        .build());
        scrollView.getFastScroller().setThumbDrawable(ContextCompat.getDrawable(this, R.drawable.thumb_scrollview));
        scrollView.getFastScroller().setThumbDynamicHeight(false);
        scrollView.getFastScroller().setThumbSize(20, 36);
        scrollView.getFastScroller().setScrollListener(fastScrollListener);
        linearLayout.addView(scrollView);

        if (editor == null) {
            editor = new SearchableEditText(this);
            editor.init(readOnly);
            editor.setId(R.id.editText);
            editor.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            editor.setBackgroundResource(R.color.Transparent);
            editor.setGravity(Gravity.START | Gravity.TOP);
            editor.setPadding(padding, 1, padding, 1);
            editor.setScrollContainer(true);

            scrollFontFamily = fontFamily;
            scrollFontStyle = fontStyle;
            scrollFontSize = fontSize;
        } else {
            editor.setContext(this);

            scrollFontFamily = editor.getFontFamily();
            scrollFontStyle = editor.getFontStyle();
            scrollFontSize = editor.getFontSize();
        }

        editor.setFont(scrollFontFamily, scrollFontStyle, scrollFontSize);

        if (!wrapText) {
            HorizontalScrollView hScroll = createHorizontalScrollView();
            scrollView.addView(hScroll);

            if (hScroll.findViewById(R.id.editText) == null) {
                hScroll.addView(editor);
            }
        } else {
            if (scrollView.findViewById(R.id.editText) == null) {
                scrollView.addView(editor);
            }
        }
    }

    /**
     * Decides whether onTrimMemory may end the activity after saving the session. It is true only
     * when no started activity is pending, the file is not from one of the listed providers, no
     * settings trip is pending, and neither readOnly nor busy is set. It also clears isSaving, so
     * that flag blocks one check only.
     */
    private boolean shouldAutoSave() {
        boolean checkSaving = false;

        // Content served by these cloud storage providers is excluded
        if (currentUri != null) {
            String scheme = currentUri.getScheme();

            if (scheme != null && scheme.equalsIgnoreCase("content")) {
                String authority = currentUri.getAuthority();

                if (authority != null &&
                        ("com.google.android.apps.docs.storage.legacy".equals(authority) ||
                                "com.microsoft.skydrive.content.external".equals(authority) ||
                                "com.dropbox.android.FileCache".equals(authority))
                ) {
                    checkSaving = true;
                }
            }
        }

        if (activityLaunched || checkSaving || isSaving || readOnly || busy) {
            checkSaving = false;
        } else {
            checkSaving = true;
        }

        if (isSaving) {
            isSaving = false;
        }

        return checkSaving;
    }

    /**
     * True when no session is saved, tested by the MAIN_FileName key that saveState always writes.
     */
    private boolean hasNoSavedBuffer() {
        boolean state = true;
        final SharedPreferences prefs = this.getSharedPreferences("savedBuffer", Context.MODE_PRIVATE);

        if (prefs != null) {
            state = !prefs.contains("MAIN_FileName");
        }

        return state;
    }

    /**
     * Final step of the loaders, on the UI thread: it switches the scroll container when the open
     * changed the mode, puts fileText into the editor, restores a remembered caret, clears undo
     * and search state, sets the title and schedules the scroll to the caret. If the editor
     * refuses the text, it is rebuilt empty instead. The rollback fields and fileText are cleared
     * at the end.
     */
    final void finishLoad() {

        editor.setFileFlag(true);
        editor.clearText(false);
        editor.setTextChanged(false);

        // The container must match the new mode before the text goes in.
        if (busyChangedByOpen) {
            if (busy) {
                wrapEditorInScrollView();
            } else {
                wrapInFastScroll();
            }

            busyChangedByOpen = false;
        }

        cursorPosition = 0;

        boolean loaded = true;

        // An empty text counts as loaded and leaves the editor cleared.
        if (!fileText.isEmpty()) {
            editor.setFileFlag(true);
            loaded = editor.setTextSafely(fileText);
            editor.setTextChanged(false);
        }

        if (loaded) {
            Toast.makeText(this.getApplicationContext(),
                            this.getText(R.string.msgInfoCodePage) + " " + codePage,
                            Toast.LENGTH_LONG).
                    show();

            // The caret is clamped to the text: a remembered 500 with 300 characters gives 299,
            // and exactly 300 gives 300.
            if (recentTextPosition == 0) {
                cursorPosition = 0;
            } else if (recentTextPosition <= fileText.length()) {
                cursorPosition = recentTextPosition;
            } else {
                cursorPosition = fileText.length() - 1;
            }

            editor.setChangeCounterAll(0);
            editor.setChangeCounter(0);
            editor.resetSearchState();
            editor.clearUndoHistory();

            editor.setEnabled(true);
            editor.requestFocus();
            recentCodePage = codePage;

        } else {
            // setTextSafely returned false, so the editor is replaced by an empty one and the file
            // is dropped.
            recreateEditor();
        }

        if (filePath.isEmpty()) {
            toolbar.setTitle(getText(R.string.titleToolBarTop));
        } else {
            // The title is the part after the last '/', e.g. a.txt for /storage/a.txt; a display
            // name without '/' is shown whole.
            int startIndex = filePath.lastIndexOf('/');

            if (startIndex >= 0) {
                startIndex += 1;
                toolbar.setTitle(filePath.substring(startIndex));
            } else {
                toolbar.setTitle(filePath);
            }
        }

        scheduleScrollTo(cursorPosition);

        previousFilePath = "";
        pendingUri = null;
        recentTextPosition = 0;
        fileText = "";
    }

    /**
     * Opens a document from the downloads provider: by file path when one resolves, otherwise
     * through the open dialog under its display name, or, with no name, directly in UTF-8.
     */
    private void openUri(Uri uri) {
        String filePath = FileUtils.getRealPath(this, uri);

        if (filePath != null && !filePath.isEmpty()) {
            openFileFromPath(filePath);
        } else {
            filePath = FileUtils.queryColumn(this, uri, OpenableColumns.DISPLAY_NAME);

            if (filePath != null) {
                openFileWithDialog(filePath, uri, true);
            } else {
                MainActivity.codePage = "UTF-8";
                loadDocument(uri, null);
            }
        }
    }

    /**
     * Opens an external storage document from its id. For primary:Docs/a.txt it opens the primary
     * external storage directory plus /Docs/a.txt by path. Another volume is mapped with
     * convertStoragePath; when that fails or the file cannot be read, the document opens by URI
     * instead. An id without exactly one colon does nothing.
     */
    private void openStorageUri(final String filePath, Uri uri) {
        String[] storageParts = filePath.split(":");

        if (storageParts.length == 2) {
            String storage = storageParts[0];
            String storagePath = storageParts[1];
            String storageRoot;

            if ("primary".equalsIgnoreCase(storage)) {
                storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                storageRoot = FileUtils.convertStoragePath(storage, 0, getApplicationContext());

                if (storageRoot == null || !new File(storageRoot + "/" + storagePath).canRead()) {
                    String name = FileUtils.queryColumn(this, uri, OpenableColumns.DISPLAY_NAME);

                    if (name != null) {
                        openFileWithDialog(name, uri, true);
                    } else {
                        MainActivity.codePage = "UTF-8";
                        loadDocument(uri, null);
                    }

                    return;
                }
            }

            openFileFromPath(storageRoot + "/" + storagePath);
        }
    }

    private void openLocalPath(Uri data) {
        final String localPath = data.getPath();
        String validPath = "";

        if (localPath != null) {
            final int pathIdx = localPath.indexOf("file:///");
            if(pathIdx > -1) {
                validPath = Uri.decode(localPath.substring(pathIdx + 7));
            } else {
                final String[] keys = new String[]{"/storage/", "/file/", "/external_files/", "/root_files/"};
                final int[] types = new int[]{0, 1, 2, 1};
                // The prefixes differ, so at most one can match at position 0.
                for (int i = 0; i < 4; i++) {
                    final String key = keys[i];
                    if (localPath.indexOf(key) == 0) {
                        switch (types[i]) {
                            case 0:
                                validPath = localPath;
                                break;
                            case 1:
                                validPath = localPath.substring(key.length() - 1);
                                break;
                            case 2:
                                String relativePath = localPath.substring(key.length() - 1);
                                validPath = Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath;
                                break;
                        }
                    }
                }
            }
        }
        openFileFromPath(validPath);
    }

    /**
     * Handles a VIEW intent's data unless the activity was launched from history. PDF and RTF
     * types with import on are recorded for onPostResume to import, and with import off they are
     * dropped. File URIs open by path; content URIs are routed by provider to openUri,
     * openStorageUri, the open dialog or a real path. The intent's data is cleared on every path
     * so it is not handled again.
     */
    private void processIntentData(Intent intent) {
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            final String schemeIntent = intent.getScheme();

            if(schemeIntent != null) {
                final Uri data = intent.getData();
                if (data != null) {
                    final String mimeType = intent.getType();
                    if (mimeType != null) {
                        Boolean requiredType = false;
                        String validType = mimeType.toLowerCase();

                        if(validType.equals("application/pdf"))
                            requiredType = importPdf;
                        else if(validType.equals("text/rtf") || validType.equals("application/rtf"))
                            requiredType = importRtf;

                        // The document's name and URI are stored so onPostResume can start the
                        // import.
                        if(requiredType) {
                            if (schemeIntent.equals("file")) {
                                filePath = data.getPath();
                                currentUri = null;
                            } else if (schemeIntent.equals("content")) {
                                DocumentFile document = DocumentFile.fromSingleUri(getApplicationContext(), data);
                                if (document == null) {
                                    intent.setData(null);
                                    return;
                                }
                                filePath = document.getName();
                                currentUri = document.getUri();
                            }
                            fileOpened = true;
                            needsReload = true;
                            currentFilePath = "";
                            intent.setData(null);
                            return;
                        } else if(validType.equals("application/pdf") || validType.equals("text/rtf") || validType.equals("application/rtf")) {
                            intent.setData(null);
                            return;
                        }
                    }

                    if (schemeIntent.equals("file")) {
                        String validPath = data.getPath();
                        openFileFromPath(validPath);
                    } else if (schemeIntent.equals("content")) {
                        if (intent.getDataString() == null) {
                            intent.setData(null);
                            return;
                        }

                        String scheme = data.getScheme();
                        if (scheme == null) scheme = schemeIntent;

                        if (scheme.equals("content")) {
                            String authority = data.getAuthority();
                            if (authority == null) {
                                intent.setData(null);
                                return;
                            }

                            // Document URIs are routed by their provider's authority.
                            if (DocumentsContract.isDocumentUri(this, data)) {
                                if (authority.equals("com.android.providers.downloads.documents")) {
                                    openUri(data);
                                } else if (authority.equals("com.android.externalstorage.documents")) {
                                    String docId = DocumentsContract.getDocumentId(data);
                                    openStorageUri(docId, data);
                                } else {
                                    String fileName = FileUtils.queryColumn(this, data, OpenableColumns.DISPLAY_NAME);
                                    if (fileName == null)
                                        openFileFromPath(null);
                                    else {
                                        needsReload = true;
                                        openFileWithDialog(fileName, data,true);
                                    }
                                }
                            } else {
                                // Files from these providers open by URI through the open dialog
                                // under their display name.
                                if("com.google.android.apps.docs.storage.legacy".equals(authority) // Google Drive
                                        || "com.microsoft.skydrive.content.external".equals(authority) // OneDrive
                                        || "com.dropbox.android.FileCache".equals(authority)) // Dropbox

                                {
                                    final String fileName = FileUtils.queryColumn(this, data, OpenableColumns.DISPLAY_NAME);
                                    if (fileName == null)
                                        openFileFromPath(null);
                                    else {
                                        needsReload = true;
                                        openFileWithDialog(fileName, data,true);
                                    }
                                } else {
                                    // Other providers: a real path that exists and has a parent
                                    // opens by path; otherwise the URI goes through the open
                                    // dialog.
                                    String realPath = FileUtils.getRealPath(this, data);
                                    if (realPath != null) {
                                        File file = new File(realPath);
                                        String dirPath = "";
                                        if (file.getParent() != null && !file.getParent().isEmpty()) {
                                            try {
                                                dirPath = file.getCanonicalPath();
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (dirPath.isEmpty() || !file.exists()) {
                                            needsReload = true;
                                            final String fileName = file.getName();
                                            openFileWithDialog(fileName, data,  true);
                                        } else {
                                            openFileFromPath(realPath);
                                        }

                                    } else {
                                        String fileName = FileUtils.queryColumn(this, data, OpenableColumns.DISPLAY_NAME);
                                        if (fileName == null)
                                            openFileFromPath(null);
                                        else {
                                            needsReload = true;
                                            openFileWithDialog(fileName, data,true);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Data whose own scheme is not content is treated as a local path.
                            openLocalPath(data);
                        }
                    }
                }
            }
        }

        intent.setData(null);
    }

    /**
     * Reads the whole stream into fileText, decoded with codePage. The editor is filled later by
     * LoadTask. A null path returns without a message, and any failure ends in a toast plus
     * scheduleScrollTo.
     */
    final void loadDocument(final Uri path, String displayName){
        if (path==null) return;

        ContentResolver resolver;
        String errorText = ""; //$NON-NLS-1$

        try {
            resolver = getApplicationContext().getContentResolver();
            InputStream inputStream = resolver.openInputStream(path);
            int allBytes;

            // A null stream from the resolver falls to the read error below.
            if (inputStream != null) {
                editor.setEnabled(false);

                if (displayName == null || displayName.isEmpty()) {
                    displayName = getDisplayName(path.toString());
                }

                loadingMessage = getString(R.string.msgInfoLoading);

                if (!displayName.isEmpty()) loadingMessage += " " + displayName;

                statusText.setText(loadingMessage);
                statusText.setVisibility(View.VISIBLE);

                // fileChanged locks the UI while reading; it is cleared again below, before
                // LoadTask fills the editor.
                fileChanged = true;
                outOfMemory = false;
                hasNewFile = false;
                orientation = getResources().getConfiguration().orientation;

                try {
                    fileText = ""; //$NON-NLS-1$
                    // A positive available() count is used as the size, and the loop reads until
                    // that many bytes have arrived or the stream ends. Otherwise the stream is
                    // read to its end in 1024-byte chunks.
                    allBytes = inputStream.available();
                    if (allBytes > 0) {
                        byte[] buffer = new byte[allBytes];
                        // One read may return fewer bytes, so reading goes on until the buffer is
                        // full or the stream ends.
                        int readBytes = 0;
                        int count;
                        while (readBytes < allBytes && (count = inputStream.read(buffer, readBytes, allBytes - readBytes)) > 0) {
                            readBytes += count;
                        }
                        if (readBytes > 0) {
                            fileText = new String(buffer, 0, readBytes, codePage);
                        }
                    } else {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, len);
                        }
                        byteArrayOutputStream.flush();
                        fileText = byteArrayOutputStream.toString(codePage);
                    }
                } catch (OutOfMemoryError e) {
                    outOfMemory = true;
                    System.gc();
                    errorText = getString(R.string.msgOutOfMemory);
                } catch (UnsupportedEncodingException e) {
                    errorText = getString(R.string.msgInfoErrorUnsupportedEncoding);
                }

                inputStream.close();

                // Without running out of memory the text is handed to LoadTask, 300 ms later, with
                // the code page used to decode it.
                if (!outOfMemory) {
                    editor.setFileFlag(true);
                    editor.setInputType(InputType.TYPE_NULL);
                    editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editor.setTextChanged(false);

                    Timer timer = new Timer();
                    timer.schedule(new LoadTask(this, path, displayName, codePage), 300);
                } else {
                    // Out of memory: the partial text is dropped and the editor re-enabled; the
                    // error toast follows below.
                    outOfMemory = false;
                    editor.setEnabled(true);
                    editor.requestFocus();
                    statusText.setVisibility(View.INVISIBLE);
                    fileText = "";
                }

                fileChanged = false;
                hasNewFile = true;
                // The open is done here, so onPostResume must not load it again.
                fileOpened = false;
            } else {
                errorText = getString(R.string.msgInfoErrorReadFile);
            }
        } catch (Throwable e) {
            errorText = getString(R.string.msgInfoErrorOpenFile);
        }
        if (!errorText.isEmpty()) {
            Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
            scheduleScrollTo(cursorPosition);
        }
    }

    /**
     * Shows the recent list as a grid, each item without its volume id, e.g. Label:/storage/a.txt.
     * The negative button removes the ticked entries. Tapping an item also removes the ticked
     * entries, then opens the tapped one if it is still there. An entry that cannot be opened
     * gives a toast and shows the list again.
     */
    private void showRecentFiles(){
        Integer id=0;

        final List<RecentFileItem> items = new ArrayList<>();
        for (int i = 0; i < recentNames.size(); i++){
            String path = recentPaths.get(i);
            final int idx = path.indexOf(":");
            if(idx != -1){
                path = path.substring(idx+1);
            }
            items.add(new RecentFileItem(recentNames.get(i), path,id));
            id++;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_recent_files, null);
        final GridView gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(new RecentFilesAdapter(this, items));

        builder.setView(view)
                .setCancelable(false)
                .setTitle(getText(R.string.dialogRecentTitle))
                .setNegativeButton(getText(R.string.dialogRecentBtnNeg), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        final ListAdapter adapter = gridView.getAdapter();
                        if (adapter instanceof RecentFilesAdapter) {
                            final ArrayList<Integer> idRem = ((RecentFilesAdapter)adapter).getSelectedPositions();
                            if(!idRem.isEmpty()) {
                                for(Integer i: idRem){
                                    recentNames.remove((int)i);
                                    recentPaths.remove((int)i);
                                }
                                saveRecentList();
                            }
                        }
                    }
                });
        final AlertDialog dialog = builder.create();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, View view, int pos, long id) {
                final Adapter adapter = parent.getAdapter();

                if (adapter instanceof RecentFilesAdapter) {
                    final ArrayList<Integer> idRem = ((RecentFilesAdapter)adapter).getSelectedPositions();
                    if(!idRem.isEmpty()) {
                        for(Integer i: idRem){
                            recentNames.remove((int)i);
                            recentPaths.remove((int)i);
                            // An entry removed before the tapped one moves it back by one. A
                            // tapped entry that is removed itself is not opened.
                            if (i < pos) pos--; else if (i == pos) pos = -1;
                        }
                        saveRecentList();
                    }
                }

                if(pos > -1 && recentPaths.size() > pos) {
                    boolean handled = false;
                    String errorText = getString(R.string.msgInfoErrorNoSuchFile);
                    final String selectedValue = recentPaths.get(pos);
                    final int idx = selectedValue.indexOf(":");
                    int format= -1;

                    if (idx != -1) {
                        final String location = selectedValue.substring(0, idx);
                        int idxTo;

                        if(selectedValue.contains(":content://")) format = 1;

                        if (format == 1)
                            idxTo = selectedValue.indexOf(":content://");
                        else
                            idxTo = selectedValue.lastIndexOf(":");

                        // An entry with a single colon has no file part and is not opened.
                        if (idx != idxTo) {
                            boolean mounted;
                            // Primary storage counts as mounted. Other volumes need
                            // convertStoragePath with mode 5 to return mounted, or, when it
                            // returns null, to be the USB volume while a USB device is present.
                            if (!location.equals("primary")) {
                                String state = FileUtils.convertStoragePath(location, 5, getApplicationContext());
                                if (state != null)
                                    mounted = state.equals("mounted");
                                else
                                    mounted = !FileUtils.getUsbDeviceName(getApplicationContext()).isEmpty() && location.equals(FileUtils.getUsbMountPoint(false));
                            } else {
                                mounted = true;
                            }

                            if(mounted) {
                                final String externalPath = selectedValue.substring(idxTo+1);
                                final Uri extUri = Uri.parse(externalPath);

                                if (DocumentFile.isDocumentUri(getApplicationContext(), extUri)) {
                                    DocumentFile document = DocumentFile.fromSingleUri(getApplicationContext(), extUri);
                                    if (document != null) {
                                        // An unreadable external storage document is looked up
                                        // again under a persisted tree grant for its volume.
                                        if (!document.canRead()) {
                                            if ("com.android.externalstorage.documents".equals(extUri.getAuthority())) {
                                                String lastSegment = extUri.getLastPathSegment();
                                                if (lastSegment != null) {
                                                    String[] parts = lastSegment.split(":");
                                                    String storageId;
                                                    if (parts.length > 0) storageId = parts[0];
                                                    else storageId = null;
                                                    final Uri parentUri = findPersistedUri(storageId);
                                                    if (parentUri == null) {
                                                        errorText = getString(R.string.msgInfoErrorPermissionDenied);
                                                        document = null;
                                                    } else {
                                                        DocumentFile parentDocument;
                                                        parentDocument = DocumentFile.fromTreeUri(getApplicationContext(), parentUri);
                                                        if (parentDocument != null)
                                                            document = findDocumentFile(extUri, parentDocument);
                                                        else document = null;
                                                    }
                                                } else document = null;
                                            } else document = null;
                                        }

                                        if (document != null) {
                                            handled = true;
                                            currentFileUri = document.getUri();
                                            needsReload = true;
                                            openFileWithDialog(document.getName(), currentFileUri,true);
                                        }
                                    }
                                } else {
                                    final File file = new File(externalPath);
                                    if (file.exists()) {
                                        if (file.canRead()) {
                                            // The current file is kept for rollback in case the
                                            // open fails.
                                            previousFilePath = filePath;
                                            pendingUri = currentUri;
                                            currentUri = null;

                                            currentFilePath = externalPath;
                                            needsReload = true;
                                            openFileWithDialog(currentFilePath, null, false);
                                            handled = true;
                                        } else {
                                            DocumentFile document = null;

                                            final String fileName = file.getName();
                                            String parentDir;
                                            if (file.getParent() != null) parentDir = file.getParent();
                                            else  parentDir = externalPath;

                                            // The folder is made relative to the volume with mode
                                            // 3, and its leading character is dropped.
                                            parentDir = FileUtils.convertStoragePath(parentDir, 3, getApplicationContext());

                                            if(parentDir != null) {
                                                if (!parentDir.isEmpty()) parentDir = parentDir.substring(1);
                                                final String rootUri;

                                                if(parentDir.isEmpty()) {
                                                    // For location 1234-ABCD, folder Docs and name
                                                    // a.txt, the document part becomes
                                                    // 1234-ABCD%3ADocs%2Fa.txt.
                                                    rootUri = "content://com.android.externalstorage.documents/document/" + location
                                                            + Uri.encode(":" + fileName);
                                                } else {
                                                    rootUri = "content://com.android.externalstorage.documents/document/" + location
                                                            + Uri.encode(":" + parentDir + "/" + fileName);
                                                }

                                                document = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(rootUri));
                                                if(document != null) {
                                                    if(!document.canRead()) document = null;
                                                }

                                                // Without a readable single document the volume is
                                                // tried as a tree, walking to the folder and looking
                                                // up the name.
                                                if(document == null) {
                                                    String rootPath = "content://com.android.externalstorage.documents/tree/" + location +
                                                            Uri.encode(":");
                                                    final DocumentFile parentDocument = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(rootPath));
                                                    if(parentDocument != null) {
                                                        if (parentDocument.canRead()) {
                                                            parentDir = "/" + parentDir;
                                                            document = findChildDocument(parentDir, parentDocument).findFile(fileName);
                                                        } else {
                                                            errorText = getString(R.string.msgInfoErrorPermissionDenied);
                                                        }
                                                    }
                                                }
                                            }

                                            if(document != null) {
                                                handled = true;
                                                currentFileUri = document.getUri();
                                                needsReload = true;
                                                openFileWithDialog(document.getName(), currentFileUri,true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed open shows why and offers the list again.
                    if(!handled) {
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                        showRecentFiles();
                    }
                }
                // The list dialog closes after each tap.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        if(preferences.contains("language")) language = preferences.getString("language", FileUtils.getDeviceLanguage()); else language = FileUtils.getDeviceLanguage();
        if(!Arrays.asList(supportedLanguages).contains(language)) language = "en";

        if(language != null && !language.equals(FileUtils.getDeviceLanguage())) {
            final Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            configuration.setLocale(new Locale(language, language.toUpperCase()));
            applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Handles the navigation drawer. While a load runs or an action mode is open, New, Open, Save,
     * Save as, Undo, Replace, Search, Settings, Email and Send only show the lock message. New,
     * Open and Recent ask before discarding unsaved changes. The drawer closes at the end, except
     * after Email or a lock message.
     */
    @Override
    @SuppressLint({ "NonConstantResourceId", "QueryPermissionsNeeded" })
    public boolean onNavigationItemSelected(MenuItem item) {

        if (fileChanged || editor.getActionMode() != null) {
            switch (item.getItemId()) {
                case R.id.menuFileActionsNew:
                case R.id.menuFileActionsOpen:
                case R.id.menuFileActionsSave:
                case R.id.menuFileActionsSaveAs:
                case R.id.menuTextActionsUndo:
                case R.id.menuTextActionsReplace:
                case R.id.menuTextActionsSearch:
                case R.id.menuOtherSettings:
                case R.id.menuOtherEmail:
                case R.id.menuOtherSend:
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    break;
            }
        }

        int id = item.getItemId();
        if (id == R.id.menuFileActionsNew) // clear the currently open file
        {
            if (editor.getTextChanged()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogDiscardChangesMsg))
                        .setPositiveButton(
                                getText(R.string.dialogDiscardChangesBtnPos),
                                (dialog, which) -> resetState())
                        .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                        .show();
            }
            else {
                resetState();
            }
        } else if (id == R.id.menuFileActionsOpen) // open a file
        {
            if (editor.getTextChanged()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogDiscardChangesMsg))
                        .setPositiveButton(
                                getText(R.string.dialogDiscardChangesBtnPos),
                                (dialog, which) -> openFileBrowser(0))
                        .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                        .show();
            }
            else {
                openFileBrowser(0);
            }
        } else if (id == R.id.menuFileActionsRecent) // open a file from the recently used files list
        {
            // The list is reread from disk each time before it is shown.
            loadRecentFiles();

            if (recentPaths.isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgRecentListEmpty), Toast.LENGTH_LONG).show();
            }
            else {
                if (editor.getTextChanged()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialogTitleAttention)
                            .setMessage(getText(R.string.dialogDiscardChangesMsg))
                            .setPositiveButton(
                                    getText(R.string.dialogDiscardChangesBtnPos),
                                    (dialog, which) -> showRecentFiles())
                            .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                            .show();
                }
                else {
                    showRecentFiles();
                }
            }
        }
        else if (id == R.id.menuFileActionsSave) // save the current file
        {
            // Saving is refused in view-only mode.
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                // An untitled buffer goes to the browser in mode 1; a titled one is saved by path
                // or URI.
                if (!filePath.isEmpty()) {
                    if (currentUri == null) saveFile(filePath, codePage);
                    else saveToUri(currentUri, codePage);
                }
                else {
                    openFileBrowser(1);
                }
            }
        } else if (id == R.id.menuFileActionsSaveAs) // save to a new file
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                openFileBrowser(2);
            }
        } else if (id == R.id.menuTextActionsUndo) // undo changes in the currently open file
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                    editor.undo();
            }
        } else if (id == R.id.menuTextActionsReplace) // show the replace dialog
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                if (editor.getText() != null && !editor.getText().toString().isEmpty()) {
                    editor.showReplaceDialog();
                }
            }
        } else if (id == R.id.menuTextActionsFont) // call the font dialog (change the font settings for editor)
        {
            // The dialog starts from the editor's current font, which is also copied into the
            // static fields.
            fontSize = editor.getFontSize(); // get the current font settings from the editor
            fontFamily = editor.getFontFamily();
            fontStyle = editor.getFontStyle();
            editor.showFontDialog(fontFamily, fontStyle, fontSize);
        } else if (id == R.id.menuTextActionsSearch) // search for a substring in the currently open file
        {
            if (editor.getText() != null && !editor.getText().toString().isEmpty()) {
                editor.startSearchMode();

            }
        } else if (id == R.id.menuOtherAdvanced) {

            boolean flag = readOnly || busy;

            // In view mode on API 28 and later the editor loses focus before the dialog opens.
            if (flag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                editor.clearFocus();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menuNavigationDrawerAdvanced)
                .setMessage(R.string.dialogAdvancedMsg)
                .setPositiveButton(R.string.dialogAdvancedBtnPos, (dialog, which) -> {
                    try {
                        // Opens a market details link; any failure is printed and ignored.
                        Intent iGM = new Intent(Intent.ACTION_VIEW);
                        iGM.setData(Uri.parse("market://details?id=YOUR_APP_ID"));
                        startActivity(iGM);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // A second store button is shown only for Russian.
                if (language.equalsIgnoreCase("ru")) {
                    builder.setNegativeButton(R.string.dialogAdvancedBtnNeg, (dialog, which) -> {
                        try {
                            Intent iGM = new Intent(Intent.ACTION_VIEW);
                            iGM.setData(Uri.parse("https://apps.rustore.ru/app/YOUR_APP_ID"));
                            startActivity(iGM);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                builder.setNeutralButton(R.string.dialogBtnClose, null).show();
        } else if (id == R.id.menuOtherSend) // send the text (or the selected part of it) to another app
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                String message;
                int selStart = editor.getSelectionStart();
                int selEnd = editor.getSelectionEnd();
                // The selection is sent when there is one, else the whole text.
                if (editor.getText() != null)
                    if (selEnd > selStart)
                        message = editor.getText().subSequence(selStart, selEnd).toString();
                    else message = editor.getText().toString();
                else message = " ";

                // texts longer than 100 Kb are not sent
                if (message.length() > 102400)
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogSendMsg))
                        .setPositiveButton(R.string.dialogBtnClose, null)
                        .show();
                else {
                    // Texts up to 102400 characters are shared through a chooser, and nothing
                    // happens when no app takes plain text; 102401 characters get the warning
                    // dialog instead.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.msgInfoSend)));
                    }
                }
            }
        } else if (id == R.id.menuOtherSettings) // call the settings
        {
            openSettings();
        } else if (id == R.id.menuOtherEmail) // call the application for work with email
        {
            try {
                Intent iGM = new Intent(Intent.ACTION_SENDTO);
                iGM.setData(Uri.parse("mailto:?subject=SimpleEditorFree&to=support@mail.example"));
                startActivity(iGM);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.msgInfoErrorEmail), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Returns before the drawer is closed.
            return true;
        } else if (id == R.id.menuOtherUsing) // open the usage page of the user manual in the browser
        {
            // The help page path includes the interface language.
            Intent iGM = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/mobile/" + language + "/pages/page2.html"));
            startActivity(iGM);
        }
        else if (id == R.id.menuOtherCloseApp) // close the app, with a prompt to save the file if necessary
        {
            // The last file is remembered by URI or path before closing.
            recentFileName = currentUri == null ? filePath : currentUri.toString();
            if (editor.getTextChanged()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setCancelable(false)
                        .setMessage(R.string.dialogCloseAppMsg)
                        .setPositiveButton(R.string.dialogCloseAppBtnPos,
                                (dialog, which) -> {
                                    if (!filePath.isEmpty()) {
                                        // A titled buffer is saved and the activity finishes once
                                        // that save succeeds; an untitled buffer goes to the
                                        // browser and stays open.
                                        secondExitRequest = true;

                                        if (currentUri == null) saveFile(filePath, codePage);
                                        else saveToUri(currentUri, codePage);
                                    } else {
                                        openFileBrowser(1);
                                    }
                                })
                        .setNegativeButton(R.string.dialogCloseAppBtnNeg,
                                (dialog, which) -> {
                                    filePath = "";
                                    currentUri = null;
                                    busy = false;
                                    if (recentFileFlag) recentTextPosition = editor.getSelectionEnd();
                                    fileChanged = false;
                                    hasNewFile = false;
                                    codePage = "UTF-8";
                                    finish();
                                    editor.newFile();
                                    removeSavedBuffers();
                                })
                        .setNeutralButton(R.string.dialogCloseAppBtnNuetral, null).show();
            } else {
                    filePath = "";
                    currentUri = null;
                    busy = false;
                    if (recentFileFlag) recentTextPosition = editor.getSelectionEnd();
                    fileChanged = false;
                    hasNewFile = false;
                    codePage = "UTF-8";
                    finish();
                    editor.newFile();
                    removeSavedBuffers();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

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

        // scroll decides whether the caret scroll at the end runs; branches that set it false
        // return early.
        boolean scroll = true;
        resultReceived = true;
        activityLaunched = false;
        speechInputPending = false;

        // Cancelled results skip the switch and only scroll back to the caret.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_OPEN: {
                    String fileName = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_FILENAME");
                    boolean isEmptyName = fileName == null || fileName.isEmpty();

                    if (!isEmptyName) {
                        final Uri uriContent = Uri.parse(fileName);
                        // The name from the browser may be a document URI or a plain path.
                        final boolean fileIsContentUri = DocumentFile.isDocumentUri(getApplicationContext(), uriContent);

                        // A document URI cannot be opened under the read-only setting.
                        if (!fileIsContentUri || !readOnly) {
                            // открываем файл
                            final boolean backup = busy;
                            // The browser reports whether the file is to be opened view-only,
                            // which sets busy.
                            busy = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_READ_ONLY", false);
                            if (fileIsContentUri && busy) {
                                // отменяем попытку открыть файл
                                busy = backup;
                                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorOpenFileInReadOnly), Toast.LENGTH_LONG).show();
                            } else {
                                // finishLoad switches the container when busy changed.
                                busyChangedByOpen = backup != busy;
                                codePage = resultIntent.getStringExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_CP");
                                if (codePage == null || codePage.isEmpty()) {
                                    codePage = "UTF-8";
                                }
                                // The code page is written to preferences because onResume reads
                                // codePage back from there.
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putString("current code page", codePage);
                                edit.apply();
                                DocumentFile saf = null;
                                if (fileIsContentUri) {
                                    final Uri uri = Uri.parse(fileName);
                                    saf = DocumentFile.fromSingleUri(getApplicationContext(), uri);
                                }
                                switch (openMode) {
                                    case 0:
                                        // Open: the previous file is kept for rollback, and
                                        // fileOpened makes onPostResume load the new one.
                                        previousFilePath = filePath;
                                        pendingUri = currentUri;
                                        if (fileIsContentUri) {
                                            if (saf != null) {
                                                filePath = saf.getName();
                                                currentUri = saf.getUri();
                                                fileOpened = true;
                                            }
                                        } else {
                                            filePath = fileName;
                                            currentUri = null;
                                            fileOpened = true;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        // Save and Save as: an untitled buffer is added to the
                                        // recent list once saved.
                                        final boolean notSaveAsForOpenedFile = filePath.isEmpty();
                                        isSaveAsPending = notSaveAsForOpenedFile;
                                        scheduleScrollTo(cursorPosition);
                                        boolean fileSaved = false;
                                        if (fileIsContentUri) {
                                            if (saf != null) {
                                                filePath = getDisplayName(fileName);
                                                final Uri targetUri = saf.getUri();
                                                currentUri = targetUri;
                                                saveAsToUri(targetUri, codePage);
                                                editor.setFocusable(true);
                                                fileSaved = true;
                                            }
                                            if (!fileSaved) {
                                                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            filePath = fileName;
                                            currentUri = null;
                                            saveToPath(fileName, codePage);
                                            editor.setFocusable(true);
                                        }
                                        if(openMode == 2) {
                                            recentCodePage = codePage;
                                        }
                                        break;
                                }
                                // The open or save is in hand, so the caret scroll at the end is
                                // skipped.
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
                case REQ_CODE_SETTINGS: {
                    // Old values are kept to see which settings changed.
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
                    if(!autodetectCodePage) hidePreview = false;
                    systemAccess = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_SYSTEM", false);
                    showRecent = resultIntent.getBooleanExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_RECENT", false);
                    // Turning the recent list off also empties the saved list.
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
                    edit.apply();
                    // The read-only setting decides the layout, so a change resets the file state
                    // and finishes the activity.
                    if (roBackup != readOnly) {
                        filePath = "";
                        currentUri = null;
                        busy = false;
                        fileChanged = false;
                        hasNewFile = false;
                        codePage = "UTF-8";
                        finish();
                        editor.newFile();
                        removeSavedBuffers();
                        hideStatus = true;
                        scroll = false;
                    } else {
                        // Other changes apply at once: the recent menu item, padding, the bottom
                        // panel and wrapping.
                        Menu menu = navigationMenu;
                        menu.findItem(R.id.menuFileActionsRecent).setVisible(showRecent);
                        if(showRecent) {
                            styleMenuItem(navigationView, R.id.menuFileActionsRecent, 1.0f, 0, 0);
                        }
                        if(currentPadding != padding) editor.setPadding(padding, 1, padding, 1);
                        if(panelStatus != additionalPanel) {
                            RelativeLayout container = findViewById(R.id.containerLayoutActivityMain);
                            if(additionalPanel)
                                container.addView(appBar);
                            else
                                container.removeView(appBar);
                        }
                        // Wrapping changed in edit mode: the HorizontalScrollView is added or
                        // removed, and the editor is put back 200 ms later on the UI thread.
                        if(wrap != wrapText && !busy) {
                            FastScrollView groupLinear = findViewById(R.id.vScroll);
                            if (!wrapText) {
                                FastScrollView groupLinearV = groupLinear;
                                if (groupLinearV.findViewById(R.id.editText) != null) {
                                    groupLinearV.removeView(editor);
                                }
                                HorizontalScrollView hscroll = findViewById(R.id.hScroll);
                                HorizontalScrollView horizontalScrollView = hscroll;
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
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task runs once, so the timer's thread ends with it.
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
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
                            scroll = false;
                        } else {
                            hideStatus = true;
                        }
                    }
                    if (!scroll) {
                        if (hideStatus) {
                            statusText.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }
                    break;
                }
                // Speech result: the first recognised text is inserted at the caret, or appended
                // at the end, followed by a newline.
                case requestCodeExtra:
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
                case requestCodeStorage: {
                    // The one-shot skipNextReload takes the place of the caret scroll.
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
                                if(currentUri != null) {
                                    // For a document the decoded URI must contain that part; for a
                                    // path the volume id of the file's folder must appear in it.
                                    match = Uri.decode(currentUri.toString()).contains(uriStringFolder);
                                } else {
                                    File file = new File(filePath);
                                    final String parent = file.getParent();
                                    String folder = FileUtils.convertStoragePath(parent, 1, this);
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
                        if (match) {
                            // With a matching volume the grant is persisted and the save is
                            // repeated.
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
                                // A folder below a volume root, or a different volume, gives the
                                // folder access error.
                                showFolderAccessError();
                            } else {
                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return;
                }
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
        // The last file is remembered by URI or path for the recent-file option.
        if(currentUri == null)
            recentFileName = filePath;
        else
            recentFileName = currentUri.toString();
        // Unsaved changes: ask to save and exit, exit without saving, or stay.
        if(editor.getTextChanged()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialogTitleAttention)
                    .setCancelable(false)
                    .setMessage(R.string.dialogCloseAppMsg)
                    .setPositiveButton(R.string.dialogCloseAppBtnPos, new DialogInterface.OnClickListener() {
                        /**
                         * Обработчик нажатия кнопки "Сохранить и выйти".
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // An untitled buffer opens the browser in mode 1, which saves through
                            // onActivityResult. secondExitRequest is set only for direct saves.
                            if(!filePath.isEmpty()) {
                                secondExitRequest = true;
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
                    .setNegativeButton(R.string.dialogCloseAppBtnNeg, new DialogInterface.OnClickListener() {
                        /**
                         * Обработчик нажатия кнопки "Выйти".
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
                            removeSavedBuffers();
                        }
                    })
                    .setNeutralButton(R.string.dialogCloseAppBtnNuetral, null)
                    .show();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // An open drawer is closed first.
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                // Two presses less than 2000 ms apart exit: presses at 10000 and 11500 ms exit, at
                // 10000 and 12500 ms the hint shows again.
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
        // During an import the reported orientation is replaced by the one stored at its start,
        // before super sees the configuration.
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
        // At rotation 0 or 180, naturalHeight takes size.y; at 90 or 270 it takes size.x. So both
        // values stay tied to the display's natural axes. For a display of natural size 1080x2340,
        // size is (1080, 2340) at rotation 0 and (2340, 1080) at rotation 90, and naturalHeight is
        // 2340 in both cases.
        naturalHeight = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.y : size.x;
        naturalWidth = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.x : size.y;
        // A large file in view mode showing a later window is scrolled a little down after the
        // change, with paging off meanwhile.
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
    /**
     * Installed in onCreate as the default handler for every thread. Each exception reaching it is
     * printed. One from the UI thread, whose main loop has ended, goes on to the handler that was
     * installed before; one from another thread is not passed on. OutOfMemoryError and
     * IllegalStateException also clear fileText and set outOfMemory.
     */
    class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Taken when the handler is constructed in onCreate, before it is installed, so it is the
         * handler that was in place.
         */
        private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The class is compared exactly, so subclasses of these errors do not clear fileText.
            if(ex.getClass().equals(OutOfMemoryError.class) || ex.getClass().equals(IllegalStateException.class)){
                if(!fileText.isEmpty())
                    fileText = "";
                outOfMemory = true;
            }
            ex.printStackTrace();
            if (thread == Looper.getMainLooper().getThread() && previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Reads the settings, wires the bottom buttons, toolbar and drawer, builds the scroll layout
     * for the current mode, and on a first start handles a VIEW intent, storage access and
     * reopening of the last file.
     */
    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A restored isRunning flag skips the intent, permission and recent-file block below on
        // recreation.
        if (savedInstanceState != null) {
            isRunning = savedInstanceState.getBoolean("ISRUN", false);
        }
        super.onCreate(savedInstanceState);

        // created stays true until the end of the first onResume.
        created = true;
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        if (preferences.contains("additional panel")) {
            additionalPanel = preferences.getBoolean("additional panel", true);
        }
        if (preferences.contains("hide panels")) {
            hidePanels = preferences.getBoolean("hide panels", false);
        }
        if (preferences.contains("current padding")) {
            // Each setting is read only when present, so a missing key keeps the field's value.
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
        // The last file is read only when no file is open yet; the static fields may still hold
        // one when the activity is recreated.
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
        // The preview can be hidden only with autodetection on.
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
        // System access always starts off.
        systemAccess = false;

        // With the new-version option on, the app update info is fetched, and a dialog can link to
        // the store page when the result passes the checks below.
        if (newVersion) {
            Task<AppUpdateInfo> updateTask = AppUpdateManagerFactory.create(this).getAppUpdateInfo();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            updateTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo result) {
                    // offer the store page when a newer version can be installed
                    if (result.updateAvailability() == 2) {
                        if (result.isUpdateTypeAllowed(1)) {
                            builder.setTitle(R.string.dialogNewVersionTitle)
                                    .setMessage(R.string.dialogNewVersionMsg)
                                    .setPositiveButton(R.string.dialogNewVersionBtnPos, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int id) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=ru.nortazo.igorsoft.simpleeditorfree"));
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.dialogNewVersionBtnNeg, null)
                                    .show();
                        }
                    }
                }
            });
        }

        Thread.currentThread();
        // The crash handler becomes the default for every thread.
        Thread.setDefaultUncaughtExceptionHandler( new CrashHandler() );

        // The directory is statted only on API 29 and up; API 29 uses the external cache
        // directory, later versions the internal one. Any failure is printed and leaves
        // primaryFsid at its previous value, -1 on a first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File filesDir = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ? getExternalCacheDir() : getCacheDir();
            try {
                ParcelFileDescriptor ownerFileDescriptor = ParcelFileDescriptor.open(filesDir, ParcelFileDescriptor.MODE_READ_ONLY);
                if(ownerFileDescriptor != null) {
                    primaryFsid = Os.fstatvfs(ownerFileDescriptor.getFileDescriptor()).f_fsid;
                    ownerFileDescriptor.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        setContentView(R.layout.activity_main);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // Night mode at creation, for onDestroy.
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
        // Stores the screen size in natural orientation, whatever the current rotation. A
        // 1080x2340 phone gives 2340 and 1080, even when the activity is created in landscape. The
        // keyboard fallback below picks between them by rotation.
        naturalHeight = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.y : size.x;
        naturalWidth = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? size.x : size.y;

        appBar = findViewById(R.id.toolbarBottomLayoutActivityMain);
        Toolbar buttonsToolbar = appBar != null ? appBar.findViewById(R.id.toolbarActivityMainButtons) : null;

        View undoButton, redoButton, searchButton, replaceButton, keyboardButton, voiceInputButton,
                lineStartButton, lineEndButton, scrollToCursorButton;
        undoButton = findViewById(R.id.buttonUndo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo are refused while loading, in view-only mode and under read-only.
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
                // Search works in view mode too, but not while loading or in an action mode.
                if(!fileChanged && !(editor.getActionMode() != null)) {
                    if(editor.getText() != null && !editor.getText().toString().isEmpty())
                        editor.startSearchMode();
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
                        editor.showReplaceDialog();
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
                // The keyboard is toggled: a non-zero keyboard window height means it is shown.
                if(!fileChanged && !busy && !readOnly) {
                    if(!editor.isFocused())
                        editor.requestFocus();
                    boolean show = true;

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        try {
                            // The height method is looked up by reflection; any failure falls to
                            // the guess below.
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
                                int size = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? naturalHeight : naturalWidth;
                                // The toolbar's bottom is compared with the screen height for the
                                // current rotation: in portrait with height 2340 and the bottom at
                                // 1500, the gap of 840 is over 100, so the keyboard is taken as
                                // shown and hidden.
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
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                                getString(R.string.msgInfoVoiceInput));
                        // speechInputPending is set before launching the recognizer and cleared again
                        // when no activity can handle the intent. Its result arrives with
                        // requestCodeExtra.
                        speechInputPending = true;
                        try {
                            startActivityForResult(intent, requestCodeExtra);
                        } catch (ActivityNotFoundException ex) {
                            speechInputPending = false;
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
                        if (!text.isEmpty()) {
                            // Moves the caret to the start of its line, looking back from the
                            // character before it. For ab\ncd with the caret at 5, the newline at
                            // 2 gives 3. For ab\r\ncd with the caret at 6, \r at 2 and \n at 3
                            // form one break and the caret goes to 4.
                            int start = editor.getSelectionEnd();
                            start--;
                            if (start != -1) {
                                int r_n = text.lastIndexOf("\n", start);
                                int n_r = text.lastIndexOf("\r", start);
                                // A \r right behind the caret is skipped, and the search for \r
                                // goes on from the character before it.
                                if (n_r == start) {
                                    start--;
                                    n_r = text.lastIndexOf("\r", start);
                                }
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
            rl.removeView(appBar);
        }
        orientation = getResources().getConfiguration().orientation;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // size value chosen by the screen resolution in pixels
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int resolution = width * height;
        if (resolution <= 76800) {
            screenFontSize = 5;
        } else if (resolution <= 153600) {
            screenFontSize = 10;
        } else if (resolution <= 614400) {
            screenFontSize = 15;
        } else if (resolution <= 1024000) {
            screenFontSize = 18;
        } else if (resolution <= 2073600) {
            screenFontSize = 25;
        } else {
            screenFontSize = 30;
        }

        toolbar = findViewById(R.id.toolbarActivityMain);
        setSupportActionBar(toolbar);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float relativeDensity = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE;
        float fontScale = Settings.System.getFloat(this.getContentResolver(),
                Settings.System.FONT_SCALE, 1);
        if(relativeDensity * fontScale > 1.5)
            toolbar.setTitleTextAppearance(getApplicationContext(), R.style.ToolbarTitleScaled);

        toolbar.setOnLongClickListener(new ToolbarLongClickListener(this, this));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.titleNavigationDrawerOpen,
                R.string.titleNavigationDrawerClose) {

            @Override
            public void onDrawerOpened(View drawerView) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                int end = editor.getSelectionEnd();
                editor.setSelection(end);
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.colorBarText));
        toggle.syncState();
        statusText = findViewById(R.id.labelOpenFile);
        fileText = "";

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navigationHeader = navigationView.getHeaderView(0);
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
        recentFilesMenuItem.setVisible(showRecent);

        if (showRecent) {
            styleMenuItem(navigationView, R.id.menuFileActionsRecent, 1.0f, 0, 0);
            loadRecentFiles();
        }
        SharedPreferences sharedPreferences = getSharedPreferences("savedBuffer", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("MAIN_FileName")) {
            isRunning = true;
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

        if (!isRunning) {
            Intent intent = this.getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            boolean firstRun = action != null && action.compareTo(Intent.ACTION_VIEW) == 0 && data != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        builder.setTitle(getText(R.string.dialogTitleAttention))
                                .setMessage(getText(R.string.dialogPermissionMsg))
                                .setPositiveButton(getText(R.string.dialogBtnClose),
                                        null)
                                .show();
                    } else {
                        String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissions(permissionRequest, requestCodePermissions);
                    }
                } else {
                    if(firstRun) {
                        processIntentData(intent);
                    }
                }
            }
            else {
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
                boolean load = !firstRun;
                if(!firstRun) {
                    String path = "";
                    // set when the document has already been passed to loadDocument
                    boolean documentLoaded = false;
                    if(recentFileName.startsWith("content://")) {
                        Uri uri = Uri.parse(recentFileName);
                        DocumentFile df = DocumentFile.fromSingleUri(getApplicationContext(), uri);
                        if (df != null) {
                            String title = df.getName();
                            // When this check passes the document is loaded here. documentLoaded
                            // then keeps the block below from also setting filePath.
                            if (df.canRead()) {
                                filePath = "";
                                currentUri = df.getUri();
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
                                            String[] array = uriString.split(":");
                                            Uri treeUri = findPersistedUri(array.length > 0 ? array[0] : null);
                                            if(treeUri != null) {
                                                DocumentFile mainDocFile = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                                                if(mainDocFile != null) {
                                                    df = findDocumentFile(uri, mainDocFile);
                                                    if (df != null) {
                                                        filePath = "";
                                                        currentUri = df.getUri();
                                                        codePage = recentCodePage;
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        editor.putString("current code page", codePage);
                                                        editor.apply();
                                                        loadDocument(currentUri, df.getName());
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

                    if(load && !documentLoaded) {
                        filePath = path;
                        fileOpened = true;
                        codePage = recentCodePage;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("current code page", codePage);
                        editor.apply();
                    }
                }
                if(!load)
                    recentTextPosition = 0;
            }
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
                    if (!ratingSet && (startCount == 30 || startCount == 70 || startCount == 120 || startCount == 180 || startCount == 250 || startCount == 330 || startCount == 420 || startCount == 520)) {
                        showRateDialog();
                    }
                }
            }
        }
        isRunning = true;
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
                if (fileChanged || editor.getActionMode() != null || busy || readOnly) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (!filePath.isEmpty()) {
                    if (currentUri == null) {
                        saveFile(filePath, codePage);
                    } else {
                        saveToUri(currentUri, codePage);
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
        editor.putInt("current padding", padding);
        editor.putBoolean("keep screen on", keepScreenOn);
        editor.putBoolean("wrap options", wrapText);
        editor.putBoolean("fast scroll", fastScroll);
        editor.putBoolean("select line", selectLine);
        editor.putBoolean("read_only", readOnly);
        editor.putBoolean("recent", showRecent);
        editor.putBoolean("view recent files list", viewRecentFiles);
        editor.putBoolean("save_mode", saveMode);
        editor.putString("extension default", defaultExtension);
        editor.putBoolean("recent file flag", recentFileFlag);
        editor.putBoolean("rtf import", importRtf);
        editor.putBoolean("pdf import", importPdf);
        fontFamily = this.editor.getFontFamily();
        editor.putString("family of fonts", fontFamily);
        fontStyle = this.editor.getFontStyle();
        editor.putInt("style of fonts", fontStyle);
        fontSize = this.editor.getFontSize();
        editor.putInt("size of fonts", fontSize);
        editor.putString("current code page", codePage);
        editor.putBoolean("set rating", ratingSet);
        editor.putInt("start count", startCount);
        if (recentFileFlag) {
            editor.putString("recent file name", recentFileName);
            if (isFinishing()) {
                editor.putInt("recent file text position", recentTextPosition);
                editor.putString("recent file code page", recentCodePage);
            }
        } else {
            editor.putString("recent file name", "");
            editor.putInt("recent file text position", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (readOnly || busy) {
                this.editor.clearFocus();
            }
        }
        editor.apply();

        // With activityLaunched set, the editor stays attached and cursorPosition keeps its previous
        // value.
        if (activityLaunched) return;
        if (!isFinishing()) {
            statusText.setText(getString(R.string.msgInfoLoading));
            statusText.setVisibility(View.VISIBLE);
        }

        cursorPosition = removeEditorFromScroll();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A one-shot flag. The return below also skips importTask and any pending load, even
        // when no saved file name is found.
        if (exitRequested) {
            exitRequested = false;
            SharedPreferences savedBufferPreferences = getSharedPreferences("savedBuffer", MODE_PRIVATE);
            if (savedBufferPreferences != null) {
                if (savedBufferPreferences.contains("MAIN_FileName")) {
                    statusText.setText(R.string.msgInfoSession);
                    statusText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new RestoreSessionTask(savedBufferPreferences), 500L);
                }
            }
            return;
        }
        removeSavedBuffers();

        if (!fileOpened) return;
        fileOpened = false;
        if (currentUri != null) {
            String rExtension = FileUtils.getExtension(filePath, true);
            // RTF and PDF go through the import dialog only when their import option is on;
            // otherwise the URI is loaded directly. An import type with needsReload false falls
            // through to loadDocument.
            if ((rExtension.equals("rtf") && importRtf) || (rExtension.equals("pdf") && importPdf)) {
                if (needsReload) {
                    if (!filePath.isEmpty()) {
                        openFileWithDialog(filePath, null, false);
                    } else needsReload = false;
                    return;
                }
            } else {
                loadDocument(currentUri, filePath);
                return;
            }
        } else {
            if (needsReload) {
                if (!currentFilePath.isEmpty()) {
                    openFileWithDialog(currentFilePath, null, false);
                } else {
                    if (!filePath.isEmpty()) {
                        openFileWithDialog(filePath, null, false);
                    } else needsReload = false;
                }
                return;
            }
        }
        loadDocument();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode == requestCodePermissions) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("TAG", "Permission granted");
                Intent intent = getIntent();
                String action = intent.getAction();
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

        if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (preferences.contains("additional panel")) additionalPanel = preferences.getBoolean("additional panel", true);
        if (preferences.contains("hide panels")) hidePanels = preferences.getBoolean("hide panels", false);
        if (preferences.contains("current padding")) padding = preferences.getInt("current padding", 10);
        if (preferences.contains("keep screen on")) keepScreenOn = preferences.getBoolean("keep screen on", false);

        if (preferences.contains("wrap options")) wrapText = preferences.getBoolean("wrap options", true);
        if (preferences.contains("fast scroll")) fastScroll = preferences.getBoolean("fast scroll", false);
        if (preferences.contains("select line")) selectLine = preferences.getBoolean("select line", false);
        if (preferences.contains("read_only")) readOnly = preferences.getBoolean("read_only", false);
        if (preferences.contains("autodetect code page")) autodetectCodePage = preferences.getBoolean("autodetect code page", true);
        if (preferences.contains("hide preview")) hidePreview = preferences.getBoolean("hide preview", false);
        if (!autodetectCodePage) hidePreview = false;

        if (preferences.contains("recent")) showRecent = preferences.getBoolean("recent", false);
        if (preferences.contains("view recent files list")) viewRecentFiles = preferences.getBoolean("view recent files list", false);
        if (preferences.contains("save_mode")) saveMode = preferences.getBoolean("save_mode", true);

        if (preferences.contains("extension default")) defaultExtension = preferences.getString("extension default", "");
        if (preferences.contains("recent file flag")) recentFileFlag = preferences.getBoolean("recent file flag", false);

        if (preferences.contains("rtf import")) importRtf = preferences.getBoolean("rtf import", true);
        if (preferences.contains("pdf import")) importPdf = preferences.getBoolean("pdf import", true);

        if (preferences.contains("family of fonts")) fontFamily = preferences.getString("family of fonts", "monospace");
        if (preferences.contains("style of fonts")) fontStyle = preferences.getInt("style of fonts", Typeface.NORMAL);
        if (preferences.contains("size of fonts")) fontSize = preferences.getInt("size of fonts", 15);

        if (preferences.contains("current code page")) codePage = preferences.getString("current code page", "UTF-8");
        if (codePage == null || codePage.isEmpty()) codePage = "UTF-8";

        if (readOnly && editor.getEndFile() > 0) {
            EditorScrollView vScroll = findViewById(R.id.vScroll);
            if (vScroll != null) vScroll.setScrollAvailable(false);
        }

        if (!fileOpened) {
            if (!readOnly && !busy) editor.requestFocus();
            if (filePath.isEmpty()) {
                toolbar.setTitle(getText(R.string.titleToolBarTop));
            } else {
                int index = filePath.lastIndexOf('/');
                String showTitle = (editor.getTextChanged() ? "*" : "") + ((index >= 0)
                        ? filePath.substring(index + 1) : filePath);
                toolbar.setTitle(String.valueOf(showTitle));
            }
        }
        // skipNextReload suppresses the cursor restore or scroll for one resume only.
        if (skipNextReload) {
            skipNextReload = false;
        } else if (created) {
            editor.setEnabled(true);
            editor.requestFocus();
            if (editor.getText() != null) {
                if (cursorPosition >= 0 && cursorPosition < editor.getText().toString().length()) {
                    editor.setSelection(cursorPosition);
                }
            }
        } else {
            scheduleScrollTo(cursorPosition);
        }
        // created is cleared on every resume, so each restore must be requested anew.
        created = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ISRUN", isRunning);
        final int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        outState.putBoolean("THEMEDARK", currentNightMode == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override
    protected void onStart() {
        super.onStart();
        {
            PDFBoxResourceLoader.init(getApplicationContext());
        }
    }

    @Override
    public void onTrimMemory(int level) {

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
                if (!hasNoSavedBuffer() && shouldAutoSave()) {
                    MainActivity.filePath = "";
                    MainActivity.currentUri = null;
                    MainActivity.fileChanged = false;
                    MainActivity.hasNewFile = false;
                    MainActivity.codePage = "UTF-8";
                    editor.newFile();
                    finish();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            if (isInMultiWindowMode()) {
                if (hasNoSavedBuffer()) {
                    saveState();
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class PdfImportTask extends BackgroundTask<Context> {
        AppCompatEditText startPageEdit;
        AppCompatEditText endPageEdit;
        Integer maxPage = 0;
        private AlertDialog.Builder dialogBuilder;
        final Context context;

        @SuppressLint("InflateParams")
        public PdfImportTask(Context cont) {
            super(cont);
            context = cont;
            dialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(R.layout.dialog_pdf_pages, null, false);
                startPageEdit = view.findViewById(R.id.pdf_page_start);
                endPageEdit = view.findViewById(R.id.pdf_page_end);

                startPageEdit.addTextChangedListener(new TextWatcher() {
                    int startPage, endPage;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // nothing
                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (startPageEdit.getText() == null || startPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        startPage = Integer.parseInt(startPageEdit.getText().toString());
                        if (startPage == 0) {startPageEdit.setText("1");return;}

                        if (endPageEdit.getText() == null || endPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        endPage = Integer.parseInt(endPageEdit.getText().toString());
                        if (startPage > endPage) {
                            startPageEdit.setText(endPageEdit.getText().toString());
                        }
                    }
                });
                endPageEdit.addTextChangedListener(new TextWatcher() {
                    int startPage, endPage;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (endPageEdit.getText() == null || endPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        endPage = Integer.parseInt(endPageEdit.getText().toString());
                        if (endPage > maxPage) {
                            endPageEdit.setText(maxPage.toString());
                        } else if (endPage == 0) {
                            if (startPageEdit.getText() == null) {
                                endPageEdit.setText("1");
                            } else {
                                endPageEdit.setText(startPageEdit.getText().toString().isEmpty() ? "1" : startPageEdit.getText().toString());
                            }
                        } else {
                            // Get start page from editor.
                            if (startPageEdit.getText() == null || startPageEdit.getText().toString().isEmpty()) {
                                return;
                            }
                            startPage = Integer.parseInt(startPageEdit.getText().toString());
                            if (startPage > endPage) {
                                startPageEdit.setText(endPageEdit.getText().toString());
                            }
                        }
                    }
                });
                dialogBuilder.setView(view);
            } else {
                dialogBuilder = null;
            }
        }

        @Override
        public void runInBackground() {
            hasNewFile = true;
            pdfDocument = null;
            try {
                if (currentUri == null) {
                    pdfDocument = PDDocument.load(new File(filePath), MemoryUsageSetting.setupMainMemoryOnly());
                } else {
                    InputStream stream = getApplicationContext().getContentResolver().openInputStream(currentUri);
                    if (stream != null) {
                        pdfDocument = PDDocument.load(stream, MemoryUsageSetting.setupMainMemoryOnly());
                    }
                }
                if (pdfDocument != null) {
                    maxPage = pdfDocument.getNumberOfPages();
                }
            } catch (IOException e) {
                errorMessage = getString(R.string.msgInfoErrorReadFile);
            } catch (OutOfMemoryError e) {
                outOfMemory = true;
                System.gc();
            } catch (Throwable e) {
                errorMessage = "Exception: " + e.getMessage();
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing() || !hasNewFile) {
                statusText.setVisibility(View.INVISIBLE);
                return;
            }
            if (maxPage > 0) {
                selectionStart = 1;
                endPage = maxPage;
                if (dialogBuilder != null) {
                    dialogBuilder.setTitle(getText(R.string.dialogPdfImportTitle))
                            .setCancelable(false)
                            .setMessage(getText(R.string.dialogPdfImportMsg) + " " + endPage.toString() + " :")
                            .setPositiveButton(getText(R.string.dialogPdfImportBtnPos), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (startPageEdit.getText() != null) {
                                        selectionStart = startPageEdit.getText().toString().isEmpty() ? 1 : Integer.parseInt(startPageEdit.getText().toString());
                                    } else {
                                        selectionStart = 1;
                                    }
                                    if (endPageEdit.getText() != null) {
                                        endPage = endPageEdit.getText().toString().isEmpty() ? maxPage : Integer.valueOf(endPageEdit.getText().toString());
                                    } else {
                                        endPage = maxPage;
                                    }
                                    if (selectionStart <= 0 || selectionStart > endPage || endPage > maxPage) {
                                        hasNewFile = false;
                                        // The cancelled import no longer needs the opened document.
                                        try {
                                            pdfDocument.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        filePath = previousFilePath;
                                        previousFilePath = "";
                                        currentUri = pendingUri;
                                        pendingUri = null;
                                        statusText.setVisibility(View.INVISIBLE);
                                        editor.setEnabled(true);
                                        scheduleScrollTo(cursorPosition);
                                        editorReady = true;
                                        fileChanged = false;
                                        Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorRange), Toast.LENGTH_LONG).show();
                                    } else {
                                        FileUtils.hideKeyboard(endPageEdit, context);
                                        importTask = new ImportTask(context);
                                        importTask.execute();
                                    }
                                }
                            })
                            .setNegativeButton(getText(R.string.dialogPdfImportBtnNeg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FileUtils.hideKeyboard(endPageEdit, context);
                                    importTask = new ImportTask(context);
                                    importTask.execute();
                                }
                            })
                            .show();
                } else {
                    importTask = new ImportTask(context);
                    importTask.execute();
                }

            } else {
                hasNewFile = false;
                if (outOfMemory) {
                    Toast.makeText(getApplicationContext(), R.string.msgOutOfMemory, Toast.LENGTH_LONG).show();
                    outOfMemory = false;
                    System.gc();
                } else if (!errorMessage.isEmpty()) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    errorMessage = "";
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msgInfoErrorImport, Toast.LENGTH_LONG).show();
                }
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                statusText.setVisibility(View.INVISIBLE);
                editor.setEnabled(true);
                scheduleScrollTo(cursorPosition);
                editorReady = true;
                fileChanged = false;
            }
        }
    }

    @SuppressLint({"StaticFieldLeak", "HandlerLeak"})
    class ImportTask extends BackgroundTask<Context> {

        public ImportTask(Context cont) {
            super(cont);
        }

        @Override
        public void runInBackground() {
            if (isFinishing()) {
                hasNewFile = false;
                return;
            }
            hasNewFile = true;

            File file = new File(filePath);
            final String extension = FileUtils.getExtension(file.getName(), true);
            if (extension.equals("rtf")) {
                try {
                    InputStream stream;
                    if (currentUri == null) {
                        stream = new FileInputStream(file);
                    } else {
                        stream = getApplicationContext().getContentResolver().openInputStream(currentUri);
                    }
                    if (stream != null) {
                        StringTextConverter rtfParser = new StringTextConverter();
                        try {
                            rtfParser.convert(new RtfStreamSource(stream));
                        } finally {
                            stream.close();
                        }
                        fileText = rtfParser.getText();

                        // The parsed text is encoded and decoded with codePage, so characters that
                        // the code page lacks show as they will be saved.
                        byte[] fileBytes = fileText.getBytes(codePage);
                        fileText = new String(fileBytes, codePage);
                        filePath = "";
                        currentUri = null;
                    } else {
                        errorMessage = getString(R.string.msgInfoErrorReadFile);
                    }
                } catch (UnsupportedEncodingException e) {
                    errorMessage = getString(R.string.msgInfoErrorUnsupportedEncoding);
                } catch (IOException e) {
                    errorMessage = getString(R.string.msgInfoErrorReadFile);
                } catch (IllegalStateException e) {
                    String exText = e.toString();
                    // Only these three parser messages map to the RTF structure message. Any other
                    // IllegalStateException gives the import message.
                    if (exText.indexOf("Unmatched brace") > 0 || exText.indexOf("Group stack underflow") > 0 || exText.indexOf("Unexpected end of file") > 0) {
                        errorMessage = getString(R.string.msgInfoErrorStructureRTF);
                    } else {
                        errorMessage = getString(R.string.msgInfoErrorImport);
                    }
                } catch (SecurityException e) {
                    errorMessage = getString(R.string.msgInfoErrorPermissionDenied);
                }
            } else if (extension.equals("pdf")) {
                if (pdfDocument != null) {
                    try {
                        PDFTextStripper stripper = new PDFTextStripper();
                        stripper.setStartPage(selectionStart);
                        stripper.setEndPage(endPage);
                        fileText = stripper.getText(pdfDocument);
                        pdfDocument.close();
                        byte[] fileBytes = fileText.getBytes(codePage);
                        fileText = new String(fileBytes, codePage);
                        filePath = "";
                        currentUri = null;
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = getString(R.string.msgInfoErrorUnsupportedEncoding);
                    } catch (Exception e) {
                        errorMessage = getString(R.string.msgInfoErrorImport);
                    } finally {
                        try {
                            pdfDocument.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    errorMessage = getString(R.string.msgInfoErrorImport);
                }
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing() || !hasNewFile) {
                statusText.setVisibility(View.INVISIBLE);
                return;
            }
            hasNewFile = false;
            if (outOfMemory) {
                errorMessage = getString(R.string.msgOutOfMemory);
                outOfMemory = false;
            }
            if (!errorMessage.isEmpty()) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                statusText.setVisibility(View.INVISIBLE);
                editor.setEnabled(true);
                scheduleScrollTo(cursorPosition);
                errorMessage = "";
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                fileText = "";
            } else {
                editor.setInputType(InputType.TYPE_NULL);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs once, so the timer's thread ends with it.
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                                finishLoad();
                                editor.setTextChanged(Boolean.TRUE);
                            }
                        });
                    }
                }, 300L);
            }
            fileChanged = false;
            editorReady = true;
        }
    }

    class TailLoadTask extends BackgroundTask<Context> {
        final long fileLength;
        final long tailOffset;
        String loadError = "";

        public TailLoadTask(Context cont) {
            super(cont);
            fileLength = new File(filePath).length();
            tailOffset = fileLength - 81920L;
        }

        @Override
        public void runInBackground() {
            fileText = "";
            try (RandomAccessFile raf = new RandomAccessFile(new File(filePath), "r")) {
                byte[] tailBytes = new byte[81920];
                raf.seek(tailOffset);
                raf.readFully(tailBytes);
                raf.close();
                fileText = new String(tailBytes, codePage);
            } catch (Throwable t) {
                loadError = getString(R.string.msgInfoErrorReadFile);
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            if (!fileText.isEmpty()) {
                final EditorScrollView scrollView = findViewById(R.id.vScroll);
                scrollView.setScrollAvailable(false);
                editor.setStartIndexFile(tailOffset);
                editor.setEndIndexFile(fileLength);
                editor.setTextSafely(fileText);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                fileText = "";
            } else if (!loadError.isEmpty()) {
                Toast.makeText(getApplicationContext(), loadError, Toast.LENGTH_LONG).show();
            }

            statusText.setVisibility(View.INVISIBLE);
            fileChanged = false;
        }
    }

    /**
     * Puts the editor back into its scroller if onPause took it out, puts the caret at a position
     * and scrolls the editor to it, on the UI thread.
     */
    class ScrollToCursorTask extends TimerTask {
        private final MainActivity activity;
        private final int position;

        ScrollToCursorTask(MainActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onPause shows the loading label when it takes the editor out.
                    if (editor.getParent() == null && statusText.getVisibility() == View.VISIBLE) {
                        FrameLayout layout = !wrapText ? (HorizontalScrollView) findViewById(R.id.hScroll)
                                : (FastScrollView) findViewById(R.id.vScroll);
                        if (layout != null) layout.addView(editor);
                    }
                    if (editor.getText() != null && position <= editor.getText().length()) {
                        editor.setSelection(position);
                    }
                    if (findViewById(R.id.vScroll) instanceof FastScrollView && editor.getLayout() != null) {
                        editor.scrollToCursor();
                    }
                    statusText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Puts the text that loadDocument(Uri, String) read into the editor, on the UI thread.
     */
    class LoadTask extends TimerTask {
        private final MainActivity activity;
        private final Uri uri;
        private final String displayName;
        private final String loadCodePage;

        LoadTask(MainActivity activity, Uri uri, String displayName, String codePage) {
            this.activity = activity;
            this.uri = uri;
            this.displayName = displayName;
            this.loadCodePage = codePage;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long length = fileText.getBytes(Charset.forName(loadCodePage)).length;
                    editor.setStartIndexFile(0L);
                    editor.setEndIndexFile(length);
                    editor.setEndFile(length);
                    addRecentIfEnabled(filePath, displayName, uri);
                    finishLoad();
                }
            });
        }
    }

    /**
     * Restores the saved session from its preferences, on the UI thread.
     */
    class RestoreSessionTask extends TimerTask {
        private final SharedPreferences sessionPreferences;

        RestoreSessionTask(SharedPreferences sessionPreferences) {
            this.sessionPreferences = sessionPreferences;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreState(sessionPreferences);
                }
            });
        }
    }

    /**
     * Opens the file of the open dialog: a content URI through loadDocument(Uri, String), a path
     * (currentFilePath, else filePath) through loadDocument().
     */
    private void openChosenFile(Uri uri, String fileName) {
        needsReload = false;
        previousFilePath = filePath;
        pendingUri = currentUri;
        if (uri != null) {
            filePath = fileName;
            currentUri = uri;
            loadDocument(uri, fileName);
        } else {
            if (!currentFilePath.isEmpty()) filePath = currentFilePath;
            currentFilePath = "";
            currentUri = null;
            loadDocument();
        }
    }

    /**
     * Opens the file without the open dialog (hide preview), on the UI thread.
     */
    class DelayedOpenTask extends TimerTask {
        private final MainActivity activity;
        private final Uri uri;
        private final String fileName;

        DelayedOpenTask(MainActivity activity, boolean recent, String codePage, Uri uri, String fileName) {
            this.activity = activity;
            this.uri = uri;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openChosenFile(uri, fileName);
                }
            });
        }
    }

    /**
     * The open dialog's positive button: opens the file for editing.
     */
    class OpenClickListener implements DialogInterface.OnClickListener {
        private final AppCompatEditText nameField;
        private final MainActivity host;
        private final Uri uri;
        private final String fileName;

        OpenClickListener(MainActivity activity, AppCompatEditText nameField, MainActivity host, boolean recent,
                          String codePage, Uri uri, String fileName) {
            this.nameField = nameField;
            this.host = host;
            this.uri = uri;
            this.fileName = fileName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FileUtils.hideKeyboard(nameField, host);
            busyChangedByOpen = busy;
            busy = false;
            openChosenFile(uri, fileName);
        }
    }

    /**
     * The open dialog's neutral button: opens the file read-only, in view mode. A document behind
     * a content URI (recent) cannot be opened so.
     */
    class NeutralClickListener implements DialogInterface.OnClickListener {
        private final AppCompatEditText nameField;
        private final MainActivity host;
        private final boolean recent;

        NeutralClickListener(MainActivity activity, AppCompatEditText nameField, MainActivity host, boolean recent) {
            this.nameField = nameField;
            this.host = host;
            this.recent = recent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FileUtils.hideKeyboard(nameField, host);
            if (recent) {
                needsReload = false;
                Toast.makeText(getApplicationContext(), R.string.msgInfoErrorOpenFileInReadOnly, Toast.LENGTH_LONG).show();
                return;
            }
            busyChangedByOpen = !busy;
            busy = true;
            openChosenFile(null, null);
        }
    }

    /**
     * A long press on the toolbar shows the file information.
     */
    class ToolbarLongClickListener implements View.OnLongClickListener {
        private final Context context;

        ToolbarLongClickListener(MainActivity activity, Context context) {
            this.context = context;
        }

        @Override
        public boolean onLongClick(View view) {
            showFileInfo(context);
            return true;
        }
    }
}
