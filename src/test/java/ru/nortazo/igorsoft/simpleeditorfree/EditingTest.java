/*
 * Robolectric tests that drive MainActivity's editing features through its own views and dialogs:
 * search and replace, undo and redo, font choice, the selection action mode and clipboard, the
 * caret panel and voice input, the toolbar menu, file information, sending text, and drawer
 * locking. setUp points storage at a fresh temporary folder and only then starts the activity, so
 * every test begins with an empty editor. The private helpers type into the editor, reach the
 * search bar held in the editor's action mode, run a search and toggle search options. Most
 * actions are followed by settle before the test checks text, selection, toasts or started
 * intents.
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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.editor2.SearchableEditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {

    /**
     * JUnit gives each test its own empty folder, which setUp hands to useStorage before the
     * activity exists.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Kept in a field because some tests destroy the activity and start a new one, and every
     * helper must then reach the new instance.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Storage has to be set before startMain, because the activity is created inside that
        // call; startMain(null) starts it without an incoming intent.
        useStorage(storage.getRoot());
        main = startMain(null);
    }

    /**
     * Looked up on each call rather than cached, since main can be replaced by a restarted
     * activity partway through a test.
     */
    private SearchableEditText editor() {
        return main.get().findViewById(R.id.editText);
    }

    private void type(String text) {
        // Inserts at the end of the selection, and the caret moves past what was inserted, so
        // repeated calls append in order; the undo test builds "012345678901234567890" this way.
        editor().getText().insert(editor().getSelectionEnd(), text);
    }

    private View searchBar() {
        // The search bar is the custom view of the editor's action mode, so the search must
        // already have been opened from the drawer; assertNotNull fails with a clear message
        // instead of a NullPointerException further on.
        ActionMode mode = editor().getActionMode();
        assertNotNull(mode);
        return mode.getCustomView();
    }

    private void find(String text) {
        ((EditText) searchBar().findViewById(R.id.dialogSearchText)).setText(text);
        // Each call both sets the text and presses start, so calling it twice with the same text
        // moves on to the next match.
        searchBar().findViewById(R.id.dialogSearchBtnStart).performClick();
        settle(100);
    }

    private void searchOptions(int checkBox) {
        searchBar().findViewById(R.id.dialogSearchBtnOptions).performClick();
        settle(100);
        // A check box click toggles its option, and options stay set across calls: after match
        // case and then regex are toggled, both apply. Passing 0 opens the dialog and confirms it
        // without changing anything.
        if (checkBox != 0) dialog().findViewById(checkBox).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String selected() {
        // Works for a selection made in either direction only if start is not greater than end,
        // which holds after a search.
        return editor().getText().subSequence(editor().getSelectionStart(), editor().getSelectionEnd()).toString();
    }

    @Test
    public void searchFindsForwardMatchingCaseOrByPatternAndSaysWhenNothingMatches() {
        type("Alpha beta alpha BETA");
        editor().setSelection(0);
        drawer(main.get(), R.id.menuTextActionsSearch);
        find("beta");
        // Search ignores case by default: "beta" is found first at 6, and the second find lands on
        // "BETA" at 17.
        assertEquals(6, editor().getSelectionStart());
        find("beta");
        assertEquals(17, editor().getSelectionStart());
        find("gamma");
        assertEquals("No matches", ShadowToast.getTextOfLatestToast());

        searchOptions(R.id.dialogSearchCheckBoxMatchCase);
        find("BETA");
        // With match case on, "BETA" occurs only at 17.
        assertEquals(17, editor().getSelectionStart());

        searchOptions(R.id.dialogSearchCheckBoxRegEx);
        find("[");
        // "[" opens a character class that is never closed, so the pattern does not compile; the
        // error is reported by a toast rather than thrown.
        assertEquals("Invalid regular expression", ShadowToast.getTextOfLatestToast());
        find("a.p");
        // The text holds only "Alp" at 0 and "alp" at 11, so getting the lowercase one shows match
        // case is still on from the earlier toggle.
        assertEquals("alp", selected());
    }

    @Test
    public void replaceAllCountsAndControlCharactersCanBeReplaced() {
        type("one\ntwo\nthree");
        drawer(main.get(), R.id.menuTextActionsReplace);
        // The radio button switches the dialog from plain search text to a chosen special symbol;
        // spinner position 1 is the symbol that matches both line breaks here, as the expected
        // text shows.
        dialog().findViewById(R.id.radioButtonSearchSymbol).performClick();
        ((Spinner) dialog().findViewById(R.id.dialogReplaceSearchSymbol)).setSelection(1);
        ((EditText) dialog().findViewById(R.id.dialogReplaceReplaceText)).setText(", ");
        // The neutral button replaces every match at once and reports the count: two line breaks
        // become ", ".
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("one, two, three", editor().getText().toString());
        assertEquals("Replacements made: 2", ShadowToast.getTextOfLatestToast());

        // A longer replacement moves the end of the range, so the last "e"s are replaced too.
        drawer(main.get(), R.id.menuTextActionsReplace);
        ((EditText) dialog().findViewById(R.id.dialogReplaceSearchText)).setText("e");
        ((EditText) dialog().findViewById(R.id.dialogReplaceReplaceText)).setText("ee");
        // All three "e"s are doubled: one in "one" and two at the end of "three".
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("onee, two, threeee", editor().getText().toString());
    }

    @Test
    public void stepByStepReplaceGoesOnOrSkipsInItsActionMode() {
        type("cat cat cat");
        editor().setSelection(0);
        drawer(main.get(), R.id.menuTextActionsReplace);
        ((EditText) dialog().findViewById(R.id.dialogReplaceSearchText)).setText("cat");
        ((EditText) dialog().findViewById(R.id.dialogReplaceReplaceText)).setText("dog");
        // The positive button starts step-by-step replacing in an action mode whose title ends
        // with the search text and whose subtitle ends with the replacement.
        press(DialogInterface.BUTTON_POSITIVE);
        ActionMode mode = editor().getActionMode();
        assertTrue(String.valueOf(mode.getTitle()).endsWith("cat"));
        assertTrue(String.valueOf(mode.getSubtitle()).endsWith("dog"));
        // Go, Next, Go on "cat cat cat" replaces the first match, skips the second and replaces
        // the third, giving "dog cat dog".
        mode.getMenu().performIdentifierAction(R.id.menuReplaceGo, 0);
        settle(100);
        mode.getMenu().performIdentifierAction(R.id.menuReplaceNext, 0);
        settle(100);
        mode.getMenu().performIdentifierAction(R.id.menuReplaceGo, 0);
        settle(100);
        assertEquals("dog cat dog", editor().getText().toString());

        editor().setSelection(0);
        drawer(main.get(), R.id.menuTextActionsReplace);
        ((EditText) dialog().findViewById(R.id.dialogReplaceSearchText)).setText("dog");
        ((EditText) dialog().findViewById(R.id.dialogReplaceReplaceText)).setText("kitten");
        press(DialogInterface.BUTTON_POSITIVE);
        mode = editor().getActionMode();
        // "kitten" is longer than "dog", yet the second Go still reaches the last "dog", passing
        // the "cat" that does not match.
        mode.getMenu().performIdentifierAction(R.id.menuReplaceGo, 0);
        settle(100);
        mode.getMenu().performIdentifierAction(R.id.menuReplaceGo, 0);
        settle(100);
        assertEquals("kitten cat kitten", editor().getText().toString());
    }

    @Test
    public void undoGoesBackTwentyStepsThenWarnsAndRedoRestoresOne() {
        // 21 single-digit inserts, one undo step each; i % 10 keeps every insert to one character.
        for (int i = 0; i < 21; i++) {
            type(Integer.toString(i % 10));
        }
        View undo = main.get().findViewById(R.id.buttonUndo);
        // Twenty undos take the text back to the first digit, "0", so the history holds exactly
        // twenty steps.
        for (int i = 0; i < 20; i++) {
            undo.performClick();
        }
        assertEquals("0", editor().getText().toString());
        // One undo more than the history holds opens a dialog whose message names the limit of 20.
        undo.performClick();
        settle(100);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("20"));
        press(DialogInterface.BUTTON_POSITIVE);

        // Redo restores one step, bringing back the second digit.
        main.get().findViewById(R.id.buttonRedo).performClick();
        assertEquals("01", editor().getText().toString());
    }

    @Test
    public void fontDialogAppliesTheChoiceAndItIsKeptForTheNextStart() {
        drawer(main.get(), R.id.menuTextActionsFont);
        Spinner sizes = dialog().findViewById(R.id.spinnerChooseSize);
        // Sizes are matched by their trimmed label rather than by position, so this does not
        // depend on where 24 sits in the list.
        for (int i = 0; i < sizes.getCount(); i++) {
            if ("24".equals(String.valueOf(sizes.getItemAtPosition(i)).trim())) sizes.setSelection(i);
        }
        settle(100);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(24, editor().getFontSize());
        // The full lifecycle runs down before restarting, so the second check shows the size was
        // stored and read back on the next start.
        main.pause().stop().destroy();
        main = startMain(null);
        assertEquals(24, editor().getFontSize());
    }

    @Test
    public void actionModeInsertsDateMovesCopiesAndPastesWhicheverWayTheSelectionWasMade() {
        type("hello world");
        ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Start is past end, a selection made backwards; copy still yields "world".
        editor().setSelection(11, 6);
        editor().onTextContextMenuItem(android.R.id.copy);
        assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Also backwards: "hello" is selected and pasting "world" over it gives "world world".
        editor().setSelection(5, 0);
        editor().onTextContextMenuItem(android.R.id.paste);
        assertEquals("world world", editor().getText().toString());

        // The clipboard now holds a URI rather than text; the paste below has no assertion, so it
        // only has to complete without throwing.
        clipboard.setPrimaryClip(ClipData.newRawUri("picture", Uri.parse("content://images/1")));
        editor().setSelection(0);
        editor().onTextContextMenuItem(android.R.id.paste);

        // The move action leaves " world" on the clipboard while the text still ends with "world".
        editor().setSelection(11, 5);
        ActionMode mode = editor().startActionMode(editor().getCustomSelectionActionModeCallback());
        editor().getCustomSelectionActionModeCallback().onActionItemClicked(mode, new RoboMenuItem(R.id.actionMove));
        assertTrue(editor().getText().toString().endsWith("world"));
        assertEquals(" world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The date-time action is run on an empty text; the first entry of the format list must
        // insert something containing a digit.
        editor().getText().clear();
        mode = editor().startActionMode(editor().getCustomSelectionActionModeCallback());
        editor().getCustomSelectionActionModeCallback().onActionItemClicked(mode, new RoboMenuItem(R.id.actionDateTime));
        settle(100);
        android.widget.ListView formats = dialog().getListView();
        formats.performItemClick(null, 0, 0);
        settle(100);
        assertTrue(editor().getText().toString().matches(".*\\d.*"));
    }

    @Test
    public void panelMovesTheCaretWithinItsLineAndTakesVoiceInput() {
        // Indices: "\r\n" sits at 5 and 6, "second line" runs from 7 to 17, and the "\n" is at 18,
        // so caret 10 is inside the second line.
        type("first\r\nsecond line\nthird");
        editor().setSelection(10);
        main.get().findViewById(R.id.buttonLineStart).performClick();
        // Line start is 7, just after the "\r\n", so the pair counts as one break.
        assertEquals(7, editor().getSelectionStart());
        main.get().findViewById(R.id.buttonLineEnd).performClick();
        // Line end is 18, at the "\n" before "third".
        assertEquals(18, editor().getSelectionStart());

        // With activity checking on, an intent that nothing resolves cannot be started, so with no
        // recognizer installed the button only shows a toast.
        shadowOf(main.get().getApplication()).checkActivities(true);
        main.get().findViewById(R.id.buttonVoiceInput).performClick();
        assertEquals("Voice input is not available", ShadowToast.getTextOfLatestToast());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        // Checking is switched off and a recognizer is registered for ACTION_RECOGNIZE_SPEECH, so
        // the next click starts it for a result.
        shadowOf(main.get().getApplication()).checkActivities(false);
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        main.get().findViewById(R.id.buttonVoiceInput).performClick();
        Intent speech = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> results = new ArrayList<>();
        results.add("spoken");
        // The result is delivered while paused and then resumed, the order in which a real result
        // comes back; the recognized text is added followed by a line break.
        main.pause();
        shadowOf(main.get()).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        main.resume();
        settle(300);
        assertTrue(editor().getText().toString().contains("spoken\n"));
    }

    @Test
    public void topMenuGoesToTheFirstAndLastLine() {
        type("a\nb\nc");
        Toolbar toolbar = main.get().findViewById(R.id.toolbarActivityMain);
        // The items are taken from the toolbar's own menu and passed to onOptionsItemSelected, as
        // a tap on them would do.
        main.get().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuToolbarTopGoFirst));
        settle(300);
        assertEquals(0, editor().getSelectionStart());
        main.get().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuToolbarTopGoLast));
        settle(300);
        // "a\nb\nc" has length 5, so the caret lands at the end of the last line rather than at
        // its start, 4.
        assertEquals(5, editor().getSelectionStart());
    }

    @Test
    public void longPressOnTheToolbarShowsTheFileInformation() {
        type("one two\nthree");
        main.get().findViewById(R.id.toolbarActivityMain).performLongClick();
        settle(100);
        String info = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // "one two\nthree" is 2 lines and 3 words, and 13 characters counts the line break: 7 + 1
        // + 5.
        assertTrue(info, info.contains("Lines: 2"));
        assertTrue(info, info.contains("Words: 3"));
        assertTrue(info, info.contains("Characters: 13"));
    }

    @Test
    public void sendHandsTheSelectionOrTheWholeTextToAnotherApp() {
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "messenger";
        messenger.activityInfo.name = "Share";
        // Registering a SEND handler for text/plain gives the chooser something to resolve.
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        type("message text");
        drawer(main.get(), R.id.menuOtherSend);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        // The started intent is a chooser; the real SEND intent is its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // With no selection the whole text is sent.
        assertEquals("message text", send.getStringExtra(Intent.EXTRA_TEXT));

        editor().setSelection(0, 7);
        drawer(main.get(), R.id.menuOtherSend);
        send = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With 0..7 selected only "message" is sent.
        assertEquals("message", send.getStringExtra(Intent.EXTRA_TEXT));

        drawer(main.get(), R.id.menuOtherEmail);
        // Email starts ACTION_SENDTO directly, with no chooser around it.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerItemsAreLockedWhileSearchingAndGreyedInViewMode() {
        type("text");
        drawer(main.get(), R.id.menuTextActionsSearch);
        // The search action mode is still open from the line above, so Open is refused with a
        // toast and nothing is started.
        drawer(main.get(), R.id.menuFileActionsOpen);
        assertEquals("Not available now", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.pause().stop().destroy();
        // The read_only setting is written between stopping and restarting, so the new activity
        // starts in view mode: Save is disabled while Open stays enabled.
        settings().edit().putBoolean("read_only", true).commit();
        main = startMain(null);
        com.google.android.material.navigation.NavigationView drawer = main.get().findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.menuFileActionsSave).isEnabled());
        assertTrue(drawer.getMenu().findItem(R.id.menuFileActionsOpen).isEnabled());
    }
}
