package encoding;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import org.mozilla.universalchardet.UniversalDetector;
import app.task.FileUtils;

import ru.nortazo.igorsoft.simpleeditorfree.R;

public class EncodingDetector {

    /**
     * Checks byte order marks first, then zero-byte patterns, then UniversalDetector, and falls back
     * to "UTF-8". At most 64 * 640 = 40960 bytes are read, from uri when it is non-null, else from
     * fileName.
     */
    public String detectEncoding(String fileName, Uri uri, Context context) {
        byte[] bytes;
        if (uri == null) {
            bytes = FileUtils.readFileBytes(fileName, context, 64 * 640);
        } else {
            bytes = FileUtils.readBytes(uri, context, 64 * 640);
        }
        if (bytes == null || bytes.length < 4) {
            // When under four bytes could be read, the default is returned without detection.
            return "UTF-8";
        }
        String enc = null;
        char l1 = (char) bytes[0];
        char l2 = (char) bytes[1];
        char l3 = (char) bytes[2];
        char l4 = (char) bytes[3];
        // Byte order marks (bytes are sign-extended when cast to char)
        if (l1 == 0xFFFF && l2 == 0xFFFE) {
            // A UTF-32LE mark begins with the UTF-16LE mark, so the two trailing zero bytes decide
            // between them.
            if (l3 == 0 && l4 == 0) {
                enc = "UTF-32LE";
            } else {
                enc = "UTF-16LE";
            }
        } else if (l1 == 0 && l2 == 0 && l3 == 0xFFFE && l4 == 0xFFFF) {
            enc = "UTF-32BE";
        } else if (l1 == 0xFFFE && l2 == 0xFFFF) {
            enc = "UTF-16BE";
        } else if (l1 == 0xFFEF && l2 == 0xFFBB && l3 == 0xFFBF) {
            enc = "UTF-8";
        } else if (l1 == 0xFFFB && l2 == 0xFFEE && l3 == 0x28) {
            enc = "BOCU-1";
        } else if (l1 == 0x0E && l2 == 0xFFFE && l3 == 0xFFFF) {
            enc = "SCSU";
        }
        if (enc != null) {
            return enc;
        }
        // No BOM: guess from the pattern of zero bytes
        if (l1 == 0 && l2 == 0 && l3 == 0 && l4 != 0) {
            enc = "UTF-32BE";
            // Every whole 4-byte unit must fit the pattern; one mismatch drops the guess and falls
            // through to UniversalDetector.
            for (int i = 0; i + 3 < bytes.length; i += 4) {
                if (!(bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] != 0)) {
                    enc = null;
                    break;
                }
            }
        } else if (l1 != 0 && l2 == 0 && l3 == 0 && l4 == 0) {
            enc = "UTF-32LE";
            for (int i = 0; i + 3 < bytes.length; i += 4) {
                if (!(bytes[i] != 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 0)) {
                    enc = null;
                    break;
                }
            }
        } else if (l1 != 0 && l2 == 0) {
            // Tested after the UTF-32LE branch, whose leading pattern would also match here.
            enc = "UTF-16LE";
            for (int i = 0; i + 1 < bytes.length; i = i + 2) {
                if (!(bytes[i] != 0 && bytes[i + 1] == 0)) {
                    enc = null;
                    break;
                }
            }
        } else if (l1 == 0 && l2 != 0) {
            enc = "UTF-16BE";
            for (int i = 0; i + 1 < bytes.length; i += 2) {
                if (!(bytes[i] == 0 && bytes[i + 1] != 0)) {
                    enc = null;
                    break;
                }
            }
        }
        if (enc != null) {
            return enc;
        }
        // Reached only when there is no mark and no consistent zero-byte pattern.
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            return encoding;
        }
        // Tells the user that detection failed before using the default.
        Toast.makeText(context, context.getString(R.string.msgInfoEncoding), Toast.LENGTH_LONG).show();
        return "UTF-8";
    }
}
