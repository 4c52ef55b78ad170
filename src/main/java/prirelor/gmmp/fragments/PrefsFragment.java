/*
 * Builds one settings page out of several, picked by the integer "settings" argument that onCreate
 * reads; onCreate loads that page's preference XML, wires listeners, fills in summaries and sets
 * the activity title. Clicks arrive at onPreferenceTreeClick, which sends them by the same page
 * number to a per-page handler. Clicks the handler doesn't claim go to the base class, and nested
 * PreferenceScreens then get a toolbar added to their dialog. A shared-preferences listener is
 * registered in onCreate and unregistered in onDestroy, while the music service binder is bound in
 * onStart and unbound in onStop. Results from the image picker and the theme template screen come
 * back through onActivityResult.
 */
package prirelor.gmmp.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.preference.support.compat.PreferenceFragmentBase;
import com.statusbar.tint.StatusBarTinter;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.activities.FragmentHolderActivity;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.art.AlbumArtDownloadService;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.events.ExitEvent;
import prirelor.gmmp.fragments.dialog.InfoDialogFragment;
import prirelor.gmmp.licensing.LicenseChecker;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ThemeColors;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.ui.ThemeHelper;
import prirelor.gmmp.util.ActivityResultHandler;
import prirelor.gmmp.util.DeviceInfo;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.views.ConfirmDialog;

import java.util.HashMap;
import java.util.Locale;

public class PrefsFragment extends PreferenceFragmentBase {
    /**
     * Page selector read from the fragment arguments in onCreate. Values 0 to 9 match the onCreate
     * switch, but only pages 0, 1, 2, 3 and 9 have a click handler in onPreferenceTreeClick.
     */
    private int settingsType;
    /**
     * Created in onCreate, bound in onStart, unbound in onStop and nulled in onDestroy.
     * onMiscPreferenceClick reads the service through it and does nothing when no service is
     * available.
     */
    private MusicServiceBinder serviceBinder;
    /**
     * License result, set once in onCreate before any page loads, because loadGeneralPrefs,
     * loadAboutPrefs and onBackupRestoreClick all read it.
     */
    private boolean unlocked;
    /**
     * Raw map from each "about_license_" preference key to an Integer resource id. It is filled
     * only in loadAboutPrefs, so showLicenseDialog depends on page 9 having been loaded.
     */
    private HashMap licenseIds;
    /**
     * Per-instance listener passed to Preferences.registerListener in onCreate; onDestroy
     * unregisters it first and only then clears the field.
     */
    private OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(this);
    /**
     * Static, so one listener object serves every instance and every preference bound through
     * bindPreferenceValue.
     */
    private static OnPreferenceChangeListener valueChangeListener = new ValueChangeListener();
    /**
     * Created only when the UI page loads; it stays null on every other page.
     */
    ThemeHelper themeHelper;

