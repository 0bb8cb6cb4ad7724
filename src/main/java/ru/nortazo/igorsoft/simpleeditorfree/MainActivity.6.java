package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import recent.RecentFileItem;
import recent.RecentFilesAdapter;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import app.task.FileUtils;
import app.editor2.SearchableEditText;

public class MainActivity extends HostActivity implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {
    private static int padding = 20;
    public static String filePath = "";
    static String currentFilePath = "";
    static Uri currentUri;
    public static int fontSize2;
    public static boolean fileChanged;
    private static boolean launched;
    public static String codePage = "UTF-8";
    public static long fileLastModified = -1;
    public static boolean busy;
    public static boolean keepScreenOn;
    public static boolean selectLine;
    private static boolean importRtf = true;
    private static boolean importPdf = true;
    static boolean readOnly;
    private static boolean initialized;
    static boolean showRecent;

    private String fileText;
    boolean outOfMemory;
    private String loadingMessage;
    SearchableEditText editor;
    AppCompatTextView statusText;
    private int orientation;
    ContextHandler contextHandler;
    private SharedPreferences preferences;
    final int recentLimit;
    private final List<String> recentPaths;
    private final List<String> recentNames;
    private String previousFilePath;
    private Uri pendingUri;
    private Uri currentFileUri;
    private boolean fileOpened;
    private String language;
    final String[] supportedLanguages;
    boolean needsReload;
    int cursorPosition;
    private boolean hasNewFile;
    final FastScroller.FastScrollListener fastScrollListener;
    final int defaultCharsetIndex;
    final String[] charsetNames;

    private void openLocalPath(Uri data) {
        final String localPath = data.getPath();
        String validPath = "";

        if (localPath != null) {
            final int pathIdx = localPath.indexOf("file:///");
            if(pathIdx > -1) {
                validPath = Uri.decode(localPath.substring(pathIdx + 7));
            } else {
                final String[] keys = new String[]{"/storage/", "/file/", "/external_files/", "/root_files/"};
                // Each type tells how the matching prefix is handled: 0 keeps the whole path, 1
                // drops the prefix but keeps its trailing slash, 2 puts the remainder under the
                // external storage directory.
                final int[] types = new int[]{0, 1, 2, 1};
                for (int i = 0; i < 4; i++) {
                    final String key = keys[i];
                    // Only a match at index 0 counts. None of the keys is a prefix of another, so
                    // at most one rule applies even though the loop does not stop.
                    if (localPath.indexOf(key) == 0) {
                        switch (types[i]) {
                            case 0:
                                validPath = localPath;
                                break;
                            case 1:
                                // "/file/sdcard/a.txt" has a 6-character key, so substring(5)
                                // gives "/sdcard/a.txt".
                                validPath = localPath.substring(key.length() - 1);
                                break;
                            case 2:
                                // "/external_files/Download/a.txt" gives "/Download/a.txt", which
                                // is appended to the external storage directory.
                                String relativePath = localPath.substring(key.length() - 1);
                                validPath = Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath;
                                break;
                        }
                    }
                }
            }
        }
        // validPath is still "" when the path is null or no rule matched, and it is passed on as
        // is.
        openFileFromPath(validPath);
    }

