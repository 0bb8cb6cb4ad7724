package ru.nortazo.igorsoft.simpleeditorfree;

import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import encoding.EncodingDetector;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import app.editor.EditorScrollView;
import ui.ColorUtils;
import app.task.FileUtils;

import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;
import ru.nortazo.igorsoft.simpleeditorfree.openfile.OpenActivity;
import ru.nortazo.igorsoft.simpleeditorfree.settings.SettingsActivity;

/**
 * Main activity of the editor.
 */

public class MainActivity extends HostActivity implements NavigationView.OnNavigationItemSelectedListener,
        ComponentCallbacks2 {

    // Global variables
    private int orientation;
    public static final String defaultCodePage = "UTF-8";
    public static String codePage = defaultCodePage;
    public static boolean wrapText = true;	    // Wrap text, on by default
    static boolean readOnly;				    // Read-only mode
    public static boolean autodetectCodePage = true;        // Autodetect code page, on by default
    public static boolean hidePanels = false;
    static boolean showRecent = false;
    private static boolean saveMode = true;
    private static boolean additionalPanel = true;			// Additional panel, on by default

    /**
     * System access setting, passed on to the file browser and the settings
     */
    private static boolean initialized;

    private static boolean importRtf = true;			// Import text from RTF documents
    private static boolean importPdf = true;			// Import text from PDF

    private static boolean recentFileFlag = false;
    private static int padding = 20;

    private static int recentTextPosition = 0;
    private static String recentCodePage = "UTF-8";

    private static String defaultExtension = "";

    private boolean newVersion;

    public static int fontSize2;
    public static boolean hidePreview = false;
    public static boolean isBigFile = false;
    public static boolean keepScreenOn = false;
    public static boolean fastScroll = false;
    public static boolean selectLine = false;

    // Main objects
    SearchableEditText editor;

    public static String filePath = "";
    public static boolean busy = false;
    public static boolean exitPending = false;

    public static boolean fileChanged = false;
    private boolean exitRequested2;

    static String currentFilePath = "";

    static Uri currentUri;

    private String language;

    private NavigationView navigationView;
    private Menu navigationMenu;

    private byte[] cachedBytes;

    private int openMode = 0;

    final FastScroller.FastScrollListener fastScroller;

    final int initialDelay;

    private static final int REQ_CODE_OPEN = 19;
    private static final int REQ_CODE_SETTINGS = 29;

    boolean activityLaunched = false;
    boolean created = false;

    final String[] charsetNames;

    /**
     * Recent files: the entry strings and the matching file names, kept at the same indices
     */
    private final List<String> recentPaths;
    private final List<String> recentNames;

    final int requestCode;

    private boolean fileOpened;

    private boolean viewRecentFiles;

    boolean needsReload;

    BufferTask clearSavedBuffer;

    /**
     * Swaps the FastScrollView holding the editor for an EditorScrollView that loads text in
     * chunks. The new view takes the id R.id.vScroll, so a second call finds no FastScrollView and
     * does nothing.
     */
    final void wrapEditorInScrollView() {
        final View ob = findViewById(R.id.vScroll);
        if (ob instanceof FastScrollView) {
            final LinearLayout container = findViewById(R.id.containerScroll);
            final FastScrollView scrollTmp = (FastScrollView) ob;

            final HorizontalScrollView hScroll = findViewById(R.id.hScroll);

            if (hScroll != null) {
                // The editor has to leave its old parent before it goes into the new scroller,
                // because Android refuses to add a view that still has a parent.
                hScroll.removeView(editor);
                scrollTmp.removeView(hScroll);
            } else {
                scrollTmp.removeView(editor);
            }
            container.removeView(scrollTmp);

            final EditorScrollView scroller = new EditorScrollView(this);
            // After creation, the new scroller starts with chunk loading switched off.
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
                    if (scroller.isScrollAvailable() && !scroller.canScrollVertically(1)) {
                        // Scrolling is switched off before the next chunk is requested. Repeated
                        // scroll-end events at the bottom then cause only one load until scrolling
                        // is enabled again.
                        scroller.setScrollAvailable(false);
                        scroller.loadNextChunk();
                    }
                }
            });

            container.addView(scroller);
            editor.setReadOnlyMode();
            scroller.addView(editor);

            // When getStartIndexFile() is above 0, the view scrolls down by 30 times the font
            // size, e.g. size 16 gives 480. The scroll runs 250 ms after the views are added.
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

    private void styleMenuItem(NavigationView navigationView, int itemId, float scale, int typeface, int colorResourceId) {
        MenuItem item = navigationView.getMenu().findItem(itemId);
        final SpannableString s = new SpannableString(item.getTitle());
        int start = 0;
        int end = s.length();

        // A color is applied only for a resource id above 0. The style and size spans always cover
        // the whole title.
        if (colorResourceId > 0) {
            int backColor = ColorUtils.getColor(this, colorResourceId);
            s.setSpan(new ForegroundColorSpan(backColor), 0, s.length(), 0);
        }

        s.setSpan(new StyleSpan(typeface), start, end, 0);
        s.setSpan(new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
    }

    /**
     * Only records the file and marks it for reload; nothing is read here. The code page goes back
     * to the default, and the uri is cleared because the file is given by path.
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

    private void openFileBrowser(int mode) {
        Intent intent1 = new Intent(this, OpenActivity.class);
        openMode = mode;
        intent1.putExtra("mode", mode);
        intent1.putExtra("system_access", initialized);
        intent1.putExtra("current_CodePage", codePage);

        // These extra keys use underscores, while the settings activity gets "import rtf" with a
        // space. Each key must match what its receiver reads.
        intent1.putExtra("import_rtf", importRtf);
        intent1.putExtra("import_pdf", importPdf);

        intent1.putExtra("read_only", readOnly);
        intent1.putExtra("save_mode", saveMode);
        intent1.putExtra("extension default", defaultExtension);
        try {
            // activityLaunched becomes true only when the activity actually starts.
            startActivityForResult(intent1, REQ_CODE_OPEN);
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
        Intent intent2 = new Intent(this, SettingsActivity.class);

        //load current settings
        intent2.putExtra("language", language);
        intent2.putExtra("additional panel", additionalPanel);
        intent2.putExtra("hide panels", hidePanels);
        intent2.putExtra("indents", padding);
        intent2.putExtra("keep screen on", keepScreenOn);
        intent2.putExtra("wrap", wrapText);
        intent2.putExtra("fast scroll", fastScroll);
        intent2.putExtra("highlight line", selectLine);
        intent2.putExtra("read only", readOnly);
        intent2.putExtra("autodetect CP", autodetectCodePage);
        intent2.putExtra("hide preview", hidePreview);
        intent2.putExtra("system access", initialized);
        intent2.putExtra("recent list", showRecent);
        intent2.putExtra("view recent files list", viewRecentFiles);
        intent2.putExtra("save mode", saveMode);
        intent2.putExtra("extension default", defaultExtension);
        intent2.putExtra("open recent file", recentFileFlag);
        intent2.putExtra("import rtf", importRtf);
        intent2.putExtra("import pdf", importPdf);
        intent2.putExtra("new version", newVersion);

        try {
            startActivityForResult(intent2, REQ_CODE_SETTINGS);
            activityLaunched = true;
        } catch (ActivityNotFoundException e) {
            activityLaunched = false;
            e.printStackTrace();
        }
    }

    private void saveRecentList() {
        final Context context = getApplicationContext();
        final File file = new File(context.getFilesDir(), "recent");
        boolean created;
        if (!file.exists()) {
            try {
                // This local flag is separate from the created field.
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
                    // One line per entry: the entry string, a double quote, then the file name.
                    // The whole file is rewritten each time.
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
        // An empty file string adds nothing.
        if (!file.isEmpty()) {
            String entryName;

            if (uri == null) {
                File filePath = new File(file);
                String parent = filePath.getPath();
                String volumeId = FileUtils.convertStoragePath(parent, 1, getApplicationContext());

                // A path with no volume found is not added to the list.
                if (volumeId != null) {
                    String typeStorage = FileUtils.convertStoragePath(volumeId, 4, getApplicationContext());

                    // When no storage type comes back, "primary" is labeled external and any other
                    // volume removable.
                    if (typeStorage == null) {
                        if (volumeId.equals("primary")) {
                            typeStorage = getString(R.string.msgInfoTypeStorageExternal);
                        } else {
                            typeStorage = getString(R.string.msgInfoTypeStorageRemovable);
                        }
                    }
                    // Entry format is volume:type:path, and the file name is passed separately.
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
                         // A document id such as "primary:Documents/a.txt" splits into volume
                         // "primary" and the path mountPoint + "/Documents/a.txt". An id with no
                         // colon, or with more than one, gives an empty path.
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
                             path = FileUtils.getPath2(context, innerUri);
                         } else {
                             path = FileUtils.getPath2(context, uri);
                         }
                         if (path != null && !path.isEmpty()) {
                             File file1 = new File(path);
                             if (file1.exists()) {
                                 // obtain volume from the parent folder
                                 volume = FileUtils.convertStoragePath(file1.getParent(), 1, getApplicationContext());

                                 // When the parent folder is not recognized, the lookup is retried
                                 // with the parent of the canonical path, which follows links.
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
                 // Only entries with a known volume are stored. A readable path is saved as the
                 // path; otherwise the uri string is saved in its place.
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
                         if (file1.canRead()) {
                             entryName = volume + ":" + typeStorage + ":" + path;
                         } else {
                             entryName = volume + ":" + typeStorage + ":" + uri;
                         }
                     } else {
                         // Without a path, only a file whose volume equals the USB mount point is
                         // kept, with "USB" as its storage type. Other uris are dropped.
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
     * Puts an entry at the top of the recent list and writes the list out on every change.
     * recentPaths and recentNames must stay the same length, so both are always changed together.
     */
    private void addRecentEntry(String path, String name) {
        if(name.isEmpty()) {
            return;
        }
        /**
         * check if this file is already added to the list, if yes, remove it for further re-adding it at the top
         **/
        String list;
        // p stays equal to the size when no entry matches both path and name. Only an exact match
        // on both is moved to the top.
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

        // At most 10 entries are kept. With 10 already present, the one at index 9 is dropped
        // before the new entry goes to the top.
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
        String ext = FileUtils.getExtension(mFilePath, true);
        boolean flag = false;

        // Files imported as RTF or PDF skip code page detection, the preview and the neutral
        // button.
        if(ext.equals("rtf") && importRtf ||
                ext.equals("pdf") && importPdf) {
            flag = true;
        }

        final String fileName = new File(mFilePath).getName();

        // Keeps the code page from before detection. Cancel restores it, and it is the value
        // passed to the open listeners and the delayed task. MainActivity.codePage holds the
        // detected or chosen one.
        final String codePage = MainActivity.codePage;

        if(!flag &&	autodetectCodePage){
            final EncodingDetector mEncodingDetector = new EncodingDetector();
            String charset = mEncodingDetector.detectEncoding(mFilePath, uri, MainActivity.this);
            if(charset != null) {
                boolean charsetFound = false;
                int len = charsetNames.length;
                for(int j = 0; j < len; j++){
                    if(charsetNames[j].equalsIgnoreCase(charset)){
                        charsetFound = true;
                        break;
                    }
                }
                // A detected charset missing from charsetNames is replaced by the default after a
                // toast. A null result leaves the current code page unchanged.
                if(!charsetFound){
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorEncoding1) + " " + charset +
                            " " + getString(R.string.msgInfoErrorEncoding2), Toast.LENGTH_LONG).show();
                    charset = defaultCodePage;
                }
                MainActivity.codePage = charset;
            }
        }

        // Without the preview dialog, the file is opened 300 ms later on a Timer. The reload and
        // busy flags are cleared first.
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
                // TYPE_NULL keeps the soft keyboard from editing the shown name.
                fileName_.setInputType(InputType.TYPE_NULL);

                final AppCompatTextView previewText = view.findViewById(R.id.dialogFileOpenPreviewText);

                final AppCompatSpinner spinner = view.findViewById(R.id.dialogFileOpenCharsetSpinner);

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        R.layout.spinner_item, charsetNames);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // k counts from 1, so mIndex is the zero-based position of the current code page.
                // With no match, the first charset is selected.
                int mIndex = 0;
                int k = 1;
                for(String charset : charsetNames) {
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
                        // exitPending here means the preview box is checked. With it off, changing
                        // the charset only stores the choice.
                        MainActivity.codePage = charsetNames[position];
                        //Performs the action only if the preview is selected
                        if (exitPending) {
                            // check if we already have cached bytes
                            if (cachedBytes == null) {
                                // if not, read and cache the bytes
                                if (uri != null) {
                                    // The preview decodes only the first 4096 bytes, read once and
                                    // cached, then decoded again for each charset. A multibyte
                                    // character cut at the end may come out garbled.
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
                    // cachedBytes is a field, so it is cleared here to keep a previous file's
                    // bytes out of this preview.
                    cachedBytes = null; // reset cached bytes

                    final ScrollView previewScroll = view.findViewById(R.id.dialogFileOpenPreviewLayout);

                    final AppCompatCheckBox previewCheck = view.findViewById(R.id.dialogFileOpenPreviewCheckBox);
                    previewCheck.setVisibility(View.VISIBLE);

                    previewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            previewCheck.setChecked(isChecked);
                            exitPending = isChecked;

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
                    // Restores the last preview state. The listener runs only if this changes the
                    // box, so a true value loads and shows the preview at once.
                    previewCheck.setChecked(exitPending);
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
                                MainActivity.codePage = codePage;

                                currentFilePath = "";

                                // A file set through openFileFromPath is forgotten on cancel, so
                                // it is not reloaded later.
                                if (needsReload) {
                                    needsReload = false;
                                    filePath = "";
                                    currentUri = null;
                                }

                                // Focus returns to the editor only when it is editable and busy is
                                // not set.
                                if (!readOnly && !busy) {
                                    editor.requestFocus();
                                }
                            }
                        });

                // The neutral button appears only for a pending reload of a plain text file when
                // read-only mode is off.
                if (!flag && !readOnly) {
                    if (needsReload) {
                        builder.setNeutralButton(getText(R.string.dialogOpenFileBtnNeutral), new NeutralClickListener(this, fileName_, host, recent));
                    }
                }
                builder.show();
            }
        }
    }
}
