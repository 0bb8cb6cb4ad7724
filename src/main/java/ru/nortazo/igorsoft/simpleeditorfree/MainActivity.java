package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import base.HostActivity;
import app.editor2.SearchableEditText;
import pdf.PdfDocument;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import app.editor.EditorScrollView;
import app.task.FileUtils;

public class MainActivity extends HostActivity
    implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    /**
     * These static fields belong to the class, not the instance, so their values carry over when
     * the activity is recreated within the same process.
     */
    private static boolean saveMode = true;
    private static boolean additionalPanel = true;
    private static boolean recentFileFlag = false;

    private static int fontSize = 15;
    private static int fontStyle;
    private static String fontFamily = "monospace";
    private static String defaultExtension = "";
    private static int padding = 20;

    private static long lastBackPressTime = 0;

    private static int startCount = 0;
    private static boolean ratingSet = false;

    public static String filePath = "";
    static String currentFilePath = "";
    static Uri currentUri;

    private static String recentFileName = "";
    private static int recentTextPosition = 0;
    private static String recentCodePage = "UTF-8";

    public static int fontSize2;
    public static boolean isBigFile;
    public static boolean exitPending;
    public static boolean fileChanged;
    private static boolean hasNewFile = false;

    public static String codePage = "UTF-8";

    public static long fileLastModified = -1;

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
    static boolean readOnly = false;
    private static boolean initialized = false;
    static boolean restored = false;

    private String fileText;

    boolean outOfMemory;

    private PdfDocument pdfDocument;
    private int selectionStart;
    private Integer endPage;
    private String loadingMessage;

    SearchableEditText editor;
    Toolbar toolbar;
    AppCompatTextView statusText;
    private AppBarLayout appBar;
    private int orientation;
    private NavigationView navigationView;
    private Menu navigationMenu;

    EditorDelegate editorDelegate;
    SaveTask saveTask;

    private SharedPreferences preferences;

    private int openMode = 0;
    private boolean isSearching = false;
    private boolean darkTheme = false;

    boolean created = false;
    private boolean exitRequested = false;
    boolean activityLaunched = false;

    boolean loaded = false;
    boolean isSaving = false;

    boolean searchActive = false;

    /**
     * Request codes must stay distinct so each activity result can be routed to its own request.
     */
    final int requestCodeOpen = 19;
    final int requestCodeSave = 29;
    final int requestCodeExtra = 39;
    final int requestCodeStorage = 4020;
    final int requestCodeSettings = 123;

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

    private boolean showRecent = false;
    private boolean clearHistory = false;
    private final List<String> recentPaths = new ArrayList<>();
    private final List<String> recentNames = new ArrayList<>();
    private String previousFilePath = "";

    private Uri pendingUri = null;

    private Uri currentFileUri = null;
    private boolean fileOpened = false;

    private String errorMessage = "";
    private String language = "";

    final String[] supportedLanguages =
            {"ru", "en", "de", "fr", "es", "pt", "it"};

    private byte[] cachedBytes = null;
    private boolean secondExitRequest = false;
    boolean needsReload = false;

    private boolean resultReceived = false;

    private boolean skipNextReload = false;

    private boolean isSaveAsPending = false;

    int cursorPosition = 0;

    private boolean editorReady = true;

    // Shows the current scroll position as a percentage in the fast scroll bubble
    final FastScroller.FastScrollListener fastScrollListener = new FastScroller.FastScrollListener() {
        @Override
        public void onFastScrollStart(View view, FastScroller fastScroller) {
        }

        @Override
        public void onFastScroll(View view, FastScroller fastScroller, int from, int to, float fraction) {
            // Converts the 0..1 fraction to a truncated percent, for example 0.427 gives "42%".
            fastScroller.setBubbleText((int) (fraction * 100.0F) + "%");
        }

        @Override
        public void onFastScrollStop(View view, FastScroller fastScroller) {
        }
    };

    private int savedStart = 0;
    private int savedEnd = 0;
    final int maxValue = 100;

    final String[] supportedCodePages = {"Big5", "EUC-KR", "GB18030", "IBM037", "IBM273", "IBM280", "IBM284",
            "IBM285", "IBM297", "IBM424", "IBM437", "IBM855", "IBM857", "IBM860", "IBM863", "IBM866", "ISO-2022-JP",
            "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "KOI8-R", "KOI8-U", "Shift_JIS", "US-ASCII", "UTF-16",
            "UTF-16BE", "UTF-16LE", "UTF-8", "windows-1250", "windows-1251", "windows-1252", "windows-1254",
            "windows-1255"};

    /**
     * Loads filePath into the editor by one of three routes. PDF or RTF import runs in a
     * background task. Otherwise, when not readOnly and not busy, the whole file is read.
     * Otherwise only a window of at most 81920 bytes is read. On failure filePath and currentUri
     * are restored from previousFilePath and pendingUri, so callers must fill those before
     * calling.
     */
    final void loadDocument() {

        errorMessage = "";
        File file = new File(filePath);

        String fileExtension = FileUtils.getExtension(file.getName(), true);

        loadingMessage = getString(R.string.msgInfoLoading) + " ";

        if (!readOnly && !busy) {

            // && binds tighter than ||, so this means (pdf and importPdf) or (rtf and importRtf).
            if (fileExtension.equals("pdf") && importPdf
                    || fileExtension.equals("rtf") && importRtf) {

                editor.setEnabled(false);

                loadingMessage = fileExtension.equals("rtf") ?
                        getString(R.string.settingsImportRTF) + " " :
                        getString(R.string.settingsImportPDF) + " ";
                loadingMessage += file.getName();

                statusText.setText(loadingMessage);
                statusText.setVisibility(View.VISIBLE);

                fileChanged = true;
                outOfMemory = false;
                editorReady = false;

                orientation = getResources().getConfiguration().orientation;

                addRecentIfEnabled(filePath, file.getName(), currentUri);

                // Both tasks run asynchronously, so this method returns before any imported text
                // is in the editor. The editor stays disabled and editorReady false until then.
                if (fileExtension.equals("pdf")) {

                    saveTask = new SaveTask(this);
                    saveTask.execute();

                } else {

                    editorDelegate = new EditorDelegate(this);
                    editorDelegate.execute();
                }

                return;
            }

            // Remembered so the error path can scroll back to where the cursor was.
            cursorPosition = editor.getSelectionEnd();
            loadingMessage = loadingMessage + file.getName();
            statusText.setText(loadingMessage);
            statusText.setVisibility(View.VISIBLE);

            fileText = readFileText(file, codePage);

            // The whole file was read, so the window end equals the file length.
            long endIndex = file.length();
            long endFile = file.length();

            // Out-of-memory outranks any message readFileText set, and the flag is reset for the
            // next load.
            if (outOfMemory) {

                errorMessage = getString(R.string.msgOutOfMemory);
                outOfMemory = false;
            }

            if (errorMessage.isEmpty()) {

                addRecentIfEnabled(filePath, file.getName(), currentUri);

                editor.setFileFlag(true);

                // Going through TYPE_NULL first means the following call always changes the input
                // type.
                editor.setInputType(InputType.TYPE_NULL);
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                editor.setTextChanged(false);

                // Timer runs its task on a background thread, hence runOnUiThread. The window
                // bounds and finishLoad are applied 300 ms later, after this method has returned.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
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

                Context applicationContext = getApplicationContext();
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show();
                // On failure the previous file stays open, so the view returns to the saved cursor
                // and the path and URI are rolled back.
                scheduleScrollTo(cursorPosition);

                errorMessage = "";
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                fileText = "";
            }

        } else {

            loadingMessage = loadingMessage + file.getName();
            statusText.setText(loadingMessage);
            statusText.setVisibility(View.VISIBLE);

            fileText = "";

            int startIndex = 0;
            int endIndex = 0;
            long endFile = 0;

            // An empty file skips reading, so fileText stays "" and all window bounds stay 0.
            if (file.length() > 0) {

                // Only the beginning of a large file is read here
                if (file.length() > 81920) {
                    isBigFile = true;
                    endIndex = 81920;
                } else {
                    isBigFile = false;
                    endIndex = (int) file.length();
                }

                int errorId = R.string.msgInfoErrorOpenFile;

                try {
                    RandomAccessFile f = new RandomAccessFile(file, "r");
                    byte[] fileBytes = new byte[endIndex];
                    f.readFully(fileBytes);
                    f.close();

                    fileText = new String(fileBytes, codePage);
                    // Reached only after the read and the decode both succeed. Any other
                    // Throwable, such as EOFException if the file shrank, keeps the generic
                    // open-file error.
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

                int loadedEndIndex = 0;
                // Bounds are recorded only when decoding produced text. Otherwise the editor gets
                // an empty window of 0..0.
                if (!fileText.isEmpty()) {
                    endFile = file.length();
                    loadedEndIndex = endIndex;
                }

                addRecentIfEnabled(filePath, file.getName(), currentUri);

                Timer timer = new Timer();
                // Copies into effectively final locals so the anonymous classes can capture them.
                int finalStartIndex = startIndex;
                int finalEndIndex = loadedEndIndex;
                long finalEndFile = endFile;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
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
     * empty file and on any failure. A permission error or other failure sets errorMessage. An
     * OutOfMemoryError sets only outOfMemory, which the caller must turn into a message. An
     * unsupported encoding sets neither and just returns "".
     */
    private String readFileText(File file, String codePage) {
        String result = "";
        int errorId = R.string.msgInfoErrorOpenFile;

        try {
            FileInputStream fis = new FileInputStream(file);

            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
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
                if (byteArray.length > 0) {
                    result = new String(byteArray, codePage);
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                fis.close();
                outOfMemory = true;
                System.gc();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fis.close();
            return result;
        } catch (SecurityException e) {
            errorId = R.string.msgInfoErrorPermissionDenied;
        } catch (Throwable th) {
        }
        errorMessage = getString(errorId);
        return result;
    }

    /**
     * Reads the "recent" file in the app's files directory. Each line holds a path and a name
     * separated by a double quote. A line is kept only when it splits into exactly two fields and
     * the path starts neither with "content" (in any case) nor with "/". The lists are cleared
     * only after the file opens. A missing file is created empty and the lists are left unchanged.
     */
    private void loadRecentFiles() {

        String FILE = "recent";

        android.content.Context applicationContext = getApplicationContext();

        File file = new File(applicationContext.getFilesDir(), FILE);

        if (file.exists()) {

            try {
                String line;
                BufferedReader br = new BufferedReader
                        (new InputStreamReader(openFileInput(FILE)));

                recentPaths.clear();
                recentNames.clear();

                while ((line = br.readLine()) != null) {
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
     * Replaces the editor view with a fresh one and resets the path, URI and code page to UTF-8.
     * The old editor's context is cleared and the old view is detached before the new one is
     * attached.
     */
    final void recreateEditor() {

        filePath = "";
        currentUri = null;
        codePage = "UTF-8";

        editor.setContext(null);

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
        editor.setFont(fontFamily, fontStyle, fontSize);

        ViewGroup scrollView;

        // The same id, vScroll, is cast to EditorScrollView in read-only mode and to
        // FastScrollView otherwise. The cast must match the layout in use.
        if (readOnly) {
            scrollView = (EditorScrollView) findViewById(R.id.vScroll);

            if (scrollView != null) {

                editor.setReadOnlyMode();
                scrollView.addView(editor);

            }

        } else {
            // busy is cleared only on the editable path.
            busy = false;

            scrollView = (FastScrollView) findViewById(R.id.vScroll);
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hScroll);

            // With wrapping the editor sits directly in the vertical scroller. Without it, the
            // editor goes inside a horizontal scroller, which is created and inserted only if the
            // layout lacks one.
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
     * Returns whether a storage access request was started. On API 29 and lower the volume holding
     * the file is found first. If no volume is found, nothing is launched and the result stays
     * true. From API 30 a dialog is shown and true is returned at once. The launch happens later
     * on click, so a failure there cannot change the returned value.
     */
    private boolean requestStorageAccess(File file, Uri initialUri) {
        // Written from the dialog's click handler, so it is held in an array
        boolean[] isRequestPermission = {true};
        if (Build.VERSION.SDK_INT <= 29) {
            StorageManager storageManager =
                    (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            if (storageManager != null) {
                StorageVolume storageVolume = storageManager.getStorageVolume(file);

                // getStorageVolume gave nothing, so the path is mapped to a volume id and matched
                // case-insensitively against each volume's UUID. Volumes without a UUID are
                // skipped.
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
                    // Below API 29 access to the whole volume is requested. API 29 uses the
                    // document tree picker instead.
                    Intent intent = Build.VERSION.SDK_INT < 29 ? storageVolume.createAccessIntent(null)
                            : storageVolume.createOpenDocumentTreeIntent();

                    if (intent != null) {
                        try {
                            // Set before launching and reset if the launch throws, so
                            // activityLaunched is true only for a request actually started.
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

        // skipNextReload is cleared only when the request failed before this method returned.
        if (!isRequestPermission[0] && skipNextReload) {
            skipNextReload = false;
        }

        return isRequestPermission[0];
    }

    /**
     * ratingSet becomes true after the positive button even if starting the activity threw. The
     * negative button just dismisses the dialog.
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
}
