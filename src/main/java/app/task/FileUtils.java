/*
 * Stateless static helpers for a text editor: counting words, checking extensions, formatting
 * sizes and timestamped names, and reading the first bytes of a URI or file. Other helpers resolve
 * file and content URIs to filesystem paths, map between storage volume uuids, paths, labels and
 * states through reflection on StorageVolume, find USB mounts from mount tables, and show or hide
 * the soft keyboard. getRealPath builds on queryColumn and convertStoragePath, getUsbMountPoint on
 * openMountsReader and getStorageType, and convertStoragePath on hasMethods. Most failures are
 * absorbed into printed stack traces or toasts, with null or an empty string returned.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.nortazo.igorsoft.simpleeditorfree.MainActivity;
import ru.nortazo.igorsoft.simpleeditorfree.R;

@SuppressWarnings("WeakerAccess")
public class FileUtils {

    /**
     * Counts runs of characters accepted by isWordChar; a run is counted when a non-word character
     * ends it or when it reaches the final character. For "it's a test" the apostrophe follows a
     * letter, so the runs are it's, a and test, giving 3; an empty string gives 0.
     */
    public static int countWords(String text) {
        int wordCount = 0;
        boolean isWord = false;
        int textLenght = text.length();
        int lastTextChar = textLenght - 1;

        for (int i = 0; i < text.length(); i++) {
            if (isWordChar(text, i) && i != lastTextChar) {
                isWord = true;
            } else if (!isWordChar(text, i) && isWord) {
                wordCount++;
                isWord = false;
            } else if (isWordChar(text, i) && i == lastTextChar) {
                wordCount++;
            }
        }
        return wordCount;
    }

    public static String getDeviceLanguage() {
        // Language code of the first locale in the default list, for example "en".
        return LocaleList.getDefault().get(0).getLanguage();
    }

    /**
     * Returns the named column of the first row for the URI, or null when the resolver gives no
     * cursor, the cursor has no rows, or anything throws; a column the provider lacks makes
     * getColumnIndexOrThrow throw, which is caught and also yields null.
     */
    public static String queryColumn(Context context, Uri uri, String columnName) {
        String col = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { columnName },
                    null, null, null)) {
            if (cursor != null) {
                if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                    col = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
                }
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return col;
    }

    /**
     * Returns the text after the last dot only if every character in it is an ASCII letter or
     * digit, otherwise an empty string. For example "Notes.TXT" with toLowerCase gives "txt",
     * "a.tar.gz" gives "gz", ".bashrc" gives "" because the dot is at index 0, and "x.b-c" gives
     * "" because of the hyphen.
     */
    public static String getExtension(String fileName, boolean toLowerCase) {
        final String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int first;
        if (fileName != null && !fileName.isEmpty() && (first = fileName.lastIndexOf(".")) > 0) {
            String extension = fileName.substring(first + 1);
            if (!extension.isEmpty()) {
                int extLen = extension.length();
                // The extension is split into one-character strings so each can be looked up in
                // validChars with contains.
                String[] ext = new String[extLen];
                for (int i = 0; i < extLen; i++) {
                    ext[i] = ((i + 1) == extLen) ? extension.substring(i) : extension.substring(i, i + 1);
                }
                boolean valid = true;
                for (int i = 0; i < extLen; i++) {
                    if (!validChars.contains(ext[i])) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    return toLowerCase ? extension.toLowerCase() : extension;
                }
            }
        }
        return "";
    }

    /**
     * Reads up to count bytes from the start of the URI's stream in one read call and returns them
     * trimmed to the number actually read. Returns null when no stream opens or the stream is
     * already at its end, while count 0 yields an empty array; any failure shows a long toast and
     * returns null.
     */
    public static byte[] readBytes(Uri uri, Context context, int count) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            BufferedInputStream bufferedStream = new BufferedInputStream(in);
            byte[] buffer = new byte[count];
            int readSize = bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
            in.close();
            if (readSize > -1) {
                // Copying into an array of exactly readSize lets callers use its length as the
                // byte count.
                byte[] resSize = new byte[readSize];
                System.arraycopy(buffer, 0, resSize, 0, resSize.length);
                return resSize;
            }
            return null;
        } catch (Throwable e) {
            Toast.makeText(context, R.string.msgInfoErrorOpenFile, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isWordChar(String string, int position) {
        char charPos = string.charAt(position);
        boolean isApos = charPos == '\'' && position > 0 && Character.isLetter(string.charAt(position - 1));
        return Character.isLetterOrDigit(charPos) || isApos ||
                Character.getType(charPos) == Character.DASH_PUNCTUATION || Character.isSurrogate(charPos);
    }

    /**
     * Same reading rules as readBytes but on a filesystem path; a missing file throws inside the
     * try and ends in the toast and a null result.
     */
    public static byte[] readFileBytes(String filePath, Context context, int count) {
        try (InputStream in = new FileInputStream(filePath)) {
            BufferedInputStream bufferedStream = new BufferedInputStream(in);
            byte[] buffer = new byte[count];
            int readSize = bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
            in.close();
            if (readSize > -1) {
                byte[] resSize = new byte[readSize];
                System.arraycopy(buffer, 0, resSize, 0, resSize.length);
                return resSize;
            }
            return null;
        } catch (Throwable e) {
            Toast.makeText(context, R.string.msgInfoErrorOpenFile, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Maps a file or content URI to an absolute filesystem path, or returns null. file URIs are
     * canonicalized; content URIs first try the MediaStore DATA column, and only documents from
     * the downloads provider get the further fallbacks below, chosen by API level.
     */
    public static String getRealPath(Context context, Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        if (scheme.equals("file")) {
            String filePath = uri.getPath();
            if (filePath == null) return null;
            try {
                // getCanonicalPath resolves . and .. segments and symbolic links; an IOException
                // leaves path null.
                path = new File(filePath).getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (scheme.equals("content")) {
            path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            // When the provider gives no DATA value, queryColumn has returned null and the
            // document-specific branches run.
            if (path == null && DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                if ("com.android.providers.downloads.documents".equals(authority)) {
                    // Downloads Provider
                    final String id = DocumentsContract.getDocumentId(uri);
                    // A raw: document id carries the path itself, so
                    // "raw:/storage/emulated/0/Download/a.txt" becomes
                    // "/storage/emulated/0/Download/a.txt", returned only if that file exists.
                    if (id.startsWith("raw:")) {
                        path = id.replaceFirst("raw:", "");
                        if (new File(path).exists()) return path;
                        return null;
                    }
                    // On API 28 the path is built from the display name under the external storage
                    // Download folder and is accepted only if that file exists.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                        String fileName = queryColumn(context, uri, MediaStore.Downloads.DISPLAY_NAME);
                        if (fileName != null) {
                            path = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                            if (new File(path).exists()) return path;
                            return null;
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // Before API 28 the id is parsed as a numeric download id and looked up in
                        // turn under public_downloads, my_downloads and all_downloads until one
                        // yields a DATA value; a non-numeric id skips all three lookups.
                        try {
                            final long realId = Long.parseLong(id);
                            Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), realId);
                            path = queryColumn(context, downloadUri, MediaStore.MediaColumns.DATA);
                            if (path == null) {
                                downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"), realId);
                                path = queryColumn(context, downloadUri, MediaStore.MediaColumns.DATA);
                            }
                            if (path == null) {
                                downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), realId);
                                path = queryColumn(context, downloadUri, MediaStore.MediaColumns.DATA);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // If no download URI gave a path, the same Download-folder guess as the
                        // API 28 branch is tried.
                        if (path == null) {
                            String fileName = queryColumn(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);
                            if (fileName != null) {
                                path = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                                if (new File(path).exists()) return path;
                                return null;
                            }
                        }
                    } else if (MainActivity.primaryFsid != -1){
                        // From API 29 on, and only when MainActivity.primaryFsid is not -1, the
                        // file system id of the opened descriptor decides which volume root the
                        // Download folder is placed under.
                        try {
                            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                            if (fd != null) {
                                // fstatvfs reports on the file system holding the open descriptor;
                                // the descriptor is closed right after because only f_fsid is
                                // used.
                                StructStatVfs stat = Os.fstatvfs(fd.getFileDescriptor());
                                fd.close();
                                String fileName = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
                                if (fileName != null) {
                                    // An f_fsid equal to MainActivity.primaryFsid is taken to
                                    // mean the file is on the primary volume, whose root comes
                                    // from convertStoragePath with "primary" and command 0; any
                                    // other value searches the removable volumes instead.
                                    if (stat.f_fsid == MainActivity.primaryFsid) {
                                        path = convertStoragePath("primary", 0, context);
                                    } else {
                                        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                                        if (storageManager != null) {
                                            List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();
                                            // With only one volume there is nothing to search, so
                                            // path stays null and the method ends with null.
                                            if (storageVolumeList.size() > 1) {
                                                @SuppressLint("PrivateApi") Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
                                                Method getPath;
                                                // On API 29 the hidden getPath returns a String,
                                                // while later levels use getDirectory, which returns
                                                // a File, hence the two invoke branches below.
                                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                                    getPath = storageVolumeClass.getMethod("getPath");
                                                } else {
                                                    getPath = storageVolumeClass.getMethod("getDirectory");
                                                }
                                                // The value from getId is read as, for example,
                                                // "public:179,1": split on the colon, then on the
                                                // comma, giving 179 as the major number here.
                                                Method getMediaStoreAliasName = storageVolumeClass.getMethod("getId");
                                                for (StorageVolume vol : storageVolumeList) {
                                                    if (vol.isRemovable()) {
                                                        String volPath = null;
                                                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                                            volPath = (String) getPath.invoke(vol);
                                                        } else {
                                                            Object directory = getPath.invoke(vol);
                                                            if (directory != null)
                                                                volPath = ((File) directory).getPath();
                                                        }
                                                        String mediaStoreAlias = (String) getMediaStoreAliasName.invoke(vol);
                                                        if (volPath != null && mediaStoreAlias != null) {
                                                            String[] volIdParts = mediaStoreAlias.split(":");
                                                            if (volIdParts.length == 2) {
                                                                String[] arrMajMinId = volIdParts[1].split(",");
                                                                if (arrMajMinId.length == 2) {
                                                                    // A non-numeric major part throws
                                                                    // NumberFormatException, which the outer Throwable
                                                                    // handler catches, so the result becomes null.
                                                                    int iMajId = Integer.parseInt(arrMajMinId[0]);
                                                                    // A major device number of 179 or more marks an SD card
                                                                    if (iMajId >= 179) {
                                                                        path = volPath;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (path != null) {
                                        // For example a root of "/storage/emulated/0" and a
                                        // display name of "a.txt" give
                                        // "/storage/emulated/0/Download/a.txt".
                                        path += "/Download/" + fileName;
                                        return path;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Reaching this line means nothing was returned above, so the result is
                        // forced to null.
                        path = null;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Returns a reader over /proc/mounts, or over the output of the mount command when that file
     * cannot be opened, or null when both fail; the caller owns and must close the reader.
     */
    public static BufferedReader openMountsReader() {
        BufferedReader reader = null;
        File mountFile = new File("/proc/mounts");
        try {
            FileInputStream fis = new FileInputStream(mountFile);
            reader = new BufferedReader(new InputStreamReader(fis));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (reader == null) {
            // Fall back to the output of the mount command
            try {
                Process process = new ProcessBuilder()
                        .command("mount")
                        .redirectErrorStream(true)
                        .start();
                // waitFor blocks until the command exits; its standard output, merged with
                // standard error through redirectErrorStream, is then wrapped in the reader.
                process.waitFor();
                InputStream fis = process.getInputStream();
                reader = new BufferedReader(new InputStreamReader(fis));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return reader;
    }

    /**
     * Inserts an underscore and a yyyyMMdd_HHmmss stamp before the last extension, so "report.txt"
     * becomes "report_<stamp>.txt"; names without a dot or with only a leading one, such as
     * ".env", get "_<stamp>" appended at the end.
     */
    public static String generateFileName(String fileName) {
        String newFileName = fileName + "_";
        try {
            String tag = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            int pos = fileName.lastIndexOf(".");
            if (pos != -1 && pos != 0)
                newFileName = fileName.substring(0, pos) + "_" + tag + "." + fileName.substring(pos + 1);
            else
                newFileName = newFileName + tag;
        }
        catch (NullPointerException | IllegalArgumentException e) {
            // A null fileName throws at lastIndexOf and lands here, so the value built before the
            // try, "null_", is returned.
            e.printStackTrace();
        }
        return newFileName;
    }

    @SuppressLint("PrivateApi")
    public static String convertStoragePath(String uuid, int cmd, Context context) {
        if (uuid == null) {
            return null;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            try {
                //noinspection deprecation
                @SuppressLint("PrivateApi") Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
                boolean fillMethods;
                // The reflective methods are checked by lowercase name first: up to API 29 getPath
                // and getUserLabel, later only getUserLabel; if the check fails, no volume is
                // searched.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                    fillMethods = hasMethods(storageVolumeClass, new String[]{"getpath", "getuserlabel"});
                else
                    fillMethods = hasMethods(storageVolumeClass, new String[]{"getuserlabel"});
                if (fillMethods) {
                    //noinspection ConstantConditions
                    List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();
                    Method getPath = null;

                    //noinspection deprecation
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        getPath = storageVolumeClass.getMethod("getPath");
                    } else {
                        getPath = storageVolumeClass.getMethod("getDirectory");
                    }
                    Method getUserLabel = storageVolumeClass.getMethod("getUserLabel");
                    for (StorageVolume vol : storageVolumeList) {
                        String volUuid = vol.getUuid();
                        boolean cardPrimary = vol.isPrimary();
                        //noinspection DuplicatedCode
                        if (cmd < 4) {
                            String volPath = null;
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                volPath = (String) getPath.invoke(vol);
                            } else {
                                Object directory = getPath.invoke(vol);
                                if (directory != null)
                                    volPath = ((File) directory).getPath();
                            }
                            if (volPath != null) {
                                switch (cmd) {
                                    // Convert uuid code to path
                                    case 0:
                                        // Volumes with a uuid are matched case-insensitively; a
                                        // volume without one is matched only when it is primary
                                        // and the literal "primary" was passed.
                                        if (volUuid != null) {
                                            if (volUuid.equalsIgnoreCase(uuid))
                                                return volPath;
                                        } else
                                        if (uuid.equals("primary") && cardPrimary)
                                            return volPath;
                                        break;

                                    // Convert path to uuid
                                    case 1:
                                        // indexOf(volPath) == 0 tests that the given path starts
                                        // with this volume's root.
                                        if (uuid.indexOf(volPath) == 0) {
                                            if (volUuid != null)
                                                return volUuid;
                                            else if (cardPrimary)
                                                return "primary";
                                        }
                                        break;

                                    // Convert path to code
                                    case 2:
                                        // For example "/storage/ABCD-1234/Docs" on root
                                        // "/storage/ABCD-1234" gives "ABCD-1234:Docs/", the root
                                        // alone gives "ABCD-1234:", and on the primary volume the
                                        // prefix is "primary:".
                                        if (uuid.indexOf(volPath) == 0) {
                                            String pathEnd = "";
                                            if (uuid.length() > volPath.length())
                                                pathEnd = uuid.substring(volPath.length() + 1) + "/";
                                            if (volUuid != null)
                                                return volUuid + ":" + pathEnd;
                                            else if (cardPrimary)
                                                return "primary:" + pathEnd;
                                        }
                                        break;

                                    // Convert path to relative path
                                    case 3:
                                        if (uuid.indexOf(volPath) == 0) {
                                            // For example "/storage/ABCD-1234/Docs" gives "/Docs",
                                            // and the root alone gives an empty string.
                                            return uuid.substring(volPath.length());
                                        }
                                        break;
                                }
                            }
                        } else if (cmd == 4) {
                            // Commands 4 and 5 need no volume path, so getPath is not invoked for
                            // them.
                            String volLabel = (String) getUserLabel.invoke(vol);
                            // Convert uuid to volume label
                            if (volUuid != null) {
                                if (volUuid.equalsIgnoreCase(uuid))
                                    return volLabel;
                            } else
                            if (uuid.equals("primary") && cardPrimary)
                                return volLabel;
                        } else if (cmd == 5) {
                            String volState = vol.getState();

                            // Get state
                            if (volUuid != null) {
                                // Here the uuid comparison is case-sensitive and a null state
                                // moves on to the next volume; only the primary volume falls back
                                // to "not found".
                                if (volUuid.equals(uuid))
                                    if (volState != null)
                                        return volState;
                            } else {
                                if (uuid.equals("primary") && cardPrimary)
                                    return ((volState != null) ? volState : "not found");
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Toast.makeText(context, "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    /**
     * Uses binary steps of 1024 and rounds to two decimals: 1000 gives "1000" plus the bytes
     * label, 1536 gives 1.5 with the Kb label, and 1073741824, which is 1024 cubed, is the first
     * value shown in Gb. The number is a double, so 2048 prints as "2.0".
     */
    public static String formatSize(Context context, long fileSize) {
        float kilo = 1024;
        if (fileSize < kilo) {
            return fileSize + " " + context.getString(R.string.size_b);
        } else if (fileSize < (kilo * kilo)) {
            return Math.rint(((float) fileSize / kilo) * 100.0) / 100.0 + " " + context.getString(R.string.size_Kb);
        } else if (fileSize < 1073741824L) {
            return Math.rint(((float) fileSize / (kilo * kilo)) * 100.0) / 100.0 + " " + context.getString(R.string.size_Mb);
        } else {
            return Math.rint(((float) fileSize / (kilo * kilo * kilo)) * 100.0) / 100.0 + " " + context.getString(R.string.size_Gb);
        }
    }

    /**
     * Keeps only the characters 1-9 , : and _ from the id, splits on the separators and judges by
     * the first non-empty number: 179 or more gives "SD", anything else "USB". For
     * "/dev/block/vold/public:8,1" the kept text is ":8,1" and the first number is 8, so "USB"; an
     * id with none of those characters gives an empty string.
     */
    public static String getStorageType(String terminalId) {
        Pattern getDigitsFromString = Pattern.compile("[1-9,:_]");
        Matcher matcher = getDigitsFromString.matcher(terminalId);
        StringBuilder digitsBuilder = new StringBuilder();
        while (matcher.find()) {
            digitsBuilder.append(matcher.group());
        }
        String findDigits = digitsBuilder.toString();

        if (findDigits.length() > 0) {
            Pattern findDivider = Pattern.compile("\\s*([,:_])\\s*");
            String[] partsCardId = findDivider.split(findDigits);

            for (String item : partsCardId) {
                if (!item.isEmpty()) {
                    return (Integer.parseInt(item) >= 179) ? "SD" : "USB" ;
                }
            }
        }
        return "";
    }

    /**
     * Keeps read-write block-device mount lines with a FAT-family, exFAT or NTFS file system,
     * skipping any that mention asec, then returns the mount point of the first vold device that
     * getStorageType classes as USB and that is mounted under /mnt. fullName chooses the whole
     * mount path or only its last segment; the result is empty when nothing matches or reading
     * fails.
     */
    public static String getUsbMountPoint(boolean fullName) {
        // Get a list of external drives (i.e. SD, USB)
        BufferedReader reader;
        String mountPoint = "";

        reader = openMountsReader();
        if (reader != null) {
            String str;
            ArrayList<String> mounts = new ArrayList<>();
            try {
                while ((str = reader.readLine()) != null) {
                    if (!str.toLowerCase(Locale.US).contains("asec")) {
                        if (str.matches("(?i).*block.*(vfat|sdfat|ntfs|exfat|fat32).*rw.*")) {
                            if (str.toLowerCase(Locale.US).startsWith("/dev/block")) {
                                mounts.add(str);
                            }
                        }
                    }
                }
                reader.close();
                for (String ms : mounts) {
                    // A mount line lists the device first and the mount point second, so
                    // "/dev/block/vold/public:8,1 /mnt/media_rw/ABCD vfat rw" gives
                    // "/mnt/media_rw/ABCD", or "ABCD" when fullName is false.
                    String[] fields = ms.split(" ");
                    if (fields.length > 1) {
                        if (fields[0].toLowerCase(Locale.US).startsWith("/dev/block/vold")) {
                            if (getStorageType(fields[0]).equals("USB")) {
                                if (fields[1].toLowerCase(Locale.US).startsWith("/mnt")) {
                                    mountPoint = fullName ? fields[1] : new File(fields[1]).getName();
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mountPoint;
    }

    /**
     * Labels an attached USB mass-storage device as "USB " followed by its manufacturer and
     * product names, or with the flash-drive string resource when both are missing. Each
     * mass-storage interface found overwrites the result, so with several devices the last one
     * iterated wins, and with none the result is empty.
     */
    public static String getUsbDeviceName(Context context) {
        String usbDeviceName = "";
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        String manufacturer = usbDevice.getManufacturerName();
                        String product = usbDevice.getProductName();
                        if (manufacturer == null) manufacturer = "";
                        if (!manufacturer.isEmpty()) manufacturer += " ";
                        String manufacturerProduct = (manufacturer + ((product == null) ? "" : product)).trim();
                        if (!manufacturerProduct.isEmpty())
                            usbDeviceName = "USB " + manufacturerProduct;
                        else
                            usbDeviceName = context.getString(R.string.menuStorageUsbFlash);
                    }
                }
            }
        }
        return usbDeviceName;
    }

    public static void hideKeyboard(AppCompatEditText editText, Context context) {
        // TYPE_NULL makes the field stop offering editable text to input methods before the
        // keyboard is hidden for the field's window.
        editText.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Returns true when the number of public methods, inherited ones included, whose lowercased
     * name appears in methodNames equals the number of names given, so names must be passed in
     * lowercase. Each matching method, overloads included, adds one to the count.
     */
    public static boolean hasMethods(@NonNull final Class<?> clazz, @NonNull final String[] methodNames) {
        int count = 0;
        for (final Method method : clazz.getMethods())
            if (Arrays.asList(methodNames).contains(method.getName().toLowerCase())) {
                count++;
            }
        return (count == methodNames.length);
    }

    public static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 requests the soft keyboard without SHOW_IMPLICIT or SHOW_FORCED.
            imm.showSoftInput(editText, 0);
        }
    }

}
