/*
 * Pins down FileUtils: extension extraction with optional lower-casing, sizes in binary units,
 * word counting, and time-stamped file names.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void extensionKeepsOnlyPlainCharacters() {
        assertEquals("txt", FileUtils.getExtension("Notes.TXT", true));
        assertEquals("TXT", FileUtils.getExtension("Notes.TXT", false));
        // A name made only of a leading dot gives no extension, and neither does an extension
        // containing a hyphen.
        assertEquals("", FileUtils.getExtension(".profile", true));
        assertEquals("", FileUtils.getExtension("a.b-c", true));
    }

    @Test
    public void sizesUseBinaryUnits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("512 B", FileUtils.formatSize(context, 512));
        // 1536 / 1024 = 1.5 KB, and 5000000 / 1048576 ≈ 4.768, shown as 4.77 MB.
        assertEquals("1.5 KB", FileUtils.formatSize(context, 1536));
        assertEquals("4.77 MB", FileUtils.formatSize(context, 5000000));
    }

    @Test
    public void wordsAreRunsOfWordCharacters() {
        assertEquals(0, FileUtils.countWords(""));
        assertEquals(3, FileUtils.countWords("one two\nthree"));
        assertEquals(2, FileUtils.countWords("it's a-b"));
    }

    @Test
    public void generatedNameStampsBeforeTheExtension() {
        // The stamp is eight digits, an underscore and six digits. It goes before the extension,
        // or at the end when the name has no extension.
        assertTrue(FileUtils.generateFileName("notes.txt").matches("notes_\\d{8}_\\d{6}\\.txt"));
        assertTrue(FileUtils.generateFileName("README").matches("README_\\d{8}_\\d{6}"));
    }
}
