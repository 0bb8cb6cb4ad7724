package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import compat.ColorUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import app.editor.EditorScrollView;
import app.task.FileUtils;
import app.editor2.SearchableEditText;

public class MainActivity extends HostActivity
        implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    private static int savedPosition;
    private static int savedOffset;
    private static boolean positionSaved;
    public static String filePath = "";
    static String currentFilePath = "";
    static Uri currentUri;
    private static String recentFileName = "";
    public static String codePage = "UTF-8";
    public static boolean wrapText = true;
    static boolean readOnly;
    static boolean showRecent;
    Toolbar toolbar;
    SearchableEditText editor;
    private int orientation;
    private boolean exitRequested = false;
    public static boolean isBigFile;
    public static boolean fileChanged;

    final String[] charsetNames;
    private static boolean hasNewFile;
    public static long fileLastModified = -1;

    public static boolean busy;
    ImportTask importTask;
    final FastScroller.FastScrollListener fastScroller;
    private boolean exitRequested2;
    private boolean isSaveAsPending;

    /**
     * Builds and shows a dialog with the name, code page, Uri, resolved path and text counts.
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
        String filePath = "";
        int lines = 0;
        int symbols = 0;
        int words;

        if (editor.getText() != null) {
            words = 0;
            String text = editor.getText().toString();
            symbols = text.length();
            if (symbols > 0) {
                // The line count is the number of newlines plus one. For example, "a\nb\n" has 4
                // chars and 2 without newlines, giving 3 lines, so a trailing newline counts as an
                // empty last line. Empty text keeps 0 lines.
                lines = symbols - text.replace("\n", "").length() + 1;
            }
            if (!text.trim().isEmpty()) {
                words = FileUtils.countWords(text);
            }
        }
        else {
            words = -1;
        }

        if (currentUri != null) {
            // file is saved via SAF?
            String currPath = "";
            String authority = currentUri.getAuthority();
            if (authority != null) {
                Uri uri = null;
                String lastPathSegment;
                // Another provider can carry a full external-storage document Uri in its last
                // segment. In that case, the inner Uri and its authority are used instead.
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
                        currPath = FileUtils.getPath2(context, uri);
                    }
                    else {
                        currPath = FileUtils.getPath2(context, currentUri);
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
                        // External-storage document ids have the form "storageId:relative/path".
                        // Any other split count, including a path with a second ':', leaves
                        // currPath empty.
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
            // A value without any "/" is not a usable path and is shown as nothing.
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
                    // null, which the checks at 172 and 184 allow for.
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
        // Counts are shown unless this is a big file that is busy or read-only. In that case, only
        // the size taken from the editor is shown.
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
                .r(R.string.dialogFileInfoMsg)
                .i(text)
                .o(R.string.dialogBtnClose, null)
                .u();
    }
    /**
     * Resolves uri to a plain path, a persisted tree document, or the Uri itself, and saves there
     * with the given encoding.
     */
    private void openFromUri(Uri uri, String encoding) {
        String displayName = getString(R.string.msgInfoErrorPathFile);
        boolean isPathFounded = false;
        String path;
        // A real, existing file path is preferred. currentUri is cleared so the save and later
        // saves go through the path.
        if ((path = FileUtils.getPath2(this, uri)) != null && new File(path).exists()) {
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
                                    // The mount point must not start the string (i > 0), and at
                                    // least one char must follow it plus the separator. For
                                    // example, "/document/ID:/M/dir/a.txt" with mount "/M" gives
                                    // file_path "dir/a.txt" and dev_name "M".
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
                // The embedded or rebuilt Uri must split into "id:relPath". A known storage id
                // becomes a plain path, while an unknown id is compared with the USB mount id.
                if (newUri != null) {
                    String str = newUri.getLastPathSegment();
                    if (str != null) {
                        String[] split = str.split(":");
                        if (split.length == 2) {
                            String id = split[0];
                            String relPath = split[1];
                            String storageName = FileUtils.convertStoragePath(id, 0, getApplicationContext());
                            if (storageName != null) {
                                String openPath = storageName + "/" + relPath;
                                currentUri = null;
                                isSuccess = true;
                                saveFile(openPath, encoding);
                            }
                            else {
                                String usbId = FileUtils.getUsbMountPoint(false);
                                if (id.equals(usbId)) {
                                    File outFile = new File("/" + relPath);
                                    // With a persisted tree grant for this id, the target is built
                                    // as a child of the parent folder's document and written
                                    // through its Uri.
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
                                                    // "%3A" is an encoded ':'. If text follows the last
                                                    // one, the child is a folder below the storage root
                                                    // and needs a "/" before the name. For example,
                                                    // ".../ID%3Adir" gets "/a.txt" appended, while
                                                    // ".../ID%3A" gets just "a.txt".
                                                    if (childUri.lastIndexOf("%3A") + 4 < childUri.length())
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
                                        // Without a grant, a tree Uri is built and access is
                                        // requested. A refusal is reported as permission denied.
                                        String newUriStr = "content://com.android.externalstorage.documents/tree/" +
                                                id + Uri.encode(":") + "/document/" +
                                                id + Uri.encode(":" + relPath);

                                        // we have not permissions to read file (example: USB Card)
                                        currentUri = Uri.parse(newUriStr);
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
                    // Success requires a non-null stream. A null stream keeps the path error
                    // message set at the top.
                    isSuccess = displayName.isEmpty();
                }
            }

            // Any failure shows the read-only dialog and cancels a pending exit.
            if (!isSuccess) {
                showReadOnlyDialog(displayName);
                exitRequested2 = false;
            }
        }
    }

    /**
     * Saves the editor text to uri. Listed provider authorities are written directly, and others
     * go through DocumentFile or fall back to openFromUri.
     */
    private void saveToUri(Uri uri, String encoding) {
        String displayName = getString(R.string.msgInfoErrorWriteFile);
        File file = new File(filePath);
        String filename = file.getName();

        boolean isSuccess = false;
        final String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // && binds tighter than ||, so the content-scheme check applies only to the first
        // authority. The other three authorities in this list match whatever the scheme is.
        if ((scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT) &&
                "com.google.android.apps.docs.storage.legacy".equals(authority)) ||
                "com.microsoft.skydrive.content.external".equals(authority) ||
                "com.dropbox.android.FileCache".equals(authority) ||
                "com.huawei.hidisk.fileprovider".equals(authority)
           ) {

            // The descriptor write runs only on Q and later. Below that, displayName keeps the
            // non-empty error text, so the stream fallback always runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                displayName = writeToDescriptor(encoding, filename, uri);
            }
            isSuccess = displayName.isEmpty();
            if (!isSuccess) {
                if (displayName.equals("FAIL"))
                    displayName = getString(R.string.msgInfoErrorWriteFile);
                try {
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
                String authority2 = "com.android.externalstorage.documents";
                if (documentFile != null && !documentFile.e() && authority2.equals(authority)) {
                    String docPath = uri.getPath();
                    // Paths under "/document" are resolved by openFromUri instead, and nothing
                    // below runs.
                    if (docPath != null && docPath.startsWith("/document")) {
                        openFromUri(uri, encoding);
                        return;
                    }
                    String documentUri = documentFile.getUri().toString();
                    // Cutting after the last "%3A" leaves the storage root. For example,
                    // ".../ID%3Adir%2Fa.txt" becomes ".../ID%3A".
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
                                    File file2 = new File("/" + split[1]);
                                    // relPath is the file's parent folder in storage, for example
                                    // "ID:dir/a.txt" gives "/dir". With no parent, the whole path
                                    // is used. A new file named filename is then created there.
                                    relPath = file2.getParent() != null ? file2.getParent() : "/" + split[1];
                                }
                                DocumentFile parent = findChildDocument(relPath, baseDocFile);
                                documentFile = parent.createFile("*/*", filename);
                            }
                        }
                    }
                }
            }
            // A null documentFile falls back to path-based saving through openFromUri.
            isSuccess = documentFile != null;
            if (isSuccess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The descriptor write targets the given uri, but the stream fallback below
                    // writes to documentFile's Uri, which may be the newly created file.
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
                        // A permission error retries through openFromUri and returns at once. This
                        // skips the toast below and leaves isSaveAsPending as it is.
                        openFromUri(uri, encoding);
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
                openFromUri(uri, encoding);
                return;
            }
        }

        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), displayName, Toast.LENGTH_LONG).show();
            exitRequested2 = false;
        }
        else {
            if (isSaveAsPending && showRecent) {
                addRecentFile(filename, uri);
            }
            // Only after a successful save with an exit pending. The statics are reset so the next
            // editor sees no open file. finish() does not end this method, so newFile and
            // clearSavedBuffer still run after it.
            if (exitRequested2) {
                filePath = "";
                currentUri = null;
                busy = false;
                fileChanged = false;
                hasNewFile = false;
                codePage = "UTF-8";
                finish();
                editor.newFile();
                clearSavedBuffer();
            }
        }
        // Reached only by paths that do not return early. The returns at 391, 436 and 447 leave
        // isSaveAsPending set.
        isSaveAsPending = false;
    }

    /**
     * Returns "" when saved, "FAIL" on a write failure, or the unsupported-encoding message.
     * Callers treat only "" as success and replace "FAIL" with a localized text.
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
            try {
                ParcelFileDescriptor pfd = getApplicationContext().getContentResolver().
                        openFileDescriptor(uri, "w");
                if (pfd != null) {
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());
                    FileChannel outChan = fileOutputStream.getChannel();
                    fileOutputStream.write(bytes);
                    // The stat size is read after the write. If the old content was longer, the
                    // tail is cut off so no old bytes remain. For example, an old 100 bytes with
                    // new 60 bytes truncates to 60.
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
                    // Change counters and undo history are reset only after the bytes are written
                    // and both handles are closed.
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
    private void writeToStream(OutputStream os, String encoding,
                               String currFileName) {
        Writer out = null;
        // An empty encoding means the platform default charset.
        if (encoding.isEmpty()) {
            out = new BufferedWriter(new OutputStreamWriter(os));
        }
        else {
            try {
                out = new BufferedWriter(new OutputStreamWriter(os, encoding));
            }
            catch (UnsupportedEncodingException e) {
                // With an unsupported encoding, out stays null and nothing is written.
                Toast.makeText(getApplicationContext(),
                        getText(R.string.msgInfoErrorUnsupportedEncoding),
                        Toast.LENGTH_LONG).show();
            }
        }
        if (out != null && editor.getText() != null) {
            try {
                out.write(editor.getText().toString());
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
                // Closing the BufferedWriter flushes the buffered text, so it must come before
                // closing the underlying stream.
                out.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void wrapInFastScroll() {
        LinearLayout container = (LinearLayout) findViewById(R.id.containerScroll);
        EditorScrollView vScroll = (EditorScrollView) findViewById(R.id.vScroll);
        // The editor and the old scroll view are detached first, because a view can have only one
        // parent.
        vScroll.removeView(editor);
        container.removeView(vScroll);

        FastScrollView fastScrollView = new FastScrollView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fastScrollView.setLayoutParams(layoutParams);
        // The replacement takes the old id, so later lookups of R.id.vScroll find the fast-scroll
        // view.
        fastScrollView.setId(R.id.vScroll);
        fastScrollView.setFillViewport(true);

        fastScrollView.getFastScrollDelegate()
                .setConfig(new FastScroller.Config.Builder(fastScrollView
                        .getFastScrollDelegate())
                        .setTextSize(18)
                        .build());
        fastScrollView.getFastScrollDelegate().setThumbDrawable(ColorUtils.getDrawable(this,R.drawable.thumb_scrollview));
        fastScrollView.getFastScrollDelegate().setAutoHideEnabled(false);
        fastScrollView.getFastScrollDelegate().setThumbSize(24,48);
        fastScrollView.getFastScrollDelegate().setScrollListener(fastScroller);
        container.addView(fastScrollView);

        editor.enableEditing();

        HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.hScroll);

        // Without wrapping, the editor sits inside a horizontal scroll view, which is created if
        // the layout has none.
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

}
