/*
 * Shows the editor's settings screen. onCreate reads every current option from the launching
 * Intent's extras, sets the switches, the language spinner and the indent SeekBar from them, and
 * wires listeners that keep dependent options consistent. Section titles collapse and expand their
 * groups of items, and the license title shows a bundled text asset in a dialog. The toolbar's OK
 * item calls returnResult, which copies the widgets' current state into a result Intent under
 * CHOOSE_ keys and finishes with RESULT_OK. attachBaseContext applies the language saved in the
 * "app_settings" preferences before any layout is inflated.
 */
package ru.nortazo.igorsoft.simpleeditorfree.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import base.HostActivity;
import app.task.FileUtils;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

import ru.nortazo.igorsoft.simpleeditorfree.MainActivity;
import ru.nortazo.igorsoft.simpleeditorfree.R;

public class SettingsActivity extends HostActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Indent width on the SeekBar's scale, one less than the value the caller sends and receives;
     * returnResult falls back to it when the SeekBar can't be found.
     */
    private int indents;
    /**
     * Read-only mode as it was on entry; the read-only listener compares against it to decide
     * whether a change needs confirmation, and onCreate locks the dependent switches when it is
     * true.
     */
    private boolean readOnly;
    /**
     * Kept as fields because returnResult and other widgets' listeners read or change them after
     * onCreate has returned.
     */
    private SwitchCompat keepScreenOnSwitch, fastScrollSwitch, highlightLineSwitch, wrapSwitch,
            systemAccessSwitch, autodetectSwitch, hidePreviewSwitch, importRtfSwitch, importPdfSwitch, readOnlySwitch,
            recentSwitch, saveModeSwitch, openRecentFileSwitch, newVersionSwitch, recentFilesListSwitch,
            addPanelSwitch, hidePanelsSwitch;
    /**
     * Default file extension field, returned as CHOOSE_EXT_DEFAULT and passed to
     * FileUtils.hideKeyboard before the activity closes.
     */
    private AppCompatEditText extDefaultEdit;
    /**
     * Label beside the SeekBar; set in onCreate and refreshed in onStopTrackingTouch.
     */
    private AppCompatTextView indentsText;
    /**
     * Language code received in the "language" extra; the spinner listener compares each pick
     * against it.
     */
    private String initialLanguage;
    /**
     * Holds this activity so the anonymous listener classes and lambdas can build dialogs and get
     * an inflater with it.
     */
    private Context context;

    /**
     * Builds the result from the widgets' current state rather than from the values passed in, so
     * every change made here is returned, then closes with RESULT_OK. Each setting goes under a
     * key ending in CHOOSE_..., distinct from the short keys onCreate reads.
     */
    private void returnResult() {
        Intent intent = new Intent();
        // Local value on the caller's scale, shadowing the field, which holds the SeekBar's scale.
        int indents;

        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_WRAP", wrapSwitch.isChecked());
        // Holds the code last picked in the spinner, or the incoming "language" extra if the
        // spinner listener has not set it.
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_LANGUAGE", language);
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_KEEP_SCREEN_ON", keepScreenOnSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_SYSTEM", systemAccessSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_AUTODETECT_CP", autodetectSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIDE_PREVIEW", hidePreviewSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_IMPORT_RTF", importRtfSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_IMPORT_PDF", importPdfSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_READ_ONLY", readOnlySwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_ADD_PANEL", addPanelSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIDE_PANELS", hidePanelsSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_FAST_SCROLL", fastScrollSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_HIGHLIGHT_LINE", highlightLineSwitch.isChecked());

        // Looked up again here since only the text label, not the SeekBar, is kept in a field.
        SeekBar indentsSeekBar = findViewById(R.id.acSettingsIndentsSeekBar);
        //value for Indent drawing = value of SeekBar + 1
        if (indentsSeekBar != null) indents = indentsSeekBar.getProgress() + 1;
        else indents = this.indents;

        // With the default of 20, onCreate puts progress 19 on the SeekBar, and 19 + 1 = 20 comes
        // back here.
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_PADDING", indents);
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_RECENT", recentSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_VIEW_RECENT_FILES_LIST", recentFilesListSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_SAVE_MODE", saveModeSwitch.isChecked());
        // An empty string is returned when the field has no Editable.
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_EXT_DEFAULT", extDefaultEdit.getText() != null ? extDefaultEdit.getText().toString() : "");
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_RECENT_FILE", openRecentFileSwitch.isChecked());
        intent.putExtra("ru.nortazo.igorsoft.simpleeditorfree.CHOOSE_NEW_VERSION", newVersionSwitch.isChecked());

        //close keyboard
        FileUtils.hideKeyboard(extDefaultEdit, this);

        // setResult must come before finish so the caller receives RESULT_OK together with this
        // Intent.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Key in the "app_settings" preferences under which the interface language code is stored.
     */
    final String languageKey = "language";
    /**
     * Language applied to this activity's resources; filled in attachBaseContext, which runs
     * before onCreate.
     */
    String currentLanguage = "";

    /**
     * Runs before onCreate, so the locale override set here is in force when the layout and
     * strings are loaded. super must be called first because getSharedPreferences needs the base
     * context to be attached.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        final SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // The device language is the fallback both when the key is absent and as the getString
        // default.
        currentLanguage = preferences.contains(languageKey) ?
                preferences.getString(languageKey, FileUtils.getDeviceLanguage()) :
                FileUtils.getDeviceLanguage();

        // Any code outside languageCodes, such as a device language "ja", becomes "en".
        // languageCodes is declared further down, but field initializers run in the constructor,
        // which finishes before this method is called.
        if (!Arrays.asList(languageCodes).contains(currentLanguage))
            currentLanguage = "en";

        // When the language matches the device, no override is applied and the inherited
        // configuration stays as is.
        if (currentLanguage != null && !(currentLanguage.equals(FileUtils.getDeviceLanguage()))) {
            Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            // The country is the code in upper case, so "pt" gives pt_PT and "en" gives en_EN.
            configuration.setLocale(new Locale(currentLanguage, currentLanguage.toUpperCase()));
            // Has to be called before the resources are first used; copying the current
            // configuration keeps all its other fields.
            applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Code of the language picked in the spinner, returned as CHOOSE_LANGUAGE.
     */
    private String language;
    //supported languages
    final String[] languageCodes = {"ru", "en", "de", "fr", "es", "pt", "it"};
    /**
     * Names in the same order as languageCodes, so one spinner position indexes both arrays.
     */
    final String[] languageNames = {"Русский", "English", "Deutsche", "Français", "Español", "Português", "Italiano"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean wrapString, systemAccess, autodetectCP, hidePreview, importRtf, importPdf,
                recent, openRecentFile, viewRecentFilesList, saveMode, newVersion, hidePanels, addPanel,
                keepScreenOn, fastScroll, highlightLine;
        String extDefault;

        // Each value is read with a default used when the caller omits it; these locals only seed
        // the widgets, and the result is later read back from the widgets.
        Intent intent = getIntent();
        language = initialLanguage = intent.getStringExtra("language");
        addPanel = intent.getBooleanExtra("additional panel", true);
        hidePanels = intent.getBooleanExtra("hide panels", false);
        keepScreenOn = intent.getBooleanExtra("keep screen on", false);
        // The extra arrives on the drawing scale; the default 20 becomes progress 19, while 0 is
        // left as is so progress never goes negative.
        indents = intent.getIntExtra("indents", 20);
        //set value for SeekBar not equal to Indent drawing value
        if (indents > 0) indents -= 1;
        wrapString = intent.getBooleanExtra("wrap", false);
        fastScroll = intent.getBooleanExtra("fast scroll", false);
        highlightLine = intent.getBooleanExtra("highlight line", false);
        readOnly = intent.getBooleanExtra("read only", false);
        autodetectCP = intent.getBooleanExtra("autodetect CP", false);
        hidePreview = intent.getBooleanExtra("hide preview", false);
        systemAccess = intent.getBooleanExtra("system access", false);
        recent = intent.getBooleanExtra("recent list", false);
        viewRecentFilesList = intent.getBooleanExtra("view recent files list", false);
        // Viewing the recent files list depends on the recent list being kept, so it is forced off
        // when that is off.
        if (!recent) viewRecentFilesList = false;
        saveMode = intent.getBooleanExtra("save mode", true);
        extDefault = intent.getStringExtra("extension default");
        openRecentFile = intent.getBooleanExtra("open recent file", false);
        // Viewing the recent list and opening the last file exclude each other; when both arrive
        // set, the list wins.
        if (viewRecentFilesList) openRecentFile = false;
        importRtf = intent.getBooleanExtra("import rtf", false);
        importPdf = intent.getBooleanExtra("import pdf", false);
        newVersion = intent.getBooleanExtra("new version", false);

        // Stored before any listener below is created.
        context = this;
        // The layout has to be set before any findViewById below can return its views.
        setContentView(R.layout.activity_settings);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        Toolbar toolbar = findViewById(R.id.acSettingsToolbar);
        setSupportActionBar(toolbar);

        // The checked state is set before the listener is attached, so the initial value opens no
        // dialog.
        readOnlySwitch = findViewById(R.id.acSettingsReadOnly);
        readOnlySwitch.setChecked(readOnly);
        readOnlySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Only a change away from the entry state asks for confirmation; returning to it needs
            // none.
            if (checked != readOnly)
                new AlertDialog.Builder(context)
                        .setTitle(R.string.dialogTitleAttention)
                        .setCancelable(false)
                        .setMessage(getText(R.string.dialogChangeModeMsg))
                        .setPositiveButton(getText(R.string.dialogChangeModeBtnPos), (dialogInterface, i) -> {
                            // Entering read-only forces wrapping on, turns off RTF and PDF import,
                            // and locks those switches so they can't be changed.
                            if (checked) {
                                wrapSwitch.setChecked(true);
                                wrapSwitch.setEnabled(false);
                                importRtfSwitch.setChecked(false);
                                importRtfSwitch.setEnabled(false);
                                importPdfSwitch.setChecked(false);
                            } else {
                                // Leaving read-only unlocks wrap and RTF import; PDF import and
                                // save mode follow below through !checked.
                                wrapSwitch.setEnabled(true);
                                importRtfSwitch.setEnabled(true);
                            }
                            // Runs for both branches, so PDF import and save mode are locked
                            // exactly when read-only is on.
                            importPdfSwitch.setEnabled(!checked);
                            saveModeSwitch.setEnabled(!checked);
                        })
                        .setNegativeButton(getText(R.string.dialogChangeModeBtnNeg), (dialogInterface, i) -> readOnlySwitch.setChecked(!checked))
                        .show();
            else if (!checked) {
                // Also reached when the negative button reverts the switch: with entry state
                // false, the user checks, declines, and setChecked(false) re-fires this listener
                // with checked equal to readOnly, so no second dialog opens and the dependents are
                // unlocked.
                wrapSwitch.setEnabled(true);
                importRtfSwitch.setEnabled(true);
                importPdfSwitch.setEnabled(true);
                saveModeSwitch.setEnabled(true);
            }
        });

        // Turning recent off also unchecks and hides the list option; turning it on only shows the
        // option again, leaving it unchecked.
        recentSwitch = findViewById(R.id.acSettingsRecent);
        recentSwitch.setChecked(recent);
        recentFilesListSwitch = findViewById(R.id.acSettingsFilesViewRecentList);
        recentFilesListSwitch.setChecked(viewRecentFilesList);
        recentSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (!checked) {
                recentFilesListSwitch.setChecked(false);
                if (recentFilesListSwitch.getVisibility() == View.VISIBLE)
                    recentFilesListSwitch.setVisibility(View.GONE);
            } else
                if (recentFilesListSwitch.getVisibility() == View.GONE)
                    recentFilesListSwitch.setVisibility(View.VISIBLE);
        });

        // This local spinner shadows the language field, which is why the listener writes
        // SettingsActivity.this.language.
        AppCompatSpinner language = findViewById(R.id.acSettingsAppLanguage);
        language.setSelection(0);
        // Linear search for the lowercased incoming code; "DE" stops at position 2, and with no
        // match position ends equal to the array length.
        int position = 0;
        for (String str : languageCodes) {
            if (initialLanguage.toLowerCase().equals(str)) break;
            position++;
        }
        //unknown language: select the first item
        if (position == languageCodes.length) position = 0;
        ArrayAdapter<String> languageArrAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, languageNames);
        languageArrAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        language.setAdapter(languageArrAdapter);
        // The selection is set before the listener is attached.
        language.setSelection(position);

        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes languageCodes directly because the adapter was built from
                // languageNames in the same order.
                SettingsActivity.this.language = languageCodes[pos];
                // A pick other than the entry language only shows a notice; this field is returned
                // to the caller, while attachBaseContext reads the stored preference.
                if (!SettingsActivity.this.language.equals(initialLanguage))
                    new AlertDialog.Builder(context)
                            .setTitle(getText(R.string.dialogTitleAttention))
                            .setMessage(R.string.dialogChangeLanguageMsg)
                            .setPositiveButton(R.string.dialogBtnClose, null)
                            .show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Wrap starts locked in read-only mode, the same state the read-only dialog produces.
        wrapSwitch = findViewById(R.id.acSettingsWrap);
        wrapSwitch.setChecked(wrapString);
        if (readOnly) wrapSwitch.setEnabled(false);

        openRecentFileSwitch = findViewById(R.id.acSettingsOpenRecentFile);
        openRecentFileSwitch.setChecked(openRecentFile);
        // This listener and the recent list listener clear each other when checked; unchecking one
        // never touches the other.
        openRecentFileSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                    if (checked && recentFilesListSwitch.isChecked())
                        recentFilesListSwitch.setChecked(false);
                });

        recentFilesListSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                    if (checked && openRecentFileSwitch.isChecked())
                        openRecentFileSwitch.setChecked(false);
                });

        keepScreenOnSwitch = findViewById(R.id.acSettingsKeepScreenOn);
        keepScreenOnSwitch.setChecked(keepScreenOn);

        addPanelSwitch = findViewById(R.id.acSettingsAddPanel);
        addPanelSwitch.setChecked(addPanel);

        hidePanelsSwitch = findViewById(R.id.acSettingsHidePanels);
        hidePanelsSwitch.setChecked(hidePanels);

        fastScrollSwitch = findViewById(R.id.acSettingsFastScroll);
        fastScrollSwitch.setChecked(fastScroll);

        highlightLineSwitch = findViewById(R.id.acSettingsHighlightLine);
        highlightLineSwitch.setChecked(highlightLine);

        // Progress is on the SeekBar scale, so the label shows one less than the returned value,
        // e.g. 19 for an indent of 20.
        SeekBar seekBar = findViewById(R.id.acSettingsIndentsSeekBar);
        seekBar.setProgress(indents);
        seekBar.setOnSeekBarChangeListener(this);
        indentsText = findViewById(R.id.acSettingsIndentsText);
        String text = getText(R.string.settingsInterfaceIndents) + " " + seekBar.getProgress();
        indentsText.setText(text);

        systemAccessSwitch = findViewById(R.id.acSettingsSystemAccess);
        systemAccessSwitch.setChecked(systemAccess);

        autodetectSwitch = findViewById(R.id.acSettingsAutodetect);
        autodetectSwitch.setChecked(autodetectCP);
        hidePreviewSwitch = findViewById(R.id.acSettingsHidePreview);
        hidePreviewSwitch.setChecked(hidePreview);
        // Hide preview is offered only while autodetection is on; turning autodetection off also
        // unchecks it so the hidden option is not returned as true.
        autodetectSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) hidePreviewSwitch.setVisibility(View.VISIBLE);
            else {
                hidePreviewSwitch.setChecked(false);
                hidePreviewSwitch.setVisibility(View.GONE);
            }
        });

        saveModeSwitch = findViewById(R.id.acSettingsSaveMode);
        saveModeSwitch.setChecked(saveMode);
        // Save mode, RTF import and PDF import start locked in read-only mode, the same set the
        // read-only dialog locks.
        if (readOnly) saveModeSwitch.setEnabled(false);

        extDefaultEdit = findViewById(R.id.acSettingsExtDefault);
        extDefaultEdit.setText(extDefault);

        importRtfSwitch = findViewById(R.id.acSettingsImportRtf);
        importRtfSwitch.setChecked(importRtf);
        if (readOnly) importRtfSwitch.setEnabled(false);

        importPdfSwitch = findViewById(R.id.acSettingsImportPdf);
        importPdfSwitch.setChecked(importPdf);
        if (readOnly) importPdfSwitch.setEnabled(false);

        newVersionSwitch = findViewById(R.id.acSettingsOtherNewVersion);
        newVersionSwitch.setChecked(newVersion);

        //section headers toggle the visibility of their items
        AppCompatTextView interfaceTitle = findViewById(R.id.acSettingsInterfaceTitle);
        interfaceTitle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_background));
        // Each tap flips each item of the interface group between GONE and VISIBLE based on that
        // item's own current state; the views are looked up by id on every tap.
        interfaceTitle.setOnClickListener(v -> {
            AppCompatTextView lang = findViewById(R.id.acSettingsAppLanguageText);
            if (lang.getVisibility() == View.GONE) lang.setVisibility(View.VISIBLE);
            else lang.setVisibility(View.GONE);

            AppCompatSpinner langSpn = findViewById(R.id.acSettingsAppLanguage);
            if (langSpn.getVisibility() == View.GONE) langSpn.setVisibility(View.VISIBLE);
            else langSpn.setVisibility(View.GONE);

            SwitchCompat addPanelItem = findViewById(R.id.acSettingsAddPanel);
            if (addPanelItem.getVisibility() == View.GONE) addPanelItem.setVisibility(View.VISIBLE);
            else addPanelItem.setVisibility(View.GONE);

            SwitchCompat hidePanelsItem = findViewById(R.id.acSettingsHidePanels);
            if (hidePanelsItem.getVisibility() == View.GONE) hidePanelsItem.setVisibility(View.VISIBLE);
            else hidePanelsItem.setVisibility(View.GONE);

            LinearLayout layoutIndents = findViewById(R.id.acSettingsLayoutIndents);
            if (layoutIndents.getVisibility() == View.GONE) layoutIndents.setVisibility(View.VISIBLE);
            else layoutIndents.setVisibility(View.GONE);

            SwitchCompat keepScreenOnItem = findViewById(R.id.acSettingsKeepScreenOn);
            if (keepScreenOnItem.getVisibility() == View.GONE) keepScreenOnItem.setVisibility(View.VISIBLE);
            else keepScreenOnItem.setVisibility(View.GONE);
        });

        AppCompatTextView editingTitle = findViewById(R.id.acSettingsEditingTitle);
        editingTitle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_background));
        // Same toggle for the editing group: wrap, fast scroll and line highlight.
        editingTitle.setOnClickListener(v -> {
            SwitchCompat wrap = findViewById(R.id.acSettingsWrap);
            if (wrap.getVisibility() == View.GONE) wrap.setVisibility(View.VISIBLE);
            else wrap.setVisibility(View.GONE);

            SwitchCompat fastScrollItem = findViewById(R.id.acSettingsFastScroll);
            if (fastScrollItem.getVisibility() == View.GONE) fastScrollItem.setVisibility(View.VISIBLE);
            else fastScrollItem.setVisibility(View.GONE);

            SwitchCompat highlight = findViewById(R.id.acSettingsHighlightLine);
            if (highlight.getVisibility() == View.GONE) highlight.setVisibility(View.VISIBLE);
            else highlight.setVisibility(View.GONE);
        });

        AppCompatTextView filesTitle = findViewById(R.id.acSettingsFilesTitle);
        filesTitle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_background));
        // Toggle for the files group, with two dependent items kept in step with their parent
        // switches.
        filesTitle.setOnClickListener(v -> {
            SwitchCompat readOnly = findViewById(R.id.acSettingsReadOnly);
            if (readOnly.getVisibility() == View.GONE) readOnly.setVisibility(View.VISIBLE);
            else readOnly.setVisibility(View.GONE);

            SwitchCompat recentItem = findViewById(R.id.acSettingsRecent);
            if (recentItem.getVisibility() == View.GONE) recentItem.setVisibility(View.VISIBLE);
            else recentItem.setVisibility(View.GONE);

            SwitchCompat filesViewRecentList = findViewById(R.id.acSettingsFilesViewRecentList);
            // The list option is toggled only while recent is checked, since the recent listener
            // keeps it hidden whenever recent is off.
            if (recentItem.isChecked()) {
                if (filesViewRecentList.getVisibility() == View.GONE) filesViewRecentList.setVisibility(View.VISIBLE);
                else filesViewRecentList.setVisibility(View.GONE);
            }

            SwitchCompat openRecentFileItem = findViewById(R.id.acSettingsOpenRecentFile);
            if (openRecentFileItem.getVisibility() == View.GONE) openRecentFileItem.setVisibility(View.VISIBLE);
            else openRecentFileItem.setVisibility(View.GONE);

            ConstraintLayout layoutExtDef = findViewById(R.id.acSettingsLayoutExtDefault);
            if (layoutExtDef.getVisibility() == View.GONE) layoutExtDef.setVisibility(View.VISIBLE);
            else layoutExtDef.setVisibility(View.GONE);

            SwitchCompat systemAccessItem = findViewById(R.id.acSettingsSystemAccess);
            if (systemAccessItem.getVisibility() == View.GONE) systemAccessItem.setVisibility(View.VISIBLE);
            else systemAccessItem.setVisibility(View.GONE);

            SwitchCompat saveModeItem = findViewById(R.id.acSettingsSaveMode);
            if (saveModeItem.getVisibility() == View.GONE) saveModeItem.setVisibility(View.VISIBLE);
            else saveModeItem.setVisibility(View.GONE);

            SwitchCompat autodetect= findViewById(R.id.acSettingsAutodetect);
            SwitchCompat hidePreviewItem = findViewById(R.id.acSettingsHidePreview);
            // Expanding shows hide preview only if autodetect is on; collapsing hides both,
            // matching the autodetect listener.
            if (autodetect.getVisibility() == View.GONE) {
                autodetect.setVisibility(View.VISIBLE);
                if (autodetect.isChecked()) hidePreviewItem.setVisibility(View.VISIBLE);
            } else {
                autodetect.setVisibility(View.GONE);
                hidePreviewItem.setVisibility(View.GONE);
            }
        });

        AppCompatTextView extractingTextTitle = findViewById(R.id.acSettingsExtractingTextTitle);
        extractingTextTitle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_background));
        // Each of these last groups sits in a single layout, so one view is toggled.
        extractingTextTitle.setOnClickListener(v -> {
            LinearLayout layoutImport = findViewById(R.id.acSettingsLayoutImport);
            if (layoutImport.getVisibility() == View.GONE) layoutImport.setVisibility(View.VISIBLE);
            else layoutImport.setVisibility(View.GONE);
        });

        AppCompatTextView otherTitle = findViewById(R.id.acSettingsTitleOther);
        otherTitle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.item_background));
        otherTitle.setOnClickListener(v -> {
            LinearLayout layoutOther = findViewById(R.id.acSettingsLayoutOther);
            if (layoutOther.getVisibility() == View.GONE) layoutOther.setVisibility(View.VISIBLE);
            else layoutOther.setVisibility(View.GONE);
        });

        AppCompatTextView licenseTitle = findViewById(R.id.acSettingsTitleLicense);
        // Reads the License.txt asset line by line, appending "\n" after each line so the breaks
        // survive, and shows the text in a non-cancelable dialog with a close button.
        licenseTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetManager assetManager = getAssets();
                try {
                    InputStream inputStream = assetManager.open("License.txt");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                    AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
                    builderDialog.setTitle(getText(R.string.settingsOtherLicenseText))
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialogBtnClose, null);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Without an inflater the dialog still opens, with only its title and button.
                    if (inflater != null) {
                        @SuppressLint("InflateParams") View licenseView = inflater.inflate(R.layout.dialog_license, null);
                        AppCompatTextView textView = licenseView.findViewById(R.id.textLicense);
                        textView.setText(builder.toString());
                        builderDialog.setView(licenseView);
                    }
                    reader.close();
                    builderDialog.show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar_top_settings, menu);

        return true;
    }

    @Override
    @SuppressLint({"NonConstantResourceId", "QueryPermissionsNeeded"})
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.menuSettingsOK):
                returnResult();
                return true;
            case (R.id.menuSettingsClose):
                FileUtils.hideKeyboard(extDefaultEdit, context);
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The label is not updated while dragging; it changes only when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Shows the raw progress on the SeekBar scale, e.g. 19 for an indent that will be returned as
     * 20.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        String text = getText(R.string.settingsInterfaceIndents) + " " + seekBar.getProgress();
        indentsText.setText(text);
    }

    /**
     * Follows MainActivity's static flag rather than this screen's keep-screen-on switch; the flag
     * is only added here, never cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MainActivity.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
