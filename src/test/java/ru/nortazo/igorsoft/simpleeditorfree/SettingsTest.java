/*
 * Robolectric tests for the settings screen and for settings that act on the editor. Most tests
 * open SettingsActivity from the editor's drawer and change its controls. They then press OK or
 * Close on its toolbar and give its result back to the editor with returnResult. Afterwards they
 * check the editor's views, window flags and stored preferences, often again after a restart. The
 * tests also cover read-only mode, the app language, the licence dialog, the new-version check and
 * the rating prompt driven by a start counter.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nortazo.igorsoft.simpleeditorfree.AppTestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.nortazo.igorsoft.simpleeditorfree.openfile.OpenActivity;
import ru.nortazo.igorsoft.simpleeditorfree.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        useStorage(storage.getRoot());
        main = startMain(null);
    }

    /**
     * Chooses the drawer item, then startNext brings up the SettingsActivity the editor launched
     * and returns it.
     */
    private SettingsActivity openSettings() {
        drawer(main.get(), R.id.menuOtherSettings);
        return startNext(main.get(), SettingsActivity.class).get();
    }

    /**
     * Passes the toolbar's own item to the activity's handler, then settles.
     */
    private static void toolbarItem(SettingsActivity settings, int itemId) {
        Toolbar toolbar = settings.findViewById(R.id.acSettingsToolbar);
        settings.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        settle(100);
    }

    private static CompoundButton check(SettingsActivity settings, int id) {
        return settings.findViewById(id);
    }

    /**
     * The new activity reads the stored preferences again at start.
     */
    private void restart() {
        main.pause().stop().destroy();
        main = startMain(null);
    }

    @Test
    public void settingsReachTheEditorAndLast() {
        SettingsActivity settings = openSettings();
        // The defaults: the panel and word wrap are on, and keeping the screen on is off.
        assertTrue(check(settings, R.id.acSettingsAddPanel).isChecked());
        assertTrue(check(settings, R.id.acSettingsWrap).isChecked());
        assertFalse(check(settings, R.id.acSettingsKeepScreenOn).isChecked());
        check(settings, R.id.acSettingsAddPanel).setChecked(false);
        check(settings, R.id.acSettingsWrap).setChecked(false);
        check(settings, R.id.acSettingsKeepScreenOn).setChecked(true);
        check(settings, R.id.acSettingsRecent).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.acSettingsIndentsSeekBar)).setProgress(29);
        ((EditText) settings.findViewById(R.id.acSettingsExtDefault)).setText("md");
        toolbarItem(settings, R.id.menuSettingsOK);
        returnResult(settings, main, 29);

        // findViewById returns null, so the bottom panel is taken out of the layout, not just
        // hidden.
        assertNull(main.get().findViewById(R.id.toolbarBottomLayoutActivityMain));
        assertEquals(30, main.get().findViewById(R.id.editText).getPaddingLeft());
        assertNotNull(main.get().findViewById(R.id.hScroll));
        // Tests the single FLAG_KEEP_SCREEN_ON bit among the window flags.
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("md", settings().getString("extension default", ""));
        assertTrue(settings().getBoolean("recent", false));

        restart();
        // The panel is still gone after a restart, so the setting was stored.
        assertNull(main.get().findViewById(R.id.toolbarBottomLayoutActivityMain));
        OpenActivity browser = null;
        drawer(main.get(), R.id.menuFileActionsSaveAs);
        browser = startNext(main.get(), OpenActivity.class).get();
        // The keep-screen-on setting also reaches the browser's window, and the default extension
        // reaches the browser as an intent extra.
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("md", browser.getIntent().getStringExtra("extension default"));
    }

    @Test
    public void closeChangesNothing() {
        SettingsActivity settings = openSettings();
        check(settings, R.id.acSettingsAddPanel).setChecked(false);
        toolbarItem(settings, R.id.menuSettingsClose);
        // Close returns RESULT_CANCELED, so the unchecked box never reaches the editor and its
        // bottom panel stays.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        returnResult(settings, main, 29);
        assertNotNull(main.get().findViewById(R.id.toolbarBottomLayoutActivityMain));
    }

    @Test
    public void readOnlyAsksAndRestartsTheEditorInViewMode() {
        SettingsActivity settings = openSettings();
        // performClick, unlike setChecked, runs the click handling that asks for confirmation.
        check(settings, R.id.acSettingsReadOnly).performClick();
        settle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check(settings, R.id.acSettingsReadOnly).isChecked());
        toolbarItem(settings, R.id.menuSettingsOK);
        returnResult(settings, main, 29);
        // After OK, the editor finishes itself.
        assertTrue(main.get().isFinishing());

        main = startMain(null);
        // The next start comes up in view mode: an EditorScrollView, and a text view with no key
        // listener, so typing cannot edit the text.
        assertTrue(main.get().findViewById(R.id.vScroll) instanceof app.editor.EditorScrollView);
        assertNull(((TextView) main.get().findViewById(R.id.editText)).getKeyListener());
    }

    @Test
    public void chosenLanguageTranslatesTheAppAndIsKept() {
        SettingsActivity settings = openSettings();
        ((Spinner) settings.findViewById(R.id.acSettingsAppLanguage)).setSelection(2);
        settle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        toolbarItem(settings, R.id.menuSettingsOK);
        returnResult(settings, main, 29);
        restart();
        assertEquals("de", settings().getString("language", ""));
        // The title is compared with the string resource in the active locale, so this holds in
        // any language.
        assertEquals(main.get().getString(R.string.titleToolBarTop),
                String.valueOf(((Toolbar) main.get().findViewById(R.id.toolbarActivityMain)).getTitle()));
        // The German word for search shows that the locale was applied.
        assertEquals("Suchen", main.get().getString(R.string.buttonSearch));
    }

    @Test
    public void licenceItemShowsTheLicences() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.acSettingsTitleLicense).performClick();
        settle(100);
        String text = ((TextView) dialog().findViewById(R.id.textLicense)).getText().toString();
        assertTrue(text.contains("Apache License"));
    }

    @Test
    public void updateCheckRunsThroughTheStandInAndShowsNoDialog() {
        main.pause().stop().destroy();
        // Even with the new-version check turned on, the start shows no dialog.
        settings().edit().putBoolean("new version", true).commit();
        main = startMain(null);
        assertNull(dialog());
    }

    @Test
    public void ratePromptShowsAtTheThirtiethStartUntilAccepted() {
        main.pause().stop().destroy();
        // With the counter at 28, this start raises it to 29 without a prompt, and the next start
        // reaches 30 and shows the prompt.
        settings().edit().putInt("start count", 28).commit();
        main = startMain(null);
        assertNull(dialog());
        restart();
        assertEquals("Do you like the editor? Please rate it in the store.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting stores "set rating". After another start the counter is still 30, so counting
        // stops once the app is rated.
        press(DialogInterface.BUTTON_POSITIVE);
        restart();
        assertTrue(settings().getBoolean("set rating", false));
        assertEquals(30, settings().getInt("start count", 0));
    }
}