    private void processIntentData(Intent intent) {
        // An intent replayed from the recents list still carries its old data. It is not handled
        // again, only cleared at the end.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            final String schemeIntent = intent.getScheme();

            if(schemeIntent != null) {
                final Uri data = intent.getData();
                if (data != null) {
                    final String mimeType = intent.getType();
                    if (mimeType != null) {
                        Boolean requiredType = false;
                        // MIME types are compared in lower case, so "Application/PDF" also
                        // matches.
                        String validType = mimeType.toLowerCase();

                        if(validType.equals("application/pdf"))
                            requiredType = importPdf;
                        else if(validType.equals("text/rtf") || validType.equals("application/rtf"))
                            requiredType = importRtf;

                        // PDF and RTF are only taken when their import flag is on. Loading is then
                        // left to needsReload and fileOpened rather than started here.
                        if(requiredType) {
                            if (schemeIntent.equals("file")) {
                                filePath = data.getPath();
                                currentUri = null;
                            } else if (schemeIntent.equals("content")) {
                                k0.a_2 document = k0.a_2.g(getApplicationContext(), data);
                                if (document == null) {
                                    intent.setData(null);
                                    return;
                                }
                                filePath = document.i();
                                currentUri = document.k();
                            }
                            fileOpened = true;
                            needsReload = true;
                            currentFilePath = "";
                            // Clearing the data also clears the scheme, so a later pass over the
                            // same intent does nothing.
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
                        // The URI's own scheme decides the branch. The intent scheme is only used
                        // when the URI has none, and anything other than content goes to
                        // openLocalPath.
                        if (scheme == null) scheme = schemeIntent;

                        if (scheme.equals("content")) {
                            String authority = data.getAuthority();
                            if (authority == null) {
                                intent.setData(null);
                                return;
                            }

                            // Downloads and external-storage document URIs have their own openers.
                            // Any other document provider is opened by display name through the
                            // dialog.
                            if (DocumentsContract.isDocumentUri(this, data)) {
                                if (authority.equals("com.android.providers.downloads.documents")) {
                                    openUri(data);
                                } else if (authority.equals("com.android.externalstorage.documents")) {
                                    String docId = DocumentsContract.getDocumentId(data);
                                    openStorageUri(docId, data);
                                } else {
                                    String fileName = FileUtils.getColumnString(this, data, OpenableColumns.DISPLAY_NAME);
                                    if (fileName == null)
                                        openFileFromPath(null);
                                    else {
                                        needsReload = true;
                                        openFileWithDialog(fileName, data,true);
                                    }
                                }
                            } else {
                                if("com.google.android.apps.docs.storage.legacy".equals(authority) // Google Drive
                                        || "com.microsoft.skydrive.content.external".equals(authority) // OneDrive
                                        || "com.dropbox.android.FileCache".equals(authority)) // Dropbox

                                {
                                    final String fileName = FileUtils.getColumnString(this, data, OpenableColumns.DISPLAY_NAME);
                                    if (fileName == null)
                                        openFileFromPath(null);
                                    else {
                                        needsReload = true;
                                        openFileWithDialog(fileName, data,true);
                                    }
                                } else {
                                    // A resolvable real path is opened directly only if the file
                                    // exists and its canonical path could be built. Otherwise the
                                    // URI is used.
                                    String realPath = FileUtils.getRealPath(this, data);
                                    if (realPath != null) {
                                        File file = new File(realPath);
                                        String dirPath = "";
                                        // Despite its name, dirPath holds the file's canonical
                                        // path. It stays "" when there is no parent or
                                        // canonicalization throws, and that forces the URI route.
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
                                        String fileName = FileUtils.getColumnString(this, data, OpenableColumns.DISPLAY_NAME);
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
     * restoreCursor.
     */
    final void loadDocument(final Uri path, String displayName){
        if (path==null) return;

        ContentResolver resolver;
        String errorText = ""; //$NON-NLS-1$

        try {
            resolver = getApplicationContext().getContentResolver();
            InputStream inputStream = resolver.openInputStream(path);
            int allBytes;

            if (inputStream != null) {
                editor.setEnabled(false);

                if (displayName == null || displayName.isEmpty()) {
                    // With no display name given, it is derived from the URI string.
                    displayName = getDisplayName(path.toString());
                }

                loadingMessage = getString(R.string.msgInfoLoading);

                if (!displayName.isEmpty()) loadingMessage += " " + displayName;

                statusText.setText(loadingMessage);
                statusText.setVisibility(View.VISIBLE);

                fileChanged = true;
                outOfMemory = false;
                hasNewFile = false;
                orientation = getResources().getConfiguration().orientation;

                try {
                    fileText = ""; //$NON-NLS-1$
                    allBytes = inputStream.available();
                    // available() is used as the size when it reports one. At 0 the stream is read
                    // in 1024-byte chunks until -1.
                    if (allBytes > 0) {
                        byte[] buffer = new byte[allBytes];
                        if (inputStream.read(buffer) > 0) {
                            fileText = new String(buffer, codePage);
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

                if (!outOfMemory) {
                    editor.setFileFlag(true);
                    editor.setInputType(InputType.TYPE_NULL);
                    editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editor.setTextChanged(false);

                    Timer timer = new Timer();
                    // LoadTask runs 300 ms later on the Timer's own thread. It gets the codePage
                    // as it is at this call.
                    timer.schedule(new LoadTask(this, path, displayName, codePage), 300);
                } else {
                    outOfMemory = false;
                    editor.setEnabled(true);
                    editor.requestFocus();
                    statusText.setVisibility(View.INVISIBLE);
                    fileText = "";
                }

                // These flags are reset right after scheduling, so they already hold their final
                // values before LoadTask runs.
                fileChanged = false;
                hasNewFile = true;
                fileOpened = false;
            } else {
                errorText = getString(R.string.msgInfoErrorReadFile);
            }
        } catch (Throwable e) {
            errorText = getString(R.string.msgInfoErrorOpenFile);
        }
        // An empty errorText means success. Only failures show a toast and restore the cursor.
        if (!errorText.isEmpty()) {
            Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
            restoreCursor(cursorPosition);
        }
    }

    /**
     * Shows the recent list. Each entry's text up to its first colon is hidden, and ids are list
     * positions. Removal and opening both happen in the handlers below.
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
                            // recentNames and recentPaths are removed from at the same positions,
                            // so both lists must stay the same length and in step.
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

        // Pending removals are applied before opening, so pos is bounds-checked against the list
        // as it stands afterwards.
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

                        // An entry whose first colon is also its separator colon is never opened.
                        // It ends at the "no such file" toast.
                        if (idx != idxTo) {
                            boolean mounted;
                            // "primary" always counts as mounted. Other locations are checked
                            // through their reported state, or else by comparing against the SD
                            // card id.
                            if (!location.equals("primary")) {
                                String state = FileUtils.getStorageInfo(location, 5, getApplicationContext());
                                if (state != null)
                                    mounted = state.equals("mounted");
                                else
                                    mounted = !FileUtils.getSdCardPath(getApplicationContext()).isEmpty() && location.equals(FileUtils.getSdCardId(false));
                            } else {
                                mounted = true;
                            }

                            if(mounted) {
                                final String externalPath = selectedValue.substring(idxTo+1);
                                final Uri extUri = Uri.parse(externalPath);

                                // If the check accepts extUri, the entry is opened as a document.
                                // Otherwise externalPath is treated as a filesystem path.
                                if (k0.a_2.m(getApplicationContext(), extUri)) {
                                    k0.a_2 document = k0.a_2.g(getApplicationContext(), extUri);
                                    if (document != null) {
                                        if (!document.a()) {
                                            if ("com.android.externalstorage.documents".equals(extUri.getAuthority())) {
                                                String lastSegment = extUri.getLastPathSegment();
                                                if (lastSegment != null) {
                                                    // The storage id is the text before the colon in the
                                                    // document id. It selects the persisted tree grant.
                                                    // If none is found, the error becomes "permission
                                                    // denied".
                                                    String[] parts = lastSegment.split(":");
                                                    String storageId;
                                                    if (parts.length > 0) storageId = parts[0];
                                                    else storageId = null;
                                                    final Uri parentUri = findPersistedUri(storageId);
                                                    if (parentUri == null) {
                                                        errorText = getString(R.string.msgInfoErrorPermissionDenied);
                                                        document = null;
                                                    } else {
                                                        k0.a_2 parentDocument;
                                                        parentDocument = k0.a_2.h(getApplicationContext(), parentUri);
                                                        if (parentDocument != null)
                                                            document = findDocumentFile(extUri, parentDocument);
                                                        else document = null;
                                                    }
                                                } else document = null;
                                            } else document = null;
                                        }

                                        if (document != null) {
                                            handled = true;
                                            currentFileUri = document.k();
                                            needsReload = true;
                                            openFileWithDialog(document.i(), currentFileUri,true);
                                        }
                                    }
                                } else {
                                    final File file = new File(externalPath);
                                    if (file.exists()) {
                                        if (file.canRead()) {
                                            previousFilePath = filePath;
                                            pendingUri = currentUri;
                                            currentUri = null;

                                            currentFilePath = externalPath;
                                            needsReload = true;
                                            openFileWithDialog(currentFilePath, null, false);
                                            handled = true;
                                        } else {
                                            k0.a_2 document = null;

                                            final String fileName = file.getName();
                                            String parentDir;
                                            if (file.getParent() != null) parentDir = file.getParent();
                                            else  parentDir = externalPath;

                                            parentDir = FileUtils.getStorageInfo(parentDir, 3, getApplicationContext());

                                            if(parentDir != null) {
                                                // The first character of the returned value is
                                                // dropped. An empty result means the file sits at
                                                // the root of the volume.
                                                if (!parentDir.isEmpty()) parentDir = parentDir.substring(1);
                                                final String rootUri;

                                                if(parentDir.isEmpty()) {
                                                    // With location "1234-ABCD", parentDir "Docs" and
                                                    // fileName "a.txt", Uri.encode turns ":Docs/a.txt"
                                                    // into "%3ADocs%2Fa.txt", so the id is
                                                    // "1234-ABCD%3ADocs%2Fa.txt".
                                                    rootUri = "content://com.android.externalstorage.documents/document/" + location
                                                            + Uri.encode(":" + fileName);
                                                } else {
                                                    rootUri = "content://com.android.externalstorage.documents/document/" + location
                                                            + Uri.encode(":" + parentDir + "/" + fileName);
                                                }

                                                document = k0.a_2.g(getApplicationContext(), Uri.parse(rootUri));
                                                if(document != null) {
                                                    if(!document.a()) document = null;
                                                }

                                                // If the direct document URI gives nothing, the
                                                // search starts again from the tree URI of the whole
                                                // volume. The slash removed above is put back so the
                                                // walk starts at the volume root.
                                                if(document == null) {
                                                    String rootPath = "content://com.android.externalstorage.documents/tree/" + location +
                                                            Uri.encode(":");
                                                    final k0.a_2 parentDocument = k0.a_2.h(getApplicationContext(), Uri.parse(rootPath));
                                                    if(parentDocument != null) {
                                                        if (parentDocument.a()) {
                                                            parentDir = "/" + parentDir;
                                                            document = findChildDocument(parentDir, parentDocument).f(fileName);
                                                        } else {
                                                            errorText = getString(R.string.msgInfoErrorPermissionDenied);
                                                        }
                                                    }
                                                }
                                            }

                                            if(document != null) {
                                                handled = true;
                                                currentFileUri = document.k();
                                                needsReload = true;
                                                openFileWithDialog(document.i(), currentFileUri,true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // On failure the toast is shown and the dialog is built again, so another
                    // entry can be picked. The current dialog is dismissed below either way.
                    if(!handled) {
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                        showRecentFiles();
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        super.attachBaseContext(newBase);

        // Preferences can only be read after super.attachBaseContext has set the base context.
        preferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        if(preferences.contains("language")) language = preferences.getString("language", FileUtils.getDefaultLanguage()); else language = FileUtils.getDefaultLanguage();
        // A saved or default language outside supportedLanguages falls back to "en".
        if(!Arrays.asList(supportedLanguages).contains(language)) language = "en";

        // The locale is overridden only when it differs from the default. Otherwise the system
        // configuration is left alone.
        if(language != null && !language.equals(FileUtils.getDefaultLanguage())) {
            final Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            // The country is the language code in upper case: "ru" gives ru_RU and "en" gives
            // en_EN.
            configuration.setLocale(new Locale(language, language.toUpperCase()));
            // applyOverrideConfiguration has to run before resources are first used, which is why
            // this happens here and not in onCreate.
            applyOverrideConfiguration(configuration);
        }
    }
}
