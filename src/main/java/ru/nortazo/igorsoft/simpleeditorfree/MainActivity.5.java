package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import compat.ColorUtils;
import document.StorageDocument;
import app.editor2.SearchableEditText;
import java.io.File;
import java.util.List;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollDelegate;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import app.editor.EditorScrollView;
import app.task.FileUtils;

public class MainActivity extends HostActivity
        implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    private static int fontSize = 15;
    private static int fontStyle;
    private static String fontFamily = "monospace";
    private static int padding = 20;
    private static int startCount;
    static Uri currentUri;
    private static String recentCodePage = "UTF-8";
    private static int recentTextPosition;

    private static String recentFileName = "";

    public static int openCount;

    private static boolean initialized;

    public static boolean wrapText = true;
    public static boolean busy;
    public static boolean autodetectCodePage = true;
    public static boolean hidePanels;
    public static boolean hidePreview;
    public static boolean keepScreenOn;
    public static boolean fastScroll;
    public static boolean selectLine;
    public static String codePage = "UTF-8";
    public static String filePath = "";
    public static long fileLastModified = -1;

    static boolean readOnly;
    static boolean showRecent;

    boolean created = false;
    boolean activityLaunched = false;
    boolean isSaving = false;
    boolean searchActive = false;
    final int openRequestCode;
    SaveTask detachEditor;
    EditorDelegate clearSavedBuffer;
    SearchableEditText editor;
    Toolbar toolbar;
    int cursorPosition;
    final FastScrollDelegate.FastScrollListener fastScroller;
    private Uri pendingUri;
    private String previousFilePath;
    private boolean viewRecentFiles;
    private static boolean hasNewFile;
    private String fileText;
    private byte[] cachedBytes;
    private int lastCursorLine;
    private int lastScrollPosition;
    final int saveRequestCode;
    final String[] charsetNames;

    /**
     * Runs only when the "savedBuffer" preferences hold a "MAIN_FileName" entry. It clears every
     * key in that file and then deletes the matching buffer files.
     */
    private void removeSavedBuffers() {
        File file;
        SharedPreferences prefs = this.getSharedPreferences("savedBuffer", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("MAIN_FileName")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();

            // listFiles() returns null when the directory cannot be listed, so the loop is
            // guarded.
            File[] array = getApplicationContext().getFilesDir().listFiles();

            if (array != null) {
                int offset = 0;

                for (int length = array.length; offset < length; ++offset) {
                    // Only files whose names begin with "savedBufferString" or "savedBufferRevert"
                    // are deleted. Other files in the files directory are kept.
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

        // A busy, read-only or empty editor is left in place and 0 is returned as the caret.
        if (!busy && !readOnly && editor.getText() != null && !editor.getText().toString().isEmpty()) {
            selectionStart = editor.getSelectionStart();
            FrameLayout layout;

            // The container matches the wrap mode: hScroll when lines are not wrapped, vScroll
            // when they are.
            if (!wrapText) {
                layout = (HorizontalScrollView) findViewById(R.id.hScroll);
            } else {
                layout = (FastScrollView) findViewById(R.id.vScroll);
            }

            // If the editor is not inside that container, nothing is removed, but the caret is
            // still returned.
            if (layout == null || layout.findViewById(R.id.editText) == null) {
                return selectionStart;
            }

            layout.removeView(editor);
        } else {
            selectionStart = 0;
        }

        return selectionStart;
    }

    private void saveToUri2(final Uri uri, final String selectLine) {
        String uriPath;
        String uriPathSegments;
        StorageDocument documentFile;
        String uriStart = null;
        int lastSlash;

        if (uri == null) {
            return;
        }

        // A document URI's last segment looks like "primary:Docs/a.txt". The part before ':'
        // ("primary") names the storage root.
        uriPathSegments = uri.getLastPathSegment();

        if (uriPathSegments != null) {
            String[] pathParts = uriPathSegments.split(":");

            if (pathParts.length > 0) {
                uriStart = pathParts[0];
            }

            if (uriStart != null) {
                uriPath = Uri.decode(uri.toString());
                // lastSlash is the first place the root name appears in the decoded URI string,
                // which is the tree segment.
                lastSlash = uriPath.indexOf(uriStart);

                if (lastSlash > 0) {
                    // The cut keeps one character past the root name. For
                    // ".../tree/primary:Docs/document/primary:Docs/a.txt" this gives
                    // ".../tree/primary:", the root of the tree.
                    String cutUri = uriPath.substring(0, lastSlash + uriStart.length() + 1);

                    try {
                        StorageDocument treeFile = StorageDocument.fromTreeUri(this.getApplicationContext(), Uri.parse(cutUri));

                        documentFile = findDocumentFile(uri, treeFile);

                        // An existing file at the target prompts for a choice. Overwrite reuses
                        // the found document's URI, and the other button saves under a generated
                        // name in the same folder.
                        if (documentFile != null) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getText(R.string.dialogSaveTitle))
                                    .setCancelable(false)
                                    .setMessage(getText(R.string.dialogSaveMsg))
                                    .setPositiveButton(getText(R.string.dialogSaveBtnPos), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            MainActivity.currentUri = documentFile.getUri();
                                            saveToUri(MainActivity.currentUri, selectLine);
                                        }
                                    })
                                    .setNegativeButton(getText(R.string.dialogSaveBtnNeg), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            StorageDocument documentFile = StorageDocument.fromSingleUri(
                                                    MainActivity.this.getApplicationContext(), uri);

                                            if (documentFile != null) {
                                                String fileName = documentFile.getName();

                                                if (fileName != null) {
                                                    fileName = FileUtils.generateFileName(fileName);
                                                    documentFile = documentFile.getParentFile();

                                                    if (documentFile != null) {
                                                        String name = Uri.decode(documentFile.getUri().toString());
                                                        String path = "";

                                                        // A parent URI ending in ':' is the volume root, so
                                                        // a '/' is inserted before the file name.
                                                        if (name.lastIndexOf(":") + 1 >= name.length()) {
                                                            path = "/";
                                                        }

                                                        MainActivity.currentUri = Uri.parse(Uri.encode(name + path + fileName));
                                                        saveToUri(MainActivity.currentUri, selectLine);
                                                    }
                                                }
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // No existing document was found, so the save goes straight to the
                            // given URI.
                            MainActivity.currentUri = uri;
                            saveToUri(uri, selectLine);
                        }
                    } catch (Throwable e) {
                        Toast.makeText(this.getApplicationContext(), this.getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
                    }

                    // This return skips the error toast below. The toast then fires only when the
                    // URI could not be split into a root and a path.
                    return;
                }
            }
        }

        Toast.makeText(this.getApplicationContext(), this.getText(R.string.msgInfoErrorWriteFile), Toast.LENGTH_LONG).show();
    }

    /**
     * An empty path is ignored. An existing file prompts for overwrite or a generated name, and a
     * new file is written directly.
     */
    private void saveToPath(final String path, final String offset) {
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
                            saveFile(path, offset);
                        }
                    })
                    .setNegativeButton(getText(R.string.dialogSaveBtnNeg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveFile(FileUtils.generateFileName(path), offset);
                        }
                    })
                    .show();
        } else {
            saveFile(path, offset);
        }
    }

    /**
     * Resolves the document inside the tree by walking the folder path and then looking up the
     * file name. "primary:Docs/a.txt" becomes folder "/Docs" and name "a.txt".
     */
    private StorageDocument findDocumentFile(Uri uri, StorageDocument documentFile) {
        String uriFile = null;
        File file;
        String uriDirectory;
        StorageDocument directoryDocument;

        if (documentFile != null) {
            uriFile = uri.getLastPathSegment();
            if (uriFile != null) {
                String[] uriParts = uriFile.split(":");
                // Only a segment with exactly one ':' is resolved. Anything else returns null.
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
     * Descends one level for each non-empty path part that matches a child folder. A part with no
     * matching folder leaves the position unchanged, and the walk goes on with the next part.
     */
    private StorageDocument findChildDocument(String uri, StorageDocument primaryFile) {
        StorageDocument[] existingFiles;
        String fileName;
        String[] pathParts = uri.split("/");

        // A string without '/' splits into one part, so the starting document is returned as is.
        if (pathParts.length > 1) {
            for (String pathPart : pathParts) {
                if (!pathPart.isEmpty()) {
                    // The children are listed again for each path part, one provider query per
                    // level.
                    existingFiles = primaryFile.listFiles();
                    for (StorageDocument currentFile : existingFiles) {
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

    /**
     * For document URIs this returns the text after ':', e.g. "Docs/a.txt", which can still
     * include folders. Without a ':' it returns the last name of the segment. If the URI has no
     * last segment, the input string is returned unchanged.
     */
    private String getDisplayName(String primaryPath) {
        Uri uri = Uri.parse(primaryPath);
        String pathSegment;

        if (StorageDocument.isDocumentUri(this.getApplicationContext(), uri)) {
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

    private boolean takeUriPermission(Uri uri) {
        boolean success = false;

        if (uri != null) {
            try {
                // The grant to our own package comes before the persist request.
                // takePersistableUriPermission throws SecurityException when no persistable grant
                // exists, and that case is reported and yields false.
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
        // Fill viewport stretches the editor to the full width even when its text is narrower.
        hScroll.setFillViewport(true);
        return hScroll;
    }

    // Returns the last persisted writable URI whose path contains the given text.
    private Uri findPersistedUri(String filePath) {
        Uri oldUri = null;

        List<UriPermission> perms = this.getApplicationContext().getContentResolver().getPersistedUriPermissions();

        if (!perms.isEmpty()) {
            String permPath;

            // Later entries overwrite earlier matches. Read-only grants are never returned.
            for (UriPermission p : perms) {
                Uri permUri = p.getUri();
                permPath = permUri.getPath();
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

    private void setupVerticalScroll() {

        final EditorScrollView scrollView;
        String scrollFontFamily;
        int scrollFontStyle;
        int scrollFontSize;

        scrollView = new EditorScrollView(this);

        // A recreated activity starts with chunk loading turned off.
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
                // Chunk loading is switched off before the next chunk is requested. Further
                // scroll-end events then do nothing until it is switched on again.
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
            // A surviving editor is rebound to this activity and keeps its own font settings
            // rather than the static defaults.
            editor.setContext(this);

            scrollFontFamily = editor.getFontFamily();
            scrollFontStyle = editor.getFontStyle();
            scrollFontSize = editor.getFontSize();
        }

        editor.setFont(scrollFontFamily, scrollFontStyle, scrollFontSize);

        // Without wrapping, the editor sits inside a horizontal scroller nested in the vertical
        // one, so long lines scroll sideways.
        if (!wrapText) {
            HorizontalScrollView hScroll = createHorizontalScrollView();
            scrollView.addView(hScroll);

            // Adding a view that already has a parent throws IllegalStateException, hence the
            // check for an existing editor.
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
                // Runs 250 ms later rather than immediately, after the new views are added. With
                // font size 15 it scrolls to y = 450.
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, editor.getFontSize() * 30);
                    }
                }, 250);
            }
        }
    }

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
        // Fixed-height thumb: width 18, size 20 by 36, drawn from thumb_scrollview.
        scrollView.getFastScrollDelegate().setStyle(
                new FastScrollDelegate.Style.Builder(scrollView.getFastScrollDelegate())
                        .setWidth(18)
                        .build());
        scrollView.getFastScrollDelegate().setThumbDrawable(ColorUtils.getDrawable(this, R.drawable.thumb_scrollview));
        scrollView.getFastScrollDelegate().setThumbDynamicHeight(false);
        scrollView.getFastScrollDelegate().setThumbSize(20, 36);
        scrollView.getFastScrollDelegate().setFastScrollListener(fastScroller);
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
     * Returns true only when none of these hold: launched elsewhere, one of the three listed
     * providers, a save already flagged, read-only, or busy.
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

        // isSaving is a one-shot flag. It suppresses a single auto-save and is cleared here.
        if (isSaving) {
            isSaving = false;
        }

        return checkSaving;
    }

    private boolean hasNoSavedBuffer() {
        // With no preferences file, or no "MAIN_FileName" entry, there is no saved buffer.
        boolean state = true;
        final SharedPreferences prefs = this.getSharedPreferences("savedBuffer", Context.MODE_PRIVATE);

        if (prefs != null) {
            state = !prefs.contains("MAIN_FileName");
        }

        return state;
    }

    final void finishLoad() {

        editor.setFileFlag(true);
        editor.clearText(false);
        editor.setTextChanged(false);

        // A pending search rebuilt the layout, so the scroll container is set up again before the
        // new text goes in.
        if (searchActive) {
            if (busy) {
                wrapEditorInScrollView();
            } else {
                wrapInFastScroll();
            }

            searchActive = false;
        }

        cursorPosition = 0;

        boolean loaded = true;

        // Empty text skips the set, and the load still counts as successful.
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

            // A stored position past the end is clamped. For text of length 100, a stored position
            // of 150 gives 99.
            if (recentTextPosition == 0) {
                cursorPosition = 0;
            } else if (recentTextPosition <= fileText.length()) {
                cursorPosition = recentTextPosition;
            } else {
                cursorPosition = fileText.length() - 1;
            }

            // Counters and undo history are reset so the freshly loaded text is not counted as
            // edits.
            editor.setChangeCounterAll(0);
            editor.setChangeCounter(0);
            editor.resetSearchState();
            editor.clearUndoHistory();

            editor.setEnabled(true);
            editor.requestFocus();
            recentCodePage = codePage;

        } else {
            // If setTextSafely fails, the editor is rebuilt instead of showing partial text.
            recreateEditor();
        }

        if (filePath.isEmpty()) {
            toolbar.setTitle(getText(R.string.titleToolBarTop));
        } else {
            // The title is the part after the last '/'. "/sdcard/Docs/a.txt" shows "a.txt".
            int startIndex = filePath.lastIndexOf('/');

            if (startIndex >= 0) {
                startIndex += 1;
                toolbar.setTitle(filePath.substring(startIndex));
            } else {
                toolbar.setTitle(filePath);
            }
        }

        scheduleScrollTo(cursorPosition);

        // Per-load state is cleared so the next open starts fresh.
        previousFilePath = "";
        pendingUri = null;
        recentTextPosition = 0;
        fileText = "";
    }

    /**
     * Resolution order: a real file path, then a display name with the open dialog, then a direct
     * load as UTF-8.
     */
    private void openUri(Uri uri) {
        String filePath = FileUtils.getPath2(this, uri);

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
     * filePath has the form "volume:relative/path". "primary:Docs/a.txt" opens external storage +
     * "/Docs/a.txt". Any other number of ':' parts opens nothing.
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

                // An unknown or unreadable volume falls back to opening through the URI, the same
                // way as openUri.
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

}