    /**
     * Uses the clicked preference's title resource as the dialog title and looks up the body
     * resource by the preference key in licenseIds. The key must be in that map for the cast value
     * to be usable.
     */
    private void showLicenseDialog(int resId, String prefName) {
        InfoDialogFragment.newInstance(resId, (Integer)this.licenseIds.get(prefName)).show(this.getFragmentManager(), "license_dialog_fragment");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void tintStatusBar(Dialog dialog, int color) {
        // Skips tinting only when DeviceInfo reports broken translucency and the device runs
        // exactly API 19. A flagged device on any other API level still gets tinted.
        if (DeviceInfo.hasBrokenTranslucency() && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window win = dialog.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        StatusBarTinter tintManager = new StatusBarTinter(this.getActivity(), win);
        tintManager.setTintEnabled(true);
        tintManager.setTintColor(color);
    }

    /**
     * Nested PreferenceScreen dialogs have no toolbar of their own. This inflates one into the
     * dialog's content container, titles it, paints the container with the theme background, and
     * then colors the status bar by API level.
     */
    final void addToolbarToDialog(Context context, Dialog dialog, CharSequence title) {
        View decorView = dialog.getWindow().getDecorView();
        // Assumes the decor view is a ViewGroup whose first child holds the dialog content.
        ViewGroup dialogContainer = (ViewGroup)((ViewGroup)decorView).getChildAt(0);
        // The wrapper check runs only when that first child isn't a LinearLayout. In that case the
        // real container becomes the parent of android.R.id.content.
        if (!(dialogContainer instanceof LinearLayout)) {
            // Samsung multi-window wraps the dialog content in an extra frame
            if (dialogContainer.getClass().getCanonicalName().equals("android.sec.multiwindow.impl.BorderFrameLayout")) {
                dialogContainer = (ViewGroup)ButterKnife.findById(dialogContainer, android.R.id.content).getParent();
            }
        }
        Toolbar toolbar = (Toolbar)ViewInflater.inflate(context, 2130903196, dialogContainer, false);
        // Index 0 places the toolbar above the preference list inside the container.
        dialogContainer.addView(toolbar, 0);
        toolbar.setTitle(title);
        ThemeColors colors = ThemeManager.getInstance().getThemeColors();
        int statusBarColor = colors.getStatusBarColor();
        int bgNormal = colors.getBackgroundColor();
        dialogContainer.setBackgroundColor(bgNormal);
        // Below Lollipop, tinting needs both platform support for translucent status and a theme
        // that tints; failing either, the status bar is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!DeviceInfo.supportsTranslucentStatus(this.getActivity()) || !colors.isStatusBarTinted()) return;
            this.tintStatusBar(dialog, statusBarColor);
            return;
        }
        // From Lollipop on, the color is set directly unless the theme doesn't tint or uses a
        // transparent status bar; in those cases the window is left as it is.
        if (!colors.isStatusBarTinted() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || colors.usesTransparentStatusBar()) return;
        int sbColor = colors.getStatusBarColor();
        Window win = dialog.getWindow();
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and
        // doesn't have the translucent-status flag, so both flags are adjusted first.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.setStatusBarColor(sbColor);
    }

    /**
     * The listener receives the package name; the preference must exist, or the call fails on
     * null.
     */
    private void setStoreLinkListener(Preference pref, String packageName) {
        pref.setOnPreferenceClickListener(new StoreLinkClickListener(this, packageName));
    }

    /**
     * Greys out the preference and replaces its summary with one fixed string resource. The key
     * must be present in the loaded XML.
     */
    private void disablePreference(String prefName) {
        Preference pref = this.findPreference(prefName);
        pref.setEnabled(false);
        pref.setSummary(2131231002);
    }

    /**
     * Shows the stored string as the summary. It does nothing when the preference isn't on this
     * page or the stored value is null; a default of "" yields an empty summary.
     */
    private void setSummaryFromValue(String prefName, String defaultValue) {
        String curValue = Preferences.getString(this.getActivity(), prefName, defaultValue);
        Preference pref = this.findPreference(prefName);
        if (pref == null) return;
        if (curValue == null) return;
        pref.setSummary(curValue);
    }

    /**
     * Expects the key to be present on the current page.
     */
    private void setPreferenceEnabled(String prefName, boolean enabled) {
        this.findPreference(prefName).setEnabled(enabled);
    }

    /**
     * Enables or disables the three equalizer-dependent entries together. When the bands entry
     * isn't on the current screen, it returns without touching the other two.
     */
    void setDspPrefsEnabled(boolean enabled) {
        Preference eqBands = this.findPreference("audio_dsp_bands");
        Preference eqQuality = this.findPreference("audio_dsp_quality");
        Preference limiterPrefs = this.findPreference("audio_dsp_limiter_screen");
        if (eqBands == null) return;
        eqBands.setEnabled(enabled);
        eqQuality.setEnabled(enabled);
        limiterPrefs.setEnabled(enabled);
    }

    /**
     * Scanner page. A first switch maps the key to a code and a second switch maps the code to an
     * action. Any other key leaves -1 and returns false, so the base class handles it.
     */
    private boolean onScanPreferenceClick(Preference pref) {
        String prefKey = pref.getKey();
        // Keyless preferences can't match any action and pass through unhandled.
        if (prefKey == null) return false;
        int n2 = -1;
        switch (prefKey) {
            case "scan_edit_scan_paths": {
                n2 = 4;
                break;
            }
            // "scanner_delete" leads to the clean-database confirmation dialog (code 3), while
            // "scanner_clean_db" starts the dead-file service (code 1).
            case "scanner_delete": {
                n2 = 3;
                break;
            }
            case "scanner_start_scan": {
                n2 = 2;
                break;
            }
            case "scan_edit_ignore_paths": {
                n2 = 5;
                break;
            }
            case "scanner_clean_db": {
                n2 = 1;
                break;
            }
            case "scanner_db_stats": {
                n2 = 0;
                break;
            }
        }
        switch (n2) {
            case 0: {
                this.showDbStats();
                return true;
            }
            case 1: {
                this.startDeleteDeadService();
                return true;
            }
            case 2: {
                this.startScanService();
                return true;
            }
            case 3: {
                this.confirmCleanDb();
                return true;
            }
            case 4: {
                this.openScanPathsPicker();
                return true;
            }
            case 5: {
                this.openIgnorePathsPicker();
                return true;
            }
        }
        return false;
    }

    private void setActivityTitle(int titleId) {
        this.getActivity().setTitle(titleId);
    }

    /**
     * Two parallel string arrays: the index where metadataName appears in the first array picks
     * the display text from the second. For example, a match at index 3 puts the fourth display
     * text on the "np_metadata_slotN_screen" entry. With no match, the summary is left unchanged.
     */
    void updateMetadataSlotSummary(int slot, String metadataName) {
        String textValue = null;
        // For slot 2, the key becomes "np_metadata_slot2_screen".
        String prefKey = String.format("np_metadata_slot%d_screen", slot);
        String[] metadataNames = this.getResources().getStringArray(2131558475);
        String[] metadataTextNames = this.getResources().getStringArray(2131558474);
        for (int i = 0; i < metadataNames.length; ++i) {
            if (metadataNames[i].equals(metadataName)) {
                textValue = metadataTextNames[i];
                break;
            }
        }
        PreferenceScreen pref = (PreferenceScreen)this.findPreference(prefKey);
        if (pref == null) return;
        if (textValue == null) return;
        pref.setSummary(textValue);
        // A nested screen's summary is drawn by its parent list, so the root adapter is told to
        // refresh; without this, the old summary stays visible until the list rebuilds.
        BaseAdapter abstractAdapter = (BaseAdapter)pref.getRootAdapter();
        if (abstractAdapter == null) return;
        abstractAdapter.notifyDataSetChanged();
    }

    /**
     * Single-button dialog with the given text and a fixed title; the button has no listener and
     * simply closes the dialog.
     */
    void showInfoDialog(String text) {
        DialogBuilder db = new DialogBuilder(this.getActivity());
        db.setTitle(this.getActivity().getString(2131231705));
        db.setMessage(text);
        db.setPositiveButton(2131231118, null);
        db.show();
    }

    /**
     * Attaches the shared value listener, then calls it once with the stored value, or the default
     * when none is stored, so the preference reflects its current value before any change. A key
     * missing from the page is ignored.
     */
    private void bindPreferenceValue(String prefKey, String defaultValue) {
        Preference pref = this.findPreference(prefKey);
        if (pref == null) return;
        pref.setOnPreferenceChangeListener(valueChangeListener);
        valueChangeListener.onPreferenceChange(pref, Preferences.getString(this.getActivity(), pref.getKey(), defaultValue));
    }

    /**
     * Tolerates the preference being absent, which is the case on every page except the general
     * page.
     */
    void setHeadsetResumeEnabled(boolean enabled) {
        Preference pref = this.findPreference("gen_headset_plug_pauseplay_resume3");
        if (pref == null) return;
        pref.setEnabled(enabled);
    }

    /**
     * General page. Album art download and database email are always available. The four backup
     * and restore keys act only when licensed; otherwise they return false and fall through to the
     * base class.
     */
    private boolean onBackupRestoreClick(Preference pref) {
        String prefKey = pref.getKey();
        if (prefKey == null) {
            return false;
        }
        if (prefKey.equals("gen_albumart_download_service")) {
            this.startAlbumArtDownload();
            return true;
        }
        if (prefKey.equals("gen_email_database")) {
            this.showEmailDatabaseDialog();
            return true;
        }
        // Everything past this point needs the license; locked builds also show these entries
        // disabled, as set in loadGeneralPrefs.
        if (!this.unlocked) {
            return false;
        }
        // The backup cases keep this message; both restore cases replace it with a different
        // string before the dialog is built.
        int confirmMessage = 2131231588;
        int n2 = -1;
        switch (prefKey) {
            case "gen_backup_stats": {
                n2 = 2;
                break;
            }
            case "gen_backup_settings": {
                n2 = 0;
                break;
            }
            case "gen_restore_stats": {
                n2 = 3;
                break;
            }
            case "gen_restore_settings": {
                n2 = 1;
                break;
            }
        }
        ConfirmDialog.ConfirmCallback dialogAction = null;
        switch (n2) {
            case 0: {
                dialogAction = new BackupSettingsTask(this);
                break;
            }
            case 1: {
                confirmMessage = 2131231053;
                dialogAction = new RestoreSettingsTask(this);
                break;
            }
            case 2: {
                dialogAction = new BackupStatsTask(this);
                break;
            }
            case 3: {
                confirmMessage = 2131231053;
                dialogAction = new RestoreStatsTask(this);
                break;
            }
            // Any key other than the four backup and restore keys is left to the base class.
            default: {
                return false;
            }
        }
        // The chosen task runs only after the user confirms in ConfirmDialog.
        ConfirmDialog restoreDialog = new ConfirmDialog(this.getActivity(), dialogAction);
        restoreDialog.setMessage(this.getString(confirmMessage));
        restoreDialog.display();
        return true;
    }

    private void loadScannerPrefs() {
        this.addPreferencesFromResource(2131099656);
    }

    /**
     * Audio page. Restoring presets needs a bound service, yet returns true even when none is
     * available, so the click is consumed without showing a dialog. "bookmarks_folders" opens the
     * folder selector.
     */
    private boolean onMiscPreferenceClick(Preference pref) {
        String prefKey = pref.getKey();
        if (prefKey == null) return false;
        if (prefKey.equals("audio_dsp_restore_presets")) {
            MusicService ms = this.serviceBinder.getService();
            if (ms != null) {
                PresetRestoreTask task = new PresetRestoreTask(this, ms);
                ConfirmDialog presetRestoreDialog = new ConfirmDialog(this.getActivity(), task);
                presetRestoreDialog.setMessage(this.getActivity().getString(2131231588));
                // PresetDismissListener is attached to run when the confirmation dialog is
                // dismissed.
                presetRestoreDialog.setOnDismissListener(new PresetDismissListener(this));
                presetRestoreDialog.display();
            }
            return true;
        }
        if (!prefKey.equals("bookmarks_folders")) return false;
        // FragmentHolderActivity gets the fragment to show in "fragment_type", plus the preference
        // key the selector writes to and its default.
        Intent selectFolderIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
        selectFolderIntent.putExtra("fragment_type", "FolderSelectFragment");
        selectFolderIntent.putExtra("pref", "bookmarks_folders");
        selectFolderIntent.putExtra("pref_default", "");
        this.startActivity(selectFolderIntent);
        return true;
    }

    /**
     * Loads the general page, then adjusts dependent entries, license-gated entries and API-gated
     * entries, and binds the headset action summaries.
     */
    private void loadGeneralPrefs() {
        this.addPreferencesFromResource(2131099651);
        // The resume option is enabled only when the plug setting isn't an empty string; when the
        // setting is unset, the default "0,1,2" leaves resume enabled.
        boolean headsetMediaButtonEnabled = !"".equals(PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("gen_headset_plug_pauseplay3", "0,1,2"));
        this.setHeadsetResumeEnabled(headsetMediaButtonEnabled);
        Preference cm7Pref = this.findPreference("gen_ics_disable_lockscreen2");
        cm7Pref.setOnPreferenceChangeListener(new LockscreenChangeListener(this));
        // When unlicensed, the four backup and restore entries are disabled with the same
        // explanatory summary, matching the license check in onBackupRestoreClick.
        if (!this.unlocked) {
            Preference backupSettingsPref = this.findPreference("gen_backup_settings");
            backupSettingsPref.setEnabled(false);
            backupSettingsPref.setSummary(2131231691);
            Preference restoreSettingsPref = this.findPreference("gen_restore_settings");
            restoreSettingsPref.setEnabled(false);
            restoreSettingsPref.setSummary(2131231691);
            Preference backupStatsPref = this.findPreference("gen_backup_stats");
            backupStatsPref.setEnabled(false);
            backupStatsPref.setSummary(2131231691);
            Preference restoreStatsPref = this.findPreference("gen_restore_stats");
            restoreStatsPref.setEnabled(false);
            restoreStatsPref.setSummary(2131231691);
        }
        this.setStoreLinkListener(this.findPreference("market_link_simple_lastfm"), "com.example.aslfms");
        this.setStoreLinkListener(this.findPreference("market_link_scrobble_droid"), "net.example.android.scrobbler");
        // The notification color inversion option is greyed out below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.setPreferenceEnabled("gen_notifications_invert_colors", false);
        }
        this.bindSingleButtonPrefs();
        this.bindMediaButtonPrefs();
    }

