/*
 * Robolectric tests for view mode on a large file, search past the part of the file that is
 * loaded, RTF and PDF import, the fast-scroll thumb and panels that hide while scrolling. setUp
 * fills the temporary storage with a 12000-line text file, a valid and a damaged RTF, a file that
 * only looks like a PDF and a three-page PDF made with PdfBox-Android, then starts the editor. The
 * open helper answers the open dialog with the given button: neutral opens the file in view mode,
 * while positive opens it or starts an import. Each step ends with long settle calls so that
 * reading, paging and importing can finish before the assertions.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nortazo.igorsoft.simpleeditorfree.AppTestSupport.*;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.editor.EditorScrollView;
import app.editor2.SearchableEditText;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;

@RunWith(RobolectricTestRunner.class)
public class ViewModeAndImportTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File root;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        root = storage.getRoot();
        useStorage(root);
        StringBuilder big = new StringBuilder();
        for (int i = 1; i <= 12000; i++) {
            // Each line is 27 bytes: "line ", five digits, " of the big file" and a newline. So
            // the file is 12000 × 27 = 324000 bytes, which is 316.41 KB at 1024 bytes per KB, the
            // size the info dialog shows later.
            big.append(String.format("line %05d of the big file\n", i));
        }
        Files.write(new File(root, "big.txt").toPath(), big.toString().getBytes("UTF-8"));
        Files.write(new File(root, "letter.rtf").toPath(),
                "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard Dear reader,\\par Hello from RTF.\\par}".getBytes("US-ASCII"));
        // The group is never closed, so parsing this file must fail.
        Files.write(new File(root, "broken.rtf").toPath(), "{\\rtf1\\ansi{\\f0 never closed".getBytes("US-ASCII"));
        // Only a PDF header with no body, so this file cannot be parsed.
        Files.write(new File(root, "broken.pdf").toPath(), "%PDF-1.4 not really".getBytes("US-ASCII"));
        // PdfBox-Android needs its resource loader set up before standard fonts such as Helvetica
        // can be used.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument pdf = new PDDocument()) {
            for (int page = 1; page <= 3; page++) {
                PDPage pdfPage = new PDPage();
                pdf.addPage(pdfPage);
                try (PDPageContentStream text = new PDPageContentStream(pdf, pdfPage)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 12);
                    text.newLineAtOffset(50, 700);
                    text.showText("Text of page " + page);
                    text.endText();
                }
            }
            // Three pages, each holding the text "Text of page N".
            pdf.save(new File(root, "pages.pdf"));
        }
        main = startMain(null);
    }

    /**
     * Typed as SearchableEditText for getActionMode and getTextChanged.
     */
    private SearchableEditText editor() {
        return main.get().findViewById(R.id.editText);
    }

    private String title() {
        return String.valueOf(((Toolbar) main.get().findViewById(R.id.toolbarActivityMain)).getTitle());
    }

    /**
     * Opens the file, answers the dialog with the given button, then waits 1500 ms for loading.
     */
    private void open(String name, int which) {
        openFile(main, name, which);
        settle(1500);
    }

    private void toolbarMenu(int itemId) {
        Toolbar toolbar = main.get().findViewById(R.id.toolbarActivityMain);
        main.get().onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        settle(1500);
    }

    @Test
    public void bigFileInViewModeShowsWindowsAndPagesThroughThem() {
        open("big.txt", DialogInterface.BUTTON_NEUTRAL);
        String window = editor().getText().toString();
        assertTrue(window.startsWith("line 00001"));
        // Only part of the 324000-character file is loaded at once: at most 81920 characters.
        assertTrue(window.length() <= 81920);
        assertTrue(main.get().findViewById(R.id.vScroll) instanceof EditorScrollView);

        EditorScrollView scroller = main.get().findViewById(R.id.vScroll);
        scroller.loadNextChunk();
        settle(300);
        assertFalse(editor().getText().toString().startsWith("line 00001"));
        // Scrolling is enabled first. Moving to 10 and back to 0 gives a real scroll change at the
        // top, and that loads the earlier part again.
        scroller.setScrollAvailable(true);
        scroller.scrollTo(0, 10);
        scroller.scrollTo(0, 0);
        settle(300);
        assertTrue(editor().getText().toString().startsWith("line 00001"));

        toolbarMenu(R.id.menuToolbarTopGoLast);
        assertTrue(editor().getText().toString().endsWith("line 12000 of the big file\n"));
        toolbarMenu(R.id.menuToolbarTopGoFirst);
        assertTrue(editor().getText().toString().startsWith("line 00001"));

        // A long click on the toolbar shows the file information.
        main.get().findViewById(R.id.toolbarActivityMain).performLongClick();
        settle(100);
        String info = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("Size: 316.41 KB"));
    }

    @Test
    public void searchInViewModeFindsTextBeyondTheWindow() throws Exception {
        open("big.txt", DialogInterface.BUTTON_NEUTRAL);
        drawer(main.get(), R.id.menuTextActionsSearch);
        // The search bar is the custom view of the editor's action mode.
        View bar = editor().getActionMode().getCustomView();
        ((EditText) bar.findViewById(R.id.dialogSearchText)).setText("line 11000");
        bar.findViewById(R.id.dialogSearchBtnStart).performClick();
        settle(2000);
        String selected = editor().getText().subSequence(editor().getSelectionStart(), editor().getSelectionEnd()).toString();
        assertEquals("line 11000", selected);

        // In UTF-8 Cyrillic text the short last block holds fewer characters than bytes.
        StringBuilder cyrillic = new StringBuilder();
        // Each line is 28 characters but 47 bytes in UTF-8: 19 Cyrillic letters at 2 bytes each,
        // plus 9 one-byte characters. So 8800 lines make 413600 bytes but only 246400 characters,
        // and the match is in the very last line.
        for (int i = 1; i <= 8800; i++) {
            cyrillic.append(String.format("строка %05d большого файла\n", i));
        }
        Files.write(new File(root, "cyrillic.txt").toPath(), cyrillic.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The search action mode is ended before the next file is opened.
        editor().getActionMode().finish();
        open("cyrillic.txt", DialogInterface.BUTTON_NEUTRAL);
        drawer(main.get(), R.id.menuTextActionsSearch);
        bar = editor().getActionMode().getCustomView();
        ((EditText) bar.findViewById(R.id.dialogSearchText)).setText("строка 08800");
        bar.findViewById(R.id.dialogSearchBtnStart).performClick();
        settle(2000);
        selected = editor().getText().subSequence(editor().getSelectionStart(), editor().getSelectionEnd()).toString();
        assertEquals("строка 08800", selected);
    }

    @Test
    public void rtfImportGivesAnUntitledChangedDocumentAndABrokenOneKeepsThePrevious() {
        open("letter.rtf", DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor().getText().toString().contains("Hello from RTF."));
        // The imported text counts as changed.
        assertTrue(editor().getTextChanged());

        open("broken.rtf", DialogInterface.BUTTON_POSITIVE);
        // The damaged file only produces a toast and leaves the previous text in place.
        assertEquals("The RTF file is damaged", ShadowToast.getTextOfLatestToast());
        assertTrue(editor().getText().toString().contains("Hello from RTF."));
    }

    @Test
    public void rtfFromAnotherAppIsImported() {
        main.get().finish();
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.fromFile(new File(root, "letter.rtf")), "application/rtf");
        main = startMain(view);
        settle(1500);
        // A dialog is answered only if one appears.
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        settle(1500);
        assertTrue(editor().getText().toString().contains("Hello from RTF."));
    }

    @Test
    public void pdfImportTakesTheChosenPagesAndRefusesARangeOutsideThem() {
        open("pages.pdf", DialogInterface.BUTTON_POSITIVE);
        EditText start = dialog().findViewById(R.id.pdf_page_start);
        EditText end = dialog().findViewById(R.id.pdf_page_end);
        end.setText("9");
        // An end page past the last page is cut down to the page count, 3.
        assertEquals("3", end.getText().toString());
        // Starting at 2 imports pages 2 and 3 only.
        start.setText("2");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(1500);
        String text = editor().getText().toString();
        assertTrue(text, text.contains("Text of page 2") && text.contains("Text of page 3"));
        assertFalse(text.contains("Text of page 1"));

        open("pages.pdf", DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.pdf_page_end)).setText("");
        ((EditText) dialog().findViewById(R.id.pdf_page_start)).setText("5");
        // Start page 5 is past the 3 pages, so nothing is imported.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The pages are out of range", ShadowToast.getTextOfLatestToast());
        assertEquals(text, editor().getText().toString());

        open("pages.pdf", DialogInterface.BUTTON_POSITIVE);
        // The negative button imports without a page range, and page 1 comes back.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle(1500);
        assertTrue(editor().getText().toString().contains("Text of page 1"));

        open("broken.pdf", DialogInterface.BUTTON_POSITIVE);
        settle(1000);
        assertEquals("The file could not be read", ShadowToast.getTextOfLatestToast());
        assertTrue(editor().getText().toString().contains("Text of page 1"));
    }

    @Test
    public void fastScrollThumbScrollsTheTextAndShowsThePercentage() throws Exception {
        main.pause().stop().destroy();
        settings().edit().putBoolean("fast scroll", true).commit();
        main = startMain(null);
        StringBuilder text = new StringBuilder();
        // 400 rows, far taller than the 1600-pixel view, so there is room to scroll.
        for (int i = 0; i < 400; i++) text.append("row ").append(i).append('\n');
        editor().setText(text);
        FastScrollView scroller = main.get().findViewById(R.id.vScroll);
        // Measure and layout give the view a size, since a view that has not been laid out has no
        // height for the thumb to move along.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 1080, 1600);
        long now = SystemClock.uptimeMillis();
        // x = 1075 is 5 pixels from the right edge, where the thumb is grabbed. Dragging from y =
        // 10 to 800 scrolls the text.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1075, 10, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 1075, 800, 0));
        assertTrue(scroller.getScrollY() > 0);
        // bubbleText is private, so it is read by reflection. It must be digits followed by "%".
        java.lang.reflect.Field bubble = scroller.getFastScroller().getClass().getDeclaredField("bubbleText");
        bubble.setAccessible(true);
        assertTrue(((String) bubble.get(scroller.getFastScroller())).matches("\\d+%"));
        // The up event ends the drag.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1075, 800, 0));
    }

    @Test
    public void hiddenPanelsGoOnDragAndComeBackOnTap() {
        main.pause().stop().destroy();
        // Both settings are read at start, so they are committed before the restart.
        settings().edit().putBoolean("hide panels", true).putBoolean("read_only", true).commit();
        main = startMain(null);
        open("big.txt", DialogInterface.BUTTON_POSITIVE);
        EditorScrollView scroller = main.get().findViewById(R.id.vScroll);
        long now = SystemClock.uptimeMillis();
        // Dragging 400 pixels upward hides the panel layout.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 800, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500, 400, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 500, 400, 0));
        assertEquals(View.GONE, main.get().findViewById(R.id.toolbarLayoutActivityMain).getVisibility());
        now = SystemClock.uptimeMillis();
        // A tap with no movement shows the panels again.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 800, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, 800, 0));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.toolbarLayoutActivityMain).getVisibility());

        // With the panels shown, a tap on the text reaches the editor.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 1080, 1600);
        java.util.List<Integer> editorTouches = new java.util.ArrayList<>();
        // Records each action and returns false, because add returns true and "&& false" turns
        // that into false, so the editor still handles the event.
        editor().setOnTouchListener((view, event) -> editorTouches.add(event.getActionMasked()) && false);
        now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Both down and up reach the editor, so the scroller does not keep the tap for itself.
        assertEquals(java.util.Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), editorTouches);
    }
}
