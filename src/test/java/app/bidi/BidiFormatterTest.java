/*
 * Checks that, with an English default locale, right-to-left text comes back wrapped in Unicode
 * directional marks and embedding controls, while plain Latin text comes back unchanged.
 */
package app.bidi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidiFormatterTest {

    @Test
    public void rtlTextIsWrappedForAnLtrContext() {
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        BidiFormatter formatter = BidiFormatter.getDefaultInstance();
        String hebrew = "\u05e9\u05dc\u05d5\u05dd";

        assertEquals("\u200e\u202b" + hebrew + "\u202c\u200e", formatter.unicodeWrapString(hebrew));
        assertEquals("abc", formatter.unicodeWrapString("abc"));
    }
}