    /**
     * UI page. View order and view renaming each open their own fragment and consume the click.
     * Every other key returns false.
     */
    private boolean onUiPreferenceClick(Preference pref) {
        String prefKey = pref.getKey();
        if (prefKey == null) return false;
        int n2 = -1;
        switch (prefKey) {
            case "ui_theme_template": {
                n2 = 2;
                break;
            }
            case "prefs_ui_rename_views": {
                n2 = 1;
                break;
            }
            case "prefs_ui_view_order": {
                n2 = 0;
                break;
            }
        }
        switch (n2) {
            case 0: {
                Intent viewOrderIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
                viewOrderIntent.putExtra("fragment_type", "ViewOrderFragment");
                viewOrderIntent.putExtra("home_as_up", true);
                this.startActivity(viewOrderIntent);
                return true;
            }
            case 1: {
                Intent renameIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
                renameIntent.putExtra("fragment_type", "RenameViewFragment");
                renameIntent.putExtra("home_as_up", true);
                this.startActivity(renameIntent);
                return true;
            }
            // The result of this activity is handled in onActivityResult under request code 42890,
            // which posts ExitEvent: the settings close and the main screen restarts. This case
            // still returns false, so the click also reaches the base class.
            case 2: {
                Intent templateIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
                templateIntent.putExtra("fragment_type", "TemplatePreviewFragment");
                templateIntent.putExtra("home_as_up", true);
                this.startActivityForResult(templateIntent, 42890);
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * The EQ choice toggle is enabled only when both native and system equalizers are supported.
     * For example, native unsupported but system supported disables the toggle and forces the
     * stored flag to false. Native supported but system unsupported also disables the toggle, but
     * keeps the stored flag.
     */
    private void loadAudioDspPrefs() {
        this.addPreferencesFromResource(2131099650);
        boolean useEq = EqualizerSettings.isNativeEqSupported();
        boolean useDsp = EqualizerSettings.isSystemEqSupported();
        Preference useEqPref = this.findPreference("audio_dsp_use_gmmp_eq");
        boolean v2 = false;
        if (useEq && useDsp) {
            v2 = true;
        }
        useEqPref.setEnabled(v2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (!useEq && useDsp) {
            Preferences.putBoolean(prefs, "audio_dsp_use_gmmp_eq", false);
        }
        // Dependent DSP entries are active only with native EQ support and the flag on; the flag
        // defaults to true when unset.
        boolean eqEnabled = useEq && prefs.getBoolean("audio_dsp_use_gmmp_eq", true);
        this.setDspPrefsEnabled(eqEnabled);
        // Auto pitch correction is greyed out when DeviceInfo reports no CPU features at all.
        if (DeviceInfo.getCpuFeatures() == 0) {
            this.setPreferenceEnabled("audio_auto_pitch_correction", false);
        }
        Preference qualityPref = this.findPreference("audio_dsp_quality");
        qualityPref.setOnPreferenceChangeListener(new EqualizerQualityListener(this));
        // Both helpers null-check their preferences, and they run here so the summaries show
        // stored values as soon as the page opens.
        this.updateBookmarkSummary();
        this.updateLimiterSummaries();
    }

    /**
     * About page. Any key starting with "about_license_" opens a license dialog; the changelog and
     * about keys open fixed resources; everything else is left to the base class.
     */
    private boolean onAboutPreferenceClick(Preference pref) {
        String prefKey = pref.getKey();
        if (prefKey == null) return false;
        if (prefKey.startsWith("about_license_")) {
            this.showLicenseDialog(pref.getTitleRes(), prefKey);
            return true;
        }
        if (prefKey.equals("prefs_changelog")) {
            InfoDialogFragment.newInstance(2131230860, 2131165185).show(this.getFragmentManager(), "changelog_dialog_fragment");
            return true;
        }
        if (!prefKey.equals("prefs_about")) return false;
        InfoDialogFragment.newInstance(2131230787, 2131165184).show(this.getFragmentManager(), "about_dialog_fragment");
        return true;
    }

    private void loadUiPrefs() {
        this.addPreferencesFromResource(2131099658);
        // Whether each tablet split entry is enabled comes from a boolean resource, which can
        // differ by device configuration.
        this.setPreferenceEnabled("ui_tablet_split_mode", this.getResources().getBoolean(2131296260));
        this.setPreferenceEnabled("ui_tablet_split_mode_show_action", this.getResources().getBoolean(2131296261));
        Preference backgroundImage = this.findPreference("np_background");
        backgroundImage.setOnPreferenceChangeListener(new BackgroundChangeListener(this));
        // With a locked theme template, seven background and navigation entries are disabled, and
        // each summary is replaced through disablePreference.
        if (ThemeManager.getInstance().isTemplateLocked()) {
            this.disablePreference("np_background");
            this.disablePreference("background_use_album_art");
            this.disablePreference("background_album_art_alpha");
            this.disablePreference("ui_tablet_split_mode");
            this.disablePreference("ui_quicknav_enabled_views4");
            this.disablePreference("gen_quicknav_location");
            this.disablePreference("ui_quicknav_landscape_location2");
        }
        // Album art blur is greyed out below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.setPreferenceEnabled("background_blur_album_art", false);
        }

        this.themeHelper = new ThemeHelper(this.getActivity());
    }

    /**
     * Loads the now-playing page and then fills in the metadata slot, gesture and custom-field
     * summaries.
     */
    private void loadNowPlayingPrefs() {
        this.addPreferencesFromResource(2131099653);
        this.bindMetadataPrefs();
        this.bindGesturePrefs();
        this.resetCustomMetadata();
    }

    /**
     * Loads the about page and builds the license map. Every "about_license_" key in the XML needs
     * an entry here for its dialog to find a body resource.
     */
    private void loadAboutPrefs() {
        this.addPreferencesFromResource(2131099649);
        this.licenseIds = new HashMap();
        this.licenseIds.put("about_license_androidasync", 2131165188);
        this.licenseIds.put("about_license_aosp", 2131165189);
        this.licenseIds.put("about_license_color_picker_preference", 2131165190);
        this.licenseIds.put("about_license_commons_codec", 2131165191);
        this.licenseIds.put("about_license_dslv", 2131165192);
        this.licenseIds.put("about_license_dspfilterscpp", 2131165193);
        this.licenseIds.put("about_license_eventbus", 2131165194);
        this.licenseIds.put("about_license_ffmpeg", 2131165195);
        this.licenseIds.put("about_license_glide", 2131165196);
        this.licenseIds.put("about_license_ioshed", 2131165197);
        this.licenseIds.put("about_license_libflac", 2131165198);
        this.licenseIds.put("about_license_libmpcdec", 2131165199);
        this.licenseIds.put("about_license_libopus", 2131165200);
        this.licenseIds.put("about_license_material_icons", 2131165202);
        this.licenseIds.put("about_license_material_edit_text", 2131165201);
        this.licenseIds.put("about_license_okhttp", 2131165203);
        this.licenseIds.put("about_license_opencore", 2131165204);
        this.licenseIds.put("about_license_pager_slider_tab_strip", 2131165205);
        this.licenseIds.put("about_license_preference_fragment_compat", 2131165206);
        this.licenseIds.put("about_license_sliding_up_panel", 2131165207);
        this.licenseIds.put("about_license_system_bar_tint", 2131165209);
        this.licenseIds.put("about_license_taglib", 2131165210);
        this.licenseIds.put("about_license_tremor", 2131165211);
        this.licenseIds.put("about_license_vpi", 2131165212);
        Preference unlockerPref = this.findPreference("prefs_about_unlocker");
        // The unlocker entry's title reflects the license state checked in onCreate.
        if (this.unlocked) {
            unlockerPref.setTitle(2131231689);
        } else {
            unlockerPref.setTitle(2131231692);
        }
        Activity activity = this.getActivity();
        String version = "";
        // If the package lookup fails, the exception is logged and the version summary is left as
        // the empty string.
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e2) {
            Logger.logException("Prefs", e2);
        }
        this.findPreference("prefs_about_version").setSummary(version);
    }

    /**
     * Binds the six metadata slot selectors, each with its own default, and sets each slot
     * screen's summary from the stored value, or the default when none is stored. It then binds
     * five per-slot style options for every slot.
     */
    private void bindMetadataPrefs() {
        this.bindPreferenceValue("np_metadata_slot1_2", this.getString(2131231809));
        this.bindPreferenceValue("np_metadata_slot2_2", this.getString(2131231810));
        this.bindPreferenceValue("np_metadata_slot3_2", this.getString(2131231811));
        this.bindPreferenceValue("np_metadata_slot4_2", this.getString(2131231812));
        this.bindPreferenceValue("np_metadata_slot5_2", this.getString(2131231813));
        this.bindPreferenceValue("np_metadata_slot6_2", this.getString(2131231814));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.updateMetadataSlotSummary(1, prefs.getString("np_metadata_slot1_2", this.getString(2131231809)));
        this.updateMetadataSlotSummary(2, prefs.getString("np_metadata_slot2_2", this.getString(2131231810)));
        this.updateMetadataSlotSummary(3, prefs.getString("np_metadata_slot3_2", this.getString(2131231811)));
        this.updateMetadataSlotSummary(4, prefs.getString("np_metadata_slot4_2", this.getString(2131231812)));
        this.updateMetadataSlotSummary(5, prefs.getString("np_metadata_slot5_2", this.getString(2131231813)));
        this.updateMetadataSlotSummary(6, prefs.getString("np_metadata_slot6_2", this.getString(2131231814)));
        // Font-size defaults are taken per slot from this array by index, so it needs at least six
        // entries.
        String[] fontSizeNames = this.getResources().getStringArray(2131558434);
        int i = 0;
        // The exit check at the top makes this loop run i from 0 to 5; keys use i + 1, so i = 0
        // binds "np_metadata_display_style_slot1".
        do {
            if (i >= 6) {
                return;
            }
            this.bindPreferenceValue(String.format("np_metadata_display_style_slot%d", i + 1), this.getString(2131231806));
            this.bindPreferenceValue(String.format("np_metadata_slot%d_font_size", i + 1), fontSizeNames[i]);
            this.bindPreferenceValue(String.format("np_metadata_slot%d_max_lines", i + 1), this.getString(2131231808));
            this.bindPreferenceValue(String.format("np_metadata_slot%d_alignment", i + 1), this.getString(2131231805));
            this.bindPreferenceValue(String.format("np_metadata_slot%d_font_style", i + 1), this.getString(2131231807));
            ++i;
        } while (true);
    }

    /**
     * Each of the seven gesture actions gets its stored value bound, with its own default string.
     */
    private void bindGesturePrefs() {
        this.bindPreferenceValue("np_gesture_doubletap_action", this.getString(2131231783));
        this.bindPreferenceValue("np_gesture_fling_down_action", this.getString(2131231784));
        this.bindPreferenceValue("np_gesture_fling_left_action", this.getString(2131231785));
        this.bindPreferenceValue("np_gesture_fling_right_action", this.getString(2131231786));
        this.bindPreferenceValue("np_gesture_fling_up_action", this.getString(2131231787));
        this.bindPreferenceValue("np_gesture_long_press_action", this.getString(2131231788));
        this.bindPreferenceValue("np_gesture_singletap_action", this.getString(2131231789));
    }

    /**
     * Single-button headset actions: single, double and triple click, each with and without hold,
     * six in all.
     */
    private void bindSingleButtonPrefs() {
        this.bindPreferenceValue("gen_headset_singlebutton_single_click_action", this.getString(2131231797));
        this.bindPreferenceValue("gen_headset_singlebutton_double_click_action", this.getString(2131231795));
        this.bindPreferenceValue("gen_headset_singlebutton_triple_click_action", this.getString(2131231799));
        this.bindPreferenceValue("gen_headset_singlebutton_single_clickhold_action", this.getString(2131231798));
        this.bindPreferenceValue("gen_headset_singlebutton_double_clickhold_action", this.getString(2131231796));
        this.bindPreferenceValue("gen_headset_singlebutton_triple_clickhold_action", this.getString(2131231800));
    }

    /**
     * Multi-button headset actions: next, previous, fast forward, rewind and stop.
     */
    private void bindMediaButtonPrefs() {
        this.bindPreferenceValue("gen_headset_mediabutton_next_track_action", this.getString(2131231791));
        this.bindPreferenceValue("gen_headset_mediabutton_prev_track_action", this.getString(2131231792));
        this.bindPreferenceValue("gen_headset_mediabutton_ffwd_action", this.getString(2131231790));
        this.bindPreferenceValue("gen_headset_mediabutton_rwd_action", this.getString(2131231793));
        this.bindPreferenceValue("gen_headset_mediabutton_stop_action", this.getString(2131231794));
    }

    /**
     * Shows each of the six custom metadata fields' stored text as its summary. Nothing is written
     * to preferences.
     */
    final void resetCustomMetadata() {
        this.setSummaryFromValue("np_metadata_custom1", "");
        this.setSummaryFromValue("np_metadata_custom2", "");
        this.setSummaryFromValue("np_metadata_custom3", "");
        this.setSummaryFromValue("np_metadata_custom4", "");
        this.setSummaryFromValue("np_metadata_custom5", "");
        this.setSummaryFromValue("np_metadata_custom6", "");
    }

    /**
     * The stored length defaults to 20. If the localized string contains "%1$d", the number is
     * substituted into it. Otherwise the summary is built as the string, a space, the number, a
     * space and a second string in lowercase; for 20 that is "<string> 20 <word>".
     */
    final void updateBookmarkSummary() {
        String summaryFormat = this.getString(2131231228) + " ";
        int time = Preferences.getInt(this.getActivity(), "bookmarks_auto_long_tracks_length", 20);
        String summaryString = null;
        if (summaryFormat.contains("%1$d")) {
            summaryString = String.format(summaryFormat, time);
        } else {
            summaryString = summaryFormat + time + " " + this.getString(2131231069).toLowerCase(Locale.getDefault());
        }
        Preference pref = this.findPreference("bookmarks_auto_long_tracks_length");
        if (pref == null) return;
        if (summaryString == null) return;
        pref.setSummary(summaryString);
    }

    /**
     * Attack defaults to 0 and release to 500. Each summary is a leading space, the number, a
     * space and a unit string; for example, unset release shows " 500 <unit>". Each preference is
     * null-checked on its own.
     */
    final void updateLimiterSummaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        int attackTime = prefs.getInt("audio_dsp_limiter_attack", 0);
        String text = " " + attackTime + " " + this.getString(2131231073);
        Preference smpAttack = this.findPreference("audio_dsp_limiter_attack");
        if (smpAttack != null) {
            smpAttack.setSummary(text);
        }
        int releaseTime = prefs.getInt("audio_dsp_limiter_release", 500);
        text = " " + releaseTime + " " + this.getString(2131231073);
        Preference smpRelease = this.findPreference("audio_dsp_limiter_release");
        if (smpRelease == null) return;
        smpRelease.setSummary(text);
    }

    /**
     * Asks FileScanService, through its action string, to remove entries for files that no longer
     * exist. The application context is used to build the intent.
     */
    private void startDeleteDeadService() {
        Intent scanIntent = new Intent(this.getActivity().getApplicationContext(), FileScanService.class);
        scanIntent.setAction("prirelor.gmmp.filescanservice.delete_dead");
        this.getActivity().startService(scanIntent);
    }

    /**
     * Reads five counts from the current music source and shows them as "label: count" lines, one
     * per line. The OK button runs DbStatsListener.
     */
    private void showDbStats() {
        String statsString;
        MusicSource ms = DataManager.getInstance().getMusicSource();
        statsString = String.format("%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %d", this.getString(2131231640), ms.getTrackCount(), this.getString(2131230822), ms.getArtistCount(), this.getString(2131230804), ms.getAlbumArtistCount(), this.getString(2131230805), ms.getAlbumCount(), this.getString(2131230984), ms.getGenreCount());
        DialogBuilder db = new DialogBuilder(this.getActivity());
        db.setTitle(2131230895);
        db.setMessage(statsString);
        db.setPositiveButton(2131231118, new DbStatsListener(this));
        db.show();
    }

    /**
     * Confirming runs CleanDbListener; the negative button only closes the dialog.
     */
    private void confirmCleanDb() {
        DialogBuilder confirmDialog = new DialogBuilder(this.getActivity());
        confirmDialog.setTitle(2131231705);
        confirmDialog.setMessage(2131231706);
        confirmDialog.setPositiveButton(2131230868, new CleanDbListener(this));
        confirmDialog.setNegativeButton(2131230867, null);
        confirmDialog.show();
    }

    /**
     * Opens the folder selector for scan folders, seeded with the default folder list from
     * ActivityResultHandler.
     */
    private void openScanPathsPicker() {
        Intent selectFolderIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
        selectFolderIntent.putExtra("fragment_type", "FolderSelectFragment");
        selectFolderIntent.putExtra("pref", "file_scan_folders_string");
        selectFolderIntent.putExtra("pref_default", ActivityResultHandler.getDefaultFolders(this.getContext()));
        this.startActivity(selectFolderIntent);
    }

    /**
     * Opens the folder selector for ignored folders, with an empty default.
     */
    private void openIgnorePathsPicker() {
        Intent selectFolderIntent = new Intent(this.getActivity(), FragmentHolderActivity.class);
        selectFolderIntent.putExtra("fragment_type", "FolderSelectFragment");
        selectFolderIntent.putExtra("pref", "file_ignore_folders");
        selectFolderIntent.putExtra("pref_default", "");
        this.startActivity(selectFolderIntent);
    }

    /**
     * Starts a scan through FileScanService's scan action, using the activity as the intent
     * context.
     */
    private void startScanService() {
        Intent scanIntent = new Intent(this.getActivity(), FileScanService.class);
        scanIntent.setAction("prirelor.gmmp.filescanservice.scan");
        this.getActivity().startService(scanIntent);
    }

    /**
     * Request code 100 is matched in onActivityResult. Any exception while launching, such as no
     * app handling ACTION_PICK, is logged and the click has no further effect.
     */
    final void pickImage() {
        try {
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
            pickImageIntent.setType("image/*");
            this.startActivityForResult(pickImageIntent, 100);
        }
        catch (Exception e) {
            Logger.logException("Prefs", e);
        }
    }

    /**
     * Starts AlbumArtDownloadService from the application context.
     */
    private void startAlbumArtDownload() {
        Intent albumArtIntent = new Intent(this.getActivity().getApplicationContext(), AlbumArtDownloadService.class);
        albumArtIntent.setAction("whatever");
        this.getActivity().startService(albumArtIntent);
    }

    /**
     * The task runs only after the user confirms the dialog.
     */
    private void showEmailDatabaseDialog() {
        EmailDatabaseTask emailDatabaseTask = new EmailDatabaseTask(this);
        ConfirmDialog emailDialog = new ConfirmDialog(this.getActivity(), emailDatabaseTask);
        emailDialog.setTitle(2131231611);
        emailDialog.display();
    }

    /**
     * The page handler runs first. If it doesn't claim the click, the base class handles it, and a
     * nested PreferenceScreen then has a toolbar added to its dialog. Pages 4 to 8 go straight to
     * the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean eventHandled = false;
        switch (this.settingsType) {
            case 0: {
                eventHandled = this.onScanPreferenceClick(preference);
                break;
            }
            case 1: {
                eventHandled = this.onBackupRestoreClick(preference);
                break;
            }
            case 2: {
                eventHandled = this.onMiscPreferenceClick(preference);
                break;
            }
            case 3: {
                eventHandled = this.onUiPreferenceClick(preference);
                break;
            }
            case 9: {
                eventHandled = this.onAboutPreferenceClick(preference);
            }
        }
        if (eventHandled) return eventHandled;
        eventHandled = super.onPreferenceTreeClick(preferenceScreen, preference);
        if (!(preference instanceof PreferenceScreen)) return eventHandled;
        PreferenceScreen nestedScreen = (PreferenceScreen)preference;
        CharSequence title = nestedScreen.getTitle();
        Dialog dialog = nestedScreen.getDialog();
        // If the dialog is already showing, its views exist and the toolbar is added now;
        // otherwise ScreenShowListener adds it once the dialog appears.
        if (dialog.isShowing()) {
            this.addToolbarToDialog(this.getActivity(), dialog, title);
            return eventHandled;
        }
        dialog.setOnShowListener(new ScreenShowListener(this, dialog, title));
        return eventHandled;
    }

    /**
     * Applies horizontal padding to the preference list from two dimension resources and keeps its
     * existing top and bottom padding.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int leftPadding = this.getResources().getDimensionPixelSize(2131361963);
        int rightPadding = this.getResources().getDimensionPixelSize(2131361964);
        ListView preferenceList = this.getListView();
        preferenceList.setPadding(leftPadding, preferenceList.getPaddingTop(), rightPadding, preferenceList.getPaddingBottom());
    }

    /**
     * Results other than RESULT_OK are ignored for both request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 100: {
                // Request 100: the picked image's URI is turned into a file path. A path that
                // can't be resolved is stored as an empty string instead of null.
                Uri uri = data.getData();
                String t2 = FileUtils.getPathFromUri(this.getActivity(), uri);
                if (t2 == null) {
                    t2 = "";
                }
                Preferences.putString(this.getActivity(), "background_custom_image_filename", t2);
                return;
            }
            // Request 42890: an ExitEvent is posted on the default EventBus.
            case 42890: {
                EventBus.getDefault().post(new ExitEvent());
                return;
            }
        }
    }

    /**
     * Reads the license state first, because several page loaders depend on it. A missing
     * "settings" argument reads as 0, which loads the scanner page. Pages 4, 6, 7 and 8 only load
     * their XML and set a title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.unlocked = LicenseChecker.isLicensed((Context)this.getActivity());
        this.settingsType = this.getArguments().getInt("settings");
        switch (this.settingsType) {
            case 0: {
                this.loadScannerPrefs();
                this.setActivityTitle(2131231591);
                break;
            }
            case 1: {
                this.loadGeneralPrefs();
                this.setActivityTitle(2131230979);
                break;
            }
            case 2: {
                this.loadAudioDspPrefs();
                this.setActivityTitle(2131230826);
                break;
            }
            case 3: {
                this.loadUiPrefs();
                this.setActivityTitle(2131231685);
                break;
            }
            case 4: {
                this.addPreferencesFromResource(2131099652);
                this.setActivityTitle(2131231041);
                break;
            }
            case 5: {
                this.loadNowPlayingPrefs();
                this.setActivityTitle(2131231113);
                break;
            }
            case 6: {
                this.addPreferencesFromResource(2131099655);
                this.setActivityTitle(2131231555);
                break;
            }
            case 7: {
                this.addPreferencesFromResource(2131099654);
                this.setActivityTitle(2131231147);
                break;
            }
            case 8: {
                this.addPreferencesFromResource(2131099657);
                this.setActivityTitle(2131231604);
                break;
            }
            case 9: {
                this.loadAboutPrefs();
                this.setActivityTitle(2131230787);
            }
        }
        // Only constructed here; binding waits for onStart, so it follows the visible lifetime.
        this.serviceBinder = new MusicServiceBinder(this.getActivity().getApplicationContext());
        Preferences.registerListener(this.getActivity(), this.prefsListener);
        // The stored orientation string is parsed to an int, defaulting to "2", and passed to
        // setRequestedOrientation.
        int lockValue = Preferences.getStringAsInt(this.getActivity(), "ui_lock_orientation", "2");
        // a stored value of 4 is applied as 2 on this screen
        if (lockValue == 4) {
            lockValue = 2;
        }
        this.getActivity().setRequestedOrientation(lockValue);
    }

    /**
     * The listener is unregistered before the field is cleared, since unregistering needs the same
     * instance that was registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Preferences.unregisterListener(this.getActivity(), this.prefsListener);
        this.prefsListener = null;
        this.serviceBinder = null;
    }

    /**
     * Pairs with the unbind in onStop, so the service is held only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.serviceBinder.bind();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.serviceBinder.unbind();
    }
}
