package app.editor2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import app.editor.EditorScrollView;
import app.task.BackgroundTask;
import app.task.FileUtils;

import base.HostActivity;
import host.TitleSetter;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.nortazo.igorsoft.simpleeditorfree.MainActivity;
import ru.nortazo.igorsoft.simpleeditorfree.R;
import ru.nortazo.igorsoft.simpleeditorfree.fastscroll.FastScrollView;

/**
 * @description
 * Класс расширения возможностей встроенного элемента для работы с текстом:
 * - добавляет возможность сохранения строки поиска;
 * - предоставляет методы для выбора шрифта с заданными параметрами;
 * - устанавливает режим работы с текстом (обычный, только просмотр, поиск, замена);
 * - предоставляет доступ для управления режимом actionMode;
 * - предоставляет доступ к функциям поиска и замены текста;
 * - поддерживает операции копирования и перемещения фрагментов текста через буфер обмена;
 * - поддержка скроллинга при вставке;
 * - поддержка метода быстрой отрисовки;
 * - поддержка таб-в;
 * - поддержка undo & redo;
 * - распознавание языка системы для меню вставки даты, времени;
 * - вставка текущих даты, времени.
 */
public class SearchableEditText extends AppCompatEditText {
    /**
     * Used for dialogs, resources, toasts and system services, and cast to Activity and
     * HostActivity to find views, so it must be the hosting activity; setContext replaces it.
     */
    private Context context;
    private String fontFamily;
    private int fontStyle;
    private int fontSize;
    private boolean readOnly;
    /**
     * When true, the next findInFile starts a background scan from file offset 0; resetSearchState
     * and the big-file branch of a new search set it, and FileSearchTask clears it once it has
     * used it.
     */
    private boolean fileSearchPending;
    /**
     * Bounds of the text that replacing works on: the selection when there is one, otherwise 0 to
     * the last index; findNext and replaceAll accept only matches that start at or before
     * searchRangeEnd, and each replacement shifts that end by the change in length.
     */
    private int searchRangeStart;
    private int searchRangeEnd;
    /**
     * Cursor offset put back when a search or replace action mode closes in fast-scroll mode;
     * findNext and findPrevious set it to the end of the match, and -1 means there is nothing to
     * restore.
     */
    int savedCursor = -1;
    private AppCompatTextView openFileLabel;
    private ActionMode actionMode;
    /**
     * Taken from the position check box in the options dialog; when set, the next new search
     * starts at the cursor rather than at the start of the text, and the search button clears it
     * after using it.
     */
    private boolean restartSearch = false;
    /**
     * Set by the options dialog when match case, regex, start position or direction changed, so
     * that the next button press starts a new search even if the search text is the same.
     */
    private boolean optionsChanged = false;
    /**
     * True only between an undo() and the next recorded edit, redo() or clearUndoHistory(); it
     * also picks the redo button image.
     */
    private boolean redoEnabled = false;
    //параметры поиска
    private static String searchText;       //строка поиска
    private static int searchPosition;      //позиция поиска (для startActionMode)
    /**
     * Compared with startIndexFile: when they are equal, the block on screen is the one holding
     * the last match, so findInFile searches the shown text before reading the file again.
     */
    private static long matchFilePos;       //позиция окна файла с последним совпадением
    private static int searchDirection = 1; //направление поиска
    private static boolean matchCase;       //учитывать регистр
    private static boolean regexEnabled;    //использовать символы шаблона
    private static boolean loopSearch;      //зациклить поиск
    //параметры замены
    private static String findText;         //строка поиска
    private static String replaceText;      //строка замены
    private static int matchStart;          //позиция поиска (для startReplaceDlg)
    //позиции чтения файла
    private static long startIndexFile;     //позиция чтения файла - начало
    private static long endIndexFile;       //позиция чтения файла - конец
    private static long endFile;            //текущая конечная позиция
    //параметры undo & redo
    private static Integer changeCounter = 0; //для выполнения операций отмены над вводимым текстом
    private static int changeCounterAll = 0;
    /**
     * Set in beforeTextChanged when an edit is recorded and consumed in onTextChanged, so
     * changeCounter goes up exactly once for each recorded edit.
     */
    private static Boolean pendingChange = false;
    /**
     * While true the next text change is not recorded, which keeps loads and clears out of the
     * undo history; onTextChanged clears it after that one change.
     */
    private static Boolean fileFlag = false;
    /**
     * Entry i of posText, oldText and newCountText describes one edit, so the three lists must
     * stay the same length: undo replaces newCountText[i] characters at posText[i] with
     * oldText[i].
     */
    private static List<Integer> posText = new ArrayList<>();
    private static List<String> oldText = new ArrayList<>();
    private static List<Integer> newCountText = new ArrayList<>();
    /**
     * Compiled from searchText when regex search is on; searchMatcher runs over either the editor
     * text or a file block, and repeated find() calls carry on from its last match.
     */
    private Pattern searchPattern = null;
    private Matcher searchMatcher = null;
    /**
     * Captured in the constructor so that enableEditing can put it back after setReadOnlyMode has
     * set the key listener to null.
     */
    private final KeyListener defaultKeyListener;
    /**
     * Records user edits for undo, or records the redo step when the change comes from undo(); the
     * before-text callback sees the old text, so it can copy the characters that are about to be
     * removed.
     */
    private final TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Nothing is recorded in read-only mode or while the main activity is busy.
            if (readOnly || MainActivity.busy) return;
            // Skips the empty notification on an empty field and any change flagged by fileFlag,
            // such as loading a file or clearing text.
            if (charSequence.toString().isEmpty() && before == 0 && start == 0 && count == 0 || fileFlag)
                return;
            if(!undoing){
                // With 20 entries already stored, the oldest is dropped first, so at most
                // undoLimit edits can be undone; older edits are counted only in changeCounterAll.
                if (changeCounter.equals(undoLimit) && !posText.isEmpty() && !oldText.isEmpty() && !newCountText.isEmpty()) {
                    posText.remove(0);
                    oldText.remove(0);
                    newCountText.remove(0);
                    --changeCounter;
                }
                // For example, typing x over the selected "ab" at offset 5 stores start 5, old
                // text "ab" and count 1; undo later replaces the one character at 5 with "ab".
                if(getText() == null) return;
                posText.add(start);
                String pedingText = getText().toString();
                oldText.add(pedingText.substring(start, start + before));
                newCountText.add(count);
                // Marks the edit for onTextChanged and puts the change mark in the title through
                // setTextChanged.
                pendingChange = true;
                setTextChanged(pendingChange);
                ++changeCounterAll;
                // A new edit after an undo discards the pending redo step and resets the redo
                // button.
                if(!redoEnabled) return;
                redoEnabled = false;
                resetUndoState();
            }
            else{
                // This change is the undo's own replacement, so it is kept as the redo step: the
                // text it removes and the length it inserts. Undoing the example above replaces x
                // at 5 with "ab", so undoText becomes "x" and undoCount 2, and redo replaces
                // offsets 5 to 7 with "x".
                undoing = false;
                if(getText() == null) return;
                undoStart = start;
                undoText = getText().toString().substring(start, start + before);
                undoCount = count;
                redoEnabled = true;
            }
            updateRedoButton();
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // pendingChange is set only when beforeTextChanged recorded the edit, so undo
            // replacements and skipped changes do not raise the counter.
            if (!readOnly && !MainActivity.busy && pendingChange) {
                ++changeCounter;
                pendingChange = false;
            }
            // fileFlag covers one change only; it is cleared here after that change has been
            // skipped.
            if (fileFlag) fileFlag = false;
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Tells onPreDraw that an edit happened, which lets it check the layout after the
            // keyboard hides.
            textEdited = true;
        }
    };

    //состояние undo & redo: сохраняется до undoLimit изменений с пошаговым переходом в обе стороны
    private Boolean textChanged = false;
    private final Integer undoLimit = 20;
    /**
     * Set by undo() just before its replace so that the watcher treats that one change as the redo
     * capture.
     */
    private Boolean undoing = false;
    /**
     * The single redo step: the text to put back, where and how many characters to replace; -1 in
     * start or count means there is none.
     */
    private String undoText = "";
    private Integer undoStart = -1;
    private Integer undoCount = -1;

    //поля для поддержки метода быстрой отрисовки
    InputMethodManager inputMethodManager = null;
    TextPaint textPaint;                       //стиль для основного текста
    Paint highlightPaint;                       //стиль для выделения поисковой строки
    Paint cursorPaint;                          //стиль для курсора
    Paint lineHighlightPaint;                   //стиль для выделения строки
    boolean keyboardShown = false;              //флаг открытой клавиатуры
    boolean textEdited = false;                 //флаг наличия события редактирования
    boolean scrollPending = false;              //флаг необходимости автоматического скроллинга после вставки
    FastScrollView scrollView = null;           //скролл
    int visibleLineCount = 0;                   //количество видимых строк
    int selStart = -1;                          //исходная позиция выделения
    int selEnd = -1;                            //конечная позиция выделения
    boolean selectAllPending = false;           //флаг нажатия на пункт меню "выделить все"
    boolean scrollOnPaste = false;              //флаг принудительного обновления экрана после вставки
    /**
     * Width of one tab in the text paint, measured in attachScrollView; onDraw places tab stops at
     * multiples of it.
     */
    float tabWidth = 0;                         //ширина таб-а
    /**
     * Zero restarts the caret blink timing; onDraw draws the caret only on passes at least 600 ms
     * after the last drawn caret.
     */
    long caretBlinkTime = 0;                    //время последнего мигания курсора

    //управляющие символы
    final String[] controlChars = {"\t", "\n", "\f", "\r", "\r\n"};

    //конструктор
    public SearchableEditText(Context context) {
        // Only stores the context and the default key listener; init must run next, since it
        // attaches the watcher and creates the paints.
        super(context);
        this.context = context;
        //запоминаем исходное состояние клавиатуры
        defaultKeyListener = getKeyListener();
    }

    //устанавливает текущую дату и время в соответствии с выбранной пользователем локалью
    private void insertDateTime() {
        final int selectionEnd = this.getSelectionEnd();
        final int selectionStart = this.getSelectionStart();
        final String [] timeFormat = new String [] {
            "dd.MM.yyyy HH:mm",
            "yyyy.MM.dd HH:mm",
            "HH:mm dd.MM.yyyy",
            "HH:mm yyyy.MM.dd",
            "EEEE dd MMMM yyyy HH:mm"};

        //получаем текущую дату и время
        final long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);

        //определяем текущую локаль для отображения даты и времени
        final LocaleList localeList = getResources().getConfiguration().getLocales();
        Locale locale = localeList.get(0);

        //форматирование даты
        final String[] formatted = new String[5];
        // j and k always move together, so each pattern fills the same slot of the result array.
        for (int j = 0, k = 0; k < 5; ++k, ++j) {
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat[k], locale);
            formatted[j] = sdf.format(date);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialogInsertDateTimeTitle));
        builder.setItems(formatted, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getText() == null) return;
                // An empty selection inserts at the cursor; otherwise the selection from the time
                // the dialog opened is replaced, whatever the selection is when the item is
                // tapped.
                if (selectionEnd == selectionStart) {
                    getText().insert(selectionEnd, formatted[which]);
                } else {
                    getText().replace(selectionStart, selectionEnd, formatted[which]);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.dialogBtnClose), null);
        AlertDialog modalDialog = builder.create();
        // The list exists after create(), so its divider and selector can be styled before the
        // dialog is shown.
        ListView listView = modalDialog.getListView();
        if (listView != null) {
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.DisableItemMenu)));
            listView.setDividerHeight(2);
            listView.setSelector(ContextCompat.getDrawable(context, R.drawable.list_selector));
        }
        modalDialog.show();
    }

    //для быстрого открытия в режиме чтения/позиционирования
    private String readFileHead() {
        File head = new File(MainActivity.filePath);
        if (!head.exists()) return "";
        long headLength = head.length();
        // Caps the read so a big file never loads more than one block, for example 81920 of a
        // 500000-byte file.
        headLength = headLength > 81920 ? 81920 : headLength;
        String headText = "";
        //читаем начало файла одним блоком
        try (RandomAccessFile headReader = new RandomAccessFile(head, "r")) {
            byte[] headBlock = new byte[(int) headLength];
            headReader.readFully(headBlock);
            headText = new String(headBlock, MainActivity.codePage);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only a successful read moves the file window to the start, so after an error the window
        // keeps its old bounds.
        if (!headText.isEmpty()) {
            setStartIndexFile(0);
            setEndIndexFile(81920);
        }

        return headText;
    }

    //авто-замена всех совпадений в выделенном фрагменте (или во всем тексте) с учетом регистра
    private void replaceAll() {
        if (getText() == null) return;
        int counter = 0;
        String pendingString = getText().toString();
        String mFindText = findText;
        if (!matchCase) {
            pendingString = pendingString.toLowerCase();
            mFindText = mFindText.toLowerCase();
        }
        //стартовая позиция и длина строки для поиска
        matchStart = pendingString.indexOf(mFindText, searchRangeStart);
        // A first match past the range end counts as no match at all, just like no match.
        if (matchStart > -1 && matchStart <= searchRangeEnd) {
            int lastMatch = -1;
            try {
                while (matchStart > -1 && matchStart <= searchRangeEnd) {
                    getText().replace(matchStart, matchStart + mFindText.length(), replaceText);
                    // The range end moves with the text that the replacement added or removed.
                    searchRangeEnd += replaceText.length() - mFindText.length();
                    pendingString = getText().toString();
                    if (!matchCase) {
                        pendingString = pendingString.toLowerCase();
                    }
                    ++counter;
                    lastMatch = matchStart;
                    //следующая позиция поиска
                    matchStart = pendingString.indexOf(mFindText, matchStart = lastMatch + replaceText.length());
                }
            } catch (OutOfMemoryError e) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.msgInfoErrorEnoughRAM), Toast.LENGTH_SHORT).show();
                System.gc();
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
            // Clearing findText makes the next showReplaceDialog ask for new text rather than
            // offer to continue.
            if (counter > 0) {
                Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoReplacementDone) + " " + counter, Toast.LENGTH_LONG).show();
                findText = "";
            }
            requestFocus();
            // Leaves the cursor just after the last replacement, for example at offset 3 in the
            // example above.
            setSelection(lastMatch + replaceText.length());
        } else {
            Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
            findText = "";
        }
    }

    //найти совпадение с учетом регистра и выделить в тексте
    private void findNext() {
        if (getText() == null) return;
        boolean found = false;
        // savedCursor first holds the search start, so the cursor restored when the mode closes is
        // sensible even when nothing is found.
        savedCursor = matchStart;
        String pendingString = getText().toString();
        String mFindText = findText;
        if (!matchCase) {
            pendingString = pendingString.toLowerCase();
            mFindText = mFindText.toLowerCase();
        }
        //стартовая/конечная позиции и длина строки
        matchStart = pendingString.indexOf(mFindText, matchStart);
        if (matchStart > -1 && matchStart <= searchRangeEnd) {
            found = true;
            int matchStop = matchStart + mFindText.length();
            requestFocus();
            savedCursor = matchStop;
            // With normal drawing a match is selected, except for a control character, where only
            // the cursor moves past it; in fast-scroll mode the cursor alone is set and the
            // highlight comes from selStart and selEnd.
            if (!MainActivity.fastScroll) {
                //выделяем совпадение
                boolean match = false;
                for (String controlChar : controlChars) {
                    if (mFindText.equals(controlChar)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    setSelection(matchStart, matchStop);
                } else if (matchStop <= pendingString.length()) {
                    setSelection(matchStop);
                }
            } else {
                setSelection(matchStop);
            }
            // These must follow setSelection, because onSelectionChanged just overwrote both with
            // the cursor offset and the fast drawing path needs the match range.
            selStart = matchStart;
            selEnd = matchStop;
            // Opened only once; later calls from the action items reuse the existing mode.
            if (actionMode == null) {
                actionMode = getReplaceActionMode();
            }
        }
        if (!found) {
            // Finishing the mode runs its onDestroyActionMode, which already restores focus, so
            // focus is requested directly only when no mode is open.
            if (actionMode != null) {
                actionMode.finish();
            } else {
                requestFocus();
            }
            Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
            findText = "";
        }
    }

    //найти совпадение с учетом выбранных пользователем параметров и выделить в тексте
    private int findPrevious(int matchStart) {
        if (getText() == null) return matchStart;
        int index;
        int matchStop;
        savedCursor = matchStart;
        String pendingString = getText().toString();
        String mSearchText = searchText;
        // Both the text and the key are lower-cased for a search that ignores case, so indexes in
        // the copy are used on the real text.
        if (!matchCase) {
            pendingString = pendingString.toLowerCase();
            mSearchText = mSearchText.toLowerCase();
        }
        //стартовая/конечная позиции и длина строки
        if (searchDirection > 0) {
            index = pendingString.indexOf(mSearchText, matchStart);
        } else {
            index = pendingString.lastIndexOf(mSearchText, matchStart);
        }
        if (index > -1) {
            matchStop = index + searchText.length();
            requestFocus();
            savedCursor = matchStop;
            // In fast-scroll editing only the cursor moves, and the highlight is drawn from
            // selStart and selEnd set below.
            if (MainActivity.fastScroll && !readOnly && !MainActivity.busy) {
                setSelection(matchStop);
            } else {
                //выделяем совпадение
                setSelection(index, matchStop);
            }
            selStart = index;
            selEnd = matchStop;
            matchStart = index;
        } else {
            Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
            // With looping on, clearing searchText makes the next button press a new search, which
            // starts from the top, or from the end when searching backward.
            if (loopSearch) {
                searchText = "";
            }
        }
        return matchStart;
    }

    //поиск в файле
    private int findInFile(int matchStart) {
        BackgroundTask<Context> fileSearchTask;
        if (fileSearchPending) {
            matchFilePos = 0;
            //фоновый поиск после сброса поиска
            fileSearchTask = new FileSearchTask(context);
            // When the task reports it is not attached, nothing runs and the position stays as it
            // was.
            if (!fileSearchTask.isAttached()) {
                return matchStart;
            }
        } else {
            boolean found = false;
            if (getText() != null && matchFilePos == startIndexFile) {
                //локальный поиск по тексту текущего окна
                int index;
                if (regexEnabled) {
                    // The matcher carries on from its previous match, so matchStart is not used
                    // for regex searches.
                    if(searchMatcher.find()) index = searchMatcher.start();
                    else index = -1;
                } else {
                    String pendingString = getText().toString();
                    String mSearchText = searchText;
                    if (!matchCase) {
                        pendingString = pendingString.toLowerCase();
                        mSearchText = mSearchText.toLowerCase();
                    }
                    index = pendingString.indexOf(mSearchText, matchStart);
                }
                if (index > -1) {
                    found = true;
                    //прокручиваем экран до выделения
                    int matchStop = regexEnabled ? searchMatcher.end() : index + searchText.length();
                    requestFocus();
                    setSelection(index, matchStop);
                    matchStart = index;
                }
            }
            if (found) {
                return matchStart;
            }
            // The window reaching the last byte while the last match is in or after it means no
            // more file is left to scan.
            if (endIndexFile >= getEndFile() - 1 && matchFilePos >= startIndexFile) {
                Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                if (loopSearch) {
                    searchText = "";
                }
                return matchStart;
            }
            //фоновый поиск в файле, если еще не достигнут конец
            fileSearchTask = new FileSearchTask(context);
            if (!fileSearchTask.isAttached()) {
                return matchStart;
            }
        }
        //показываем индикатор поиска
        openFileLabel = ((Activity) context).findViewById(R.id.labelOpenFile);
        openFileLabel.setText(R.string.msgSearchText);
        openFileLabel.setVisibility(View.VISIBLE);
        MainActivity.fileChanged = true;
        // The task may resume from searchPosition, so it holds the new start before the task runs.
        searchPosition = matchStart;
        fileSearchTask.execute();
        return matchStart;
    }

    //получение позиции поиска строки регулярных выражений
    private int findWithRegex(int matchStart) {
        boolean found;
        int matchStop;
        found = (matchStart <= 0) ? searchMatcher.find() : searchMatcher.find(matchStart);
        if (found) {
            matchStart = searchMatcher.start();
            matchStop = searchMatcher.end();
            requestFocus();
            //выделяем найденную часть текста
            if (MainActivity.fastScroll && !readOnly && !MainActivity.busy) {
                setSelection(matchStop);
            } else {
                setSelection(matchStart, matchStop);
            }
            selStart = matchStart;
            selEnd = matchStop;
        } else {
            Toast.makeText(context.getApplicationContext(), context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
            if (loopSearch) {
                searchText = "";
            }
        }
        return matchStart;
    }

    //изменение внешнего вида кнопки redo
    private void updateRedoButton() {
        if(readOnly) return;
        final AppCompatImageButton buttonRedo = ((HostActivity)context).findViewById(R.id.buttonRedo);
        if(buttonRedo != null) {
            buttonRedo.setImageDrawable(ContextCompat.getDrawable(context, redoEnabled ? R.drawable.ic_btn_main_redo_on
                    : R.drawable.ic_btn_main_redo_off));
        }
    }

    //actionMode для пошаговой замены
    private ActionMode getReplaceActionMode() {
        return startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_replace, menu);
                //заменяем управляющие символы на переведенные локализованные эквиваленты
                String[] controlCharacters = context.getResources().getStringArray(R.array.controlCharacter);
                String reduceSearchChar = findText;
                String reduceReplaceChar = replaceText;
                // Names are substituted only when the resource array and controlChars have the
                // same length, so the indexes line up; for example a tab at index 0 is shown as
                // entry 0 of the array.
                if (controlCharacters.length == controlChars.length) {
                    int k = 0;
                    for (String controlChar : controlChars) {
                        if(findText.equals(controlChar)) {
                            reduceSearchChar = controlCharacters[k];
                            break;
                        }
                        ++k;
                    }
                }
                if (controlCharacters.length == controlChars.length) {
                    int k = 0;
                    for (String controlChar : controlChars) {
                        if(replaceText.equals(controlChar)) {
                            reduceReplaceChar = controlCharacters[k];
                            break;
                        }
                        ++k;
                    }
                }
                String text1 = context.getText(R.string.dialogReplaceSearchText) + ": ";
                text1 += reduceSearchChar;
                mode.setTitleOptionalHint(false);
                mode.setTitle(text1);
                String text2 = context.getText(R.string.dialogReplaceNewText) + ": ";
                text2 += reduceReplaceChar;
                mode.setSubtitle(text2);
                return true;
            }
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menuReplaceGo:
                        if(getText() == null) return false;
                        // matchStart still points at the match that findNext selected, so this
                        // replaces exactly that match.
                        getText().replace(matchStart, matchStart + findText.length(), replaceText);
                        // Keeps the range end in step with the text, for example 2 shorter after
                        // replacing a 3-character match with 1 character.
                        searchRangeEnd += replaceText.length() - findText.length();
                        setSelection(matchStart, matchStart + replaceText.length());
                        matchStart += replaceText.length();
                        break;
                    case R.id.menuReplaceNext:
                        matchStart += findText.length();
                        break;
                    default:
                        return false;
                }
                findNext();
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the field lets findNext and startSearchMode open a new mode; making
                // selStart equal selEnd removes the fast-scroll highlight.
                actionMode = null;
                requestFocus();
                selStart = selEnd;
                if (MainActivity.fastScroll && savedCursor != -1) setSelection(savedCursor);
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    //actionMode для простого поиска
    private ActionMode getSearchActionMode() {
        return startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater != null) {
                    View dialogView = layoutInflater.inflate(R.layout.dialog_search, null, false);
                    if (dialogView != null) {
                        try {
                            final AppCompatEditText dialogSearchText = dialogView.findViewById(R.id.dialogSearchText);
                            final AppCompatImageButton dialogSearchBtnStart = dialogView.findViewById(R.id.dialogSearchBtnStart);
                            // Each new search mode starts from the top of the text unless the
                            // options dialog asks for the cursor position.
                            restartSearch = false;
                            dialogSearchBtnStart.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //получаем текст из поисковой строки
                                    String rawText = "";
                                    if (dialogSearchText.getText() != null) {
                                        rawText = dialogSearchText.getText().toString();
                                    }
                                    // A new search starts when there was no search text yet, the
                                    // text changed or the options changed; position, pattern and
                                    // matcher are reset, and an empty text stops here.
                                    if (searchText == null || !searchText.equals(rawText) || optionsChanged) {
                                        //новый поиск (сменился поисковый запрос или настройки)
                                        searchText = rawText;
                                        searchPosition = 0;
                                        searchPattern = null;
                                        searchMatcher = null;
                                        if (optionsChanged) optionsChanged = false;
                                        if (searchText.isEmpty()) return;
                                        // Starting at the cursor is possible only while editing or
                                        // for a file that is not big; forward uses the selection
                                        // end, backward one before the selection start.
                                        if (((!readOnly && !MainActivity.busy) || !MainActivity.isBigFile) && restartSearch) {
                                            //поиск от текущей позиции курсора
                                            restartSearch = false;
                                            if (getSearchDirection() > 0) {
                                                //поиск вперед
                                                searchPosition = getSelectionEnd();
                                            } else {
                                                //поиск назад
                                                if (MainActivity.fastScroll) {
                                                    // In fast-scroll mode the real selection is only a
                                                    // cursor at the match end, so the start of the
                                                    // highlighted match comes from selStart when a
                                                    // highlight is showing.
                                                    searchPosition = selStart < selEnd ? selStart - 1 :
                                                            getSelectionStart() - 1;
                                                } else {
                                                    searchPosition = getSelectionStart() - 1;
                                                }
                                            }
                                        }
                                        //начинаем поиск
                                        if (regexEnabled) {
                                            //поиск с помощью регулярных выражений
                                            int flag = matchCase ? 0 : Pattern.CASE_INSENSITIVE;
                                            try {
                                                searchPattern = Pattern.compile(searchText, flag);
                                            } catch (Throwable e) {
                                                Toast.makeText(context, context.getString(R.string.msgInfoErrorInvalidRegEx), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        // For a big file the search starts from the top: if the
                                        // window is not at the start, the first block is loaded
                                        // and scrolled to the top, then fileSearchPending makes
                                        // findInFile scan from offset 0.
                                        if ((readOnly || MainActivity.busy) && MainActivity.isBigFile) {
                                            //большой файл
                                            if (startIndexFile > 0) {
                                                final View readArea = ((Activity) context).findViewById(R.id.vScroll);
                                                if (readArea instanceof EditorScrollView) {
                                                    final String pendingSearch = readFileHead();
                                                    if (!pendingSearch.isEmpty()) {
                                                        final EditorScrollView scrollHeadTop = (EditorScrollView) readArea;
                                                        scrollHeadTop.setScrollAvailable(false);
                                                        setTextSafely(pendingSearch);
                                                        requestFocus();
                                                        setSelection(0);
                                                        scrollHeadTop.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                scrollHeadTop.fullScroll(View.FOCUS_UP);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            fileSearchPending = true;
                                            if (regexEnabled) {
                                                if (searchPattern == null || getText() == null) {
                                                    return;
                                                }
                                                searchMatcher = searchPattern.matcher(getText().toString());
                                            }
                                            searchPosition = findInFile(searchPosition);
                                        } else if (!regexEnabled) {
                                            //ищем совпадение в тексте редактора
                                            if (loopSearch && getSearchDirection() < 0 && searchPosition < 1 && getText() != null) {
                                                searchPosition = getText().toString().length() - 1;
                                            }
                                            searchPosition = findPrevious(searchPosition);
                                        } else {
                                            if (searchPattern == null || getText() == null) return;
                                            searchMatcher = searchPattern.matcher(getText().toString());
                                            searchPosition = findWithRegex(searchPosition);
                                        }
                                    } else {
                                        //продолжение поиска с прежними условиями
                                        if (searchText.isEmpty()) return;
                                        // No matcher means the last pattern failed to compile, so
                                        // continuing is impossible.
                                        if (regexEnabled && searchMatcher == null) return;
                                        if ((readOnly || MainActivity.busy) && MainActivity.isBigFile) {
                                            if (regexEnabled) {
                                                //с учетом регулярных выражений
                                                int ignoreEqualities = !searchMatcher.hitEnd() ? searchMatcher.end() : 0;
                                                searchPosition = findInFile(ignoreEqualities);
                                            } else {
                                                // Plain continuation searches just past the current
                                                // match.
                                                searchPosition = findInFile(searchPosition + searchText.length());
                                            }
                                        } else if (!regexEnabled) {
                                            //поиск в тексте редактора с учетом направления
                                            if (getSearchDirection() > 0) {
                                                // Forward resumes after the match and backward
                                                // resumes one before its start, so the same match is
                                                // not found again; a match at 7 of length 3 resumes
                                                // at 10 or at 6.
                                                searchPosition = findPrevious(searchPosition + searchText.length());
                                            } else {
                                                // Setting the position to the length makes the
                                                // following minus one land on the last character.
                                                if (loopSearch && getSearchDirection() < 0 && searchPosition < 1 && getText() != null) {
                                                    searchPosition = getText().toString().length();
                                                }
                                                searchPosition = findPrevious(searchPosition - 1);
                                            }
                                        } else {
                                            //с учетом регулярных выражений
                                            searchPosition = findWithRegex(-1);
                                        }
                                    }
                                }
                            });
                            AppCompatImageButton dialogSearchBtnOptions = dialogView.findViewById(R.id.dialogSearchBtnOptions);
                            // Fills the settings dialog from the static options. Direction buttons
                            // and the start-position box appear only while editing or for a file
                            // that is not big; choosing a direction also ticks the position box,
                            // and ticking regex hides the direction choice.
                            dialogSearchBtnOptions.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if (layoutInflater != null) {
                                        View dialogOptions = layoutInflater.inflate(R.layout.dialog_search_options, null, false);
                                        if (dialogOptions != null) {
                                            //текущие настройки
                                            final AppCompatCheckBox dialogSearchCheckBoxMatchCase = dialogOptions.findViewById(R.id.dialogSearchCheckBoxMatchCase);
                                            dialogSearchCheckBoxMatchCase.setChecked(matchCase);
                                            final AppCompatCheckBox dialogSearchCheckBoxRegEx = dialogOptions.findViewById(R.id.dialogSearchCheckBoxRegEx);
                                            dialogSearchCheckBoxRegEx.setChecked(regexEnabled);
                                            final AppCompatCheckBox dialogSearchCheckBoxLoopSearch = dialogOptions.findViewById(R.id.dialogSearchCheckBoxLoopSearch);
                                            dialogSearchCheckBoxLoopSearch.setChecked(loopSearch);
                                            final AppCompatCheckBox dialogSearchCheckBoxPosition = dialogOptions.findViewById(R.id.dialogSearchCheckBoxPosition);
                                            final RadioGroup dialogSearchRadioGroup = dialogOptions.findViewById(R.id.dialogSearchRadioGroup);
                                            // The radio listener changes the direction at once, so
                                            // the value from the time the dialog opened is kept to
                                            // detect a change when it closes.
                                            final int direction = getSearchDirection();
                                            if ((!readOnly && !MainActivity.busy) || !MainActivity.isBigFile) {
                                                final AppCompatRadioButton dialogSearchRadioButtonForward = dialogOptions.findViewById(R.id.dialogSearchRadioButtonForward);
                                                final AppCompatRadioButton dialogSearchRadioButtonBack = dialogOptions.findViewById(R.id.dialogSearchRadioButtonBack);
                                                dialogSearchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                    @SuppressLint("NonConstantResourceId")
                                                    @Override
                                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                        switch (checkedId) {
                                                            case R.id.dialogSearchRadioButtonBack:
                                                                setSearchDirection(-1);
                                                                break;
                                                            case R.id.dialogSearchRadioButtonForward:
                                                                setSearchDirection(1);
                                                                break;
                                                            default:
                                                                return;
                                                        }
                                                        dialogSearchCheckBoxPosition.setChecked(true);
                                                    }
                                                });
                                                if (!regexEnabled) {
                                                    dialogSearchRadioGroup.setVisibility(View.VISIBLE);
                                                }
                                                if (getSearchDirection() > 0) {
                                                    if (dialogSearchRadioButtonForward != null) {
                                                        dialogSearchRadioButtonForward.toggle();
                                                    }
                                                } else if (getSearchDirection() < 0) {
                                                    if (dialogSearchRadioButtonBack != null) {
                                                        dialogSearchRadioButtonBack.toggle();
                                                    }
                                                }
                                                dialogSearchCheckBoxRegEx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                        if (b) {
                                                            dialogSearchRadioGroup.setVisibility(View.GONE);
                                                        } else {
                                                            dialogSearchRadioGroup.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                                dialogSearchCheckBoxPosition.setVisibility(View.VISIBLE);
                                                dialogSearchCheckBoxPosition.setChecked(false);
                                            }
                                            //настройки сохраняются нажатием кнопки закрытия
                                            final int selStart = getSelectionStart(); //запоминаем исходную позицию выделения
                                            final int selEnd = getSelectionEnd();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && (readOnly || MainActivity.busy)) clearFocus();
                                            builder.setTitle(context.getText(R.string.dialogSearchOptionsTitle));
                                            builder.setCancelable(false);
                                            builder.setView(dialogOptions);
                                            builder.setPositiveButton(context.getText(R.string.dialogBtnClose), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Worked out before the fields are overwritten;
                                                    // loopSearch is left out, so changing only the loop
                                                    // setting does not restart the search.
                                                    optionsChanged = matchCase != dialogSearchCheckBoxMatchCase.isChecked()
                                                            || regexEnabled != dialogSearchCheckBoxRegEx.isChecked()
                                                            || restartSearch != dialogSearchCheckBoxPosition.isChecked()
                                                            || direction != getSearchDirection();
                                                    matchCase = dialogSearchCheckBoxMatchCase.isChecked();
                                                    regexEnabled = dialogSearchCheckBoxRegEx.isChecked();
                                                    loopSearch = dialogSearchCheckBoxLoopSearch.isChecked();
                                                    // restartSearch is updated only when the position
                                                    // box was shown, which matches the condition under
                                                    // which it is made visible.
                                                    if ((!readOnly && !MainActivity.busy) || !MainActivity.isBigFile) {
                                                        restartSearch = dialogSearchCheckBoxPosition.isChecked();
                                                    }
                                                    // On API 27 and later in read-only or busy mode
                                                    // focus was cleared for the dialog, so it is
                                                    // requested again and the cursor is put back at the
                                                    // edge that matches the search direction.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && (readOnly || MainActivity.busy)) {
                                                        //восстанавливаем исходный фокус
                                                        requestFocus();
                                                        int sel = getSearchDirection() > 0 ? getSelectionEnd() : getSelectionStart();
                                                        if (getSearchDirection() > 0 && sel != selEnd) {
                                                            setSelection(selEnd);
                                                        } else if (getSearchDirection() <= 0 && sel != selStart) {
                                                            setSelection(selStart);
                                                        }
                                                    }
                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                }
                            });
                            mode.setCustomView(dialogView);
                            dialogSearchText.requestFocus();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            // Clearing searchText makes the next search session start afresh; the fast-scroll
            // highlight collapses and the saved cursor is restored.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                requestFocus();
                searchText = "";
                actionMode = null;
                MainActivity.fileChanged = false;
                selStart = selEnd;
                if (MainActivity.fastScroll && savedCursor != -1) setSelection(savedCursor);
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    //возвращает значение направления поиска
    private int getSearchDirection() {
        return searchDirection;
    }

    //устанавливает значение searchDirection
    private void setSearchDirection(int value) {
        searchDirection = value;
    }

    //сброс значений undo & redo
    private void resetUndoState() {
        undoText = "";
        undoStart = undoCount = -1;
    }

    //вычисляем количество видимых строк
    private void updateVisibleLines() {
        if (getLayout() == null) return;
        visibleLineCount = 300;
        final Toolbar bottomPanel = ((HostActivity) context).findViewById(R.id.toolbarActivityMainButtons);
        final Toolbar topPanel = ((HostActivity) context).findViewById(R.id.toolbarActivityMain);
        if(topPanel != null && bottomPanel != null) {
            final Rect rOne = new Rect();
            topPanel.getGlobalVisibleRect(rOne);
            final Rect rTwo = new Rect();
            bottomPanel.getGlobalVisibleRect(rTwo);
            final int top = rOne.bottom;
            final int bottom = rTwo.top;
            if(top > 0 && bottom > 0) {
                // The first division is between integers, so it is rounded down before the
                // scaling.
                visibleLineCount = (int) ((bottom - top) / getLineHeight() * 3 * (fontSize / 10.0f));
            }
        }
    }

    //подключаем вывод содержимого с помощью FastScrollView
    private boolean attachScrollView() {
        View view = ((HostActivity)context).findViewById(R.id.vScroll);
        if (view instanceof FastScrollView) {
            scrollView = (FastScrollView) view;
        } else {
            return false;
        }
        selStart = -1;
        selEnd = -1;
        textPaint.set(getPaint());
        textPaint.setColor(ContextCompat.getColor(context, R.color.editModeColor));
        // Measured with the text paint, so tab stops follow the current font and size.
        tabWidth = Layout.getDesiredWidth("\t", textPaint);
        //настраиваем стиль выделения
        highlightPaint.set(getPaint());
        highlightPaint.setColor(getHighlightColor());
        cursorPaint.set(getPaint());
        cursorPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        return true;
    }

    //GETTERS
    //получение статуса контента текущего файла
    public Boolean getTextChanged(){return textChanged;}

    //SETTERS
    //безопасная установка текста
    public boolean setTextSafely(String text) {
        boolean result = true;
        try {
            setText(text);
        } catch (OutOfMemoryError | IllegalStateException e) {
            System.gc();
            result = false;
            Toast.makeText(context, context.getString(R.string.msgOutOfMemory), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    //диалог замены текста
    public void showReplaceDialog() {
        if (getText() == null) return;
        if (getSelectionEnd() > getSelectionStart()) {
            searchRangeStart = getSelectionStart();
            searchRangeEnd = getSelectionEnd();
        } else {
            searchRangeStart = 0;
            // The whole-text range ends at the last index, so a 10-character text gives 0 to 9.
            searchRangeEnd = getText().toString().length() - 1;
        }
        // Focus is cleared while the dialog is open; the dialog buttons and findNext request it
        // again.
        clearFocus();
        final Context context = this.context;
        if (findText == null) findText = "";
        if (findText.isEmpty()) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                View dialogReplace = layoutInflater.inflate(R.layout.dialog_replace, null, false);
                if (dialogReplace != null) {
                    try {
                        final RadioGroup radioButtonContainerSearch = dialogReplace.findViewById(R.id.radioButtonContainerSearch);
                        final AppCompatRadioButton radioButtonSearchText = dialogReplace.findViewById(R.id.radioButtonSearchText);
                        final AppCompatRadioButton radioButtonSearchSymbol = dialogReplace.findViewById(R.id.radioButtonSearchSymbol);
                        final RadioGroup radioButtonContainerReplace = dialogReplace.findViewById(R.id.radioButtonContainerReplace);
                        final AppCompatRadioButton radioButtonReplaceText = dialogReplace.findViewById(R.id.radioButtonReplaceText);
                        final AppCompatRadioButton radioButtonReplaceSymbol = dialogReplace.findViewById(R.id.radioButtonReplaceSymbol);
                        final AppCompatEditText dialogReplaceSearchText = dialogReplace.findViewById(R.id.dialogReplaceSearchText);
                        final AppCompatEditText dialogReplaceReplaceText = dialogReplace.findViewById(R.id.dialogReplaceReplaceText);
                        final AppCompatTextView dialogReplaceDividerSearch = dialogReplace.findViewById(R.id.dialogReplaceDividerSearch);
                        final AppCompatTextView dialogReplaceDividerReplace = dialogReplace.findViewById(R.id.dialogReplaceDividerReplace);
                        final AppCompatSpinner dialogReplaceSearchSymbol = dialogReplace.findViewById(R.id.dialogReplaceSearchSymbol);
                        final AppCompatSpinner dialogReplaceReplaceSymbol = dialogReplace.findViewById(R.id.dialogReplaceReplaceSymbol);
                        // Both spinners share one adapter built from the controlCharacter array,
                        // and a selected position indexes controlChars, so the two orders must
                        // match.
                        ArrayAdapter<CharSequence> adapterSpinnerControlCharacters = ArrayAdapter.createFromResource(context,
                                R.array.controlCharacter, R.layout.spinner_item);
                        adapterSpinnerControlCharacters.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        dialogReplaceSearchSymbol.setAdapter(adapterSpinnerControlCharacters);
                        dialogReplaceSearchSymbol.setSelection(0);
                        dialogReplaceReplaceSymbol.setAdapter(adapterSpinnerControlCharacters);
                        dialogReplaceReplaceSymbol.setSelection(0);
                        final AppCompatCheckBox dialogReplaceCheckBox = dialogReplace.findViewById(R.id.dialogReplaceCheckBox);
                        dialogReplaceCheckBox.setChecked(matchCase);
                        // Each radio group switches between the text field and the
                        // control-character spinner for its side.
                        radioButtonContainerSearch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                if (i == R.id.radioButtonSearchText) {
                                    dialogReplaceSearchText.setVisibility(View.VISIBLE);
                                    dialogReplaceSearchSymbol.setVisibility(View.GONE);
                                    dialogReplaceDividerSearch.setVisibility(View.GONE);
                                } else {
                                    dialogReplaceSearchText.setVisibility(View.GONE);
                                    dialogReplaceSearchSymbol.setVisibility(View.VISIBLE);
                                    dialogReplaceDividerSearch.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        radioButtonSearchText.setChecked(true);
                        radioButtonContainerReplace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                if (i == R.id.radioButtonReplaceText) {
                                    dialogReplaceReplaceText.setVisibility(View.VISIBLE);
                                    dialogReplaceReplaceSymbol.setVisibility(View.GONE);
                                    dialogReplaceDividerReplace.setVisibility(View.GONE);
                                } else {
                                    dialogReplaceReplaceText.setVisibility(View.GONE);
                                    dialogReplaceReplaceSymbol.setVisibility(View.VISIBLE);
                                    dialogReplaceDividerReplace.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        radioButtonReplaceText.setChecked(true);
                        dialogReplaceSearchText.requestFocus();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setView(dialogReplace);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.dialogReplaceTitle);
                        // Step replace: the options are read, the find text comes from the field
                        // or the chosen control character, and an empty replacement deletes
                        // matches. Stepping starts at the range start, and findNext opens the
                        // replace action mode.
                        builder.setPositiveButton(context.getText(R.string.dialogReplaceBtnPos), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileUtils.hideKeyboard(dialogReplaceSearchText, context);
                                findText = "";
                                matchCase = dialogReplaceCheckBox.isChecked();
                                if (radioButtonSearchText.isChecked()) {
                                    if (dialogReplaceSearchText.getText() != null)
                                        findText = dialogReplaceSearchText.getText().toString();
                                } else if (radioButtonSearchSymbol.isChecked()) {
                                    int num = dialogReplaceSearchSymbol.getSelectedItemPosition();
                                    if (num >= 0) {
                                        findText = controlChars[num];
                                    }
                                }
                                // An empty find text ends here without searching.
                                if (!findText.isEmpty()) {
                                    replaceText = "";
                                    if (radioButtonReplaceText.isChecked()) {
                                        if (dialogReplaceReplaceText.getText() != null)
                                            replaceText = dialogReplaceReplaceText.getText().toString();
                                    } else if (radioButtonReplaceSymbol.isChecked()) {
                                        int num = dialogReplaceReplaceSymbol.getSelectedItemPosition();
                                        if (num >= 0) {
                                            replaceText = controlChars[num];
                                        }
                                    }
                                    matchStart = searchRangeStart;
                                    findNext();
                                }
                            }
                        });
                        // Replace all: same input handling as the step button, then a searching
                        // label is shown and replaceAll runs on the UI thread after 200 ms, which
                        // lets the label be drawn before the replacement keeps that thread busy.
                        builder.setNeutralButton(context.getText(R.string.dialogReplaceBtnNeutral), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //авторазмена в тексте
                                FileUtils.hideKeyboard(dialogReplaceSearchText, context);
                                findText = "";
                                matchCase = dialogReplaceCheckBox.isChecked();
                                if (radioButtonSearchText.isChecked()) {
                                    if (dialogReplaceSearchText.getText() != null)
                                        findText = dialogReplaceSearchText.getText().toString();
                                } else if (radioButtonSearchSymbol.isChecked()) {
                                    int num = dialogReplaceSearchSymbol.getSelectedItemPosition();
                                    if (num >= 0) {
                                        findText = controlChars[num];
                                    }
                                }
                                if (!findText.isEmpty()) {
                                    replaceText = "";
                                    if (radioButtonReplaceText.isChecked()) {
                                        if (dialogReplaceReplaceText.getText() != null)
                                            replaceText = dialogReplaceReplaceText.getText().toString();
                                    } else if (radioButtonReplaceSymbol.isChecked()) {
                                        int num = dialogReplaceReplaceSymbol.getSelectedItemPosition();
                                        if (num >= 0) {
                                            replaceText = controlChars[num];
                                        }
                                    }

                                    matchStart = searchRangeStart;
                                    //индикатор выполнения
                                    HostActivity host = (HostActivity) SearchableEditText.this.context;
                                    final TextView labelView = host.findViewById(R.id.labelOpenFile);
                                    if (labelView != null) {
                                        labelView.setText(SearchableEditText.this.context.getString(R.string.msgSearchText));
                                        labelView.setVisibility(View.VISIBLE);
                                    }
                                    //запуск с задержкой
                                    Timer timer = new Timer();
                                    TimerTask timerTask = new TimerTask() {
                                        public void run() {
                                            // The timer runs this task once, so its thread ends here.
                                            timer.cancel();
                                            host.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    replaceAll();
                                                    if(labelView != null) {
                                                        labelView.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    timer.schedule(timerTask, 200);
                                }
                            }
                        });
                        // Cancelling clears the find and replace text and the range, so the next
                        // replace starts from a fresh dialog.
                        builder.setNegativeButton(context.getText(R.string.dialogReplaceBtnNeg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileUtils.hideKeyboard(dialogReplaceSearchText, context);
                                findText = "";
                                replaceText = "";
                                searchRangeStart = 0;
                                searchRangeEnd = 0;
                                if (!isFocused()) requestFocus();
                            }
                        });
                        builder.show();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The cursor is read before the dialog opens, so continuing searches from where it was
            // then.
            final int end = getSelectionEnd();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getText(R.string.dialogTitleAttention));
            builder.setMessage(context.getText(R.string.dialogContinueReplaceMsg));
            builder.setPositiveButton(context.getText(R.string.dialogContinueReplaceBtnPos), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    matchStart = end;
                    findNext();
                }
            });
            builder.setNegativeButton(context.getText(R.string.dialogContinueReplaceBtnNeg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing findText makes the nested showReplaceDialog call show the input
                    // dialog.
                    findText = "";
                    matchStart = 0;
                    replaceText = "";
                    showReplaceDialog();
                }
            });
            builder.show();
        }
    }

    //включаем режим actionMode
    public void startSearchMode() {
        if(actionMode == null) {
            actionMode = getSearchActionMode();
        }
    }

    //принудительный скролинг экрана
    public void scrollToCursor() {
        int posX = 0;
        int posY;
        final HostActivity hostActivity = (HostActivity)context;
        if(hostActivity != null) {
            final FastScrollView scrollViewRoot = hostActivity.findViewById(R.id.vScroll);
            if (scrollViewRoot != null) {
                float paddingHor = getCompoundPaddingLeft();
                int selectionEnd = getSelectionEnd();
                float posXContent = getLayout().getPrimaryHorizontal(selectionEnd);
                if (posXContent != 0 && posXContent >= scrollViewRoot.getWidth() - paddingHor) {
                    posX = (int) Math.max(paddingHor + posXContent - 10f, 10f);
                }
                posY = getLineHeight() * getLayout().getLineForOffset(selectionEnd);
                if(!MainActivity.wrapText) {
                    final HorizontalScrollView horizontalScrollView = hostActivity.findViewById(R.id.hScroll);
                    if(horizontalScrollView != null) {
                        horizontalScrollView.smoothScrollTo(posX, 0);
                    }
                }
                scrollViewRoot.smoothScrollTo(0, posY);
            }
        }
    }

    //включаем возможность редактирования если режим отключен
    public void enableEditing() {
        if (getKeyListener() == null) {
            setKeyListener(defaultKeyListener);
        }
        setTextColor(ContextCompat.getColor(context, R.color.editModeColor));
        setCursorVisible(true);
        if (MainActivity.fastScroll) {
            visibleLineCount = 0;
            caretBlinkTime = 0;
        }
    }

    //установка шрифта
    public void setFont(String fontFamily, int fontStyle, int fontSize) {
        //шрифт
        setTypeface(Typeface.create(fontFamily, fontStyle));
        //размер
        setTextSize(fontSize);
        //запоминаем свойства шрифта
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        if (!readOnly && !MainActivity.busy) {
            if (MainActivity.fastScroll && attachScrollView()) {
                //вычисляем количество видимых строк
                updateVisibleLines();
            }
        } else if (MainActivity.isBigFile && getStartIndexFile() > 0) {
            //для больших файлов прокручиваем окно с задержкой
            ViewParent parent = getParent();
            if (parent instanceof EditorScrollView) {
                final EditorScrollView scrollHeadTop = (EditorScrollView) parent;
                scrollHeadTop.setScrollAvailable(false);
                scrollHeadTop.postDelayed(new Runnable() {
                    //прокрутка с задержкой
                    @Override
                    public void run() {
                        //скроллинг с учетом размеров шрифта
                        scrollHeadTop.smoothScrollTo(0, getFontSize() * 30);
                    }
                }, 250 /*delay*/);
            }
        }
    }

    //включаем режим чтения
    public void setReadOnlyMode() {
        setKeyListener(null);
        setCursorVisible(false);
        setTextColor(ContextCompat.getColor(context, R.color.readOnlyModeColor));
    }

    //восстановление операции
    public void redo() {
        if(redoEnabled) {
            redoEnabled = false;
            if(undoStart != -1 && undoCount != -1 && getText() != null) {
                getText().replace(undoStart, undoStart + undoCount, undoText);
                setSelection(undoStart);
            }
            resetUndoState();
            updateRedoButton();
        }
    }

    //отмена последней операции
    public void undo() {
        if (changeCounter > 0) {
            if(getText() != null) {
                int len = posText.size() - 1;
                if (len >= 0) {
                    undoing = true;
                    //вычисляем начало, длину и замену в тексте для совпадения
                    getText().replace(posText.get(len), posText.get(len) + newCountText.get(len), oldText.get(len));
                    setSelection(posText.get(len));
                    posText.remove(len);
                    newCountText.remove(len);
                    oldText.remove(len);
                }
                //уменьшаем каунтер
                --changeCounter;
                --changeCounterAll;
            }
        } else if (changeCounterAll > 0) {
            changeCounterAll = 0; //сбрасываем счетчик
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getText(R.string.dialogTitleAttention));
            builder.setMessage(context.getText(R.string.dialogUndoLimitMsg1) + " " + undoLimit.toString() + " " + context
                    .getText(R.string.dialogUndoLimitMsg2));
            builder.setPositiveButton(context.getText(R.string.dialogBtnClose), null);
            builder.show();
        }
    }

    //GETTERS
    //получение current actionMode
    public ActionMode getActionMode() {return actionMode;}

    //счетчик изменений
    public int getChangeCounter(){
        return changeCounter;
    }

    public int getChangeCounterAll(){
        return changeCounterAll;
    }

    //позиция в файле для обработки больших файлов
    public long getEndFile() {return endFile;}
    public long getEndIndexFile() {return endIndexFile;}

    //свойства шрифта
    public String getFontFamily() {return fontFamily;}
    public int getFontSize() {return fontSize;}
    public int getFontStyle() {return fontStyle;}

    //стеки undo
    public List<Integer> getNewCountText(){
        return newCountText;
    }
    public List<String> getOldText(){
        return oldText;
    }
    public List<Integer> getPosText(){
        return posText;
    }

    //позиция чтения файла
    public long getStartIndexFile() {return startIndexFile;}


    //переопределяем onDraw для ускорения отрисовки
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if((readOnly || MainActivity.busy) || !MainActivity.fastScroll) {
            super.onDraw(canvas);
            // The strip is 1 px tall, starts 2 px below the baseline of the cursor line and spans
            // the layout width.
            if ((!readOnly && !MainActivity.busy) && MainActivity.selectLine && getBaseline() > 0) {
                Layout layout = getLayout();
                int line = layout.getLineForOffset(getSelectionEnd());
                int baseline = layout.getLineBaseline(line);
                int paddingH = getPaddingLeft();
                //выделяем строку цветом
                canvas.drawRect(paddingH, baseline + 2, paddingH + layout.getWidth(),
                        baseline + 3, lineHighlightPaint);
            }
        } else {
            // A zero budget, after init, clearText or enableEditing, means the scroll view has not
            // been attached yet; without a FastScrollView nothing is drawn.
            if(visibleLineCount == 0) {
                if(!attachScrollView()) return;
                //вычисляем количество видимых строк
                updateVisibleLines();
            }
            final Layout layout = getLayout();
            if(layout == null) return;
            final int lineHeight = getLineHeight();
            final String text = getText() == null ? "" : getText().toString();
            int baseline = getBaseline();
            if(baseline > 0) {
                final boolean selecting = selStart < selEnd;
                final int selectionEnd = getSelectionEnd();
                final int scrolledLineCount = getLineCount();
                final float scrollY = scrollView.getScrollY();
                int lineStart;
                int lineStartCur = 0;
                // After select all the first line counts as the last line, so the last lines of
                // the text, where the cursor ends up, are drawn.
                if (selectAllPending) {
                    //после "выделить все" отсчет от последней строки
                    selectAllPending = false;
                    lineStart = scrolledLineCount;
                } else {
                    // Index of the first line at the top of the scroll view, for example 100 for a
                    // scroll of 5000 px with 50 px lines.
                    lineStart = Math.round(scrollY / lineHeight);
                    // Asks for another layout and draw pass after a paste, so new text shows
                    // without the user scrolling.
                    if(scrollOnPaste) {
                        //фикс для принудительного обновления экрана без прокрутки после вставки из буфера обмена
                        invalidate();
                        requestLayout();
                        scrollOnPaste = false;
                    }
                }
                int posX = getPaddingLeft();
                if(posX > 0) --posX; //сдвиг на 1 px
                if (lineStart > visibleLineCount) {
                    lineStartCur = lineStart - visibleLineCount;
                    baseline += lineStartCur * lineHeight;
                }
                int lineStop = lineStart + visibleLineCount < scrolledLineCount
                        ? lineStart + visibleLineCount : scrolledLineCount;
                // With no lines to draw, only the blinking caret is shown at the top left.
                if (lineStop == 0) {
                    //показываем курсор в начале пустого текста
                    long now = System.currentTimeMillis();
                    if (caretBlinkTime == 0) {
                        caretBlinkTime = now;
                    } else if (now - caretBlinkTime >= 600) {
                        caretBlinkTime = now;
                        canvas.drawRect(posX, baseline - lineHeight + 3, posX + 3, baseline + 3, cursorPaint);
                    }
                }
                for (int i = lineStartCur; i < lineStop; ++i) {
                    baseline = layout.getLineBaseline(i);
                    // Each line is drawn at its own layout baseline, and the line under that
                    // baseline gives its start and end offsets.
                    final int line = layout.getLineForVertical(baseline);
                    final int posStart = layout.getLineStart(line);
                    final int posStop = layout.getLineEnd(line);
                    //проверяем, находится ли курсор в начале следующей строки
                    boolean showNewLine = selectionEnd == posStop && selectionEnd > 0 &&
                            (posStop < text.length() || text.startsWith("\n", posStop-1));
                    //текст строки без символов перевода строки
                    String currentLine = text.substring(posStart, posStop).replaceAll("[\n\r\f]", " ");
                    final boolean hasTab = currentLine.contains("\t");
                    boolean drawText = true;
                    // The line holding the selection start is highlighted from that offset to the
                    // end of the line or selection; later lines that overlap are highlighted from
                    // x 0. For line "hello world" at offset 20 with selection 23 to 26, the
                    // rectangle spans the widths of "hel" and "hello ".
                    if(selecting) {
                        final int sel1 = selStart;      //позиция начала выделения
                        final int sel2 = selEnd;        //позиция конца выделения
                        if(posStart <= sel1) {
                            if(posStop < sel1) {
                                drawText = true;        //строка вне выделения
                            } else {
                                //рисуем выделение от начала выделения до конца строки или выделения
                                int subLen;         //начальная позиция для отрисовки выделения
                                int segment;        //конечная позиция
                                drawText = false;
                                float start;
                                subLen = sel1 - posStart;
                                segment = posStop >= sel2 ? sel2 - posStart : posStop - posStart;
                                start = Layout.getDesiredWidth(currentLine.substring(0, subLen), textPaint);
                                float endX = Layout.getDesiredWidth(currentLine.substring(0, segment), textPaint);
                                float top = baseline-lineHeight + 6;
                                float x1a = posX + start;
                                float y1a = top;
                                float x2a = posX + endX;
                                float y2a = baseline+5;
                                canvas.drawRect(x1a, y1a, x2a, y2a, highlightPaint);
                            }
                        } else {
                            if(posStart >= sel2) {
                                drawText = true;        //строка вне выделения
                            } else {
                                //рисуем выделение от начала строки до конца строки или выделения
                                float start;
                                drawText = false;
                                int segment;        //конечная позиция
                                start = 0;
                                segment = posStop >= sel2 ? sel2 - posStart : posStop - posStart;
                                float endX = Layout.getDesiredWidth(currentLine.substring(0, segment), textPaint);
                                float top = baseline-lineHeight + 6;
                                float x1a = posX + start;
                                float y1a = top;
                                float x2a = posX + endX;
                                float y2a = baseline+5;
                                canvas.drawRect(x1a, y1a, x2a, y2a, highlightPaint);
                            }
                        }
                    }
                    // Tabs are drawn as gaps: each piece is drawn at the running x, which then
                    // jumps to the next tab stop, and empty pieces from tabs in a row add one tab
                    // width each. With a 40 px tab, "a\t\tb" draws "a" at 0 and "b" at 80.
                    if(!hasTab) {   //выводим строку целиком (без таб-ов)
                        canvas.drawText(currentLine, posX, baseline, textPaint);
                    } else {    //выводим строку по частям с учетом таб-ов
                        float startX = 0; //отсчет от нулевой позиции
                        String[] splitLine = currentLine.split("\t");
                        int skip = 0;
                        for (String subString : splitLine) {
                            if (subString.isEmpty()) {
                                //подряд идущие таб-ы
                                ++skip;
                                continue;
                            }
                            startX += skip * tabWidth;
                            canvas.drawText(subString, posX + startX, baseline, textPaint);
                            startX += textPaint.measureText(subString);
                            skip = 0;
                            int tabPos = (int) (startX / tabWidth);
                            startX = tabWidth * (tabPos + 1);
                        }
                    }
                    // True when the cursor lies on this line; offset 0 counts only for the first
                    // line, and a cursor exactly at a later line's start is handled by the line
                    // before it.
                    if(((posStart > 0 && (selectionEnd > posStart)) || (posStart == 0 && selectionEnd >= posStart))
                            && selectionEnd <= posStop) {
                        // The caret is skipped on lines that carry a highlight, unless a search or
                        // replace mode is open.
                        if (drawText || actionMode != null) {
                            //мигание курсора не чаще чем раз в 600 мс
                            long now = System.currentTimeMillis();
                            if (caretBlinkTime == 0) {
                                caretBlinkTime = now;
                            } else if (now - caretBlinkTime >= 600) {
                                caretBlinkTime = now;
                                float startX;
                                float topY;
                                float bottomY;
                                // A caret at the start of the next line is drawn one line lower at
                                // x 0; otherwise its x is the width of the line text before the
                                // cursor.
                                if(showNewLine) {
                                    startX = 0;
                                    topY = baseline + 3;
                                    bottomY = baseline + lineHeight + 4;
                                } else {
                                    startX = selectionEnd == posStart ? 0 : Layout.getDesiredWidth(currentLine.substring(0,
                                            selectionEnd - posStart), textPaint);
                                    topY = baseline-lineHeight + 3;
                                    bottomY = baseline + 4;
                                }
                                canvas.drawRect(posX + startX, topY,
                                        posX + startX + 3, bottomY, cursorPaint);
                            }
                        }
                        //применяем настройку выделения строки курсора цветом
                        if (MainActivity.selectLine) {
                            float top;
                            float bottom;
                            float right;
                            float left = posX;
                            if (showNewLine) {
                                top = baseline + lineHeight + 2;
                                right = layout.getWidth() + posX;
                                bottom = baseline + lineHeight + 3;
                            } else {
                                top = baseline + 2;
                                right = layout.getWidth() + posX;
                                bottom = baseline + 3;
                            }
                            canvas.drawRect(left, top, right, bottom, lineHighlightPaint);
                        }
                    }
                }
            } else {
                // в случае возникновения нестандартных ситуаций
                super.onDraw(canvas);
            }
        }
        // Set by a paste when lines do not wrap; the scroll runs after drawing, once the layout
        // holds the new text.
        if(scrollPending) {
            //автоматический скролинг
            scrollPending = false;
            scrollToCursor();
        }
    }

    //обработчик изменения объекта отображения
    @Override
    public boolean onPreDraw() {
        //после скрытия клавиатуры обновляем разметку
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || MainActivity.wrapText || !textEdited) return super.onPreDraw();
        if(inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } else if(!inputMethodManager.isFullscreenMode()) {
            Method method;
            try {
                method = inputMethodManager.getClass().getMethod("getInputMethodWindowVisibleHeight");
                Object getInputMethodWindowVisibleHeight = method.invoke(inputMethodManager); //get visible height
                if (getInputMethodWindowVisibleHeight instanceof Integer) {
                    int visibleHeight = (Integer) getInputMethodWindowVisibleHeight;
                    if (!keyboardShown) {
                        if (visibleHeight > 0) {
                            //показали
                            keyboardShown = true;
                        }
                    } else {
                        if (visibleHeight == 0) {
                            //скрыли
                            keyboardShown = false;
                            textEdited = false;
                            if (getText() != null) {
                                String pendingTest = getText().toString();
                                String s = "\n";
                                int lastNewLinePos = pendingTest.lastIndexOf(s);
                                // The line count is the number of newline characters plus one, or
                                // one with none; "a\nb\nc" gives 3, so a layout of 4 lines
                                // triggers the refresh.
                                int n = lastNewLinePos > -1 ? pendingTest.length() - pendingTest.replace(s, "").length() : 1;
                                n = lastNewLinePos < pendingTest.length() && lastNewLinePos > -1 ? n + 1 : n;
                                if (getLineCount() > n) {
                                    invalidate();
                                    requestLayout();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                keyboardShown = false;
                textEdited = false;
            }
        } else {
            keyboardShown = true;
        }
        return true;
    }

    //запоминаем исходную позицию выделения
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        this.selStart = selStart;
        this.selEnd = selEnd;
    }

    //операции вставки и копирования с возможностью скроллинга
    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                scrollOnPaste = false;
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if ((clipboard.hasPrimaryClip() || (clipboard.getPrimaryClipDescription() != null
                        && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)))
                        && clipboard.getPrimaryClip() != null && getText() != null) {
                    String clip = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
                    String fragment;
                    if(!clip.isEmpty()) {
                        int selectionEnd = Math.max(getSelectionStart(), getSelectionEnd());
                        int selectionStart = Math.min(getSelectionStart(), getSelectionEnd());
                        if(getText().toString().isEmpty()) {
                            //вставка в пустой текст
                            fragment = selectionEnd == selectionStart ? getText().toString().substring(0, selectionEnd) :
                                    getText().toString().substring(0, selectionStart);
                            fragment += clip + getText().toString().substring(selectionEnd);
                            setText(fragment);
                            setSelection(selectionStart + clip.length());
                        } else {
                            //вставка в текст
                            Editable text = getText();
                            // Editing through the Editable lets the watcher record the paste as
                            // one undoable change.
                            if (selectionEnd == selectionStart) {
                                text.insert(selectionEnd, clip);
                            } else {
                                text.replace(selectionStart, selectionEnd, clip);
                            }
                            requestLayout();
                        }
                        // Without wrapping, onDraw scrolls to the cursor after the next pass; in
                        // fast-scroll mode moving the cursor past the pasted text also forces the
                        // refresh pass.
                        if (!MainActivity.wrapText) scrollPending = true;
                        if (MainActivity.fastScroll) {
                            scrollOnPaste = true;
                            setSelection(selectionStart + clip.length());
                        }
                    }
                    return true;
                }
                break;
            //копируем выделение в буфер обмена
            case android.R.id.copy:
                if(getText() == null) break;
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                int selectionEndCopyRecover = Math.max(getSelectionStart(), getSelectionEnd());
                int selectionStartCopyRecover = Math.min(getSelectionStart(), getSelectionEnd());
                String selectedText = getText().subSequence(selectionStartCopyRecover, selectionEndCopyRecover).toString();
                if (!selectedText.isEmpty()) {
                    try {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("selectedText", ""));
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("selectedText", selectedText));
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.msgInfoErrorCopyToClipboard, Toast.LENGTH_LONG).show();
                    }
                }
                // Copy always reports the item handled, even with an empty selection that copies
                // nothing.
                return true;
            default:
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    //диалог устновки шрифта
    public void showFontDialog(final String valFontFamily, final int valFontStyle, final int valSize) {
        final String[] families = new String[]{"casual", "cursive", "monospace", "sans-serif",
                "sans-serif-black", "sans-serif-condensed", "sans-serif-condensed-light",
                "sans-serif-light", "sans-serif-medium", "sans-serif-smallcaps", "sans-serif-thin",
                "serif", "serif-monospace"};
        final String[] fontFamilies = new String[]{"Casual", "Cursive", "Monospace", "Sans Serif",
                "Sans Serif black", "Sans Serif condensed", "Sans Serif condensed light",
                "Sans Serif light", "Sans Serif medium", "Sans Serif smallcaps", "Sans Serif thin",
                "Serif", "Serif monospace"};
        final String[] fontStyle = new String[]{
                "Normal", "Bold", "Italic", "Bold Italic"};
        final int[] stylesCode = new int[]{Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};
        final String[] sizeNames = new String[]{" 10", " 11", " 12", " 13", " 14", " 15", " 16", " 17",
                " 18", " 19", " 20", " 21", " 22", " 23", " 24", " 26", " 28", " 29", " 30", " 31", " 32"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // On API 28 and later in read-only or busy mode focus is dropped while the dialog is
            // open.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (readOnly || MainActivity.busy)) {
                //в режиме чтения и при выполнении фоновой операции снимаем фокус
                clearFocus();
            }
            View dialogFont = layoutInflater.inflate(R.layout.dialog_font_choose, null, false);
            final AppCompatTextView textViewSample = dialogFont.findViewById(R.id.textViewSample);
            final AppCompatSpinner spinnerChooseFamily = dialogFont.findViewById(R.id.spinnerChooseFamily);
            final AppCompatSpinner spinnerChooseStyle = dialogFont.findViewById(R.id.spinnerChooseStyle);
            final AppCompatSpinner spinnerChooseSize = dialogFont.findViewById(R.id.spinnerChooseSize);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, fontFamilies);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerChooseFamily.setAdapter(adapter);
            // Ends equal to the matching index: for "monospace" it climbs 1, 2, 3 over the first
            // entries, then steps back to 2 on the match; an unknown family selects entry 0.
            int family = 1;
            int familyIndex = 0;
            for (; familyIndex < families.length; ++familyIndex) {
                if (families[familyIndex].equalsIgnoreCase(valFontFamily)) {
                    family = family - 1;
                    break;
                }
                family = family + 1;
            }
            //шрифт не найден - первый в списке
            if (familyIndex == families.length) family = 0;
            spinnerChooseFamily.setSelection(family);
            AdapterView.OnItemSelectedListener onItemSelectedFamilyListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String familyName = families[position];
                    int styleCode = stylesCode[spinnerChooseStyle.getSelectedItemPosition()];
                    Typeface typeface = Typeface.create(familyName, styleCode);
                    textViewSample.setTypeface(typeface);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            spinnerChooseFamily.setOnItemSelectedListener(onItemSelectedFamilyListener);
            final ArrayAdapter<String> adapterStyle = new ArrayAdapter<>(context, R.layout.spinner_item, fontStyle);
            adapterStyle.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerChooseStyle.setAdapter(adapterStyle);
            spinnerChooseStyle.setSelection(valFontStyle);
            spinnerChooseStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int styleCode = stylesCode[position];
                    String familyName = families[spinnerChooseFamily.getSelectedItemPosition()];
                    Typeface typeface = Typeface.create(familyName, styleCode);
                    textViewSample.setTypeface(typeface);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            final ArrayAdapter<String> adapterSize = new ArrayAdapter<>(context, R.layout.spinner_item, sizeNames);
            adapterSize.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerChooseSize.setAdapter(adapterSize);
            String sizeBuffer = String.valueOf(valSize);
            // Works like the family lookup, so size 15 selects index 5; a size not in the list,
            // such as 25, selects the first entry, 10.
            int pos = 1;
            int sizeIndex = 0;
            for (; sizeIndex < sizeNames.length; ++sizeIndex) {
                if (sizeNames[sizeIndex].trim().equals(sizeBuffer)) {
                    pos-=1;
                    break;
                }
                pos+=1;
            }
            //размер не найден - первый в списке
            if (sizeIndex == sizeNames.length) pos = 0;
            spinnerChooseSize.setSelection(pos);
            AdapterView.OnItemSelectedListener onItemSelectedSizeListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    float size;
                    try {
                        String currentSize = sizeNames[position].trim();
                        size = Float.parseFloat(currentSize);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A size that does not parse falls back to 8 for the preview.
                        size = 8.0f;
                    }
                    textViewSample.setTextSize(size);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            spinnerChooseSize.setOnItemSelectedListener(onItemSelectedSizeListener);
            builder.setTitle(context.getText(R.string.dialogFontTitle));
            builder.setView(dialogFont);
            builder.setCancelable(false);
            builder.setPositiveButton(context.getText(R.string.dialogFontBtnPos), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(spinnerChooseFamily.getWindowToken(), 0);
                    }
                    // Defaults to 8 if the selected size does not parse as an integer.
                    int fontSize = 8;
                    try {
                        int position = spinnerChooseSize.getSelectedItemPosition();
                        String stringSize = sizeNames[position].trim();
                        fontSize = Integer.parseInt(stringSize);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int position = spinnerChooseStyle.getSelectedItemPosition();
                    int valFontStyle = stylesCode[position];
                    position = spinnerChooseFamily.getSelectedItemPosition();
                    String valFontFamily = families[position];
                    setFont(valFontFamily, valFontStyle, fontSize);
                }
            });
            builder.setNegativeButton(context.getText(R.string.dialogFontBtnNeg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(spinnerChooseFamily.getWindowToken(), 0);
                    }
                }
            });
            AlertDialog modalDialog = builder.create();
            modalDialog.show();
        }
    }

    //устанавливаем состояние для нового файла
    public void newFile() {
        setFileFlag(true);
        clearText(true);
        clearUndoHistory();
        resetSearchState();
        setTextChanged(false);
    }

    //SETTERS
    //счетчик изменений
    public void setChangeCounter(int value){
        changeCounter = value;
    }

    //current changeCounterAll
    public void setChangeCounterAll(int value){
        changeCounterAll = value;
    }

    //обновляем контекст
    public void setContext(Context context) {
        this.context = context;
    }

    //позиция в файле
    public void setEndFile(long value) {
        endFile = value;
    }

    public void setEndIndexFile(long value) {
        endIndexFile = value;
    }

    //сброс/установка внешних изменений в тексте (загрузка и т.д.)
    public void setFileFlag(Boolean flag) { fileFlag = flag;}

    //стеки undo
    public void setNewCountText(List<Integer> newCountText){
        this.newCountText = newCountText;
    }
    public void setOldText(List<String> oldText){
        this.oldText = oldText;
    }
    public void setPosText(List<Integer> posText){
        this.posText = posText;
    }

    //позиция чтения файла
    public void setStartIndexFile(long value) {startIndexFile = value;}

    //отображаем имя файла без пути, добавляем (*) при изменении
    public void setTextChanged(Boolean flag) {
        if(textChanged == flag) return;
        String title = MainActivity.filePath;
        if (!title.isEmpty()) {
            HostActivity hostActivity = (HostActivity) context;
            if(!hostActivity.isFinishing()) {
                TitleSetter titleSetter = hostActivity.getTitleSetter();
                if(titleSetter != null) {
                    //получаем имя файла и добавляем флаг об изменении
                    title = title.substring(title.lastIndexOf('/') < 0 ? 0 : title.lastIndexOf('/') + 1);
                    titleSetter.setTitle((flag ? "*" : "") + title);
                }
            }
        }
        textChanged = flag;
    }

    //сброс поиска
    public void resetSearchState() {
        searchText = "";
        searchPosition = -1;
        matchFilePos = 0;
        findText = "";
        replaceText = "";
        matchStart = -1;
        fileSearchPending = true;
        setSearchDirection(1);
    }

    //полный сброс текста
    public void clearText(boolean isFirstStart) {
        if(isFirstStart) {
            startIndexFile = 0;
            endIndexFile = 0;
            endFile = 0;
        }
        if (MainActivity.fastScroll) {
            visibleLineCount = 0;
            caretBlinkTime = 0;
        }
        setText("");
    }

    //очистка истории undo & redo
    public void clearUndoHistory() {
        posText.clear();
        oldText.clear();
        newCountText.clear();
        if(redoEnabled) {
            redoEnabled = false;
            resetUndoState();
            updateRedoButton();
        }
    }

    //инициализация
    public void init(Boolean readOnly) {
        //шрифт
        fontSize = 15;
        fontFamily = "monospace";
        fontStyle = Typeface.NORMAL;
        //переключатель режимов
        this.readOnly = readOnly;
        //преднастройка
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The listener returns false, so generic motion events are never consumed here.
        setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });
        addTextChangedListener(changeWatcher);
        int padding = 0;
        setPadding(padding,  padding,  padding,  padding);
        if(this.readOnly) {
            setReadOnlyMode();
        } else {
            enableEditing();
        }
        //задаем стиль текста - цвет/выделение
        textPaint = new TextPaint();
        highlightPaint = new Paint();
        cursorPaint = new Paint();
        lineHighlightPaint = new Paint(getPaint());
        lineHighlightPaint.setColor(ContextCompat.getColor(context, R.color.ItemMenu));
        lineHighlightPaint.setStyle(Paint.Style.FILL);
        //специальная настройка действий в режиме редактирования
        ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_edittext_actionmode, menu);
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                selectAllPending = false;
                scrollOnPaste = false;
                //дата и время
                if (item.getItemId() == R.id.actionDateTime) {
                    insertDateTime();
                    mode.finish();
                    return true;
                }
                //вырезание в буфер обмена
                if (item.getItemId() == R.id.actionMove) {
                    if(getText() != null) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        int selectionEnd = getSelectionEnd();
                        int selectionStart = getSelectionStart();
                        // After this swap selectionEnd holds the lower offset and selectionStart
                        // the higher one, whatever the direction of the selection.
                        if(selectionEnd >= selectionStart) {
                            int n = selectionEnd;
                            selectionEnd = selectionStart;
                            selectionStart = n;
                        }
                        String clip = getText().subSequence(selectionEnd, selectionStart).toString();
                        if (!clip.isEmpty()) {
                            try {
                                clipboard.setPrimaryClip(ClipData.newPlainText("selectedText", ""));
                                clipboard.setPrimaryClip(ClipData.newPlainText("selectedText", clip));
                                // The text is removed only after both clipboard calls succeeded,
                                // so a failed copy leaves the text untouched.
                                getText().replace(selectionEnd, selectionStart, "");
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.msgInfoErrorMoveFragment, Toast.LENGTH_LONG).show();
                            }
                        }
                        mode.finish();
                        return true;
                    }
                } else if (item.getItemId() == android.R.id.paste) {
                    //вставка с автоматическим скроллингом
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if ((clipboard.hasPrimaryClip() || clipboard.getPrimaryClipDescription() != null
                            && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                            && clipboard.getPrimaryClip() != null && getText() != null) {
                        String clip = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
                        String fragment;
                        if (!clip.isEmpty()) {
                            int selectionEnd = Math.max(getSelectionStart(), getSelectionEnd());
                            int selectionStart = Math.min(getSelectionStart(), getSelectionEnd());
                            if(getText().toString().isEmpty()) {
                                //вставка в пустой текст
                                fragment = selectionEnd == selectionStart ? getText().toString().substring(0, selectionEnd) :
                                        getText().toString().substring(0, selectionStart);
                                fragment += clip + getText().toString().substring(selectionEnd);
                                setText(fragment);
                                setSelection(selectionStart + clip.length());
                            } else {
                                //вставка в текст
                                Editable text = getText();
                                if (selectionEnd == selectionStart) {
                                    text.insert(selectionEnd, clip);
                                } else {
                                    text.replace(selectionStart, selectionEnd, clip);
                                }
                                requestLayout();
                            }
                            if (!MainActivity.wrapText) {
                                //автоматический скролинг
                                scrollPending = true;
                            }
                            if (MainActivity.fastScroll) {
                                //для fastScroll для работы автоматического скролинга необходима смена позиции курсора
                                scrollOnPaste = true;
                                setSelection(selectionStart + clip.length());
                            }
                        }
                        mode.finish();
                        return true;
                    }
                } else if (item.getItemId() == android.R.id.copy) {
                    //копирование в буфер обмена
                    if(getText() != null) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        int selectionEndCopyRecover = Math.max(getSelectionStart(), getSelectionEnd());
                        int selectionStartCopyRecover = Math.min(getSelectionStart(), getSelectionEnd());
                        String str = getText().subSequence(selectionStartCopyRecover, selectionEndCopyRecover).toString();
                        if(!str.isEmpty()) {
                            try {
                                clipboard.setPrimaryClip(ClipData.newPlainText("selectedText", ""));
                                clipboard.setPrimaryClip(ClipData.newPlainText("selectedText", str));
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.msgInfoErrorCopyToClipboard, Toast.LENGTH_LONG).show();
                            }
                        }
                        mode.finish();
                        return true;
                    }
                } else if (item.getItemId() == android.R.id.selectAll) {
                    //выделить все
                    if(MainActivity.fastScroll) selectAllPending = true;
                }
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        };
        setCustomSelectionActionModeCallback(mActionModeCallback);
        setCustomInsertionActionModeCallback(mActionModeCallback);
    }

    //фоновый поиск в файле
    class FileSearchTask extends BackgroundTask<Context> {
        String fileText = "";
        String errorMessage = "";
        long filePos = 0;
        long fileLength = 0;
        int foundIndex = -1;
        /**
         * Evaluated when the task is created: true when the last match lies in a different block
         * from the one on screen.
         */
        final boolean resumeFromSaved = matchFilePos != startIndexFile;
        int searchOffset = 0;
        public FileSearchTask(Context ref) {
            super(ref);
        }
        @Override
        public void runInBackground() {
            File pendingFile = new File(MainActivity.filePath);
            if (pendingFile.exists()) {
                try (RandomAccessFile raf = new RandomAccessFile(pendingFile, "r")) {
                    // Blocks overlap by the search text's length in bytes of the code page.
                    final int searchLength = searchText.getBytes(MainActivity.codePage).length;
                    filePos = 0;
                    if (fileSearchPending) {
                        fileSearchPending = false;
                    } else if (resumeFromSaved) {
                        filePos = matchFilePos;
                        searchOffset = searchPosition;
                    } else {
                        long overlap = endIndexFile - searchLength;
                        if (overlap > 0) {
                            filePos = overlap;
                        }
                    }

                    fileLength = raf.length();

                    byte[] buffer = new byte[81920];
                    int offsetAdjustment = 0;

                    while (raf.getFilePointer() < fileLength && foundIndex == -1) {
                        int remaining = (int)(fileLength - filePos);

                        // A short last block is shifted back so that a full buffer can still be
                        // read. offsetAdjustment then skips the part that was already searched.
                        // For example, with fileLength 200000 and filePos 163840, remaining is
                        // 36160, so filePos becomes 118080 and the search in that block starts
                        // after the characters of its first 45760 bytes.
                        if (remaining < buffer.length) {
                            filePos = fileLength - buffer.length;
                            offsetAdjustment = buffer.length - remaining;
                        }

                        raf.seek(filePos);
                        raf.readFully(buffer);
                        fileText = new String(buffer, MainActivity.codePage);

                        // The offset is in characters: the saved offset plus the characters
                        // decoded from the bytes already searched in a shifted last block.
                        int offset = searchOffset + new String(buffer, 0, offsetAdjustment, MainActivity.codePage).length();

                        // A regex search runs the pattern over the block from the offset; a plain
                        // search compares lower-cased copies when case is ignored.
                        if (regexEnabled) {
                            searchMatcher = searchPattern.matcher(fileText);
                            if (searchMatcher.find(offset)) {
                                foundIndex = searchMatcher.start();
                            }
                        } else {
                            String inputText = matchCase ? fileText : fileText.toLowerCase();
                            String searchKey = matchCase ? searchText : searchText.toLowerCase();
                            foundIndex = inputText.indexOf(searchKey, offset);
                        }

                        if (foundIndex == -1) {
                            // On a miss the next block starts searchLength bytes before the end of
                            // this one. That overlap lets a match that straddles two blocks be
                            // found. searchOffset is zeroed because only the first block resumes
                            // from a saved offset.
                            filePos = raf.getFilePointer() - searchLength;
                            searchOffset = 0;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    errorMessage = SearchableEditText.this.context.getString(R.string.msgInfoErrorUnsupportedEncoding);
                } catch (IOException e) {
                    errorMessage = SearchableEditText.this.context.getString(R.string.msgInfoErrorReadFile);
                } catch (SecurityException e) {
                    errorMessage = SearchableEditText.this.context.getString(R.string.msgInfoErrorPermissionDenied);
                }
            } else {
                errorMessage = SearchableEditText.this.context.getString(R.string.msgInfoErrorReadFile);
            }
        }

        @Override
        public void onFinished() {
            if (openFileLabel != null) {
                openFileLabel.setVisibility(View.INVISIBLE);
            }

            int selStart;
            int selEnd;

            if (foundIndex > -1) {
                setStartIndexFile(filePos);
                // The window always spans one full buffer, since the last block is shifted back to
                // read a full buffer.
                setEndIndexFile(filePos + 81920);
                setTextSafely(fileText);
                searchPosition = foundIndex;
                matchFilePos = filePos;
                requestFocus();

                if (regexEnabled) {
                    selStart = searchMatcher.start();
                    selEnd = searchMatcher.end();
                } else {
                    selStart = searchPosition;
                    // A plain match is selected for the length of searchText in characters, the
                    // same length as the lower-cased key used to find it.
                    selEnd = searchPosition + searchText.length();
                }

                setSelection(selStart, selEnd);
            } else {
                if (errorMessage.isEmpty()) {
                    Toast.makeText(SearchableEditText.this.context.getApplicationContext(),
                            SearchableEditText.this.context.getText(R.string.msgInfoNoMatches), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SearchableEditText.this.context.getApplicationContext(),
                            errorMessage, Toast.LENGTH_LONG).show();
                    searchText = "";
                }
                if (loopSearch) {
                    searchText = "";
                }
            }
        }
    }

}
