/*
 * Writes given bytes to a temporary file and checks the charset name that EncodingDetector reports
 * for it. The cases are a byte order mark, Cyrillic text in a single-byte code page, a two-byte
 * file, and UTF-16 or UTF-32 text whose length is not a whole number of units.
 */
package encoding;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String detect(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        Context context = RuntimeEnvironment.getApplication();
        return new EncodingDetector().detectEncoding(file.getPath(), null, context);
    }

    @Test
    public void detectsByteOrderMarkAndCyrillicCodePage() throws Exception {
        // The text starts with U+FEFF, so the encoded bytes begin with the little-endian byte
        // order mark.
        byte[] text = "\ufeffHello, world".getBytes("UTF-16LE");
        assertEquals("UTF-16LE", detect(text));

        String russian = "В начале было слово, и слово было у бога. Мы долго шли по лесу, пока не увидели "
                + "небольшую деревню на берегу реки. Жители встретили нас приветливо и предложили отдохнуть "
                + "после долгой дороги. Вечером мы сидели у костра и говорили о том, что ждёт нас завтра.";
        assertEquals("WINDOWS-1251", detect(russian.getBytes(Charset.forName("windows-1251"))));
    }

    @Test
    public void tinyFileFallsBackToUtf8() throws Exception {
        assertEquals("UTF-8", detect(new byte[] {'o', 'k'}));
    }

    @Test
    public void zeroBytePatternIgnoresATrailingPartialUnit() throws Exception {
        // 24 bytes of UTF-16LE text plus one newline byte make a 25-byte file that ends in half a
        // unit.
        byte[] text = java.util.Arrays.copyOf("Hello, world".getBytes("UTF-16LE"), 25);
        text[24] = '\n';
        assertEquals("UTF-16LE", detect(text));
        text = "Hello".getBytes("UTF-32BE");
        // Two zero bytes after the 20 bytes of UTF-32BE text leave a partial four-byte unit at the
        // end.
        assertEquals("UTF-32BE", detect(java.util.Arrays.copyOf(text, text.length + 2)));
    }
}
