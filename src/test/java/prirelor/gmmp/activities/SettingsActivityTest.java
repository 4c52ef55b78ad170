/*
 * Drives the settings screen under Robolectric and checks what each action leaves behind: started
 * intents, dialogs, toasts and stored preferences. Each test starts SettingsActivity through an
 * ActivityController and opens a PrefsFragment by tapping rows of the root list. It then clicks
 * preferences through the screen's root adapter, the way the real list delivers taps. The shared
 * fields hold the application, its default SharedPreferences, the activity with its controller,
 * and a created MusicService whose binder is registered for bindService. setUp runs before any
 * start(), tearDown releases that service, and the main looper is idled after each tap so posted
 * transactions and dialogs settle before assertions.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.MainHost;
import prirelor.gmmp.R;
import prirelor.gmmp.audio.PresetStore;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.art.AlbumArtDownloadService;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.events.ExitEvent;
import prirelor.gmmp.fragments.GeneralPrefsFragment;
import prirelor.gmmp.fragments.PrefsFragment;
import prirelor.gmmp.fragments.RenameViewFragment;
import prirelor.gmmp.fragments.TemplatePreviewFragment;
import prirelor.gmmp.fragments.ViewOrderFragment;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ThemeSettings;
import prirelor.gmmp.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept beside the activity so a test can drive lifecycle steps itself, as the exit-event test
     * does with pause, stop and start.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * Held so tearDown can release the same service instance that setUp registered for binding.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The theme manager is a singleton, so a theme switched in one test would otherwise carry
        // into the next; the template test later relies on isDarkTheme being true once the preview
        // closes.
        ThemeManager.getInstance().reset();
        // the playback service the screens bind to, as it runs under the main screen
        service = Robolectric.buildService(MusicService.class).create();
        // Registers the created service's binder for its component, so any bindService call for
        // MusicService from the screens connects to this instance instead of getting no
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        PlayingServiceTestBase.release(service);
    }

    /** As the main menu's Settings item starts it. */
    private void start() {
        // An intent with no extras, so the activity shows its root list, which
        // rootOpensEachScreenAndBackReturns expects to be a GeneralPrefsFragment.
        start(new Intent(app, SettingsActivity.class));
    }

    private void start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible in turn, so the root
        // fragment's view exists when this returns.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
    }

    private Fragment current() {
        // Whatever fragment currently fills the content frame; after a row tap this is the pushed
        // PrefsFragment only once the looper has been idled.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_content_frame);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the root list's row that opens screen type. */
    private PrefsFragment open(int type) {
        // The root fragment's view is the ListView itself, which is why the cast holds.
        ListView rows = (ListView) current().getView();
        String title = null;
        // Every row is checked against the requested type, and the matching row's item supplies
        // the title that the activity is expected to show afterwards.
        for (int i = 0; i < rows.getCount(); ++i) {
            if (screenOfRow(i) == type) {
                title = (String) rows.getItemAtPosition(i);
                rows.performItemClick(null, i, i);
            }
        }
        // The row click posts its fragment transaction; without idling, current() would still
        // return the root list and the cast below would fail.
        idle();
        PrefsFragment fragment = (PrefsFragment) current();
        // For example, open(0) matches row 8, since screenOfRow(8) is 0, and the activity title
        // must equal that row's text, which scannerActionsSendTheScanServiceIntents sees as
        // "Library scanner".
        assertEquals(title, activity.getTitle().toString());
        return fragment;
    }

    private static int screenOfRow(int row) {
        // Maps a root-list position to the screen type it opens: row 0 opens type 1, row 7 type 2,
        // row 8 type 0 and row 9 type 9. Any position past 9 throws, so the loop in open relies on
        // the list having at most ten rows.
        return new int[]{1, 3, 5, 4, 6, 7, 8, 2, 0, 9}[row];
    }

    /** Taps a preference in its screen's list, as the list does. */
    private void click(PrefsFragment fragment, String key) {
        click(fragment.getPreferenceScreen(), fragment.getListView(), fragment.findPreference(key));
    }

    private void click(PreferenceScreen screen, ListView list, Preference pref) {
        // The root adapter flattens categories into one list, so position i here is the same row
        // the ListView shows. Calling onItemClick on the screen runs the same path as a real tap,
        // including the fragment's tree-click handling and any intent on the preference.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // Compared by identity, because the adapter returns the very Preference objects held
            // by the screen.
            if (adapter.getItem(i) == pref) {
                screen.onItemClick(list, null, i, i);
                // Dialogs, started services and fragment work triggered by the click are posted,
                // so the looper is drained before the caller asserts.
                idle();
                return;
            }
        }
        // Reached when the preference exists but is not among the adapter's rows, so the test
        // names the key that could not be tapped.
        fail(pref.getKey() + " not listed");
    }

    /** The next service started, past the playback service's own start. */
    private Intent nextService() {
        // Each call consumes one entry from the application's queue of started services. Entries
        // for MusicService are skipped, and null comes back once the queue is empty, which the
        // scanner test uses to show that a cancelled dialog started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && MusicService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private AlertDialog latestAlert() {
        // The most recently created alert, so callers must read it right after the click that
        // opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void press(AlertDialog dialog, int which) {
        // getButton only yields the button once the dialog is shown, which the click helpers
        // ensure; idling lets the button's listener finish its posted work.
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void rootOpensEachScreenAndBackReturns() {
        start();
        assertTrue(current() instanceof GeneralPrefsFragment);
        assertEquals("Settings", activity.getTitle().toString());
        // keys[type] names one preference expected on screen type, so finding it proves that the
        // right settings file was loaded for each "settings" argument.
        String[] keys = {"scanner_start_scan", "gen_email_database", "audio_dsp_bands", "ui_theme_template",
            "lib_song_onselect", "np_metadata_slot1_screen", "queue_show_summary_bar", "playlist_encoding",
            "search_open_keyboard", "prefs_about"};
        // Ten screen types, 0 through 9; each round returns to the root before opening the next,
        // so every open starts from the root list.
        for (int type = 0; type < 10; ++type) {
            PrefsFragment fragment = open(type);
            assertEquals(type, fragment.getArguments().getInt("settings"));
            assertNotNull(keys[type], fragment.findPreference(keys[type]));
            // A root tap adds exactly one back-stack entry, which is why onBackPressed pops back
            // to the root instead of finishing the activity.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            activity.onBackPressed();
            idle();
            assertTrue(current() instanceof GeneralPrefsFragment);
        }
    }

    @Test
    public void deepLinkOpensTheScreenWithoutBackStack() {
        Intent intent = new Intent(app, SettingsActivity.class);
        Bundle args = new Bundle();
        args.putInt("settings", 9);
        // These two extras name the fragment class and its arguments, so the activity shows that
        // screen directly; "settings" 9 is the About screen.
        intent.putExtra(":android:show_fragment", PrefsFragment.class.getName());
        intent.putExtra(":android:show_fragment_args", args);
        start(intent);

        PrefsFragment about = (PrefsFragment) current();
        assertEquals("About", activity.getTitle().toString());
        // Opened straight from the intent, the screen has no back-stack entry, so Back leaves the
        // activity rather than returning to a root list.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // the licence stand-in refuses: the unlocker offers the full version
        assertEquals("Get the full version", about.findPreference("prefs_about_unlocker").getTitle().toString());
    }

    @Test
    public void scannerActionsSendTheScanServiceIntents() {
        start();
        PrefsFragment scanner = open(0);
        assertEquals("Library scanner", activity.getTitle().toString());

        click(scanner, "scanner_start_scan");
        // nextService skips the playback service's start, so this is the first intent sent by the
        // tapped action.
        assertEquals("prirelor.gmmp.filescanservice.scan", nextService().getAction());
        click(scanner, "scanner_clean_db");
        Intent dead = nextService();
        assertEquals("prirelor.gmmp.filescanservice.delete_dead", dead.getAction());
        assertEquals(FileScanService.class.getName(), dead.getComponent().getClassName());

        // deleting the library asks first; cancel sends nothing, yes sends delete_all
        click(scanner, "scanner_delete");
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling sent nothing, and the queue was drained by the two reads above, so the next
        // read finds no service at all.
        assertNull(nextService());
        click(scanner, "scanner_delete");
        AlertDialog confirm = latestAlert();
        // Only the start of the message is fixed, so the rest of the dialog text can change
        // without breaking this check.
        assertTrue(message(confirm).startsWith("Delete the whole library"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("prirelor.gmmp.filescanservice.delete_all", nextService().getAction());

        // the folder pickers of the browser's FragmentHolderActivity
        click(scanner, "scan_edit_ignore_paths");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Both folder pickers open FragmentHolderActivity and tell it, through "pref", which
        // preference receives the chosen folders.
        assertEquals(FragmentHolderActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("FolderSelectFragment", picker.getStringExtra("fragment_type"));
        assertEquals("file_ignore_folders", picker.getStringExtra("pref"));
        assertEquals("", picker.getStringExtra("pref_default"));
        click(scanner, "scan_edit_scan_paths");
        assertEquals("file_scan_folders_string", shadowOf(activity).getNextStartedActivity().getStringExtra("pref"));
    }

    @Test
    public void databaseStatsCountTheLibrary() {
        // Every counted table is emptied first so rows from other tests cannot change the totals;
        // two artists and one track are then inserted, and the dialog must read Tracks 1, Artists
        // 2 and 0 for the rest.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        db.delete("tracks", null, null);
        db.delete("artists", null, null);
        db.delete("albums", null, null);
        db.delete("genres", null, null);
        db.delete("albumartist_albums", null, null);
        for (String artist : new String[]{"A", "B"}) {
            ContentValues values = new ContentValues();
            values.put("artist", artist);
            db.insert("artists", null, values);
        }
        ContentValues track = new ContentValues();
        track.put("track_name", "T");
        db.insert("tracks", null, track);
        // the main screen sets the music source before the menu leads here
        DataManager.getInstance().setMusicSource(new ContextMusicSource(app));
        start();

        click(open(0), "scanner_db_stats");
        AlertDialog stats = latestAlert();
        // One "Label: count" line per table, joined by newlines, in this fixed order.
        assertEquals("Tracks: 1\nArtists: 2\nAlbum artists: 0\nAlbums: 0\nGenres: 0", message(stats));
        press(stats, DialogInterface.BUTTON_POSITIVE);
        // The positive button only closes the dialog; it starts nothing else.
        assertFalse(stats.isShowing());
    }

    @Test
    public void generalScreenKeepsBackupsLockedAndRunsTheRest() {
        start();
        PrefsFragment general = open(1);
        // Each of the four backup and restore entries must be disabled with its summary, and
        // calling onPreferenceTreeClick directly must still return false.
        for (String key : new String[]{"gen_backup_settings", "gen_restore_settings", "gen_backup_stats", "gen_restore_stats"}) {
            Preference pref = general.findPreference(key);
            assertFalse(key, pref.isEnabled());
            assertEquals("Needs the full version", pref.getSummary().toString());
            // even a click that reaches the fragment is refused
            assertFalse(general.onPreferenceTreeClick(general.getPreferenceScreen(), pref));
        }
        // The refused clicks opened no dialog of any kind.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        click(general, "gen_albumart_download_service");
        assertEquals(AlbumArtDownloadService.class.getName(), nextService().getComponent().getClassName());

        click(general, "gen_email_database");
        // The confirmation's positive button starts a chooser whose wrapped intent is ACTION_SEND,
        // with the database file attached as EXTRA_STREAM.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("library.db"));

        click(general, "market_link_simple_lastfm");
        // The market entry starts a view intent whose data is the store address for that app.
        assertEquals("market://details?id=com.example.aslfms", shadowOf(activity).getNextStartedActivity().getDataString());

        // the system lock screen choice tells when it applies
        Preference lockscreen = general.findPreference("gen_ics_disable_lockscreen2");
        // The change listener is invoked directly with true, as a checkbox toggle would; it must
        // accept the value and show the alert explaining when the change takes effect.
        assertTrue(lockscreen.getOnPreferenceChangeListener().onPreferenceChange(lockscreen, true));
        assertTrue(message(latestAlert()).startsWith("The change applies from the next time"));
        click(general, "gen_lockscreen_player");
        // A plain checkbox tap flips the stored value from its false fallback to true.
        assertTrue(prefs.getBoolean("gen_lockscreen_player", false));

        // bound summaries: the list entry of the stored or default value
        assertEquals("Play/pause", general.findPreference("gen_headset_singlebutton_single_click_action").getSummary().toString());
        // Both summaries come from the list entries of the stored values, so they track the
        // defaults checked in settingsFilesHoldTheDefaultsTheCodeAssumes.
        assertEquals("Stop", general.findPreference("gen_headset_mediabutton_stop_action").getSummary().toString());
    }

    @Test
    public void headsetResumeFollowsThePauseChoice() {
        start();
        PrefsFragment general = open(1);
        // With the default pause choice "0,1,2", the resume option starts out enabled.
        assertTrue(general.findPreference("gen_headset_plug_pauseplay_resume3").isEnabled());
        // Writing a pause choice with no entries is picked up by the open fragment at once, and
        // the dependent resume option turns disabled without reopening the screen.
        prefs.edit().putString("gen_headset_plug_pauseplay3", "").commit();
        assertFalse(general.findPreference("gen_headset_plug_pauseplay_resume3").isEnabled());
    }

    @Test
    public void audioScreenSummariesRulesAndNestedToolbar() {
        start();
        PrefsFragment audio = open(2);
        // Millisecond summaries read as a leading space, the value, then "ms"; 500 is the default
        // release time.
        assertEquals(" 500 ms", audio.findPreference("audio_dsp_limiter_release").getSummary().toString());
        assertEquals("Bookmark tracks longer than 20 minutes", audio.findPreference("bookmarks_auto_long_tracks_length").getSummary().toString());
        // Values are written straight to SharedPreferences, and the open screen rebuilds both
        // summaries from its preference listener.
        prefs.edit().putInt("bookmarks_auto_long_tracks_length", 45).putInt("audio_dsp_limiter_attack", 10).commit();
        assertEquals("Bookmark tracks longer than 45 minutes", audio.findPreference("bookmarks_auto_long_tracks_length").getSummary().toString());
        assertEquals(" 10 ms", audio.findPreference("audio_dsp_limiter_attack").getSummary().toString());

        Preference quality = audio.findPreference("audio_dsp_quality");
        // Choosing quality "2" is accepted, and the only feedback is a toast saying that it
        // applies from the next track.
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "2"));
        assertEquals("The equalizer quality applies from the next track.", ShadowToast.getTextOfLatestToast());

        // turning the app's equalizer off disables its options at once
        prefs.edit().putBoolean("audio_dsp_use_gmmp_eq", false).commit();
        assertFalse(audio.findPreference("audio_dsp_bands").isEnabled());
        assertFalse(audio.findPreference("audio_dsp_limiter_screen").isEnabled());
        prefs.edit().putBoolean("audio_dsp_use_gmmp_eq", true).commit();
        // Turning the equalizer back on re-enables its options, quality among them.
        assertTrue(audio.findPreference("audio_dsp_quality").isEnabled());

        // the bundled presets are written again through the bound service's equalizer
        click(audio, "audio_dsp_restore_presets");
        // The restore runs only after the confirmation's positive button, and a toast reports it.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Equalizer presets restored", ShadowToast.getTextOfLatestToast());

        click(audio, "bookmarks_folders");
        // The bookmark folder picker uses the same holder intent as the scanner's, keyed by its
        // own preference.
        assertEquals("bookmarks_folders", shadowOf(activity).getNextStartedActivity().getStringExtra("pref"));

        // a nested screen opens in a dialog that gets the toolbar with its title
        click(audio, "audio_dsp_limiter_screen");
        // The nested screen shows as a dialog held by its PreferenceScreen, so the dialog is read
        // from there.
        Dialog limiter = ((PreferenceScreen) audio.findPreference("audio_dsp_limiter_screen")).getDialog();
        assertTrue(limiter.isShowing());
        // The decor view's first child is the container that was added, and its first child is a
        // Toolbar carrying the nested screen's title.
        ViewGroup container = (ViewGroup) ((ViewGroup) limiter.getWindow().getDecorView()).getChildAt(0);
        assertEquals("Limiter", ((Toolbar) container.getChildAt(0)).getTitle().toString());
    }

    @Test
    public void uiScreenViewOrderAndRename() {
        start();
        PrefsFragment ui = open(3);
        click(ui, "prefs_ui_view_order");
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals("ViewOrderFragment", order.getStringExtra("fragment_type"));
        // The holder is asked to show an Up arrow, so it returns to settings from its action bar.
        assertTrue(order.getBooleanExtra("home_as_up", false));
        click(ui, "prefs_ui_rename_views");
        assertEquals("RenameViewFragment", shadowOf(activity).getNextStartedActivity().getStringExtra("fragment_type"));

        // the fragments as the holder shows them: a tap moves a tab up; a new name is stored
        ListView tabs = (ListView) show(new ViewOrderFragment()).getView();
        assertEquals("Playlists", ((TextView) tabs.getAdapter().getView(2, null, tabs)).getText().toString());
        tabs.performItemClick(null, 2, 2);
        assertEquals("0,2,1,3", prefs.getString("ui_material_library_view_order", null));

        ListView views = (ListView) show(new RenameViewFragment()).getView();
        // Tapping row 0 opens a rename dialog whose view is an EditText; the typed name is stored
        // under ui_quicknav_name_-1.
        views.performItemClick(null, 0, 0);
        AlertDialog rename = latestAlert();
        ((EditText) shadowOf(rename).getView()).setText("Player");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Player", prefs.getString("ui_quicknav_name_-1", null));
        views.performItemClick(null, 0, 0);
        rename = latestAlert();
        ((EditText) shadowOf(rename).getView()).setText(" ");
        // A blank name removes the stored key instead of saving it, and the row falls back to its
        // default label, "Now playing".
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("ui_quicknav_name_-1"));
        assertEquals("Now playing", views.getItemAtPosition(0));
    }

    private Fragment show(Fragment fragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // commitNow runs the replacement at once, so the fragment's view exists when the caller
        // reads it.
        fm.beginTransaction().replace(R.id.settings_content_frame, fragment).commitNow();
        return fragment;
    }

    @Test
    public void themeTemplatePreviewAndApplyCloseTheSettings() throws Exception {
        start();
        PrefsFragment ui = open(3);
        click(ui, "ui_theme_template");
        Intent template = shadowOf(activity).getNextStartedActivity();
        assertEquals("TemplatePreviewFragment", template.getStringExtra("fragment_type"));

        // the picker in its holder: a tap previews, Apply stores and answers OK
        TemplatePreviewFragment picker = (TemplatePreviewFragment) show(new TemplatePreviewFragment());
        ViewGroup layout = (ViewGroup) picker.getView();
        ListView templates = (ListView) layout.getChildAt(0);
        // Tapping template row 1 posts a sticky ThemeSettings event named "Light" and starts
        // ThemePreviewActivity.
        templates.performItemClick(null, 1, 1);
        assertEquals("Light", EventBus.getDefault().getStickyEvent(ThemeSettings.class).getName());
        Intent previewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemePreviewActivity.class.getName(), previewIntent.getComponent().getClassName());

        // the main screen framed in the preview, in the tapped template's colours, the frame's
        // labels faded; it takes no touches and closes on Back, leaving the stored template's colours
        MainHost host = MainHost.start(previewIntent);
        ThemePreviewActivity preview = (ThemePreviewActivity) host.activity.get();
        int light = app.getResources().getColor(R.color.theme_light_background);
        // The window background carries the tapped template's light background colour, not the
        // stored theme's.
        assertEquals(light, ((ColorDrawable) preview.getWindow().getDecorView().getBackground()).getColor());
        ViewGroup frame = (ViewGroup) preview.findViewById(R.id.theme_view);
        assertEquals(R.id.drawer_layout, frame.getChildAt(0).getId());
        // An alpha of 0x55 on the track name shows that the framed screen's labels are drawn
        // faded.
        assertEquals(0x55, Color.alpha(((TextView) preview.findViewById(R.id.trackname)).getCurrentTextColor()));
        // The drawer background is cleared before the touches; both touch events still return
        // true, and afterwards the drawer holds the light colour again.
        preview.findViewById(R.id.left_drawer).setBackgroundColor(0);
        assertTrue(preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(preview.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0)));
        assertEquals(light, ((ColorDrawable) preview.findViewById(R.id.left_drawer).getBackground()).getColor());
        // Back is handled by the preview and finishes it; once it stops, the theme manager reports
        // the dark theme, because the stored template never changed.
        assertTrue(preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(preview.isFinishing());
        host.stop();
        assertTrue(ThemeManager.getInstance().isDarkTheme());

        // The layout's second child is the Apply button: it stores "Light", sets RESULT_OK and
        // finishes the settings activity.
        layout.getChildAt(1).performClick();
        assertEquals("Light", prefs.getString("ui_theme_template", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templateResultFinishesTheSettingsAndRestartsTheMainScreen() throws Exception {
        start();
        PrefsFragment ui = open(3);
        // the main screen under the settings (started here: the screen's first opening stores its
        // defaults, ui_tablet_split_mode among them, which restarts it)
        MainHost main = MainHost.start(MainHost.launcherIntent());
        click(ui, "ui_theme_template");
        Intent template = shadowOf(activity).getNextStartedActivity();
        // A cancelled template result leaves settings open, while RESULT_OK finishes both the
        // settings and the main screen started above.
        shadowOf(activity).receiveResult(template, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        click(ui, "ui_theme_template");
        template = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(template, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertTrue(main.activity.get().isFinishing());
        main.stop();
    }

    @Test
    public void customBackgroundAsksForAnImage() {
        start();
        PrefsFragment ui = open(3);
        Preference background = ui.findPreference("np_background");
        // Value "2" selects a custom background, so the listener accepts it and starts an
        // ACTION_PICK for any image type.
        assertTrue(background.getOnPreferenceChangeListener().onPreferenceChange(background, "2"));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // a picked image that resolves to no file is stored as ""
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
        assertEquals("", prefs.getString("background_custom_image_filename", null));
    }

    @Test
    public void nowPlayingSlotSummariesFollowTheirType() {
        start();
        PrefsFragment np = open(5);
        // Slot 1's screen summary follows slot1_2's entry ("Title" for the default "1") and
        // changes to "Genre" when slot1_2 becomes "3"; the font size summary shows its number.
        assertEquals("Title", np.findPreference("np_metadata_slot1_screen").getSummary().toString());
        assertEquals("Title", np.findPreference("np_metadata_slot1_2").getSummary().toString());
        assertEquals("22", np.findPreference("np_metadata_slot1_font_size").getSummary().toString());
        prefs.edit().putString("np_metadata_slot1_2", "3").putString("np_metadata_custom2", "%a").commit();
        assertEquals("Genre", np.findPreference("np_metadata_slot1_screen").getSummary().toString());
        // The custom format summary shows the stored text exactly as written.
        assertEquals("%a", np.findPreference("np_metadata_custom2").getSummary().toString());
    }

    @Test
    public void aboutShowsLicencesChangelogAndText() {
        start();
        PrefsFragment about = open(9);
        PreferenceScreen licences = (PreferenceScreen) about.findPreference("about_licenses");
        click(about, "about_licenses");
        // The nested licence screen shows in a dialog, and its list is found by the platform's
        // list id so that a row can be tapped inside it.
        ListView list = (ListView) licences.getDialog().findViewById(android.R.id.list);
        click(licences, list, about.findPreference("about_license_eventbus"));
        assertInfo("EventBus", "EventBus\n\nUsed under the Apache License 2.0.\n");
        click(about, "prefs_changelog");
        // Only the changelog's title is checked; its text is passed as null, so the message is not
        // compared.
        assertInfo("Changelog", null);
        click(about, "prefs_about");
        assertInfo("About", "Games graphics and media: a music player for the files on this device.\n");
    }

    /**
     * Checks that the latest alert is showing, its title, and, unless text is null, its message;
     * then dismisses it so it is not still showing when the next info dialog opens.
     */
    private void assertInfo(String title, String text) {
        AlertDialog info = latestAlert();
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        if (text != null) {
            assertEquals(text, message(info));
        }
        info.dismiss();
    }

    @Test
    public void orientationComesFromTheLockSetting() {
        // Lock value "1" is applied as portrait when the screen opens.
        prefs.edit().putString("ui_lock_orientation", "1").commit();
        start();
        open(4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.onBackPressed();
        idle();
        // 4 (sensor) is applied as 2 here
        prefs.edit().putString("ui_lock_orientation", "4").commit();
        // The orientation is read again when another screen opens, so the new value takes effect
        // without restarting the activity.
        open(6);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void settingsFilesHoldTheDefaultsTheCodeAssumes() {
        // Loads the settings files' default values into the shared preferences. It then checks the
        // values that other tests rely on, such as 500 ms, 20 minutes, "0,1,2", orientation "2"
        // and slot value "1".
        Preferences.setDefaultValues(app, true);
        assertEquals(500, Preferences.getInt(app, "audio_dsp_limiter_release", -1));
        assertEquals(20, Preferences.getInt(app, "bookmarks_auto_long_tracks_length", -1));
        assertEquals("0,1,2", prefs.getString("gen_headset_plug_pauseplay3", null));
        assertEquals("10", prefs.getString("audio_dsp_bands", null));
        assertEquals("2", prefs.getString("ui_lock_orientation", null));
        assertEquals("1", prefs.getString("np_metadata_slot1_2", null));
        assertEquals("14", prefs.getString("np_metadata_slot6_font_size", null));
        assertTrue(prefs.getBoolean("audio_dsp_use_gmmp_eq", false));
        assertTrue(prefs.getBoolean("gen_lockscreen_player_fullscreen", false));
        assertTrue(prefs.getBoolean("gen_bluetooth_controls_enabled", false));
        assertEquals("1,2", prefs.getString("gen_shuffle_cancel_enqueue", null));
        // The theme template has no default, so the key stays absent until Apply stores one.
        assertFalse(prefs.contains("ui_theme_template"));
    }

    @Test
    public void exitEventClosesTheSettingsOnlyWhileStarted() {
        start();
        // While paused and stopped the activity ignores ExitEvent; once started again, the same
        // event finishes it.
        controller.pause().stop();
        EventBus.getDefault().post(new ExitEvent());
        assertFalse(activity.isFinishing());
        controller.start();
        EventBus.getDefault().post(new ExitEvent());
        assertTrue(activity.isFinishing());
    }
}
