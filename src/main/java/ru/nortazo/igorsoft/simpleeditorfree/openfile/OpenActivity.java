/*
 * Lets the user browse device storage and either pick a file to open or pick a folder and name to
 * save into, then returns the choice to the calling activity in a result Intent. A root is the
 * primary external storage, a removable SD or USB volume found through StorageManager, or the
 * filesystem root when the caller allows system access. Plain paths are listed with java.io.File,
 * and granted volume trees are listed through DocumentFile and the Storage Access Framework. The
 * fields rootPath, currentPath and pathType carry the location between calls: onResume restores
 * them from preferences, loadRootListing settles a root and installs the list click handlers, and
 * listFiles or listDocuments rewrite currentPath on each call. Opening a file goes through
 * finishWithFile, which can detect an encoding and show a preview, while save mode goes through
 * showSaveDialog. When a volume lacks write access, a tree or access intent asks the user for it,
 * and onActivityResult persists the grant.
 */
package ru.nortazo.igorsoft.simpleeditorfree.openfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import base.HostActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import encoding.EncodingDetector;
import app.task.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.nortazo.igorsoft.simpleeditorfree.MainActivity;
import ru.nortazo.igorsoft.simpleeditorfree.R;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollListView;

/**
 * Implements PopupMenu.OnMenuItemClickListener so that the sort popup built in showMenuSort
 * delivers its choice to onMenuItemClick. The other popups in this class install their own
 * anonymous listeners.
 */
