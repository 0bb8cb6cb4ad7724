package ru.nortazo.igorsoft.simpleeditorfree;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import base.HostActivity;
import com.google.android.material.navigation.NavigationView;
import app.editor2.SearchableEditText;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScroller;
import app.editor.EditorScrollView;
import app.task.BackgroundTask;
import app.task.FileUtils;

/**
 * Activity hosting the editor. The current file's location (filePath, currentUri) and codePage are
 * static, and the inner tasks below read and rewrite them.
 */
public class MainActivity extends HostActivity
        implements NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2 {

    final int initialDelay;
    final int lineCount;

    final String keyKeepScreenOn;
    final String fileNameTag;
    final String keyRecentFileCodePage;

    boolean outOfMemory;
    private String errorMessage;
    public static boolean keepScreenOn;
    private NavigationView navigationView;
    public static String filePath = "";
    /**
     * Null means the file is read from filePath; otherwise it is read through the content
     * resolver.
     */
    static Uri currentUri;
    private static boolean hasNewFile;
    /**
     * previousFilePath and pendingUri hold the location to restore when an import is rejected or
     * fails. Each is cleared right after it is restored.
     */
    private String previousFilePath;
    private Uri pendingUri;
    private v2.b_2 pdfDocument;
    /**
     * selectionStart and endPage are the page range handed to the extractor. The default is
     * 1..maxPage.
     */
    private int selectionStart;
    private Integer endPage;
    public static boolean fastScroll;
    private static int padding = 20;
    public static String codePage = "UTF-8";
    public static boolean fileChanged;
    private String fileText;
    SearchableEditText editor;
    AppCompatTextView statusText;
    ImportTask clearSavedBuffer;
    PdfImportTask pdfImportTask;
    int cursorPosition;
    private boolean editorReady;
    final FastScroller.Listener fastScrollListener;

    @SuppressLint("StaticFieldLeak")
    class PdfImportTask extends BackgroundTask<android.content.Context> {
        AppCompatEditText startPageEdit;
        AppCompatEditText endPageEdit;
        Integer maxPage = 0;
        private AlertDialog.Builder dialogBuilder;
        final android.content.Context context;

        @SuppressLint("InflateParams")
        public PdfImportTask(android.content.Context cont) {
            super(cont);
            context = cont;
            dialogBuilder = new AlertDialog.Builder(context);
            // Without an inflater, dialogBuilder ends up null, so the range dialog is skipped and
            // every page is imported.
            LayoutInflater inflater = (LayoutInflater) cont.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(ru.nortazo.igorsoft.simpleeditorfree.R.layout.dialog_pdf_pages, null, false);
                startPageEdit = (AppCompatEditText) view.findViewById(ru.nortazo.igorsoft.simpleeditorfree.R.id.pdf_page_start);
                endPageEdit = (AppCompatEditText) view.findViewById(ru.nortazo.igorsoft.simpleeditorfree.R.id.pdf_page_end);

                // Keeps the start page at 1 or more and no higher than the end page. Typing 0
                // becomes "1"; start 7 with end 5 becomes "5". The setText calls fire this watcher
                // again with a value that already passes.
                startPageEdit.addTextChangedListener(new TextWatcher() {
                    int startPage, endPage;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // nothing
                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field is left alone so the user can clear it and retype.
                        if (startPageEdit.getText() == null || startPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        startPage = Integer.parseInt(startPageEdit.getText().toString());
                        if (startPage == 0) {startPageEdit.setText("1");return;}

                        if (endPageEdit.getText() == null || endPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        endPage = Integer.parseInt(endPageEdit.getText().toString());
                        if (startPage > endPage) {
                            startPageEdit.setText(endPageEdit.getText().toString());
                        }
                    }
                });
                // Clamps the end page to maxPage and replaces 0 with the start page, or "1". If
                // the start page is above the end page, it is pulled down. With maxPage 12, typing
                // 40 becomes "12".
                endPageEdit.addTextChangedListener(new TextWatcher() {
                    int startPage, endPage;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (endPageEdit.getText() == null || endPageEdit.getText().toString().isEmpty()) {
                            return;
                        }
                        endPage = Integer.parseInt(endPageEdit.getText().toString());
                        if (endPage > maxPage) {
                            endPageEdit.setText(maxPage.toString());
                        } else if (endPage == 0) {
                            if (startPageEdit.getText() == null) {
                                endPageEdit.setText("1");
                            } else {
                                endPageEdit.setText(startPageEdit.getText().toString().isEmpty() ? "1" : startPageEdit.getText().toString());
                            }
                        } else {
                            // Get start page from editor.
                            if (startPageEdit.getText() == null || startPageEdit.getText().toString().isEmpty()) {
                                return;
                            }
                            startPage = Integer.parseInt(startPageEdit.getText().toString());
                            if (startPage > endPage) {
                                startPageEdit.setText(endPageEdit.getText().toString());
                            }
                        }
                    }
                });
                dialogBuilder.setView(view);
            } else {
                dialogBuilder = null;
            }
        }

        @Override
        public void runInBackground() {
            // Set before opening. onFinished only continues while this is still true.
            hasNewFile = true;
            pdfDocument = null;
            try {
                if (currentUri == null) {
                    pdfDocument = v2.b_2.m(new File(filePath), t2.b_2.f());
                } else {
                    InputStream stream = getApplicationContext().getContentResolver().openInputStream(currentUri);
                    if (stream != null) {
                        pdfDocument = v2.b_2.o(stream, t2.b_2.f());
                    }
                }
                if (pdfDocument != null) {
                    // maxPage stays 0 if the document could not be opened, which sends onFinished
                    // down its failure branch.
                    maxPage = pdfDocument.g();
                }
            } catch (IOException e) {
                errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorReadFile);
            } catch (OutOfMemoryError e) {
                // Only flagged here. The out-of-memory message is shown in onFinished.
                outOfMemory = true;
                System.gc();
            } catch (Throwable e) {
                errorMessage = "Exception: " + e.getMessage();
            }
        }

        @Override
        public void onFinished() {
            // If the activity is finishing or the import was dropped, only the status text is
            // hidden.
            if (isFinishing() || !hasNewFile) {
                statusText.setVisibility(View.INVISIBLE);
                return;
            }
            if (maxPage > 0) {
                // Defaults to the whole document. The negative button imports with these values,
                // so a 12-page file gives pages 1 to 12.
                selectionStart = 1;
                endPage = maxPage;
                if (dialogBuilder != null) {
                    dialogBuilder.setTitle(getText(ru.nortazo.igorsoft.simpleeditorfree.R.string.dialogPdfImportTitle))
                            .setCancelable(false)
                            .setMessage(getText(ru.nortazo.igorsoft.simpleeditorfree.R.string.dialogPdfImportMsg) + " " + endPage.toString() + " :")
                            .setPositiveButton(getText(ru.nortazo.igorsoft.simpleeditorfree.R.string.dialogPdfImportBtnPos), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (startPageEdit.getText() != null) {
                                        selectionStart = startPageEdit.getText().toString().isEmpty() ? 1 : Integer.parseInt(startPageEdit.getText().toString());
                                    } else {
                                        selectionStart = 1;
                                    }
                                    if (endPageEdit.getText() != null) {
                                        endPage = endPageEdit.getText().toString().isEmpty() ? maxPage : Integer.valueOf(endPageEdit.getText().toString());
                                    } else {
                                        endPage = maxPage;
                                    }
                                    // A range outside 1..maxPage cancels the import. The previous
                                    // file location is restored and the editor is re-enabled, the
                                    // same rollback as the failure branch below.
                                    if (selectionStart <= 0 || selectionStart > endPage || endPage > maxPage) {
                                        hasNewFile = false;
                                        filePath = previousFilePath;
                                        previousFilePath = "";
                                        currentUri = pendingUri;
                                        pendingUri = null;
                                        statusText.setVisibility(View.INVISIBLE);
                                        editor.setEnabled(true);
                                        scheduleScrollTo(cursorPosition);
                                        editorReady = true;
                                        fileChanged = false;
                                        Toast.makeText(getApplicationContext(), getText(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorRange), Toast.LENGTH_LONG).show();
                                    } else {
                                        FileUtils.hideKeyboard(endPageEdit, context);
                                        clearSavedBuffer = new ImportTask(context);
                                        clearSavedBuffer.execute();
                                    }
                                }
                            })
                            .setNegativeButton(getText(ru.nortazo.igorsoft.simpleeditorfree.R.string.dialogPdfImportBtnNeg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FileUtils.hideKeyboard(endPageEdit, context);
                                    clearSavedBuffer = new ImportTask(context);
                                    clearSavedBuffer.execute();
                                }
                            })
                            .show();
                } else {
                    clearSavedBuffer = new ImportTask(context);
                    clearSavedBuffer.execute();
                }

            } else {
                // Error priority: out of memory first, then errorMessage, then the generic import
                // message.
                hasNewFile = false;
                if (outOfMemory) {
                    Toast.makeText(getApplicationContext(), ru.nortazo.igorsoft.simpleeditorfree.R.string.msgOutOfMemory, Toast.LENGTH_LONG).show();
                    outOfMemory = false;
                    System.gc();
                } else if (!errorMessage.isEmpty()) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    errorMessage = "";
                } else {
                    Toast.makeText(getApplicationContext(), ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorImport, Toast.LENGTH_LONG).show();
                }
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                statusText.setVisibility(View.INVISIBLE);
                editor.setEnabled(true);
                scheduleScrollTo(cursorPosition);
                editorReady = true;
                fileChanged = false;
            }
        }
    }

    @SuppressLint({"StaticFieldLeak", "HandlerLeak"})
    class ImportTask extends BackgroundTask<android.content.Context> {

        public ImportTask(android.content.Context cont) {
            super(cont);
        }

        @Override
        public void runInBackground() {
            // While the activity is finishing, hasNewFile is cleared so onFinished only hides the
            // status text.
            if (isFinishing()) {
                hasNewFile = false;
                return;
            }
            hasNewFile = true;

            File file = new File(filePath);
            final String extension = FileUtils.getExtension(file.getName(), true);
            if (extension.equals("rtf")) {
                try {
                    InputStream stream;
                    if (currentUri == null) {
                        stream = new FileInputStream(file);
                    } else {
                        stream = getApplicationContext().getContentResolver().openInputStream(currentUri);
                    }
                    if (stream != null) {
                        r5.b_2 rtfParser = new r5.b_2();
                        rtfParser.f(new s5.e_2(stream));
                        fileText = rtfParser.k();

                        // The parsed text is encoded with the platform default charset and decoded
                        // as codePage. The result matches the parsed text only where both charsets
                        // agree on those bytes.
                        byte[] fileBytes = fileText.getBytes();
                        fileText = new String(fileBytes, codePage);
                        // The editor is detached from the source file. onFinished restores
                        // previousFilePath only on error.
                        filePath = "";
                        currentUri = null;
                    } else {
                        errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorReadFile);
                    }
                } catch (UnsupportedEncodingException e) {
                    errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorUnsupportedEncoding);
                } catch (IOException e) {
                    errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorReadFile);
                } catch (IllegalStateException e) {
                    String exText = e.toString();
                    // Only these three parser messages map to the RTF structure message. Any other
                    // IllegalStateException leaves errorMessage unchanged.
                    if (exText.indexOf("Unmatched brace") > 0 || exText.indexOf("Group stack underflow") > 0 || exText.indexOf("Unexpected end of file") > 0) {
                        errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorStructureRTF);
                    }
                } catch (SecurityException e) {
                    errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorPermissionDenied);
                }
            } else if (extension.equals("pdf")) {
                if (pdfDocument != null) {
                    try {
                        j3.c_2 stripper = new j3.c_2();
                        // The range comes from PdfImportTask's dialog, or 1..maxPage when the
                        // dialog was skipped or declined.
                        stripper.m0(selectionStart);
                        stripper.l0(endPage);
                        fileText = stripper.Y(pdfDocument);
                        // The finally block below closes the document again on every path. Errors
                        // from that close are only printed.
                        pdfDocument.close();
                        byte[] fileBytes = fileText.getBytes();
                        fileText = new String(fileBytes, codePage);
                        filePath = "";
                        currentUri = null;
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorUnsupportedEncoding);
                    } catch (Exception e) {
                        errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorImport);
                    } finally {
                        try {
                            pdfDocument.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null pdfDocument means PdfImportTask could not open the file.
                    errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorImport);
                }
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing() || !hasNewFile) {
                statusText.setVisibility(View.INVISIBLE);
                return;
            }
            hasNewFile = false;
            // Out of memory is folded into errorMessage so a single toast path reports every
            // error.
            if (outOfMemory) {
                errorMessage = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgOutOfMemory);
                outOfMemory = false;
            }
            if (!errorMessage.isEmpty()) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                editor.setEnabled(true);
                scheduleScrollTo(cursorPosition);
                errorMessage = "";
                // On error the previous file location is restored and the imported text is
                // dropped.
                filePath = previousFilePath;
                previousFilePath = "";
                currentUri = pendingUri;
                pendingUri = null;
                fileText = "";
            } else {
                // Input is blocked with TYPE_NULL, then restored after 300 ms. Timer runs on its
                // own thread, so the view calls go through runOnUiThread.
                editor.setInputType(InputType.TYPE_NULL);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                                finishLoad();
                                // Set after finishLoad, so the imported text counts as changed.
                                editor.setTextChanged(Boolean.TRUE);
                            }
                        });
                    }
                }, 300L);
            }
            // Both outcomes leave fileChanged false and editorReady true.
            fileChanged = false;
            editorReady = true;
        }
    }

    /**
     * Loads only the last 81920 bytes of filePath and scrolls to the bottom.
     */
    class TailLoadTask extends BackgroundTask<android.content.Context> {
        final long fileLength;
        final long tailOffset;
        String loadError = "";

        public TailLoadTask(android.content.Context cont) {
            super(cont);
            fileLength = new File(filePath).length();
            // For a file of length 100000, tailOffset is 18080 and the editor covers bytes 18080
            // to 100000.
            tailOffset = fileLength - 81920L;
        }

        @Override
        public void runInBackground() {
            // Reset so that a failed read leaves it empty and onFinished reports loadError
            // instead.
            fileText = "";
            try {
                RandomAccessFile raf = new RandomAccessFile(new File(filePath), "r");
                byte[] tailBytes = new byte[81920];
                raf.seek(tailOffset);
                // readFully throws EOFException if the file got shorter after the constructor
                // measured it. That is reported as a read error.
                raf.readFully(tailBytes);
                raf.close();
                // A multibyte character cut at tailOffset decodes to a replacement character at
                // the start of the text.
                fileText = new String(tailBytes, codePage);
            } catch (Throwable t) {
                loadError = getString(ru.nortazo.igorsoft.simpleeditorfree.R.string.msgInfoErrorReadFile);
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            if (!fileText.isEmpty()) {
                final EditorScrollView scrollView = findViewById(ru.nortazo.igorsoft.simpleeditorfree.R.id.vScroll);
                scrollView.setScrollAvailable(false);
                // Records which byte range of the file the editor text stands for.
                editor.setStartIndexFile(tailOffset);
                editor.setEndIndexFile(fileLength);
                editor.setTextSafely(fileText);
                // Posted so the scroll runs after the new text has been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                // Cleared so the shared field does not keep the tail text.
                fileText = "";
            } else if (!loadError.isEmpty()) {
                Toast.makeText(getApplicationContext(), loadError, Toast.LENGTH_LONG).show();
            }

            statusText.setVisibility(View.INVISIBLE);
            fileChanged = false;
        }
    }
}
