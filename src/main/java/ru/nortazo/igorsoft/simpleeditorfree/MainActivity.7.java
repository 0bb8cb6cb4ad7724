package ru.nortazo.igorsoft.simpleeditorfree;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import java.util.List;
import pdf.PdfDocument;

public class MainActivity extends HostActivity implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    private static boolean recentFileFlag;
    private static int fontSize = 15; // the current font size passed to the font dialog
    private static int fontStyle; // the current font style passed to the font dialog
    private static String fontFamily = "monospace"; // the current font family passed to the font dialog
    private static int startCount;
    public static String filePath = ""; // the edited file name with the full path
    static Uri currentUri; // the Uri of the current file, if it was opened through a Uri
    private static String previousFilePath = "";
    private static int recentTextPosition; // the saved cursor position used for the recent file mode
    public static boolean exitPending;
    public static boolean fileChanged;
    private static boolean hasNewFile;
    public static String codePage = "UTF-8"; // the code page of the edited text document
    public static boolean busy;
    public static boolean keepScreenOn;
    static boolean readOnly;
    static boolean showRecent;

    private PdfDocument pdfDocument;
    SearchableEditText editor;
    EditorDelegate editorDelegate;
    private boolean fileOpened = false;
    final int maxRecentFiles;
    final String keyTrackList;
    final String keyShowRecent;
    private final List<String> recentPaths;
    private String recentFileName;
    private boolean isFloatingActionMode;
    private String language;
    private boolean exitRequested2;

    @Override
    @SuppressLint({ "NonConstantResourceId", "QueryPermissionsNeeded" })
    public boolean onNavigationItemSelected(MenuItem item) {

        // While the file has unsaved changes or an action mode is active, the listed items only
        // show the lock message and return at once, skipping the drawer handling at the end. Items
        // not listed, such as Recent, Font, Advanced and Close, still run.
        if (fileChanged || editor.getActionMode() != null) {
            switch (item.getItemId()) {
                case R.id.menuFileActionsNew:
                case R.id.menuFileActionsOpen:
                case R.id.menuFileActionsSave:
                case R.id.menuFileActionsSaveAs:
                case R.id.menuTextActionsUndo:
                case R.id.menuTextActionsReplace:
                case R.id.menuTextActionsSearch:
                case R.id.menuOtherSettings:
                case R.id.menuOtherEmail:
                case R.id.menuOtherSend:
                    Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    break;
            }
        }

        int id = item.getItemId();
        if (id == R.id.menuFileActionsNew) // clear the currently open file
        {
            // The discard prompt appears only when the editor reports changed text. The negative
            // button does nothing, so the current text stays.
            if (editor.getTextChanged()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogDiscardChangesMsg))
                        .setPositiveButton(
                                getText(R.string.dialogDiscardChangesBtnPos),
                                (dialog, which) -> resetState())
                        .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                        .show();
            }
            else {
                resetState();
            }
        } else if (id == R.id.menuFileActionsOpen) // open a file
        {
            if (editor.getTextChanged()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogDiscardChangesMsg))
                        .setPositiveButton(
                                getText(R.string.dialogDiscardChangesBtnPos),
                                (dialog, which) -> openFileBrowser(0))
                        .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                        .show();
            }
            else {
                openFileBrowser(0);
            }
        } else if (id == R.id.menuFileActionsRecent) // open a file from the recently used files list
        {
            // The list is reloaded before the emptiness check, so the check uses the stored list
            // rather than an older in-memory copy.
            loadRecentFiles();

            if (recentPaths.isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgRecentListEmpty), Toast.LENGTH_LONG).show();
            }
            else {
                if (editor.getTextChanged()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialogTitleAttention)
                            .setMessage(getText(R.string.dialogDiscardChangesMsg))
                            .setPositiveButton(
                                    getText(R.string.dialogDiscardChangesBtnPos),
                                    (dialog, which) -> showRecentFiles())
                            .setNegativeButton(getText(R.string.dialogDiscardChangesBtnNeg), null)
                            .show();
                }
                else {
                    showRecentFiles();
                }
            }
        }
        else if (id == R.id.menuFileActionsSave) // save the current file
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                // An empty path means the text has never been saved, so the browser opens in mode
                // 1 instead. Mode 0 is used for open and mode 2 for save as.
                if (!filePath.isEmpty()) {
                    // A file opened through a Uri is written back through that Uri, not through
                    // the path.
                    if (currentUri == null) saveFile(filePath, codePage);
                    else saveToUri(currentUri, codePage);
                }
                else {
                    openFileBrowser(1);
                }
            }
        } else if (id == R.id.menuFileActionsSaveAs) // save to a new file
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                openFileBrowser(2);
            }
        } else if (id == R.id.menuTextActionsUndo) // undo changes in the currently open file
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                    editor.undo();
            }
        } else if (id == R.id.menuTextActionsReplace) // show the replace dialog
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                if (editor.getText() != null && !editor.getText().toString().isEmpty()) {
                    editor.showReplaceDialog();
                }
            }
        } else if (id == R.id.menuTextActionsFont) // call the font dialog (change the font settings for editor)
        {
            // The static font fields are refreshed from the editor first, so the dialog opens with
            // the editor's current settings.
            fontSize = editor.getFontSize(); // get the current font settings from the editor
            fontFamily = editor.getFontFamily();
            fontStyle = editor.getFontStyle();
            editor.showFontDialog(fontFamily, fontStyle, fontSize);
        } else if (id == R.id.menuTextActionsSearch) // search for a substring in the currently open file
        {
            if (editor.getText() != null && !editor.getText().toString().isEmpty()) {
                editor.startSearchMode();

            }
        } else if (id == R.id.menuOtherAdvanced) {

            boolean flag = readOnly || busy;

            // Focus is cleared only on API 28 and later, and only while the text is read-only or
            // busy.
            if (flag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                editor.clearFocus();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menuNavigationDrawerAdvanced)
                .setMessage(R.string.dialogAdvancedMsg)
                .setPositiveButton(R.string.dialogAdvancedBtnPos, (dialog, which) -> {
                    // Any failure to start the store activity is logged and otherwise ignored. The
                    // dialog still closes.
                    try {
                        Intent iGM = new Intent(Intent.ACTION_VIEW);
                        iGM.setData(Uri.parse("market://details?id=YOUR_APP_ID"));
                        startActivity(iGM);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // The second store button is added only when the language code is "ru", ignoring
                // case.
                if (language.equalsIgnoreCase("ru")) {
                    builder.setNegativeButton(R.string.dialogAdvancedBtnNeg, (dialog, which) -> {
                        try {
                            Intent iGM = new Intent(Intent.ACTION_VIEW);
                            iGM.setData(Uri.parse("https://apps.rustore.ru/app/YOUR_APP_ID"));
                            startActivity(iGM);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                builder.setNeutralButton(R.string.dialogBtnClose, null).show();
        } else if (id == R.id.menuOtherSend) // send the text (or the selected part of it) to another app
        {
            if (busy) {
                Toast.makeText(getApplicationContext(), getString(R.string.msgInfoLock), Toast.LENGTH_SHORT).show();
            }
            else {
                // A non-empty selection sends only the selected text, otherwise the whole text is
                // sent. A null text sends a single space. The size limit counts characters, not
                // bytes: 102400 = 100 × 1024.
                String message;
                int selStart = editor.getSelectionStart();
                int selEnd = editor.getSelectionEnd();
                if (editor.getText() != null)
                    if (selEnd > selStart)
                        message = editor.getText().subSequence(selStart, selEnd).toString();
                    else message = editor.getText().toString();
                else message = " ";

                // texts longer than 100 Kb are not sent
                if (message.length() > 102400)
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setMessage(getText(R.string.dialogSendMsg))
                        .setPositiveButton(R.string.dialogBtnClose, null)
                        .show();
                else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");
                    // If no app can handle the send intent, nothing is shown to the user.
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.msgInfoSend)));
                    }
                }
            }
        } else if (id == R.id.menuOtherSettings) // call the settings
        {
            openSettings();
        } else if (id == R.id.menuOtherEmail) // call the application for work with email
        {
            // A missing email app shows a message. Any other failure is only logged.
            try {
                Intent iGM = new Intent(Intent.ACTION_SENDTO);
                iGM.setData(Uri.parse("mailto:?subject=SimpleEditorFree&to=support@mail.example"));
                startActivity(iGM);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.msgInfoErrorEmail), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        } else if (id == R.id.menuOtherUsing) // open the usage page of the user manual in the browser
        {
            // The language code becomes part of the manual page path. No exception is caught here.
            Intent iGM = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/mobile/" + language + "/pages/page2.html"));
            startActivity(iGM);
        }
        else if (id == R.id.menuOtherCloseApp) // close the app, with a prompt to save the file if necessary
        {
            // The previous path is recorded before any field is cleared below. The Uri string is
            // used when the file came from a Uri.
            previousFilePath = currentUri == null ? filePath : currentUri.toString();
            if (editor.getTextChanged()) {
                // The dialog cannot be dismissed by back or an outside tap. The neutral button
                // closes it and leaves everything as it is.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogTitleAttention)
                        .setCancelable(false)
                        .setMessage(R.string.dialogCloseAppMsg)
                        .setPositiveButton(R.string.dialogCloseAppBtnPos,
                                (dialog, which) -> {
                                    if (!filePath.isEmpty()) {
                                        // The flag is set before the save call, so it is already
                                        // true while saving runs. An unsaved new file goes to the
                                        // browser instead, and the flag is not set.
                                        exitRequested2 = true;

                                        if (currentUri == null) saveFile(filePath, codePage);
                                        else saveToUri(currentUri, codePage);
                                    } else {
                                        openFileBrowser(1);
                                    }
                                })
                        .setNegativeButton(R.string.dialogCloseAppBtnNeg,
                                (dialog, which) -> {
                                    // The static state is reset so that a new instance does not
                                    // reopen the closed file. The cursor position is kept only in
                                    // recent-file mode.
                                    filePath = "";
                                    currentUri = null;
                                    busy = false;
                                    if (recentFileFlag) recentTextPosition = editor.getSelectionEnd();
                                    fileChanged = false;
                                    hasNewFile = false;
                                    codePage = "UTF-8";
                                    // finish() only schedules the activity's end, so the editor
                                    // reset and buffer clearing below still run.
                                    finish();
                                    editor.newFile();
                                    clearSavedBuffer();
                                })
                        .setNeutralButton(R.string.dialogCloseAppBtnNuetral, null).show();
            } else {
                    filePath = "";
                    currentUri = null;
                    busy = false;
                    if (recentFileFlag) recentTextPosition = editor.getSelectionEnd();
                    fileChanged = false;
                    hasNewFile = false;
                    codePage = "UTF-8";
                    finish();
                    editor.newFile();
                    clearSavedBuffer();
            }
        }

        // Every branch reaches this point except the lock return above and the email branch, which
        // both return early.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.d(GravityCompat.START);
        return true;
    }
}