public class OpenActivity extends HostActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Each call to listFiles or listDocuments replaces this list's adapter, and loadRootListing
     * installs its click and long-click handlers.
     */
    private FastScrollListView fileListView;

    /**
     * Shows the current folder relative to the root; showPathMenu splits this text on '/' to build
     * its jump menu, so the text format and the menu are coupled.
     */
    private AppCompatTextView curDirView;

    /**
     * Backed by the "app_fm_settings" file, which holds the root, current path, path type, sort
     * settings and extension filter between launches.
     */
    private SharedPreferences prefs;

    /**
     * The four sort flags are meant to have exactly one set: onMenuItemClick sets one and clears
     * the rest, and onResume falls back to name when none is set.
     */
    private boolean sortByName;

    private boolean sortByExtension;

    private boolean sortByDate;

    private boolean sortByLength;

    /**
     * Read from the "save_mode" extra; listFiles and listDocuments add file rows only when mode is
     * 0 or this flag is set, so other save launches show folders alone.
     */
    private boolean saveMode;

    /**
     * Starts from the "current_CodePage" extra and may be null. It is then replaced by encoding
     * detection or by a spinner choice, and it is returned in EXTRA_CHARSET.
     */
    private String charset;

    /**
     * Read from the "extension default" extra; showSaveDialog uses it to prefill the extension box
     * unless a file picked in the list supplies one.
     */
    private String defaultExtension;

    /**
     * With importRtf or importPdf set, files with that extension skip encoding detection and the
     * preview in finishWithFile.
     */
    private boolean importRtf;

    private boolean importPdf;

    /**
     * In open mode a read-only launch skips the free-memory check and hides the preview dialog's
     * neutral button, which would return a read-only result.
     */
    private boolean readOnly;

    /**
     * Holds the options menu from onCreateOptionsMenu, because onMenuOpened clears and refills it
     * on every opening.
     */
    private Menu menu;

    /**
     * onActivityResult tells the two requests apart: storage access comes from the create-folder
     * flow and reopens that dialog after a grant, while tree access comes from delete, rename and
     * removable-root selection.
     */
    private final int REQUEST_STORAGE_ACCESS = 1030;
    private final int REQUEST_TREE_ACCESS = 1040;

    /**
     * Preference keys; reads and writes must use the same strings. KEY_LANGUAGE is read from the
     * "app_settings" file in attachBaseContext, not from prefs.
     */
    final String KEY_TOP_DIR = "top-level directory";
    final String KEY_NEXT_DIR = "next level directory";
    final String KEY_PATH_TYPE = "type of path";
    final String KEY_LANGUAGE = "language";
    final String KEY_SORT_DIRECTION = "sort direction";
    final String KEY_SORT_NAME = "sort to name";
    final String KEY_SORT_EXTENSION = "sort to extension";
    final String KEY_SORT_DATE = "sort to date";
    final String KEY_SORT_LENGTH = "sort to length";
    final String KEY_FILTER_EXTENSION = "filter file extension";

    /**
     * Holds "/" for the system root, an absolute directory path, or a tree Uri string for SAF
     * access. An empty value marks a first launch for loadRootListing.
     */
    private String rootPath = "";

    /**
     * Holds the folder being shown, as a path or a document Uri string; listFiles and
     * listDocuments overwrite it, so code that reads it after a listing sees the new folder.
     */
    private String currentPath = "";

    /**
     * The title switch in loadRootListing maps 1 to the system root, 2 to external storage, 3 to
     * the removable SD card and 4 to a USB device. A value above 2 makes loadRootListing re-detect
     * removable paths.
     */
    private int pathType = 2;

    // возврат выбоа файла
    final String EXTRA_FILENAME = "ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_FILENAME";
    /**
     * Keys of the result Intent; the caller must read the same names. EXTRA_READ_ONLY is set only
     * on results produced from finishWithFile.
     */
    final String EXTRA_CHARSET = "ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_CP";
    final String EXTRA_READ_ONLY = "ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_READ_ONLY";

    /**
     * Read from the "mode" extra. 0 opens a file; any other value saves, with 1 titling the screen
     * "save" and other values "save as".
     */
    private int mode = 0;   // режим запуска file manager

    /**
     * Comes from the "system_access" extra; it enables "/" as a root in loadRootListing,
     * needsStorageAccess and the storage menu.
     */
    private boolean systemAccess = false;   // разрешён доступ к сист. разделу

    /**
     * Built by the save dialog's OK handler into a full path or document Uri before it is
     * returned.
     */
    private String selectedFileName = "";   // выбранное имя файла

    /**
     * Toggled by a long press on the sort button and persisted under KEY_SORT_DIRECTION; it is
     * passed to every comparator.
     */
    private boolean sortAscending = true;

    /**
     * "" means no filter, a single space means files without an extension, and any other text
     * matches extensions without regard to case.
     */
    private String filterExtension = "";

    // SD-Card
    private String sdCardPath = "";

    // USB
    private String usbPath = "";

    // Uri, переданный в диалог запроса доступа к носителю
    private Uri pendingStorageUri = null;

    // признак блокировки обработки нажатий на элементах списка
    private boolean itemClickBlocked = false;

    // буфер для предпросмотра в диалоге открытия файла
    private byte[] previewBytes = null;

    // поддерживаемые кодировки
    private final String[] charsets = {"Big5", "EUC-KR", "GB18030", "IBM037",
                                "IBM273", "IBM280", "IBM284", "IBM285", "IBM297",
                                "IBM424", "IBM437", "IBM855", "IBM857", "IBM860",
                                "IBM863", "IBM866", "ISO-2022-JP", "ISO-8859-1",
                                "ISO-8859-2", "ISO-8859-5", "KOI8-R", "KOI8-U",
                                "Shift_JIS", "US-ASCII", "UTF-16", "UTF-16BE",
                                "UTF-16LE", "UTF-8", "windows-1250", "windows-1251",
                                "windows-1252", "windows-1254", "windows-1255"};

    /**
     * Filled in attachBaseContext from stored settings or the device language, limited to
     * supportedLanguages.
     */
    String language = "";

    // here we have to list all languages, which the app supports
    final String[] supportedLanguages = { "ru", "en", "de", "fr", "es", "pt", "it" };

    // имя файла, выбранного в режиме сохранения
    private String importFileName = "";

    /**
     * возвращает список системных разделов
     * в папках/файлах root-раздела
     * @return список
     */
    private File[] getSystemRootDirs() {

        // Known top-level directories of the system partition, used by listFiles when "/" itself
        // cannot be listed; only entries that exist and are directories are kept.
        String[] dirs = { "/acct", "/apex", "/cache", "/carrier", "/config",
                          "/data", "/data_mirror", "/debug_ramdisk", "/dev", "/efs",
                          "/keydata", "/keyrefuge", "/linkerconfig", "/lost+found",
                          "/metadata", "/mnt", "/odm", "/odm_dlkm", "/oem",
                          "/omr", "/optics", "/prism", "/postinstall", "/proc",
                          "/product", "/res", "/root", "/sbin", "/second_stage_resources",
                          "/storage", "/sys", "/system", "/system_dlkm", "/system_ext",
                          "/var", "/vendor", "/vendor_dlkm" };

        // Known top-level files, kept when they exist at all, whatever their type.
        String[] files = { "audit_filter_table", "/bugreports", "/d", "/dpolicy_system",
                           "/charger", "/default.prop", "/file_contexts.bin",
                           "/fstab.goldfish", "/fstab.ranchu", "/fstab.ranchu.early",
                           "/fstab.ranchu-encrypt", "/fstab.ranchu-noencrypt", "/init",
                           "/init.environ.rc", "/init.container.rc", "/init.goldfish.rc",
                           "/init.ranchu-encrypt.rc", "/init.ranchu-noencrypt.rc", "/init.ranchu.rc",
                           "/init.rc", "/init.usb.configfs.rc", "/init.usb.rc",
                           "/init.zygote32.rc", "/init.zygote32_64.rc", "/init.zygote64_32.rc",
                           "/publiccert.pem", "/property_contexts", "/seapp_contexts",
                           "/selinux_version", "/sepolicy", "/sepolicy_version",
                           "/service_contexts", "/ueventd.goldfish.rc", "/ueventd.ranchu.rc",
                           "/ueventd.rc"};

        List<File> list = new ArrayList<>();

        for (String dirName : dirs) {

            File dir = new File(dirName);

            if (dir.exists() && dir.isDirectory()) {

                list.add(dir);
            }
        }

        for (String fileName : files) {

            File file = new File(fileName);

            if (file.exists()) {

                list.add(file);
            }
        }

        int count = list.size();

        // Returns null rather than an empty array when none of the names exist.
        return count > 0 ? list.toArray(new File[count]) : null;
    }

    /**
     * возвращает список подключённых съёмных носителей в виде "тип\"путь"
     * @return список
     */
    private List<String> getRemovableVolumePaths() {

        // Each entry has the form type + '"' + path, for example SD"/storage/ABCD-1234;
        // detectStorageRoots splits entries on the double quote.
        List<String> list = new ArrayList<>();

        StorageManager sm = (StorageManager)getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

        // Without a storage service the list stays empty, which detectStorageRoots treats as no
        // removable media.
        if (sm == null) return list;

        List<StorageVolume> volumes = sm.getStorageVolumes();

        if (volumes.isEmpty()) return list;

        try {
            // The path accessor is looked up by reflection: up to API 29 getPath returns a String,
            // later getDirectory returns a File. When FileUtils.hasMethods reports the pair
            // missing, the list comes back empty and nothing throws.
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");

            if (Build.VERSION.SDK_INT <= 29) {

                if (!FileUtils.hasMethods(volumeClass, new String[]{"getpath", "getid"})) return list;
            }
            else if (!FileUtils.hasMethods(volumeClass, new String[]{"getdirectory", "getid"})) return list;

            Method getPath;

            if (Build.VERSION.SDK_INT <= 29) {

                getPath = volumeClass.getMethod("getPath");
            }
            else getPath = volumeClass.getMethod("getDirectory");

            Method getId = volumeClass.getMethod("getId");

            // Only removable volumes are reported; the primary storage is handled elsewhere
            // through Environment.
            for (StorageVolume volume : volumes) {

                if (volume.isRemovable()) {

                    // путь до раздела на носителе
                    String rootPath;

                    if (Build.VERSION.SDK_INT <= 29) {

                        rootPath = (String)getPath.invoke(volume);
                    }
                    else {
                        Object object = getPath.invoke(volume);

                        // getDirectory returns a File or null, so it is converted to a path string
                        // to match the older branch.
                        rootPath = object != null ? ((File)object).getPath() : null;
                    }

                    // A volume without a path cannot be listed, so it produces no entry.
                    if (rootPath == null || rootPath.isEmpty()) continue;

                    String volumeId = (String)getId.invoke(volume);
                    String token;

                    // With a volume id the type prefix comes from FileUtils.getStorageType.
                    // Without one, a description containing "SD" in any case is tagged SD, and any
                    // other description is tagged USB.
                    if (volumeId != null && !volumeId.isEmpty()) {

                        token = FileUtils.getStorageType(volumeId) + "\"" + rootPath;
                    }
                    else {
                        String description = volume.getDescription(getApplicationContext());

                        if (description.isEmpty()) continue;

                        token = description.toUpperCase().contains("SD") ?
                                "SD" + "\"" + rootPath : "USB" + "\"" + rootPath;
                    }

                    list.add(token);
                }
            }
        }
        catch (Throwable e) {
            // Any Throwable, reflection failures included, is shown as a toast, and the entries
            // collected before the failure are still returned.
            String exception = e.toString();
            Toast.makeText(getApplicationContext(), "Exception: " + exception, Toast.LENGTH_LONG).show();
        }

        return list;
    }

    /**
     * получение Uri из UriPermission
     * @param pathSegment   часть пути, по которой осуществляется фильтрация
     * @return              Uri из списка постоянных UriPermission
     */
    private Uri findPersistedUri(String pathSegment) {

        // Walks every persisted grant and keeps the last one that has write permission and whose
        // decoded path contains the segment. The test is a substring match, so a volume id such as
        // ABCD-1234 matches a grant whose path contains that id anywhere. Returns null when no
        // grant matches.
        List<UriPermission> list = getApplicationContext().getContentResolver().getPersistedUriPermissions();
        Uri uri = null;

        if (!list.isEmpty()) {

            Uri permissionUri;

            for (UriPermission uriPermission : list) {

                permissionUri = uriPermission.getUri();

                String permissionPath = permissionUri.getPath();

                if (permissionPath != null && permissionPath.contains(pathSegment) &&
                    uriPermission.isWritePermission()) uri = permissionUri;
            }
        }

        return uri;
    }

    /**
     * подготовка имени файла
     * @param fileName имя создаваемого файла
     * @return подготовленное имя файла
     */
    private String sanitizeFileName(String fileName) {

        // Removes line breaks, then replaces each of these seven characters with '_', so
        // "a/b?.txt" becomes "a_b_.txt". Other characters are kept.
        final String[] symbols = {"*", "?", "|", "<", ">", "/", "\\"};

        String result = fileName.replace("\n", "");

        int length = symbols.length;

        for (int i = 0; i < length; i++) {

            result = result.replace(symbols[i], "_");
        }

        return result;
    }


    /**
     * вывод сообщения, если доступ запрещён
     */
    private void showAccessDeniedDialog() {

        // The dialog cannot be cancelled and has only a close button; nothing is retried after it.
        new AlertDialog.Builder(this).
            setTitle(R.string.dialogTitleAttention).
            setMessage(R.string.dialogFolderAccessWrongMsg).
            setCancelable(false).
            setPositiveButton(R.string.dialogBtnClose, null).
            show();
    }

    /**
     * проверка подключения хранилища
     * @return признак подключения
     */
    private boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        // A read-only mount also counts as mounted, so the external storage item stays in the menu
        // when it cannot be written.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * проверка недоступности пути
     * @param path  путь
     * @return      true, если путь недоступен
     */
    private boolean needsStorageAccess(String path) {

        // Returns true when the saved location cannot be reused and loadRootListing must pick a
        // new root. For the "/" root it also sets pathType to 1 and resets currentPath to "/" when
        // the saved path is unreadable; without systemAccess that root always needs replacing.
        boolean result = true;

        if (rootPath.equals("/")) {
            // корень файловой системы
            if (systemAccess) {

                pathType = 1;
                currentPath = new File(path).canRead() ? path : "/";
                result = false;
            }
        }
        else if (DocumentsContract.isTreeUri(Uri.parse(rootPath))) {
            // распределённый доступ
            String docId = Uri.parse(rootPath).getLastPathSegment();

            // A document id for "primary" counts as mounted. Otherwise the text before the last
            // colon is the volume id: a non-null state from FileUtils.convertStoragePath is
            // compared with MEDIA_MOUNTED, and a null state falls back to the connected USB
            // device's mount point.
            boolean mounted = false;

            if (docId != null) {

                if (docId.contains("primary")) {
                    // внутренний накопитель
                    mounted = true;
                }
                else {
                    // внешний накопитель
                    int pos = docId.lastIndexOf(":");

                    // pos > 0 skips ids that have no colon or that start with one, which would
                    // give an empty volume id.
                    if (pos > 0) {

                        docId = docId.substring(0, pos);

                        String state = FileUtils.convertStoragePath(docId, 5, getApplicationContext());

                        if (state != null) {
                            // съёмный носитель

                            mounted = state.equals(Environment.MEDIA_MOUNTED);
                        }
                        else if (!FileUtils.getUsbDeviceName(this).isEmpty() &&
                                    docId.equals(FileUtils.getUsbMountPoint(false)))
                        {
                            // USB-OTG

                            mounted = true;
                        }
                    }
                }
            }

            // A mounted tree counts as reachable only when walking the relative path from the tree
            // root reaches exactly that folder. The walk's resulting Uri is reduced to a relative
            // path the same way, and the two strings are compared. A deleted or renamed folder
            // stops the walk short, so it is reported as needing access.
            if (mounted) {

                DocumentFile rootDocFile = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(rootPath));

                boolean exactPath = false;

                String decodedRootPath = Uri.decode(rootPath);

                String decodedPath = Uri.decode(path);

                String relativePath = decodedPath.replace(decodedRootPath, "");

                // An empty relative path means the current folder is the tree root itself, which
                // is reachable by definition.
                if (!relativePath.isEmpty()) {

                    relativePath = "/" + relativePath;

                    String documentUri = findDocumentByPath(relativePath, rootDocFile).getUri().toString();

                    String documentPath = Uri.decode(documentUri).replace(decodedRootPath, "");


                    if (!documentPath.isEmpty()) {

                        documentPath = "/" + documentPath;

                        exactPath = documentPath.equals(relativePath);
                    }
                }
                else exactPath = true;

                result = !exactPath;
            }
        }
        else result = !new File(path).canRead();

        return result;
    }

    /**
     * создание каталога
     */
    private void showCreateFolderDialog() {

        AlertDialog.Builder builder;

        // Folders are never created under the system root, even with systemAccess.
        if (rootPath.equals("/")) {

            Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();

            return;
        }

        // isWritableDirectory probes with a temporary file and reports every document Uri as not
        // writable, so document folders always go to the SAF branch.
        if (isWritableDirectory(currentPath)) {
            // текущий каталог доступен на запись

            builder = new AlertDialog.Builder(this);

            final LinearLayout mainLayout = new LinearLayout(this);

            final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

            mainLayout.setLayoutParams(lParams);
            mainLayout.setPadding(10, 0, 10, 0);

            // Built in code rather than from a layout; the shared LayoutParams make the box fill
            // the width.
            final AppCompatEditText input = new AppCompatEditText(this);

            input.setLayoutParams(lParams);
            input.setSingleLine();
            input.setTextColor(ContextCompat.getColor(this, R.color.ItemDialog));
            input.setHint(R.string.dialogCreateFolderHint);
            input.setHintTextColor(ContextCompat.getColor(this, R.color.DisableItemMenu));

            input.requestFocus();

            mainLayout.addView(input);

            builder.setTitle(getText(R.string.dialogCreateFolderTitle));
            builder.setCancelable(false);
            builder.setView(mainLayout);
            builder.setPositiveButton(getText(R.string.dialogCreateFolderBtnPos), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    FileUtils.hideKeyboard(input, OpenActivity.this);

                    String folderName = "";

                    if (input.getText() != null) folderName = input.getText().toString();

                    if (!folderName.isEmpty()) {

                        // Only one level is created. A name that already exists is silently
                        // ignored, and a successful mkdir moves into the new folder.
                        folderName = sanitizeFileName(folderName);

                        String newPath = currentPath + "/" + folderName;

                        File folder = new File(newPath);

                        if (!folder.exists()) {

                            if (folder.mkdir()) {

                                currentPath = newPath;

                                listFiles(currentPath);
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton(getText(R.string.dialogCreateFolderBtnNeg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    FileUtils.hideKeyboard(input, OpenActivity.this);
                }
            });

            builder.show();
        }
        else {
            // используем SAF

            StorageVolume volume = null;
            // Holds the id used to look up a persisted grant: "primary" or a volume UUID for plain
            // paths, or the text before the first colon of the document id for document Uris.
            String volumeId = null;

            // The current folder is matched to a StorageVolume in one of two ways: a plain path is
            // passed to getStorageVolume, and a document Uri's volume id is compared with each
            // volume's UUID.
            Uri selectedUri = Uri.parse(currentPath);
            // получение StorageVolume
            StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);

            if (sm != null) {

                if (!DocumentFile.isDocumentUri(getApplicationContext(), selectedUri)) {
                    // File Uri

                    volume = sm.getStorageVolume(new File(currentPath));

                    // The primary volume has no UUID; its documents go under the id "primary".
                    if (volume != null) volumeId = volume.isPrimary() ? "primary" : volume.getUuid();
                }
                else {
                    // Document Uri

                    String lastPath = selectedUri.getLastPathSegment();

                    if (lastPath != null) {

                        String[] array = lastPath.split(":");

                        if (array.length > 0) {

                            volumeId = array[0];

                            List<StorageVolume> volumes = sm.getStorageVolumes();

                            if (!volumes.isEmpty()) {

                                for (StorageVolume volumeEntry : volumes) {

                                    // UUID для доступа через SAF-дерево
                                    String uuid = volumeEntry.getUuid();

                                    if (uuid != null && uuid.equals(volumeId)) volume = volumeEntry;
                                }
                            }
                        }
                    }
                }
            }

            // With a known volume, an existing grant leads straight to the document folder dialog.
            // Otherwise access is requested: from API 28 through requestTreeAccess with a document
            // Uri for the volume root, before that through createAccessIntent. Both use
            // REQUEST_STORAGE_ACCESS, whose result reopens this dialog once the grant is stored.
            if (volume != null) {
                // том найден

                // получение сохранённого ранее Uri
                Uri uri = findPersistedUri(volumeId);

                if (uri != null) {
                    // доступ разрешён ранее

                    showCreateDocumentFolderDialog(uri);
                }
                else {
                    // разрешение доступа

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // формирование URI на основе идентификатора тома
                        pendingStorageUri = Uri.parse("content://com.android.externalstorage.documents/document/" + volumeId + Uri.encode(":"));

                        // pendingStorageUri is kept so that onActivityResult can check that the
                        // user chose the root of this same volume.
                        requestTreeAccess(pendingStorageUri, REQUEST_STORAGE_ACCESS);
                    }
                    else {
                        Intent intent = volume.createAccessIntent(null);

                        if (intent != null) {

                            try { startActivityForResult(intent, REQUEST_STORAGE_ACCESS); }
                            catch (ActivityNotFoundException e) { e.printStackTrace(); }
                        }
                        else Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // том не найден

                boolean result = false;

                // Without a StorageVolume, only a USB-OTG device can still be used, and only when
                // rootPath contains its mount id followed by an encoded colon ("%3A") and a grant
                // for that id has been persisted.
                if (!FileUtils.getUsbDeviceName(getApplicationContext()).isEmpty()) {

                    final String usbUuid = FileUtils.getUsbMountPoint(false);

                    if (!usbUuid.isEmpty()) {
                        // USB-OTG, ищем сохранённый Uri

                        if (rootPath.contains("/" + usbUuid + "%3A")) {

                            Uri uri = findPersistedUri(usbUuid);

                            if (uri != null) {

                                showCreateDocumentFolderDialog(uri);

                                result = true;
                            }
                        }
                    }
                }

                if (!result) Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * возвращает статус носителя
     * @param folderPath    имя каталога
     * @return              статус носителя
     */
    private String getRemovableVolumeState(String folderPath) {

        // Returns "removable" when a removable, mounted volume has a UUID that occurs inside
        // folderPath, otherwise "". Callers test only for emptiness.
        String volumeState = "";

        StorageManager sm = (StorageManager)getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

        if (sm != null) {

            List<StorageVolume> volumes = sm.getStorageVolumes();

            if (!volumes.isEmpty()) {

                for (StorageVolume volume : volumes) {

                    if (volume.isRemovable()) {

                        String volumeUuid = volume.getUuid(); /* UUID для доступа через SAF-дерево */

                        if (volumeUuid != null && folderPath.contains(volumeUuid)) {

                            if (volume.getState().equals(Environment.MEDIA_MOUNTED)) volumeState = "removable";
                        }
                    }
                }
            }
        }

        return volumeState;
    }

    /**
     * диалог сохранения файла
     */
    private void showSaveDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Saving is refused under the system root, matching showCreateFolderDialog.
        if (rootPath.equals("/")) {

            Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();

            return;
        }

        final View dialog = getLayoutInflater().inflate(R.layout.dialog_file_save, null, false);

        final AppCompatEditText inputFileName = dialog.findViewById(R.id.dialogFileSaveFileName);
        final AppCompatEditText inputFileExtension = dialog.findViewById(R.id.dialogFileSaveFileExtension);

        String defaultFileName = "";
        String defaultFileExtension = "";

        // The default extension only prefills the box; a file picked in the list overrides it
        // through importFileName.
        if (!defaultExtension.isEmpty()) defaultFileExtension = defaultExtension;

        // The picked name is split at its extension. If FileUtils.getExtension returns "txt" for
        // "notes.txt", lastIndexOf gives 6 and substring(0, 5) drops the dot, leaving "notes". A
        // name that is nothing but its extension gives pos 0 and leaves the name box empty.
        if (!importFileName.isEmpty()) {
            // имя выбранного в списке файла

            defaultFileExtension = FileUtils.getExtension(importFileName, false);

            if (defaultFileExtension.isEmpty()) defaultFileName = importFileName;
            else {
                int pos = importFileName.lastIndexOf(defaultFileExtension);

                if (pos > 0) defaultFileName = importFileName.substring(0, pos - 1);
            }
        }

        inputFileName.setText(defaultFileName);
        inputFileName.requestFocus();
        inputFileExtension.setText(defaultFileExtension);

        // спинер для выбора кодировки
        AppCompatSpinner charsetSpinner = dialog.findViewById(R.id.dialogFileSaveCharsetSpinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, charsets);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        charsetSpinner.setAdapter(adapter);

        // Finds the exact, case-sensitive index of charset in charsets. A missing or null charset
        // selects index 0, the first entry.
        int i = 0;
        boolean found = false;

        for (String selectedCharset : charsets) {

            if (selectedCharset.equals(charset)) {

                found = true;

                break;
            }

            i++;
        }

        if (!found) i = -1;

        charsetSpinner.setSelection(i < 0 ? 0 : i);

        // Each spinner change writes straight into charset, which the OK handler returns.
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                charset = charsets[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }

        });

        builder.setTitle(getText(R.string.dialogInputFileNameTitle));
        builder.setView(dialog);
        builder.setCancelable(false);
        // Builds the full target from the sanitized name plus "." and the extension when one is
        // given. For a plain folder it becomes currentPath + "/" + name. For a document folder the
        // name is Uri-encoded and appended: at the tree root, whose Uri already ends in an encoded
        // colon, "a.txt" is added as is, while deeper folders get "%2Fa.txt". The result goes back
        // with RESULT_OK.
        builder.setPositiveButton(getText(R.string.dialogInputFileNameBtnPos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                selectedFileName = "";

                Editable editable = inputFileName.getText();

                if (editable != null) selectedFileName = inputFileName.getText().toString();

                FileUtils.hideKeyboard(inputFileName, OpenActivity.this);

                if (!selectedFileName.isEmpty()) {

                    // отфильтрованное имя файла
                    selectedFileName = sanitizeFileName(selectedFileName);

                    String selectedExtension = "";

                    Editable extensionEditable = inputFileExtension.getText();

                    if (extensionEditable != null) selectedExtension = inputFileExtension.getText().toString();

                    // An empty extension box leaves the name without a dot.
                    if (!selectedExtension.isEmpty()) selectedFileName += "." + selectedExtension; // полное имя файла

                    if (!selectedFileName.isEmpty()) {

                        if (!DocumentFile.isDocumentUri(getApplicationContext(), Uri.parse(currentPath))) {
                            // File Uri

                            selectedFileName = currentPath + "/" + selectedFileName;
                        }
                        else {
                            // Document Uri

                            if (currentPath.equals(rootPath)) selectedFileName = currentPath + Uri.encode(selectedFileName);
                            else selectedFileName = currentPath + Uri.encode("/" + selectedFileName);
                        }
                    }

                    // закрытие активности
                    Intent resultIntent = new Intent();

                    resultIntent.putExtra(EXTRA_FILENAME, selectedFileName);    /* выбранное имя файла */
                    resultIntent.putExtra(EXTRA_CHARSET, charset);              /* текущая кодировка */

                    setResult(Activity.RESULT_OK, resultIntent);

                    finish();
                }
                else importFileName = "";
            }
        });
        builder.setNegativeButton(getText(R.string.dialogInputFileNameBtnNeg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                FileUtils.hideKeyboard(inputFileName, OpenActivity.this);
                importFileName = "";
            }
        });
        builder.show();
    }

    /**
     * открытие каталога/файла
     * @param childName наименование дочернего узла
     */
    private void openChildEntry(String childName) {

        String path;
        File entry;
        Toast toast;

        // For "..", the parent is currentPath cut at its last '/'. A slash at index 0, as in
        // "/storage", gives "/" instead.
        if (childName.equals("..")) {

            int position = currentPath.lastIndexOf('/');

            if (position > 0) path = currentPath.substring(0, position);
            else path = "/";
        }
        else {

            // At "/" no extra slash is inserted, so the child becomes "/name" instead of "//name".
            if (currentPath.equals("/")) path = currentPath + childName;
            else path = currentPath + "/" + childName;
        }

        entry = new File(path);

        if (entry.canRead()) {

            if (entry.isDirectory()) {

                // Going up recomputes the parent from currentPath but falls back to rootPath
                // rather than "/" when the slash is at index 0, so the walk stops at the chosen
                // root.
                if (!childName.equals("..")) {

                    listFiles(path);
                }
                else {
                    // возврат на уровень выше

                    int position = currentPath.lastIndexOf('/');

                    if (position > 0) path = currentPath.substring(0, position);
                    else path = rootPath;

                    listFiles(path);
                }
            }
            else if (entry.isFile()) {

                // In open mode a read-only request is returned without a size check, while an
                // editing request must fit in the heap still available.
                if (mode == 0) {
                    // режим просмотра/редактирования файла

                    if (readOnly) {
                        // режим просмотра

                        finishWithFile(entry.toString());
                    }
                    else {
                        // режим редактирования

                        Runtime runtime = Runtime.getRuntime();

                        // Free heap is maxMemory minus the used part (totalMemory - freeMemory).
                        // With max 256 MB, total 100 MB and free 20 MB, used is 80 MB and 176 MB
                        // remain, so a 200 MB file is refused with a toast.
                        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                        long freeMemory = runtime.maxMemory() - usedMemory;

                        if (entry.length() < freeMemory) finishWithFile(entry.toString());
                        else {

                            toast = Toast.makeText(getApplicationContext(), R.string.msgOutOfMemory, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                else {
                    // режим диалога сохранения файла

                    // сохраняем имя файла
                    importFileName = entry.toString();

                    // Keeps only the last path element, which showSaveDialog then splits into name
                    // and extension.
                    int pos = importFileName.lastIndexOf('/');

                    if (pos >= 0) importFileName = importFileName.substring(pos + 1);

                    showSaveDialog();
                }
            }
        }
        else {
            // обработка ошибок чтения

            if (path.equals("/") && rootPath.equals("/")) listFiles(rootPath);
            else {

                // The message says folder or file depending on the entry type; the list is not
                // changed.
                if (entry.isDirectory()) {

                    toast = Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFolder) + " " + childName + " " +
                            getText(R.string.msgInfoNotAvailable1), Toast.LENGTH_LONG);
                }
                else {

                    toast = Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFile) + " " + childName + " " +
                            getText(R.string.msgInfoNotAvailable2), Toast.LENGTH_LONG);
                }

                toast.show();
            }
        }
    }

    /**
     * меню перехода по сегментам текущего пути
     * @param view элемент, к которому привязывается меню
     */
    private void showPathMenu(View view) {

        // A display path such as "/Docs/Work" splits into "", "Docs" and "Work". The menu gets "/"
        // with order 1 and then each non-empty segment with orders 2 and 3. Because items are
        // added in order, an item's order also equals its index + 1.
        String[] segments = curDirView.getText().toString().split("/");

        if (segments.length > 0) {

            final PopupMenu pathMenu = new PopupMenu(this, view, Gravity.START);

            pathMenu.getMenu().add(0, 0, 1, "/");

            int order = 2;

            for (String segment : segments) {

                if (!segment.isEmpty()) {

                    pathMenu.getMenu().add(0, 0, order, segment);

                    order++;
                }
            }

            // Rebuilds the path up to the tapped item from the first itemOrder titles. Tapping
            // "Work" (order 3) gives "/" + "Docs/" + "Work/", and the trailing slash is then cut,
            // leaving "/Docs/Work". Tapping "/" leaves "/".
            pathMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Menu segmentMenu = pathMenu.getMenu();

                    int itemOrder = menuItem.getOrder();

                    StringBuilder builder = new StringBuilder();

                    // собираем путь до выбранного сегмента
                    for (int i = 0; i < itemOrder; i++) {

                        MenuItem segmentItem = segmentMenu.getItem(i);

                        if (segmentItem.getTitle() != null) builder.append(segmentItem.getTitle().toString());

                        if (i > 0) builder.append("/");
                    }

                    String selectedPath = builder.toString();

                    if (!selectedPath.equals("/")) selectedPath = selectedPath.substring(0, selectedPath.length() - 1);

                    if (!selectedPath.isEmpty()) {

                        String newPath;

                        // The text is turned back into a real location. "/" means rootPath. A
                        // document folder drops the leading slash and encodes the other slashes as
                        // "%2F" before appending to the tree root Uri. The system root drops the
                        // leading slash because rootPath "/" already ends with one. Other roots
                        // append the text as it is.
                        if (selectedPath.equals("/")) newPath = rootPath;
                        else {

                            if (DocumentFile.isDocumentUri(getApplicationContext(), Uri.parse(currentPath))) {

                                selectedPath = selectedPath.substring(1).replace("/", "%2F");
                            }
                            else if (pathType == 1) selectedPath = selectedPath.substring(1);

                            newPath = rootPath + selectedPath;
                        }

                        // Listing is skipped when the tapped segment is the folder already shown.
                        if (!newPath.equals(currentPath)) {

                            currentPath = newPath;

                            if (DocumentFile.isDocumentUri(getApplicationContext(), Uri.parse(currentPath))) listDocuments(Uri.parse(currentPath));
                            else listFiles(currentPath);
                        }
                    }

                    return true;
                }
            });

            pathMenu.show();
        }
    }

    /**
     * открытие документа
     * @param childName наименование дочернего узла
     * @param documentUri Uri документа
     */
    private void openChildDocument(String childName, Uri documentUri) {

        Toast toast;

        // The tree document serves only as a non-null check. When the current folder lies below
        // the root, the folder is found again by walking the decoded relative path from the tree
        // root.
        DocumentFile entry = DocumentFile.fromTreeUri(getApplicationContext(), documentUri);  // получение файла документа

        if (entry != null) {

            String decodedRootPath = Uri.decode(rootPath);
            String decodedCurrentPath = Uri.decode(currentPath);

            String folderPath = "";

            String relativePath = decodedCurrentPath.replace(decodedRootPath, "");

            if (!relativePath.isEmpty()) {

                relativePath = "/" + relativePath;

                // For "..", the last segment is dropped: "/Docs/Work" becomes "/Docs", and "/Docs"
                // gives position 0 and leaves folderPath empty, so the walk returns the tree root.
                if (childName.equals("..")) {
                    // возврат на уровень выше

                    int position = relativePath.lastIndexOf('/');

                    if (position > 0) folderPath = relativePath.substring(0, position);
                }
                else folderPath = relativePath;

                entry = findDocumentByPath(folderPath, DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(rootPath)));
            }

            // For a real child the entry becomes the named child of that folder, or null when no
            // such name exists. In that case the method ends with no message.
            if (!childName.equals("..")) entry = entry.findFile(childName);
        }

        if (entry != null && entry.canRead()) {

            // A readable folder is listed through listDocuments, which also sets currentPath to
            // its Uri.
            if (entry.isDirectory()) listDocuments(entry.getUri());    /* обработка папки */
            else {
                // обработка файла

                if (mode == 0) {

                    if (readOnly) finishWithFile(entry.getUri().toString()); /* диалог просмотра текста файла */
                    else {

                        Runtime runtime = Runtime.getRuntime();

                        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                        long freeMemory = runtime.maxMemory() - usedMemory;

                        // Same heap check as openChildEntry, using the document's reported length.
                        if (entry.length() < freeMemory) finishWithFile(entry.getUri().toString()); /* диалог редактирования текста файла */
                        else {

                            toast = Toast.makeText(getApplicationContext(), R.string.msgOutOfMemory, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                else {
                    // режим диалога сохранения файла

                    importFileName = entry.getName();

                    // In save mode the document name prefills the save dialog, which then builds a
                    // document Uri under currentPath.
                    showSaveDialog();
                }
            }
        }
        else {
            // ошибки чтения

            if (entry == null) return;

            // An unreadable folder and an unreadable file get different messages.
            if (entry.isDirectory()) {

                toast = Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFolder) + " " + childName + " " +
                        getText(R.string.msgInfoNotAvailable1), Toast.LENGTH_LONG);
            }
            else {

                toast = Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFile) + " " + childName + " " +
                        getText(R.string.msgInfoNotAvailable2), Toast.LENGTH_LONG);
            }

            toast.show();
        }
    }

    /**
     * вывод диалога фильтрации списка файлов
     */
    private void showFilterDialog() {

        final AppCompatImageButton filterButton = findViewById(R.id.buttonOpenFilter);

        AlertDialog.Builder builder = new AlertDialog.Builder(OpenActivity.this);

        View dialog = getLayoutInflater().inflate(R.layout.dialog_filter, null, false);

        final AppCompatEditText inputFileExtension = dialog.findViewById(R.id.dialogFilterFileExtension);

        // trim turns the stored single-space value, which means "no extension", into an empty box.
        inputFileExtension.setText(filterExtension.trim());   // если был нажат пробел в EditText при восстановлении делаем trim

        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // Captured when the dialog is built; whether it is a tree Uri decides which lister
        // refreshes after either button.
        final Uri documentUri = Uri.parse(currentPath);

        builder.setTitle(R.string.dialogFilterTitle);
        builder.setMessage(R.string.dialogFilterMsg);
        builder.setView(dialog);
        builder.setCancelable(false);
        // An empty box is stored as a single space, which the listers treat as "files without an
        // extension", not as "no filter". Only the negative button clears the filter.
        builder.setPositiveButton(R.string.dialogFilterBtnPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (inputFileExtension.getText() != null) {

                    String defaultExtension = inputFileExtension.getText().toString();

                    if (defaultExtension.isEmpty()) filterExtension = " ";
                    else filterExtension = defaultExtension;

                    if (DocumentsContract.isTreeUri(documentUri)) listDocuments(Uri.parse(currentPath));
                    else listFiles(currentPath);

                    filterButton.setImageDrawable(ContextCompat.getDrawable(OpenActivity.this, R.drawable.ic_btn_open_filter_on));

                    prefsEditor.putString(KEY_FILTER_EXTENSION, filterExtension);
                    prefsEditor.apply();
                }
            }
        });
        builder.setNegativeButton(R.string.dialogFilterBtnNeg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clearing stores "", the value that disables filtering in both listers.
                filterExtension = "";

                if (DocumentsContract.isTreeUri(documentUri)) listDocuments(Uri.parse(currentPath));
                else listFiles(currentPath);

                filterButton.setImageDrawable(ContextCompat.getDrawable(OpenActivity.this, R.drawable.ic_btn_open_filter_off));

                prefsEditor.putString(KEY_FILTER_EXTENSION, filterExtension);
                prefsEditor.apply();
            }
        });
        // The neutral button only closes the dialog and keeps the current filter.
        builder.setNeutralButton(R.string.dialogFilterBtnNeutral, null);
        builder.show();
    }

    /**
     * закрытие активности OpenActivity с передачей пути к файлу
     * @param fileName выбранный файл
     */
    private void finishWithFile(String fileName) {

        if (fileName == null) return;

        // List clicks stay blocked while the preview dialog is open; each dialog button clears the
        // flag, and the no-preview path finishes the activity anyway.
        itemClickBlocked = true;

        // импортируемый документ (rtf/pdf)
        String fileExt = FileUtils.getExtension(fileName, true);
        // An extension of rtf or pdf with its import flag set marks a document for conversion,
        // which skips encoding detection and the preview.
        boolean isImportDocument = (fileExt.equals("rtf") && importRtf) || (fileExt.equals("pdf") && importPdf);

        Uri fileUri = Uri.parse(fileName);

        DocumentFile docFile = null;

        String displayName = fileName;  // имя файла для вывода в диалоге

        // For a document Uri the shown name comes from the provider; for a plain path it is the
        // last path element.
        if (DocumentFile.isDocumentUri(getApplicationContext(), fileUri)) {

            docFile = DocumentFile.fromSingleUri(getApplicationContext(), fileUri);

            if (docFile != null) displayName = docFile.getName();
        }
        else displayName = new File(fileName).getName();

        // Non-null only for document Uris; both the detector and the preview reader use it to
        // choose between Uri and path access.
        Uri fileUriForDocument = docFile == null ? null : docFile.getUri();

        // A detected encoding is kept only if it matches an entry of charsets regardless of case,
        // and charset then takes the detector's spelling. An unlisted result is reported and
        // replaced by UTF-8; a null result leaves charset unchanged.
        if (!isImportDocument && MainActivity.autodetectCodePage) {
            // пытаемся определить кодировку автоматически

            String encode = new EncodingDetector().detectEncoding(fileName, fileUriForDocument, this);

            if (encode != null) {

                // проверка на допустимость результата кодирования
                boolean inList = false;

                for (String element : charsets) {

                    if (element.equalsIgnoreCase(encode)) {

                        inList = true;

                        charset = encode;

                        break;
                    }
                }

                if (!inList) {

                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorEncoding1) +  " " + encode +
                            " " + getString(R.string.msgInfoErrorEncoding2), Toast.LENGTH_LONG).show();

                    charset = encode = "UTF-8";
                }
            }
        }

        // Without a preview, state is saved the same way onPause saves it and an editable result
        // is returned at once.
        if (MainActivity.hidePreview) {
            // диалог закрываем без вывода предпросмотра

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(KEY_TOP_DIR, rootPath);
            prefsEditor.putString(KEY_NEXT_DIR, currentPath);
            prefsEditor.putBoolean(KEY_SORT_DIRECTION, sortAscending);
            prefsEditor.putInt(KEY_PATH_TYPE, pathType);
            prefsEditor.apply();

            // закрытие активности
            Intent resultIntent = new Intent();

            resultIntent.putExtra(EXTRA_FILENAME, fileName);            /* выбранное имя файла */
            resultIntent.putExtra(EXTRA_CHARSET, charset);              /* текущая кодировка */
            resultIntent.putExtra(EXTRA_READ_ONLY, false);              /* режим редактирования */

            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }
        else {
            // диалог предпросмотра текста файла

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View dialog = getLayoutInflater().inflate(R.layout.dialog_file_open, null);

            if (dialog != null) {

                AppCompatEditText inputFilename = dialog.findViewById(R.id.dialogFileOpenFileName);

                inputFilename.setText(displayName);
                // TYPE_NULL keeps the name box from taking text or raising the keyboard; it only
                // shows the name.
                inputFilename.setInputType(InputType.TYPE_NULL);

                AppCompatTextView previewText = dialog.findViewById(R.id.dialogFileOpenPreviewText);

                // спинер для выбора кодировки
                AppCompatSpinner charsetSpinner = dialog.findViewById(R.id.dialogFileOpenCharsetSpinner);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, charsets);

                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                charsetSpinner.setAdapter(adapter);

                // The counter starts at 1 and the selection uses i - 1. "UTF-8" stops the loop
                // with i = 28 and selects index 27. A charset that is missing or null resets i to
                // 1 and selects index 0.
                int i = 1;
                boolean found = false;

                for (String element : charsets) {

                    if (element.equalsIgnoreCase(charset)) {

                        found = true;

                        break;
                    }

                    i++;
                }

                if (!found) i = 1;

                charsetSpinner.setSelection(i - 1);

                // Final copies for the anonymous listeners below.
                final boolean importMode = isImportDocument;
                final Uri uri = fileUriForDocument;
                final String name = fileName;

                // Each pick updates charset and, unless preview is off or the file is imported,
                // decodes the cached bytes again. At most 4096 bytes are read once into
                // previewBytes and reused for every later choice.
                charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        byte[] array;

                        charset = charsets[position];

                        // предпросмотр не выводится для импортируемых документов или если он выключен
                        if (importMode || !MainActivity.previewChecked) return;

                        if (previewBytes == null) {

                            if (uri != null) previewBytes = FileUtils.readBytes(uri, OpenActivity.this, 4096);
                            else previewBytes = FileUtils.readFileBytes(name, OpenActivity.this, 4096);
                        }

                        array = previewBytes;

                        if (array != null) {

                            try {
                                // Decoding with a name the runtime does not support throws
                                // UnsupportedEncodingException, which shows a toast and leaves the
                                // previous text.
                                String editText = new String(array, charset);

                                previewText.setText(editText);
                            }
                            catch (UnsupportedEncodingException e) {

                                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorUnsupportedEncoding), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // настройка предпросмотра содержимого файла
                if (!isImportDocument) {

                    // Cleared before the checkbox is set below, because setting it can read the
                    // file, and bytes left from a previously previewed file must not be reused.
                    previewBytes = null;

                    final ScrollView previewLayout = dialog.findViewById(R.id.dialogFileOpenPreviewLayout);
                    final AppCompatCheckBox previewCheckBox = dialog.findViewById(R.id.dialogFileOpenPreviewCheckBox);

                    previewCheckBox.setVisibility(View.VISIBLE);
                    previewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            previewCheckBox.setChecked(isChecked);

                            // MainActivity.previewChecked holds the preview checkbox state across
                            // dialogs, and the spinner listener reads it to decide whether to
                            // redraw.
                            MainActivity.previewChecked = isChecked;

                            // Checking reads the file if needed and shows the preview area;
                            // unchecking only hides it and keeps the bytes.
                            if (previewCheckBox.isChecked()) {

                                previewLayout.setVisibility(View.VISIBLE);

                                byte[] array;

                                if (previewBytes == null) {

                                    if (uri != null) previewBytes = FileUtils.readBytes(uri, OpenActivity.this, 4096);
                                    else previewBytes = FileUtils.readFileBytes(name, OpenActivity.this, 4096);
                                }

                                array = previewBytes;

                                if (array != null) {

                                    try {
                                        String editText = new String(array, charset);

                                        previewText.setText(editText);
                                    }
                                    catch (UnsupportedEncodingException e) {

                                        Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorUnsupportedEncoding), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else previewLayout.setVisibility(View.GONE);
                        }
                    });

                    // Restores the last preview state; the listener above runs only when this
                    // changes the checkbox's state.
                    previewCheckBox.setChecked(MainActivity.previewChecked);
                }

                builder.setView(dialog);
                builder.setCancelable(false);
                builder.setTitle(getText(R.string.dialogOpenFileTitle));
                // Saves state like onPause and returns the file with read-only false.
                builder.setPositiveButton(getText(R.string.dialogOpenFileBtnPos), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        itemClickBlocked = false;

                        inputFilename.setInputType(InputType.TYPE_NULL);

                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                        // The window token of the name box is used to hide any open soft keyboard
                        // before finishing.
                        if (imm != null) imm.hideSoftInputFromWindow(inputFilename.getWindowToken(), 0);

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString(KEY_TOP_DIR, rootPath);
                        prefsEditor.putString(KEY_NEXT_DIR, currentPath);
                        prefsEditor.putBoolean(KEY_SORT_DIRECTION, sortAscending);
                        prefsEditor.putInt(KEY_PATH_TYPE, pathType);
                        prefsEditor.apply();

                        // закрытие активности
                        Intent resultIntent = new Intent();

                        resultIntent.putExtra(EXTRA_FILENAME, name);        /* выбранное имя файла */
                        resultIntent.putExtra(EXTRA_CHARSET, charset);      /* текущая кодировка */
                        resultIntent.putExtra(EXTRA_READ_ONLY, false);      /* режим редактирования */

                        setResult(Activity.RESULT_OK, resultIntent);

                        finish();
                    }
                });
                builder.setNegativeButton(getText(R.string.dialogOpenFileBtnNeg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        itemClickBlocked = false;
                    }
                });

                // The view-only button is added only for ordinary files in an editing launch; it
                // returns the same result with EXTRA_READ_ONLY set to true.
                if (!isImportDocument && !readOnly) builder.setNeutralButton(getText(R.string.dialogOpenFileBtnNeutral), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        itemClickBlocked = false;

                        inputFilename.setInputType(InputType.TYPE_NULL);

                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                        if (imm != null) imm.hideSoftInputFromWindow(inputFilename.getWindowToken(), 0);

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString(KEY_TOP_DIR, rootPath);
                        prefsEditor.putString(KEY_NEXT_DIR, currentPath);
                        prefsEditor.putBoolean(KEY_SORT_DIRECTION, sortAscending);
                        prefsEditor.putInt(KEY_PATH_TYPE, pathType);
                        prefsEditor.apply();

                        // закрытие активности
                        Intent resultIntent = new Intent();

                        resultIntent.putExtra(EXTRA_FILENAME, name);        /* выбранное имя файла */
                        resultIntent.putExtra(EXTRA_CHARSET, charset);      /* текущая кодировка */
                        resultIntent.putExtra(EXTRA_READ_ONLY, true);       /* режим просмотра */

                        setResult(Activity.RESULT_OK, resultIntent);

                        finish();
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * call rights inquiry dialog
     * @param uri Uri of topical directory document
     * @param requestCode код запроса для onActivityResult
     */
    private void requestTreeAccess(final Uri uri, final int requestCode) {

        // Explains the request first, then starts ACTION_OPEN_DOCUMENT_TREE with the given request
        // code so that onActivityResult routes the answer.
        final Uri initialUri = uri;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.dialogTitleAttention));
        builder.setMessage(getString(R.string.dialogStorageAccessMsg));
        builder.setCancelable(false);
        builder.setPositiveButton(getText(R.string.dialogBtnClose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                // EXTRA_INITIAL_URI exists only from API 26, so older systems open the picker at
                // its default place.
                if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                }

                try { startActivityForResult(intent, requestCode); }
                catch (ActivityNotFoundException e) { e.printStackTrace(); }
            }
        });
        builder.show();
    }

    /**
     * вывод в listView списка файлов с учётом/без учёта системных разделов
     */
    private void loadRootListing() {

        boolean needsRoot;      // требуется выбор нового корневого каталога

        boolean isDocumentUri;

        // An empty rootPath has no saved location, so a new root must be chosen.
        if (rootPath.isEmpty()) {
            // first launch

            needsRoot = true;
            isDocumentUri = false;
        }
        else {

            // For SD and USB roots the removable paths are detected again before
            // needsStorageAccess checks whether the saved place is still reachable. That check can
            // itself change pathType and currentPath for the "/" root.
            isDocumentUri = DocumentsContract.isTreeUri(Uri.parse(rootPath));
            // обновляем пути к съёмным носителям
            if (pathType > 2) detectStorageRoots();

            needsRoot = needsStorageAccess(currentPath);
        }

        String listPath = currentPath;

        boolean success;

        // Roots are tried in a fixed order: primary external storage, then "/" when systemAccess
        // is set, then the SD card, then USB. Each success clears currentPath because listFiles or
        // listDocuments sets it to listPath.
        if (needsRoot) {

            File external = Environment.getExternalStorageDirectory();

            String externalPath = external.getAbsolutePath();

            if (new File(externalPath).canRead()) {

                pathType = 2;
                rootPath = externalPath;
                currentPath = "";
                listPath = externalPath;
                success = true;
            }
            else success = false;

            if (!success && systemAccess) {

                pathType = 1;
                listPath = "/";
                rootPath = "/";
                currentPath = "";
                success = true;
            }

            isDocumentUri = false;

            if (!success) {
                // поиск подключённых носителей

                detectStorageRoots();

                // An SD card is used directly when its path is readable. Otherwise its last path
                // element, for example ABCD-1234 from /storage/ABCD-1234, is checked as a mounted
                // removable UUID and used to find a persisted tree grant.
                if (!sdCardPath.isEmpty()) {

                    if (new File(sdCardPath).canRead()) {

                        listPath = sdCardPath;
                        pathType = 3;
                        rootPath = listPath;
                        currentPath = "";
                        success = true;
                    }
                    else {

                        String volumeName = new File(sdCardPath).getName();

                        if (!getRemovableVolumeState(volumeName).isEmpty()) {

                            Uri uri = findPersistedUri(volumeName);

                            if (uri != null) {

                                DocumentFile docFile = DocumentFile.fromTreeUri(getApplicationContext(), uri);

                                if (docFile != null) {

                                    listPath = docFile.getUri().toString();
                                    rootPath = listPath;
                                    pathType = 3;
                                    currentPath = "";
                                    isDocumentUri = true;
                                    success = true;
                                }
                            }
                        }
                    }
                }

                // USB is tried only after everything else has failed. An unreadable path is
                // handled through a persisted grant as for SD, and a readable one is used
                // directly.
                if (!success && !usbPath.isEmpty()) {

                    if (!new File(usbPath).canRead()) {

                        String volumeName = new File(usbPath).getName();

                        if (!getRemovableVolumeState(volumeName).isEmpty()) {

                            Uri uri = findPersistedUri(volumeName);

                            if (uri != null) {

                                DocumentFile docFile = DocumentFile.fromTreeUri(getApplicationContext(), uri);

                                if (docFile != null) {

                                    listPath = docFile.getUri().toString();
                                    rootPath = listPath;
                                    pathType = 4;
                                    currentPath = "";
                                    isDocumentUri = true;
                                    success = true;
                                }
                            }
                        }
                    }
                    else {

                        listPath = usbPath;
                        pathType = 4;
                        rootPath = listPath;
                        currentPath = "";
                        success = true;
                    }
                }
            }
        }
        else success = true;

        if (success) {
            // корневой каталог определён

            String labelText = "";

            // The title follows pathType; USB shows the device name reported by FileUtils.
            switch (pathType) {

                case 1:
                    labelText = (String)getText(R.string.menuStorageSystem);
                    break;

                case 2:
                    labelText = (String)getText(R.string.menuStorageExternal);
                    break;

                case 3:
                    labelText = (String)getText(R.string.menuStorageRemovableSd);
                    break;

                case 4:
                    labelText = FileUtils.getUsbDeviceName(this);
                    break;
            }

            // информация о свободном месте
            if (mode > 0) {

                // In save modes the free space is appended to the title. A tree Uri string names
                // no real directory, so getFreeSpace returns 0 there and nothing is added.
                long freeSpace = new File(listPath).getFreeSpace();

                if (freeSpace > 0) labelText += " (" + getText(R.string.msgInfoFreeSpace) + " " + FileUtils.formatSize(OpenActivity.this, freeSpace) + ")";
            }

            setTitle(labelText);

            if (isDocumentUri) listDocuments(Uri.parse(listPath));
            else listFiles(listPath);

            // Installed again on every loadRootListing and replacing the previous handler. It
            // reads currentPath at click time, so the listing that is current then decides between
            // path and document handling.
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (itemClickBlocked) return;

                    Uri documentUri = Uri.parse(currentPath);

                    FileEntry fileMapEntry = (FileEntry)parent.getItemAtPosition(position);

                    // Every row carries its name under "FileName", including ".." rows, which
                    // openChildEntry and openChildDocument recognise.
                    Object fileNameObject = fileMapEntry.get("FileName");

                    if (fileNameObject instanceof String) {

                        if (!DocumentsContract.isTreeUri(documentUri)) openChildEntry((String)fileNameObject);
                        else openChildDocument((String)fileNameObject, documentUri);
                    }
                }
            });

            final Activity activity = this;
            // Offers delete and rename on rows with a non-empty size text; folders, ".." rows and
            // unknown objects have an empty size and are ignored.
            fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

                    if (itemClickBlocked) return true;

                    final FileEntry fileMapEntry = (FileEntry)parent.getItemAtPosition(position);

                    Object fileNameObject = fileMapEntry.get("FileName");
                    Object fileSizeObject = fileMapEntry.get("FileSize");

                    if (fileNameObject instanceof String && fileSizeObject instanceof String) {

                        final String entryName = (String)fileNameObject;
                        // исключаем ссылки на файлы/директории и директории
                        if (((String)fileSizeObject).isEmpty()) return true;

                        if (view instanceof LinearLayout) {

                            // The popup is anchored on the row's second child, the size view. It
                            // appears only when the row root is a LinearLayout and that child is
                            // an AppCompatTextView.
                            View fileSizeView = ((LinearLayout)view).getChildAt(1);

                            if (fileSizeView instanceof AppCompatTextView) {

                                final AppCompatTextView anchorView = (AppCompatTextView)fileSizeView;

                                PopupMenu popup = new PopupMenu(activity, anchorView);

                                // Both items use id 0, so the handler tells them apart by order: 1
                                // deletes and 2 renames.
                                popup.getMenu().add(1, 0, 1, getString(R.string.menuFileActionDelete));
                                popup.getMenu().add(1, 0, 2, getString(R.string.menuFileActionRename));

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {

                                        String filePath;

                                        int menuType = menuItem.getOrder();

                                        Uri rootUri = Uri.parse(rootPath);  // корневой Uri

                                        final boolean isTreeUri = DocumentsContract.isTreeUri(rootUri);

                                        // This plain join is only right for path listings; the
                                        // tree branch below rebuilds filePath from the document
                                        // id.
                                        filePath = currentPath + "/" + entryName;

                                        if (!isTreeUri) {
                                            // не используем SAF

                                            // работаем только с каноническим представлением пути к файлу
                                            try { filePath = new File(filePath).getCanonicalPath(); }
                                            catch (IOException e) { e.printStackTrace(); }
                                        }

                                        // удаляем/переименовываем файл

                                        File file = new File(filePath);

                                        // Outside /storage/emulated/0 and below API 30, files are
                                        // reached through a SAF grant rather than java.io.File.
                                        boolean useDocumentUri = !filePath.startsWith("/storage/emulated/0") && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;

                                        String errorMessage;

                                        // The direct branch silently ignores a missing file and
                                        // reports any entry that is not a regular file as invalid.
                                        if (!isTreeUri && !useDocumentUri) {
                                            // используем File Uri

                                            if (!file.exists()) return true;

                                            if (file.isFile()) {
                                                // файл корректный

                                                if (menuType == 1) {

                                                    final File deletedFile = file;

                                                    // Deletion asks for confirmation and refreshes the
                                                    // listing only when the delete succeeds.
                                                    new AlertDialog.Builder(activity).setCancelable(false).
                                                        setMessage(getString(R.string.dialogDeleteFileMsg)).
                                                        setPositiveButton(R.string.dialogDeleteFileBtnPos, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                                if (deletedFile.delete()) {

                                                                    Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();

                                                                    listFiles(currentPath);
                                                                }
                                                                else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileDelete), Toast.LENGTH_LONG).show();
                                                            }
                                                        }).
                                                        setNegativeButton(R.string.dialogDeleteFileBtnNeg, null).
                                                        show();
                                                }
                                                else showRenameDialog(filePath, null);

                                                return true;
                                            }

                                            errorMessage = getString(R.string.msgInfoErrorFileValid);
                                        }
                                        else {
                                            // доступ к файлу с использованием Uri

                                            boolean handled = false;

                                            String volumeId;

                                            // The current folder's document id has the form
                                            // volume:folder. For "ABCD-1234:Docs" the volume is
                                            // "ABCD-1234" and filePath is "/Docs". For the root id
                                            // "ABCD-1234:" split drops the trailing empty part,
                                            // giving one element and filePath "/".
                                            if (isTreeUri) {
                                                // путь к файлу определяется по идентификатору документа

                                                String documentId = Uri.parse(currentPath).getLastPathSegment();

                                                if (documentId != null) {

                                                    String[] segmentParts = documentId.split(":");

                                                    volumeId = segmentParts[0];

                                                    filePath = segmentParts.length == 2 ? "/" + segmentParts[1] : "/";

                                                    String volumePath = FileUtils.convertStoragePath(volumeId, 0, activity);

                                                    // This File is used only to look up the
                                                    // StorageVolume when no grant exists; it is null
                                                    // when the volume path cannot be resolved.
                                                    if (volumePath != null) file = new File(volumePath + filePath + (filePath.equals("/") ? "" : "/") + entryName);
                                                    else file = null;
                                                }
                                                else volumeId = null;
                                            }
                                            else {
                                                // файл расположен на носителях

                                                volumeId = FileUtils.convertStoragePath(file.getParent(), 1, activity);
                                                // For plain paths reached through SAF, FileUtils
                                                // turns the parent folder into a volume id and a
                                                // path inside that volume.
                                                filePath = FileUtils.convertStoragePath(file.getParent(), 3, activity);
                                            }

                                            // With a persisted grant for the volume, the folder is
                                            // found by walking filePath from the granted tree
                                            // root, and the named child is then deleted or renamed
                                            // through DocumentFile.
                                            if (volumeId != null && filePath != null) {

                                                Uri volumeUri = findPersistedUri(volumeId);

                                                if (volumeUri != null) {

                                                    DocumentFile rootDocFile = DocumentFile.fromTreeUri(getApplicationContext(), volumeUri);

                                                    if (rootDocFile != null) {

                                                        DocumentFile folderDocFile = findDocumentByPath(filePath, rootDocFile);

                                                        if (folderDocFile != null) {

                                                            final DocumentFile docFile = folderDocFile.findFile(entryName);

                                                            if (docFile != null && docFile.exists()) {

                                                                if (docFile.isFile()) {

                                                                    if (menuType == 1) {

                                                                        new AlertDialog.Builder(activity).setCancelable(false).
                                                                            setMessage(getString(R.string.dialogDeleteFileMsg)).
                                                                            setPositiveButton(R.string.dialogDeleteFileBtnPos, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                                                    if (docFile.delete()) {

                                                                                        Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();

                                                                                        if (isTreeUri) listDocuments(Uri.parse(currentPath));
                                                                                        else listFiles(currentPath);
                                                                                    }
                                                                                    else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileDelete), Toast.LENGTH_LONG).show();
                                                                                }
                                                                            }).
                                                                            setNegativeButton(R.string.dialogDeleteFileBtnNeg, null).
                                                                            show();
                                                                    }
                                                                    else showRenameDialog("", docFile);
                                                                }
                                                                else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileValid), Toast.LENGTH_LONG).show();

                                                                // Marks the action as handled only when the document
                                                                // exists; a missing document falls through to the
                                                                // failure toast.
                                                                handled = true;
                                                            }
                                                        }
                                                    }
                                                }
                                                else {

                                                    // Without a grant, access is requested instead of
                                                    // acting. The volume comes from the File or, from
                                                    // API 29, from the current Uri. Below API 29
                                                    // createAccessIntent is used, otherwise
                                                    // createOpenDocumentTreeIntent, and the user has to
                                                    // long-press again after granting.
                                                    StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);

                                                    if (sm != null) {

                                                        StorageVolume volume;

                                                        if (file != null) volume = sm.getStorageVolume(file);
                                                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                            volume = sm.getStorageVolume(Uri.parse(currentPath));
                                                        }
                                                        else volume = null;

                                                        if (volume != null) {

                                                            Intent intent;

                                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) intent = volume.createAccessIntent(null);
                                                            else intent = volume.createOpenDocumentTreeIntent();

                                                            if (intent != null) {
                                                                // диалог запроса доступа к накопителю

                                                                try { startActivityForResult(intent, REQUEST_TREE_ACCESS); }
                                                                catch (Throwable e) { e.printStackTrace(); }
                                                            }
                                                            else {
                                                                // получаем Uri диалога запроса доступа на основе идентификатора тома и пути к файлу
                                                                String initialUri = "content://com.android.externalstorage.documents/tree/" + volumeId + Uri.encode(":");

                                                                // When no intent is available, the picker's start
                                                                // Uri is built from the volume id and path. Volume
                                                                // ABCD-1234, folder "/Docs" and file "a.txt" give
                                                                // .../tree/ABCD-1234%3A/document/ABCD-1234%3ADocs%2Fa.txt.
                                                                if (filePath.isEmpty()) initialUri += "/document/" + volumeId + Uri.encode(":" + entryName);
                                                                else initialUri += "/document/" + volumeId + Uri.encode(":" + filePath.substring(1) + "/" + entryName);

                                                                requestTreeAccess(Uri.parse(initialUri), REQUEST_TREE_ACCESS);
                                                            }
                                                        }
                                                        else Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
                                                    }
                                                    else Toast.makeText(getApplicationContext(), getText(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();

                                                    handled = true;
                                                }
                                            }

                                            // Grant requests and document actions end here; only a
                                            // failed lookup reaches the error toast below.
                                            if (handled) return true;

                                            // уведомление о неуспешной операции
                                            if (menuType == 1) errorMessage = getString(R.string.msgInfoErrorFileDelete);
                                            else errorMessage = getString(R.string.msgInfoErrorFileRemove);
                                        }

                                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

                                        return true;
                                    }
                                });

                                popup.show();
                            }
                        }
                    }

                    return true;
                }
            });
        }
        else {

            // With no usable root the screen cannot show anything, so closing returns
            // RESULT_CANCELED with an empty file name.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getText(R.string.dialogTitleAttention));
            builder.setCancelable(false);
            builder.setMessage(getText(R.string.dialogDiskNotFoundMsg));
            builder.setPositiveButton(getText(R.string.dialogBtnClose), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent = new Intent();

                    intent.putExtra(EXTRA_FILENAME, "");
                    intent.putExtra(EXTRA_CHARSET, charset);    /* текущая кодировка */

                    setResult(RESULT_CANCELED, intent);

                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * обнаружение подключённых носителей
     */
    private void detectStorageRoots() {

        // Both paths are cleared first, so a volume that has been removed disappears from the menu
        // and from root selection.
        sdCardPath = "";
        usbPath = "";

        List<String> list = getRemovableVolumePaths();

        if (!FileUtils.getUsbDeviceName(this).isEmpty()) {
            // определено подключённое USB-устройство

            boolean isConnected = false;

            for (String path : list) {

                if (path.startsWith("USB")) {

                    isConnected = true;

                    break;
                }
            }

            if (!isConnected) {
                // USB-OTG изначально не определено

                final String usbUuid = FileUtils.getUsbMountPoint(false);

                if (!usbUuid.isEmpty()) {

                    usbPath = "content://com.android.externalstorage.documents/document/" + usbUuid + Uri.encode(":");
                }
            }
        }

        if (!list.isEmpty()) {
            // выбор пути к каждому из типов носителей

            for (String backupPath : list) {

                // An entry splits into type and path on the double quote. A path containing that
                // character gives more than two parts and is skipped. When several entries share a
                // type, the last one wins.
                String[] backupArray = backupPath.split("\"");

                if (backupArray.length == 2) {

                    switch (backupArray[0]) {

                        case "SD":

                            sdCardPath = backupArray[1];
                            break;

                        case "USB":

                            usbPath = backupArray[1];
                            break;
                    }
                }
            }
        }
    }

    /**
     * проверка каталога на права записи
     * @param directoryPath путь к каталогу
     * @return true=каталог доступен на запись / false=каталог недоступен на запись
     */
    private boolean isWritableDirectory(String directoryPath) {

        boolean result = true;

        Uri documentUri = Uri.parse(directoryPath);

        // Document Uris are always reported as not writable, which sends showCreateFolderDialog
        // down the SAF branch.
        if (DocumentFile.isDocumentUri(getApplicationContext(), documentUri)) result = false;
        else {
            // проверяем вохможность запись во временный файл

            String tempName;
            int lastSlash = directoryPath.lastIndexOf('/');

            try {
                // The probe name is a timestamp in the pattern yyyyMMdd_HHmmss, falling back to
                // Date.toString if formatting fails.
                final SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

                tempName = dateForm.format(new Date());
            }
            catch (NullPointerException | IllegalArgumentException e) {

                tempName = new Date().toString();
            }

            File tempFile;

            if (lastSlash < directoryPath.length()) tempFile = new File(directoryPath + "/" + tempName + ".tmp");
            else tempFile = new File(directoryPath + tempName + ".tmp");

            try {
                // createNewFile returns false when the name already exists, which also counts as
                // not writable; a created probe is deleted again.
                if (tempFile.createNewFile()) {

                    tempFile.delete();
                }
                else result = false;
            }
            catch (IOException e) { result = false; }
        }

        return result;
    }

    /**
     * диалог создания нового каталога в дереве документов
     * @param treeUri Uri дерева документа, в котором создаётся папка
     */
    private void showCreateDocumentFolderDialog(final Uri treeUri) {

        // Creates a folder through a granted tree Uri rather than java.io.File, for places that
        // showCreateFolderDialog could not write directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LinearLayout mainLayout = new LinearLayout(this);

        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        mainLayout.setLayoutParams(lParams);
        mainLayout.setPadding(10, 0, 10, 0);

        final AppCompatEditText input = new AppCompatEditText(this);

        input.setLayoutParams(lParams);
        input.setSingleLine();
        input.setHint(R.string.dialogCreateFolderHint);

        input.requestFocus();

        mainLayout.addView(input);

        builder.setTitle(getText(R.string.dialogCreateFolderTitle));
        builder.setCancelable(false);
        builder.setView(mainLayout);
        builder.setPositiveButton(getText(R.string.dialogCreateFolderBtnPos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String folderName = "";

                Editable editable = input.getText();

                if (editable != null) folderName = input.getText().toString();

                if (!folderName.isEmpty()) {

                    FileUtils.hideKeyboard(input, OpenActivity.this);

                    folderName = sanitizeFileName(folderName);

                    boolean result = false;

                    Uri documentUri = Uri.parse(currentPath);

                    boolean isDocumentUri = DocumentFile.isDocumentUri(getApplicationContext(), documentUri);

                    String rootFolderPath = rootPath;
                    String currentFolderPath = currentPath;

                    if (isDocumentUri) {
                        // сравнение декодированных строк

                        rootFolderPath = Uri.decode(rootFolderPath);
                        currentFolderPath = Uri.decode(currentFolderPath);
                    }

                    DocumentFile rootDocFile = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                    DocumentFile docFile;

                    if (rootDocFile != null) {

                        // The folder's position inside the grant is the current path with the root
                        // cut off; document paths are decoded first and get a leading "/" so that
                        // findDocumentByPath splits them into segments.
                        String relativePath = isDocumentUri ? "/" + currentFolderPath.substring(rootFolderPath.length()) :
                            currentFolderPath.substring(rootFolderPath.length());

                        docFile = findDocumentByPath(relativePath, rootDocFile);

                        // An existing folder of that name counts as success, and the code then
                        // moves into it instead of creating a duplicate.
                        result = docFile.findFile(folderName) != null;

                        if (!result) result = (docFile.createDirectory(folderName) != null);
                    }

                    if (result) {
                        // каталог создан

                        if (!isDocumentUri) {

                            currentPath += "/" + folderName;

                            listFiles(currentPath);
                        }
                        else {

                            currentPath += currentPath.equals(rootPath) ? Uri.encode(folderName) : Uri.encode("/" + folderName);

                            listDocuments(Uri.parse(currentPath));  // список файлов в новом каталоге
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(getText(R.string.dialogCreateFolderBtnNeg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                FileUtils.hideKeyboard(input, OpenActivity.this);
            }
        });
        builder.show();
    }

    /**
     * диалог переименования файла
     * @param filePath путь к файлу
     * @param documentFile Uri файла
     */
    private void showRenameDialog(final String filePath, final DocumentFile documentFile) {

        // The current name comes from the path for plain files and from the provider for
        // documents; an empty or null name stops with a failure toast.
        String filename = documentFile == null ? new File(filePath).getName() : documentFile.getName();

        if (filename == null || filename.isEmpty()) {

            Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileRemove), Toast.LENGTH_LONG).show();

            return;
        }

        final String originalName = filename;   // исходное полное имя файла

        View dialog = getLayoutInflater().inflate(R.layout.dialog_file_rename, null, false);

        final AppCompatEditText inputFileName = dialog.findViewById(R.id.dialogFileRenameFileName);
        final AppCompatEditText inputFileExtension = dialog.findViewById(R.id.dialogFileRenameFileExtension);

        final String fileExtension = FileUtils.getExtension(filename, false);

        int pos;

        // The name is split at its extension the same way as in showSaveDialog, and the extension
        // goes into its own box.
        if (!fileExtension.isEmpty() && (pos = filename.lastIndexOf(fileExtension)) > 0) {

            filename = filename.substring(0, pos - 1);
        }

        inputFileName.setText(filename);
        inputFileExtension.setText(fileExtension);

        inputFileName.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getText(R.string.dialogInputFileNameTitle));
        builder.setView(dialog);
        builder.setCancelable(false);
        builder.setPositiveButton(getText(R.string.dialogInputFileNameBtnPos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String editable;

                Editable rawEditable = inputFileName.getText();

                if (rawEditable != null) editable = inputFileName.getText().toString();
                else editable = "";

                FileUtils.hideKeyboard(inputFileName, OpenActivity.this);

                if (!editable.isEmpty()) {
                    // исключ. символы из имени файла

                    editable = sanitizeFileName(editable);

                    String editExtension = "";

                    Editable editableExtension = inputFileExtension.getText();

                    if (editableExtension != null) editExtension = inputFileExtension.getText().toString();

                    if (!editExtension.isEmpty()) editable = editable + "." + editExtension;

                    // Unchanged input is reported with the same failure toast rather than renamed.
                    if (!editable.isEmpty() && !editable.equals(originalName)) {

                        if (documentFile == null) {

                            File oldFile = new File(filePath);
                            File newFile;

                            String absoluteFilePath = oldFile.getAbsolutePath();

                            // The canonical path supplies the real parent folder, so the new name
                            // is placed beside the resolved file.
                            try { absoluteFilePath = oldFile.getCanonicalPath(); }
                            catch (IOException e) { e.printStackTrace(); }

                            String fileDir = new File(absoluteFilePath).getParent();

                            boolean success = true; // сработало переименование

                            // A change of letter case only goes through an intermediate name from
                            // FileUtils.generateFileName, so the final rename starts from a
                            // different name.
                            if (editable.equalsIgnoreCase(originalName)) {
                                // изменение только регистра символов: переименование через промежуточное имя

                                String tempName = FileUtils.generateFileName(editable);
                                // переименованный файл
                                newFile = new File(fileDir + "/" + tempName);

                                if (oldFile.renameTo(newFile)) {
                                    // переименованный файл

                                    oldFile = newFile;
                                    newFile = new File(fileDir + "/" + editable);
                                }
                                else {
                                    // ошибка переименования файла

                                    success = false;

                                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileRemove), Toast.LENGTH_LONG).show();
                                }
                            }
                            else newFile = new File(fileDir + "/" + editable);

                            // A failed first step has already shown its toast, so the second step
                            // is skipped.
                            if (success) {

                                if (oldFile.renameTo(newFile)) listFiles(currentPath);
                                else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileRemove), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            boolean success = false; // сработало переименование

                            // For documents the result of the intermediate rename is not checked;
                            // only the final rename decides success, and any Throwable counts as
                            // failure.
                            try {
                                // изменение только регистра символов: переименование через промежуточное имя

                                if (editable.equalsIgnoreCase(originalName)) {

                                    String tempName = FileUtils.generateFileName(editable);
                                    // промежуточное имя для переименования

                                    documentFile.renameTo(tempName);
                                }

                                success = documentFile.renameTo(editable);  // окончательное имя
                            }
                            catch (Throwable e) { e.printStackTrace(); }

                            // The listing is refreshed with the lister that matches currentPath.
                            if (success) {

                                Uri documentUri = Uri.parse(currentPath);

                                if (DocumentFile.isDocumentUri(OpenActivity.this, documentUri)) listDocuments(documentUri);
                                else listFiles(currentPath);
                            }
                            else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileRemove), Toast.LENGTH_LONG).show();
                        }
                    }
                    else Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorFileRemove), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(getText(R.string.dialogInputFileNameBtnNeg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                FileUtils.hideKeyboard(inputFileName, OpenActivity.this);
            }
        });
        builder.show();
    }

    /**
     * заполнение списка контекстным классом, представляющим файлы и директории
     * используем DocumentFile
     * @param documentUri Uri документа
     */
    private void listDocuments(final Uri documentUri) {

        String subPath;

        // Every caller relies on this assignment to move the browser into the listed folder.
        currentPath = documentUri.toString();

        String rootPathForFormat = currentPath; /* путь, для форматированного вывода пути к текущей папке */

        // Except under the system root, the root Uri text is removed from the current Uri and the
        // rest decoded for display; at the tree root the display shows "/".
        if (pathType != 1) rootPathForFormat = rootPathForFormat.replace(rootPath, "");
        if (rootPathForFormat.isEmpty()) subPath = "/";    /* корневая папка внешнего носителя */
        else subPath = "/" + Uri.decode(rootPathForFormat);

        curDirView.setText(subPath);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);

        final String TAG_FILENAME = "FileName";
        final String TAG_FILEDATE = "FileDate";
        final String TAG_FILESIZE = "FileSize";
        final String TAG_FILEICON = "FileIcon";

        ArrayList<FileEntry> fileList = new ArrayList<>();

        // The document is resolved again from the tree root by walking the decoded relative path,
        // as in openChildDocument.
        DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), documentUri);   // получение файла документа

        DocumentFile[] documentFiles = null;   // массив, получаемый методом listFiles
        int listLength = 0;

        if (documentFile != null) {

            if (!rootPath.equals(currentPath)) {

                String decodedRootPath = Uri.decode(rootPath);
                String decodedCurrentPath = Uri.decode(currentPath);

                String relativePath = decodedCurrentPath.replace(decodedRootPath, "");

                if (!relativePath.isEmpty()) {

                    relativePath = "/" + relativePath;

                    documentFile = findDocumentByPath(relativePath, documentFile);
                }
            }

            documentFiles = documentFile.listFiles();    /* заполняем массив для вывода */

            listLength = documentFiles.length;
        }

        SimpleAdapter fileAdapter;

        // documentFiles stays null only when no DocumentFile could be made for the Uri. In open
        // mode a toast reports it, and the list shows just a ".." row without an icon.
        if (documentFiles == null) {

            if (mode == 0) {

                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFolder) + " " +
                    subPath + " " + getText(R.string.msgInfoEmpty), Toast.LENGTH_LONG).show();
            }

            String fakeRoot = "..";

            String labelParent = (String)getText(R.string.return_up);

            fileList.add(new FileEntry(fakeRoot, labelParent, "", null));

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }
        else if (listLength > 0) {

            DocumentFile[] documentsDirectories;
            DocumentFile[] documentsFiles;

            int dirCount, fileCount;    // количество папок и файлов

            // A counting pass sizes the arrays, and the filling pass below must apply the same
            // filter rules; otherwise the indexes would run past the array ends.
            if (filterExtension.isEmpty()) {

                dirCount = 0;

                for (DocumentFile directoryFile : documentFiles) {

                    if (directoryFile.isDirectory()) dirCount++;  /* количество папок */
                }

                fileCount = documentFiles.length - dirCount;    /* количество файлов */
            }
            else {

                // файлы с фильтрацией

                dirCount = fileCount = 0;

                for (DocumentFile file: documentFiles) {

                    if (file.isDirectory()) dirCount += 1;
                    else {

                        if (file.isFile()) {

                            String fileExt = FileUtils.getExtension(file.getName(), false);

                            if (filterExtension.equals(" ")) fileCount += fileExt.isEmpty() ? 1 : 0;
                            else fileCount += fileExt.equalsIgnoreCase(filterExtension) ? 1 : 0;
                        }
                    }
                }
            }

            documentsDirectories = new DocumentFile[dirCount > 0 ? dirCount : 0];
            documentsFiles = new DocumentFile[fileCount > 0 ? fileCount : 0];

            int dirIndex = 0, fileIndex = 0;

            for (DocumentFile file : documentFiles) {
                // отфильтровываем данные в соответствии с видами файлов

                if (file.isDirectory()) {

                    documentsDirectories[dirIndex++] = file;
                }
                else {

                    if (filterExtension.isEmpty()) {

                        documentsFiles[fileIndex++] = file;
                    }
                    else {

                        if (file.isFile()) {

                            String fileExt = FileUtils.getExtension(file.getName(), false);

                            if (filterExtension.equals(" ") ? fileExt.isEmpty() : fileExt.equalsIgnoreCase(filterExtension)) {

                                documentsFiles[fileIndex++] = file;
                            }
                        }
                    }
                }
            }

            Date date;

            // Folders and files are sorted separately and then joined, so folders always come
            // first. By-extension and by-size sorting order folders by name instead.
            if (sortByName) {
                // сортировка по имени

                if (dirCount > 0) Arrays.sort(documentsDirectories, new EntryNameComparator(sortAscending));
                if (fileCount > 0) Arrays.sort(documentsFiles, new EntryNameComparator(sortAscending));
            }

            if (sortByExtension) {
                // сортировка по расширению

                if (dirCount > 0) Arrays.sort(documentsDirectories, new EntryNameComparator(sortAscending));    // без сортировки по расширению
                if (fileCount > 0) Arrays.sort(documentsFiles, new EntryExtensionComparator(sortAscending));
            }

            if (sortByDate) {
                // сортировка по дате изменения

                if (dirCount > 0) Arrays.sort(documentsDirectories, new EntryDateComparator(sortAscending));
                if (fileCount > 0) Arrays.sort(documentsFiles, new EntryDateComparator(sortAscending));
            }

            if (sortByLength) {
                // сортировка по размеру

                if (dirCount > 0) Arrays.sort(documentsDirectories, new EntryNameComparator(sortAscending));    // без сортировки по длине(размеру)
                if (fileCount > 0) Arrays.sort(documentsFiles, new EntrySizeComparator(sortAscending));
            }

            // переносим папки и файлы в единый массив: ArrayList
            int length = dirCount + fileCount;

            // Folders fill the first dirCount slots and files follow.
            DocumentFile[] resultFiles = new DocumentFile[length];

            System.arraycopy(documentsDirectories, 0, resultFiles, 0, dirCount);
            System.arraycopy(documentsFiles, 0, resultFiles, dirCount, fileCount);

            // The ".." row is shown only below the root.
            if (!rootPath.equals(currentPath)) {

                String labelParent = (String)getText(R.string.return_up);

                fileList.add(new FileEntry("..", labelParent, "", R.drawable.ic_ext_arrow_up));
            }

            for (int i = 0; i < length; i++) {
                // вывод в listView

                Integer fileIcon;
                String fileNameStr = resultFiles[i].getName();
                String fileExt = FileUtils.getExtension(fileNameStr, true);

                long modifiedDate = resultFiles[i].lastModified();

                date = new Date(modifiedDate);

                // Folders get an empty size, which also keeps the long-press menu off them.
                // Unreadable folders get their own icon.
                if (resultFiles[i].isDirectory()) {

                    if (resultFiles[i].canRead()) {

                        fileIcon = R.drawable.ic_ext_folder;

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(date), "", fileIcon));
                    }
                    else {
                        // каталог недоступен для чтения

                        fileIcon = R.drawable.ic_ext_folder_na;

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(date), "", fileIcon));
                    }
                }
                else {

                    // Files are listed only in open mode or with saveMode; otherwise a save launch
                    // shows folders alone.
                    if (mode == 0 || saveMode) {

                        if (resultFiles[i].isFile()) {

                            String fileSize = FileUtils.formatSize(OpenActivity.this, resultFiles[i].length());

                            // The icon is chosen by the extension from
                            // FileUtils.getExtension(name, true); a name without an extension gets
                            // the blank icon and any unlisted extension gets the unknown icon.
                            switch (fileExt) {
                                // выбор пиктограммы для файла

                                case "exe":
                                case "bin":
                                    fileIcon = R.drawable.ic_ext_bin;
                                    break;

                                case "txt":
                                case "text":
                                    fileIcon = R.drawable.ic_ext_txt;
                                    break;

                                case "doc":
                                case "docx":
                                    fileIcon = R.drawable.ic_ext_doc;
                                    break;

                                case "pdf":
                                    fileIcon = R.drawable.ic_ext_pdf;
                                    break;

                                case "png":
                                case "gif":
                                case "jpg":
                                case "jpe":
                                case "tga":
                                case "bmp":
                                case "jpeg":
                                case "jfif":
                                case "tiff":
                                case "tif":
                                    fileIcon = R.drawable.ic_ext_image;
                                    break;

                                case "cab":
                                case "lha":
                                case "arj":
                                case "zoo":
                                case "lhz":
                                case "rar":
                                case "zip":
                                case "tar":
                                case "7zip":
                                case "bz2":
                                case "ace":
                                case "gz":
                                    fileIcon = R.drawable.ic_ext_pack;
                                    break;

                                case "apk":
                                    fileIcon = R.drawable.ic_ext_apk;
                                    break;

                                case "mkv":
                                case "mp2":
                                case "mp4":
                                case "avi":
                                    fileIcon = R.drawable.ic_ext_video;
                                    break;

                                case "mp3":
                                case "wav":
                                case "ogg":
                                case "amr":
                                case "aac":
                                case "3gp":
                                case "mov":
                                    fileIcon = R.drawable.ic_ext_audio;
                                    break;

                                case "xlsx":
                                case "xls":
                                    fileIcon = R.drawable.ic_ext_xls;
                                    break;

                                case "pptx":
                                case "ppt":
                                    fileIcon = R.drawable.ic_ext_ppt;
                                    break;

                                case "html":
                                case "htm":
                                    fileIcon = R.drawable.ic_ext_html;
                                    break;

                                case "xml":
                                    fileIcon = R.drawable.ic_ext_xml;
                                    break;

                                case "iso":
                                    fileIcon = R.drawable.ic_ext_iso;
                                    break;

                                case "rtf":
                                    fileIcon = R.drawable.ic_ext_rtf;
                                    break;

                                case "":
                                    fileIcon = R.drawable.ic_ext_blank;
                                    break;

                                default:
                                    fileIcon = R.drawable.ic_ext_unknown;
                            }

                            // Only regular files carry a formatted size; other non-folder
                            // documents are shown with the link text.
                            fileList.add(new FileEntry(fileNameStr, dateFormat.format(date), fileSize, fileIcon));
                        }
                        else {
                            // ссылка на файл

                            fileIcon = R.drawable.ic_ext_link;

                            String fileSize = (String)getText(R.string.link);

                            fileList.add(new FileEntry(fileNameStr, dateFormat.format(date), fileSize, fileIcon));
                        }
                    }
                }
            }

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }
        else {
            // каталог пуст

            String fakeRoot = "..";

            String labelParent = (String)getText(R.string.return_up);

            // An empty folder still gets a ".." row, even at the root, so the list is never blank.
            fileList.add(new FileEntry(fakeRoot, labelParent, "", R.drawable.ic_ext_arrow_up));

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }

        // заполняем список ListView
        fileListView.setAdapter(fileAdapter);
    }

    /**
     * заполняет список известного на устройстве источника
     * списком файлов именно этого источника
     * @param listCurrentPath путь к текущему каталогу
     */
    private void listFiles(String listCurrentPath) {

        // параметры вывода пути к каталогу, а также переменные
        // для работы с ListView
        String subPath;

        // Every caller relies on this assignment to change the folder that is shown.
        currentPath = listCurrentPath;

        String rootPathForFormat = currentPath; /* путь, для форматированного вывода пути к текущей папке */

        // Outside the system root, the root prefix is removed for display: root
        // /storage/emulated/0 and current /storage/emulated/0/Docs show "/Docs". Under the system
        // root the full path is shown.
        if (pathType != 1) rootPathForFormat = rootPathForFormat.replace(rootPath, "");
        if (rootPathForFormat.isEmpty()) subPath = "/";    /* корневая папка внешнего носителя */
        else subPath = rootPathForFormat;

        curDirView.setText(subPath);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);

        final String TAG_FILENAME = "FileName";
        final String TAG_FILEDATE = "FileDate";
        final String TAG_FILESIZE = "FileSize";
        final String TAG_FILEICON = "FileIcon";

        ArrayList<FileEntry> fileList = new ArrayList<>();

        // получаем доступ к файлам
        File applicationDir = new File(currentPath);
        File[] fileArray;
        int listLength = 0;

        // An unreadable "/" under the system root is replaced by the known system entries that
        // exist.
        if (currentPath.equals("/") && rootPath.equals("/") && !applicationDir.canRead()) {
            // корень файловой системы недоступен для чтения: выводим известные системные разделы

            fileArray = getSystemRootDirs(); /* заполняем массив File[] для вывода */

            listLength = fileArray.length;
        }
        else if ((fileArray = applicationDir.listFiles()) != null) listLength = fileArray.length;

        SimpleAdapter fileAdapter;

        // File.listFiles returns null for an unreadable or missing folder. In open mode a toast
        // reports it, and the list shows just a ".." row without an icon.
        if (fileArray == null) {

            if (mode == 0) {

                Toast.makeText(getApplicationContext(), getText(R.string.msgInfoFolder) + " " +
                    subPath + " " + getText(R.string.msgInfoEmpty), Toast.LENGTH_LONG).show();
            }

            String fakeRoot = "..";

            String labelParent = (String)getText(R.string.return_up);

            fileList.add(new FileEntry(fakeRoot, labelParent, "", null));

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }
        else if (listLength > 0) {

            File[] filesDir;
            File[] filesSD;

            int dirCount, fileCount;    // количество папок и файлов

            // As in listDocuments, the counting and filling passes must agree on which files pass
            // the filter.
            if (filterExtension.isEmpty()) {
                // фильтрация не используется

                dirCount = 0;

                for (File directoryFile : fileArray) {

                    if (directoryFile.isDirectory()) dirCount++;  /* количество папок */
                }

                fileCount = fileArray.length - dirCount;    /* количество файлов */
            }
            else {
                // сначала считаем количество папок и отфильтрованных файлов
                dirCount = fileCount = 0;

                for (File file : fileArray) {

                    if (file.isDirectory()) dirCount += 1;
                    else {

                        if (file.isFile()) {

                            String fileExt = FileUtils.getExtension(file.getName(), false);

                            if (filterExtension.equals(" ")) fileCount += fileExt.isEmpty() ? 1 : 0;
                            else fileCount += fileExt.equalsIgnoreCase(filterExtension) ? 1 : 0;
                        }
                    }
                }
            }

            filesDir = new File[dirCount > 0 ? dirCount : 0];
            filesSD = new File[fileCount > 0 ? fileCount : 0];

            int dirIndex = 0, fileIndex = 0;

            for (File file : fileArray) {
                // заполняем массивы для отображения

                if (file.isDirectory()) {

                    filesDir[dirIndex++] = file;
                }
                else {

                    if (filterExtension.isEmpty()) {

                        filesSD[fileIndex++] = file;
                    }
                    else {
                        // обрабатываем только при фильтрации

                        if (file.isFile()) {

                            String fileExt = FileUtils.getExtension(file.getName(), false);

                            if (filterExtension.equals(" ")) {

                                if (fileExt.isEmpty()) filesSD[fileIndex++] = file;
                            }
                            else {

                                if (fileExt.equalsIgnoreCase(filterExtension)) filesSD[fileIndex++] =  file;
                            }
                        }
                    }
                }
            }

            Date lastModified;

            // The sort branches match listDocuments but use the File comparators.
            if (sortByName) {
                // сортировка по имени

                if (dirCount > 0) Arrays.sort(filesDir, new FileNameComparator(sortAscending));
                if (fileCount > 0) Arrays.sort(filesSD, new FileNameComparator(sortAscending));
            }

            if (sortByExtension) {
                // сортировка по расширению

                if (dirCount > 0) Arrays.sort(filesDir, new FileNameComparator(sortAscending)); // без сортировки по расширению
                if (fileCount > 0) Arrays.sort(filesSD, new FileExtensionComparator(sortAscending));
            }

            if (sortByDate) {
                // сортировка по дате

                if (dirCount > 0) Arrays.sort(filesDir, new FileDateComparator(sortAscending));
                if (fileCount > 0) Arrays.sort(filesSD, new FileDateComparator(sortAscending));
            }

            if (sortByLength) {
                // сортировка по размеру

                if (dirCount > 0) Arrays.sort(filesDir, new FileNameComparator(sortAscending)); // по имени, так как по размеру не имеет смысла
                if (fileCount > 0) Arrays.sort(filesSD, new FileSizeComparator(sortAscending));
            }

            // переносим папки и файлы в единый массив: ArrayList
            int length = dirCount + fileCount;

            File[] files = new File[length];

            System.arraycopy(filesDir, 0, files, 0, dirCount);
            System.arraycopy(filesSD, 0, files, dirCount, fileCount);

            // The ".." row is hidden only when the listed path is exactly the root.
            if (!rootPath.equals(listCurrentPath)) {

                String labelParent = (String)getText(R.string.return_up);

                fileList.add(new FileEntry("..", labelParent, "", R.drawable.ic_ext_arrow_up));
            }

            for (int i = 0; i < length; i++) {

                boolean isCharDevice = false;   /* признак символьного устройства */
                boolean isSymbolicLink = false; /* признак ссылки на файл или директорию */

                // Entries that are neither folder nor file are inspected with stat, whose mode
                // bits mark character devices and links, so they can get the link icon instead of
                // the unknown one.
                if (!files[i].isDirectory() && !files[i].isFile()) {

                    try {
                        // проверка объекта

                        StructStat st = Os.stat(files[i].getAbsolutePath());

                        int m = st.st_mode;

                        if ((m & OsConstants.S_IFMT) == OsConstants.S_IFCHR) isCharDevice = true;
                        else if ((m & OsConstants.S_IFMT) == OsConstants.S_IFLNK) isSymbolicLink = true;
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }

                Integer fileIcon;
                String fileNameStr = files[i].getName(), fileExt = FileUtils.getExtension(fileNameStr, true);

                lastModified = new Date(files[i].lastModified());

                // Folders are always listed, in every mode, so that the user can move through
                // them.
                if (files[i].isDirectory()) {

                    if (files[i].canRead()) {
                        // каталог доступен для чтения

                        fileIcon = R.drawable.ic_ext_folder;

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(lastModified), "", fileIcon));
                    }
                    else {
                        // каталог недоступен для чтения

                        fileIcon = R.drawable.ic_ext_folder_na;

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(lastModified), "", fileIcon));
                    }
                }
                else if (mode == 0 || saveMode) {

                    // Regular files get a formatted size, and the icon is chosen by extension as
                    // in listDocuments.
                    if (files[i].isFile()) {

                        String fileSize = FileUtils.formatSize(OpenActivity.this, files[i].length());

                        switch(fileExt) {
                            // выбор пиктограммы для файла

                            case "exe":
                            case "bin":
                                fileIcon = R.drawable.ic_ext_bin;
                                break;

                            case "txt":
                            case "text":
                                fileIcon = R.drawable.ic_ext_txt;
                                break;

                            case "doc":
                            case "docx":
                                fileIcon = R.drawable.ic_ext_doc;
                                break;

                            case "pdf":
                                fileIcon = R.drawable.ic_ext_pdf;
                                break;

                            case "png":
                            case "gif":
                            case "jpg":
                            case "jpe":
                            case "tga":
                            case "bmp":
                            case "jpeg":
                            case "jfif":
                            case "tiff":
                            case "tif":
                                fileIcon = R.drawable.ic_ext_image;
                                break;

                            case "cab":
                            case "lha":
                            case "arj":
                            case "zoo":
                            case "lhz":
                            case "rar":
                            case "zip":
                            case "tar":
                            case "7zip":
                            case "bz2":
                            case "ace":
                            case "gz":
                                fileIcon = R.drawable.ic_ext_pack;
                                break;

                            case "apk":
                                fileIcon = R.drawable.ic_ext_apk;
                                break;

                            case "mkv":
                            case "mp2":
                            case "mp4":
                            case "avi":
                                fileIcon = R.drawable.ic_ext_video;
                                break;

                            case "mp3":
                            case "wav":
                            case "ogg":
                            case "amr":
                            case "aac":
                            case "3gp":
                            case "mov":
                                fileIcon = R.drawable.ic_ext_audio;
                                break;

                            case "xlsx":
                            case "xls":
                                fileIcon = R.drawable.ic_ext_xls;
                                break;

                            case "pptx":
                            case "ppt":
                                fileIcon = R.drawable.ic_ext_ppt;
                                break;

                            case "html":
                            case "htm":
                                fileIcon = R.drawable.ic_ext_html;
                                break;

                            case "xml":
                                fileIcon = R.drawable.ic_ext_xml;
                                break;

                            case "iso":
                                fileIcon = R.drawable.ic_ext_iso;
                                break;

                            case "rtf":
                                fileIcon = R.drawable.ic_ext_rtf;
                                break;

                            case "":
                                fileIcon = R.drawable.ic_ext_blank;
                                break;

                            default:
                                fileIcon = R.drawable.ic_ext_unknown;
                        }

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(lastModified), fileSize, fileIcon));
                    }
                    else if (isCharDevice || isSymbolicLink) {
                        // символьное устройство или ссылка на файл или директорию

                        fileIcon = R.drawable.ic_ext_link;

                        String fileSize = (String)getText(R.string.link);

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(lastModified), fileSize, fileIcon));
                    }
                    else {
                        // неизвестные объекты

                        fileIcon = R.drawable.ic_ext_unknown;

                        fileList.add(new FileEntry(fileNameStr, dateFormat.format(lastModified), "", fileIcon));
                    }
                }
            }

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }
        else {
            // папка пустая

            String fakeRoot = "..";

            String labelParent = (String)getText(R.string.return_up);

            fileList.add(new FileEntry(fakeRoot, labelParent, "", R.drawable.ic_ext_arrow_up));

            String[] dataFrom = new String[] {TAG_FILENAME, TAG_FILEDATE, TAG_FILESIZE, TAG_FILEICON};
            int[] dataTo = new int[] {R.id.FileName, R.id.FileDate, R.id.FileSize, R.id.FileIcon};

            fileAdapter = new SimpleAdapter(OpenActivity.this, fileList, R.layout.open_list, dataFrom, dataTo);
        }

        // заполняем список ListView
        fileListView.setAdapter(fileAdapter);
    }

    /**
     * поиск файла документа
     * @param relativePath относительный путь
     * @param sourceDocFile исходная папка
     * @return исходная или найденная папка
     */
    private DocumentFile findDocumentByPath(String relativePath, DocumentFile sourceDocFile) {

        // получение сегментов относительного пути
        String[] segmentParts = relativePath.split("/");
        // Walks the path one segment at a time, each time searching the current folder's children
        // for a directory with that exact name. A missing segment leaves the walk where it is, and
        // the next segment is searched there. A path without a leading slash, such as "Docs",
        // splits into a single part and returns the source unchanged, which is why callers prefix
        // "/". The source is also returned for "" and "/".
        DocumentFile resultDocFile = sourceDocFile;

        if (segmentParts.length > 1) {

            for (String subPath : segmentParts) {

                if (!subPath.isEmpty()) {

                    // ищем папку с указанным именем
                    for (DocumentFile docFile : resultDocFile.listFiles()) {

                        String fileName = docFile.getName();

                        if (fileName != null && docFile.isDirectory() && fileName.equals(subPath)) {

                            resultDocFile = docFile;

                            break;
                        }
                    }
                }
            }
        }

        return resultDocFile;
    }

    /**
     * предоставление доступа на запись
     * @param treeUri Uri целевой папки
     * @return true=доступ на запись получен / false=доступ на запись не получен
     */
    private boolean grantPersistableUriPermission(Uri treeUri) {

        // Grants read and write to this package and then takes a persistable grant, so that
        // findPersistedUri finds the Uri after a restart. A SecurityException shows a toast and
        // returns false; a null Uri returns false.
        if (treeUri != null) {

            try {

                getApplicationContext().grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                return true;
            }
            catch (SecurityException e) {

                e.printStackTrace();

                Toast.makeText(this, R.string.msgInfoErrorPermissionWrite, Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The language is read from the "app_settings" file, falling back to the device language.
        // Any value outside supportedLanguages becomes "en". An override is applied only when the
        // result differs from the device language, with a Locale such as de_DE built from the code
        // and its upper-case form.
        super.attachBaseContext(base);

        // get the current language
        SharedPreferences prefs = this.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // read current language (language, which the system language was initially set to. At startup, the system language might have changed)
        if (prefs.contains(KEY_LANGUAGE)) language =  prefs.getString(KEY_LANGUAGE, FileUtils.getDeviceLanguage());
        else this.language = FileUtils.getDeviceLanguage();

        // do not change language if system language is not among the supported languages
        List<String> list = Arrays.asList(supportedLanguages);

        if (!list.contains(language)) language = "en";

        // apply the previously selected language to the activity context, unless the selected language was the system language
        if (!(language == null) && !language.equals(FileUtils.getDeviceLanguage())) {

            Configuration config = new Configuration(base.getResources().getConfiguration());

            Locale locale = new Locale(language, language.toUpperCase());

            config.setLocale(locale);

            applyOverrideConfiguration(config);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; a cancelled picker changes nothing and shows no dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // subtree access

            Uri intentUri;

            switch (requestCode) {

                case REQUEST_STORAGE_ACCESS:

                    if ((intentUri = data.getData()) == null) return;

                    // From API 28 the answer must be the root of the pending volume. With pending
                    // id "ABCD-1234:", a result "ABCD-1234:" starts that id and ends with a colon,
                    // so it passes, while "ABCD-1234:Docs" fails. Older systems accept any result.
                    // pendingStorageUri is cleared after each check.
                    boolean grantResult = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                        if (pendingStorageUri != null) {

                            String pendingDocumentId = pendingStorageUri.getLastPathSegment();
                            String resultDocumentId = intentUri.getLastPathSegment();

                            grantResult = pendingDocumentId != null && resultDocumentId != null && pendingDocumentId.indexOf(resultDocumentId) == 0 &&
                                    resultDocumentId.lastIndexOf(":") + 1 == resultDocumentId.length();

                            pendingStorageUri = null;
                        }
                        else grantResult = false;
                    }

                    if (grantResult) {

                        // With the grant stored, the create-folder flow is started again, and
                        // findPersistedUri now finds the grant.
                        if (grantPersistableUriPermission(intentUri)) showCreateFolderDialog();

                        return;
                    }

                    break;

                case REQUEST_TREE_ACCESS:

                    // Only the root of a volume is accepted: the decoded Uri must end with a
                    // colon. Anything else, or a grant that cannot be persisted, reaches the
                    // access-denied dialog.
                    if ((intentUri = data.getData()) == null) return;

                    final String documentId = Uri.decode(intentUri.toString());
                    final int pos =  documentId.lastIndexOf(":") + 1;

                    boolean isRootDocument = pos == documentId.length();

                    if (isRootDocument && grantPersistableUriPermission(intentUri)) return;

                    break;

                default:
                    return;
            }

            // Reached when the chosen tree was not accepted or the grant could not be persisted.
            showAccessDeniedDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sort direction and filter are read here so that the button icons can be set at once;
        // onResume reads the saved location again.
        prefs = getSharedPreferences("app_fm_settings", Context.MODE_PRIVATE);

        // вернём старое значение сортировки
        if (prefs.contains(KEY_SORT_DIRECTION)) sortAscending = prefs.getBoolean(KEY_SORT_DIRECTION, true);
        if (prefs.contains(KEY_FILTER_EXTENSION)) filterExtension = prefs.getString(KEY_FILTER_EXTENSION, "");

        Intent intent = getIntent();    // получаем данные из вызвавшей активности

        // Extras from the caller decide the mode and the file policy; any missing extra falls back
        // to its default here, and the strings become null.
        mode = intent.getIntExtra("mode", 0);

        systemAccess = intent.getBooleanExtra("system_access", false);    // признак доступа к системным папкам

        charset = intent.getStringExtra("current_CodePage");

        importRtf = intent.getBooleanExtra("import_rtf", false);
        importPdf = intent.getBooleanExtra("import_pdf", false);

        readOnly = intent.getBooleanExtra("read_only", false);
        saveMode = intent.getBooleanExtra("save_mode", false);

        defaultExtension = intent.getStringExtra("extension default");

        setContentView(R.layout.activity_open);

        fileListView = findViewById(R.id.FileListView);

        // The fast scroller waits 4 seconds before hiding, uses a fixed-height thumb, and sets its
        // size to 20 by 36.
        fileListView.getFastScroller().setHideDelay(4000L);
        fileListView.getFastScroller().setThumbDrawable(ContextCompat.getDrawable(this, R.drawable.thumb_scrollview));
        fileListView.getFastScroller().setThumbDynamicHeight(false);
        fileListView.getFastScroller().setThumbSize(20, 36);

        fileListView.setSelector(ContextCompat.getDrawable(this, R.drawable.list_selector));

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // вывод панели
        final Toolbar toolbar = findViewById(R.id.toolbarActivityOpen);

        setSupportActionBar(toolbar);

        Drawable navigationIcon = toolbar.getNavigationIcon();

        if (navigationIcon != null) navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorBarText), PorterDuff.Mode.SRC_ATOP);

        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_btn_open_choose_disk));

        // The toolbar's back arrow cancels with an empty file name and the current charset.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                intent.putExtra(EXTRA_FILENAME, "");      // возвращаем пустое значение
                intent.putExtra(EXTRA_CHARSET, charset); // текущая кодировка

                setResult(Activity.RESULT_CANCELED, intent);

                finish();
            }
        });

        AppCompatImageButton buttonSave = findViewById(R.id.Button_fm_save);
        AppCompatImageButton buttonNew = findViewById(R.id.Button_fm_new_folder);

        // Save launches show the save and new-folder buttons and pick the title by mode.
        if (mode != 0) {

            setTitle(getText(mode == 1 ? R.string.titleOpenActivitySave : R.string.titleOpenActivitySaveAs));

            buttonSave.setVisibility(View.VISIBLE);
            buttonNew.setVisibility(View.VISIBLE);
        }
        else setTitle(getText(R.string.titleOpenActivityOpen));

        curDirView = findViewById(R.id.CurDir);

        curDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPathMenu(v);
            }
        });

        final AppCompatImageButton buttonOpenFilter = findViewById(R.id.buttonOpenFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) buttonOpenFilter.setTooltipText(getString(R.string.buttonFilter));

        // The filter icon reflects the stored filter, and the single-space "no extension" value
        // also counts as on.
        buttonOpenFilter.setImageDrawable(ContextCompat.getDrawable(this, filterExtension.isEmpty() ? R.drawable.ic_btn_open_filter_off : R.drawable.ic_btn_open_filter_on));
        buttonOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFilterDialog();
            }
        });

        final AppCompatImageButton buttonOpenSort = findViewById(R.id.buttonOpenSort);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) buttonOpenSort.setTooltipText(getString(R.string.buttonSort));

        buttonOpenSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMenuSort(v);
            }
        });

        if (!sortAscending) buttonOpenSort.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_btn_open_sort_down));

        // A long press flips the sort direction. The icon is chosen from the old value, so it ends
        // up showing the new direction. The current folder is then listed again with the matching
        // lister.
        buttonOpenSort.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                buttonOpenSort.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        sortAscending ? R.drawable.ic_btn_open_sort_down : R.drawable.ic_btn_open_sort_up));

                sortAscending = !sortAscending;

                if (DocumentFile.isDocumentUri(getApplicationContext(), Uri.parse(currentPath))) listDocuments(Uri.parse(currentPath));
                else listFiles(currentPath);

                return true;
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSaveDialog();
            }
        });

        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCreateFolderDialog();
            }
        });
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {

        // setOptionalIconsVisible is restricted API, hence the suppression, and it lets the
        // storage items show their icons.
        if (menu instanceof MenuBuilder) ((MenuBuilder)menu).setOptionalIconsVisible(true);

        getMenuInflater().inflate(R.menu.menu_open_file_disk, menu);

        // Kept so that onMenuOpened can rebuild the items from detected storage each time.
        this.menu = menu;

        return true;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onMenuItemClick(MenuItem item) {

        // Each sort choice sets one flag, clears the others, saves all four and re-lists the
        // current folder. An unknown item returns false.
        boolean success = false;

        switch (item.getItemId()) {

            case R.id.menu_SortToName:
                item.setChecked(true);
                sortByName = true;
                sortByExtension = sortByDate = sortByLength = false;

                success = true;
                break;

            case R.id.menu_SortToExt:
                item.setChecked(true);
                sortByName = sortByDate = sortByLength = false;
                sortByExtension = true;

                success = true;
                break;

            case R.id.menu_SortToDate:
                item.setChecked(true);
                sortByName = sortByExtension = sortByLength = false;
                sortByDate = true;

                success = true;
                break;

            case R.id.menuFileSortToLength:
                item.setChecked(true);
                sortByName = sortByExtension = sortByDate = false;
                sortByLength = true;

                success = true;
                break;
        }

        if (success) {
            // запись настроек сортировки

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(KEY_SORT_NAME, sortByName);
            prefsEditor.putBoolean(KEY_SORT_EXTENSION, sortByExtension);
            prefsEditor.putBoolean(KEY_SORT_DATE, sortByDate);
            prefsEditor.putBoolean(KEY_SORT_LENGTH, sortByLength);
            prefsEditor.apply();

            if (DocumentFile.isDocumentUri(getApplicationContext(), Uri.parse(currentPath))) listDocuments(Uri.parse(currentPath));
            else listFiles(currentPath);
        }

        return success;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Создание меню подключения накопителей

        // очищаем меню перед заполнением
        this.menu.clear();

        // поиск путей к носителям
        detectStorageRoots();

        // All items use order 0 and therefore appear in insertion order; currentIndex follows the
        // index of the item just added so that getItem can set its icon.
        MenuItem item;
        CharSequence labelText;
        int currentIndex = 0; // индекс нулевого элемента относительно заполнения меню
        boolean changeRoot;

        // корень файловой системы, доступный при наличии рут-доступа
        if (systemAccess) {

            this.menu.add(0, R.id.menu_File_root, 0, getString(R.string.menuStorageSystem));

            item = this.menu.getItem(currentIndex);

            item.setIcon(R.drawable.ic_menu_file_open_system);

            currentIndex++;
        }

        // Whether external storage is mounted decides both its menu item and the fallback root
        // when a removable root disappears.
        boolean mounted = isExternalStorageMounted();

        // внешнее хранилище
        if (mounted) {

            this.menu.add(0, R.id.menu_File_ext, 0, getString(R.string.menuStorageExternal));

            item = this.menu.getItem(currentIndex);

            item.setIcon(R.drawable.ic_menu_file_open_external);

            currentIndex++;
        }

        // micro SD card
        if (!sdCardPath.isEmpty()) {

            this.menu.add(0, R.id.menu_File_microSD, 0, getString(R.string.menuStorageRemovableSd));

            item = this.menu.getItem(currentIndex);

            item.setIcon(R.drawable.ic_menu_file_open_removable_sd);

            currentIndex++;

            // changeRoot becomes true when the current root is an SD card or a USB device that is
            // no longer detected.
            changeRoot = false;
        }
        else changeRoot = pathType == 3;

        // USB Flash device
        if (!usbPath.isEmpty()) {

            String usbDeviceName = FileUtils.getUsbDeviceName(this);

            this.menu.add(0, R.id.menu_File_usb, 0, usbDeviceName.isEmpty() ? getString(R.string.menuStorageUsbFlash) : usbDeviceName);

            item = this.menu.getItem(currentIndex);

            item.setIcon(R.drawable.ic_menu_file_open_usb);
        }
        else if (pathType == 4) changeRoot = true;

        // смена корневого каталога, если выбранный носитель отключён
        if (changeRoot) {

            // A lost removable root falls back to external storage when mounted, else to the
            // system root; listFiles then sets currentPath.
            if (mounted) {

                pathType = 2;
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                listFiles(rootPath);

                labelText = getText(R.string.menuStorageExternal);
            }
            else {

                pathType = 1;
                rootPath = "/";

                listFiles("/");

                labelText = getText(R.string.menuStorageSystem);
            }

            setTitle(labelText);
        }

        return true; // It is required that the menu to be displayed
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {

        // labelText stays empty when the choice failed, and an empty label leaves the title
        // unchanged.
        String labelText = "";
        boolean actionDetected = false;

        switch (item.getItemId()) {
            // Выберем каталог нужного устройства

            case R.id.menu_File_ext:

                File local = Environment.getExternalStorageDirectory();

                String externalPath = local.getAbsolutePath();

                // External storage is used only when readable; otherwise a toast is shown and the
                // title stays.
                if (new File(externalPath).canRead()) {
                    // если можно прочитать внешний накопитель

                    pathType = 2;
                    rootPath = externalPath;

                    labelText = (String)getText(R.string.menuStorageExternal);

                    listFiles(rootPath);
                }
                else {

                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoErrorPermissionDenied), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.menu_File_microSD:
            case R.id.menu_File_usb:

                boolean listOk = false;

                String storagePath;

                // The same code serves SD and USB; removableStorageType becomes the new pathType,
                // 3 or 4.
                int removableStorageType = item.getItemId() == R.id.menu_File_microSD ? 3 : 4;

                if (removableStorageType == 3) {
                    // выбор SD-Card

                    storagePath = sdCardPath;
                    labelText = (String)getText(R.string.menuStorageRemovableSd);
                }
                else {
                    // выбор USB-OTG

                    storagePath = usbPath;
                    labelText = FileUtils.getUsbDeviceName(this);
                }

                // A content Uri, as built by detectStorageRoots for USB, is handled through a
                // persisted grant or a tree request.
                if (storagePath.startsWith("content://")) {
                    // Document Uri

                    int pos = storagePath.indexOf("%3A");

                    if (pos > 0) {

                        // The volume id is taken as the nine characters just before the first
                        // "%3A".
                        final String volumeId = storagePath.substring(pos - 9, pos);
                        // первый вызов получения Uri для разрешения доступа к данным на носителе
                        Uri uri = findPersistedUri(volumeId);

                        if (uri == null) {

                            requestTreeAccess(Uri.parse(storagePath), REQUEST_TREE_ACCESS);
                        }
                        else {

                            DocumentFile docFile = DocumentFile.fromTreeUri(getApplicationContext(), uri);

                            if (docFile != null) {

                                rootPath = docFile.getUri().toString();
                                pathType = removableStorageType;

                                listDocuments(docFile.getUri());

                                listOk = true;
                            }
                        }
                    }
                }
                else {
                    // File Uri

                    File removeableFile = new File(storagePath);

                    // A readable path is listed directly. An unreadable one is matched to a
                    // mounted removable volume by UUID and opened through its grant, or access is
                    // requested.
                    if (removeableFile.canRead()) {

                        rootPath = storagePath;
                        pathType = removableStorageType;

                        listFiles(storagePath);

                        listOk = true;
                    }
                    else {
                        // используем SAF

                        String documentId = removeableFile.getName();  /* имя/идентификатор подключённого носителя */
                        // получаем текущее состояние носителя
                        String volumeState = getRemovableVolumeState(documentId);

                        if (!volumeState.isEmpty()) {

                            StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);

                            if (sm != null) {

                                for (StorageVolume volume : sm.getStorageVolumes()) {

                                    // UUID для доступа через SAF-дерево
                                    String volumeUuid = volume.getUuid();

                                    if (volumeUuid != null && !volumeUuid.isEmpty() && volumeUuid.equals(documentId)) {

                                        Uri uri = findPersistedUri(volumeUuid);

                                        if (uri != null) {

                                            DocumentFile docFile = DocumentFile.fromTreeUri(getApplicationContext(), uri);

                                            if (docFile != null) {

                                                rootPath = docFile.getUri().toString();
                                                pathType = removableStorageType;

                                                listDocuments(docFile.getUri());

                                                listOk = true;
                                            }

                                            // After a grant is found, the loop moves on to the
                                            // next volume, so no access intent is started for this
                                            // one.
                                            continue;
                                        }

                                        Intent intent;

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) intent = volume.createAccessIntent(null);
                                        else intent = volume.createOpenDocumentTreeIntent();

                                        if (intent != null) {

                                            try { startActivityForResult(intent, REQUEST_TREE_ACCESS); }
                                            catch (ActivityNotFoundException e) { e.printStackTrace(); }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // описание ошибки

                            new AlertDialog.Builder(this).
                                setTitle(getText(R.string.dialogTitleAttention)).
                                setMessage(getText(R.string.dialogDiskNotMountMsg)).
                                setCancelable(false).
                                setPositiveButton(getText(R.string.dialogBtnClose), null).
                                show();
                        }
                    }
                }

                // Nothing was listed, so the title and the free-space text are left unchanged.
                if (!listOk) return true;

                break;

            // The system root is listed without a readability check; listFiles falls back to known
            // system entries when "/" is unreadable.
            case R.id.menu_File_root:
                // корень файловой системы

                pathType = 1;
                rootPath = "/";

                labelText = (String)getText(R.string.menuStorageSystem);

                listFiles(rootPath);

                break;

            default:
                return false;
        }

        // дополнительная информация
        if (mode > 0) {
            // информация о свободном месте

            long freeSpace = new File(rootPath).getFreeSpace();

            // In save modes the title shows the free space of the root, but only when a label was
            // set.
            if (freeSpace > 0 && !labelText.isEmpty()) labelText += " (" + getText(R.string.msgInfoFreeSpace) + " " + FileUtils.formatSize(OpenActivity.this, freeSpace) + ")";
        }

        if (!labelText.isEmpty()) actionDetected = true;

        if (actionDetected) setTitle(labelText);

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the location and sort direction so that onResume, and the next launch, can return
        // to the same folder.
        super.onPause();

        // записываем данные в настройки приложения
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY_TOP_DIR, rootPath);
        prefsEditor.putString(KEY_NEXT_DIR, currentPath);
        prefsEditor.putBoolean(KEY_SORT_DIRECTION, sortAscending);
        prefsEditor.putInt(KEY_PATH_TYPE, pathType);
        prefsEditor.apply();
    }

    @Override
    protected void onResume() {
        // Restores the saved location and sort settings on every resume, including a return from
        // the access picker, and then settles the root again through loadRootListing.
        super.onResume();

        if (MainActivity.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // читаем настройки приложения
        if (prefs.contains(KEY_TOP_DIR)) rootPath = this.prefs.getString(KEY_TOP_DIR, "");
        if (prefs.contains(KEY_NEXT_DIR)) currentPath = this.prefs.getString(KEY_NEXT_DIR, "");

        // A missing type key keeps the field's current value; the default 1 is used only if the
        // stored value cannot be read.
        if (prefs.contains(KEY_PATH_TYPE)) pathType = prefs.getInt(KEY_PATH_TYPE, 1);
        if (prefs.contains(KEY_SORT_DIRECTION)) sortAscending = prefs.getBoolean(KEY_SORT_DIRECTION, true);   // направление сортировки
        // читаем тип сортировки
        if (prefs.contains(KEY_SORT_NAME)) sortByName = prefs.getBoolean(KEY_SORT_NAME, false);
        if (prefs.contains(KEY_SORT_EXTENSION)) sortByExtension = prefs.getBoolean(KEY_SORT_EXTENSION, false);
        if (prefs.contains(KEY_SORT_DATE)) sortByDate = prefs.getBoolean(KEY_SORT_DATE, false);
        if (prefs.contains(KEY_SORT_LENGTH)) sortByLength = prefs.getBoolean(KEY_SORT_LENGTH, false);
        // сортировка по умолчанию
        if (!sortByName && !sortByExtension && !sortByDate && !sortByLength) {

            sortByName = true;  // по имени

            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putBoolean(KEY_SORT_NAME, sortByName);

            prefsEditor.apply();
        }

        // Runs on every resume, so the list and its click handlers are rebuilt after each return
        // to this screen.
        loadRootListing();
    }

    /**
     * Builds the sort popup with this activity as its listener and checks the current choice by
     * position: 0 name, 1 extension, 2 date, 3 size. The items of menu_open_file_sort must be in
     * that order.
     */
    public void showMenuSort(View v) {
        /* вывод контекстного меню сортировки */

        PopupMenu sortMenu = new PopupMenu(this, v);

        sortMenu.setOnMenuItemClickListener(this);
        sortMenu.inflate(R.menu.menu_open_file_sort);

        int checkedItem;

        if (sortByExtension) checkedItem = 1;
        else if (sortByDate) checkedItem = 2;
        else if (sortByLength) checkedItem = 3;
        else checkedItem = 0;

        sortMenu.getMenu().getItem(checkedItem).setChecked(true);

        sortMenu.show();
    }

    /**
     * компаратор файлов по имени
     *
     */
    static class FileNameComparator implements Comparator<File> {

        /**
         * Compares file names without regard to case; the flag only swaps which operand is
         * compared with which.
         */
        final boolean ascending;    /* признак направление сортировки */

        public FileNameComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(File o1, File o2) {

            if (ascending) return o2.getName().compareToIgnoreCase(o1.getName());

            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * компаратор файлов по расширению
     *
     */
    static class FileExtensionComparator implements Comparator<File> {

        /**
         * Compares the extensions from FileUtils.getExtension with case-sensitive
         * String.compareTo; the flag swaps the operands.
         */
        final boolean ascending;    /* признак направление сортировки */

        public FileExtensionComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(File o1, File o2) {

            String ext1 = FileUtils.getExtension(o1.getName(), false);
            String ext2 = FileUtils.getExtension(o2.getName(), false);

            if (ascending) return ext2.compareTo(ext1);

            return ext1.compareTo(ext2);
        }
    }

    /**
     * компаратор файлов по дате изменения
     *
     */
    static class FileDateComparator implements Comparator<File> {

        /**
         * Compares modification times; the flag swaps the operands.
         */
        final boolean ascending;    /* признак направление сортировки */

        public FileDateComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(File o1, File o2) {

            long date1;
            long date2;

            if (ascending) {

                date1 = o2.lastModified();
                date2 = o1.lastModified();
            }
            else {

                date1 = o1.lastModified();
                date2 = o2.lastModified();
            }

            // инициализируем возвращаемое значение
            long retval = date1 - date2;

            if (retval > 0) return 1;
            else if (retval == 0) return 0;

            // retval < 0
            return -1;
        }
    }

    /**
     * компаратор файлов по размеру
     *
     */
    static class FileSizeComparator implements Comparator<File> {

        /**
         * Compares file lengths in bytes; the flag swaps the operands, and the result is reduced
         * to -1, 0 or 1 as in FileDateComparator.
         */
        final boolean ascending;    /* признак направление сортировки */

        public FileSizeComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(File o1, File o2) {

            long length1;
            long length2;

            if (ascending) {

                length1 = o2.length();
                length2 = o1.length();
            }
            else {

                length1 = o1.length();
                length2 = o2.length();
            }

            // инициализируем возвращаемое значение
            long retval = length1 - length2;

            if (retval > 0) return 1;
            else if (retval == 0) return 0;

            // retval < 0
            return -1;
        }
    }

    /**
     * компаратор документов по имени
     *
     */
    static class EntryNameComparator implements Comparator<DocumentFile> {

        /**
         * Compares document names without regard to case; when either name is null the pair counts
         * as equal.
         */
        final boolean ascending;    /* признак направление сортировки */

        public EntryNameComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {

            String name1, name2;

            name1 = o1.getName();
            name2 = o2.getName();

            if (name1 != null && name2 != null) {

                if (ascending) return name2.compareToIgnoreCase(name1);

                return name1.compareToIgnoreCase(name2);
            }

            return 0;
        }
    }

    /**
     * компаратор документов по расширению
     *
     */
    static class EntryExtensionComparator implements Comparator<DocumentFile> {

        /**
         * Compares document extensions from FileUtils.getExtension with case-sensitive compareTo;
         * the flag swaps the operands.
         */
        final boolean ascending;    /* признак направление сортировки */

        public EntryExtensionComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {

            String ext1 = FileUtils.getExtension(o1.getName(), false);
            String ext2 = FileUtils.getExtension(o2.getName(), false);

            if (ascending) return ext2.compareTo(ext1);

            return ext1.compareTo(ext2);
        }
    }

    /**
     * компаратор документов по дате изменения
     *
     */
    static class EntryDateComparator implements Comparator<DocumentFile> {

        /**
         * Compares document modification times, reducing the long difference to -1, 0 or 1 so that
         * no narrowing cast can change the sign.
         */
        final boolean ascending;    /* признак направление сортировки */

        public EntryDateComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {

            long date1;
            long date2;

            if (ascending) {

                date1 = o2.lastModified();
                date2 = o1.lastModified();
            }
            else {

                date1 = o1.lastModified();
                date2 = o2.lastModified();
            }

            // инициализируем возвращаемое значение
            long retval = date1 - date2;

            if (retval > 0) return 1;
            else if (retval == 0) return 0;

            // retval < 0
            return -1;
        }
    }

    /**
     * компаратор документов по размеру
     *
     */
    static class EntrySizeComparator implements Comparator<DocumentFile> {

        /**
         * Compares document lengths, reducing the long difference to -1, 0 or 1 as the date
         * comparator does.
         */
        final boolean ascending;    /* признак направление сортировки */

        public EntrySizeComparator(boolean ascending) {

            super();

            this.ascending = ascending;
        }

        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {

            long length1;
            long length2;

            if (ascending) {

                length1 = o2.length();
                length2 = o1.length();
            }
            else {

                length1 = o1.length();
                length2 = o2.length();
            }

            // инициализируем возвращаемое значение
            long retval = length1 - length2;

            if (retval > 0) return 1;
            else if (retval == 0) return 0;

            // retval < 0
            return -1;
        }
    }
}
