/*
 * Runs the main screen end to end inside MainHost, which starts the activity together with the
 * music service. The tests cover the first-start dialogs, files and folders viewed from other
 * apps, drawer and NavigateEvent navigation, the sliding now-playing panel, the mini controller,
 * key handling, menus, exit and restart, and the view-pager layout. A Commands subscriber on the
 * default EventBus records every CommandEvent code, so button and key tests check codes rather
 * than playback. Sticky events are cleared before and after each test, because the bus is shared
 * across the process. startAgain skips the welcome and what's-new paths for the tests that don't
 * check them.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import prirelor.gmmp.MainHost;
import prirelor.gmmp.R;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.ExitEvent;
import prirelor.gmmp.events.MessageEvent;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.fragments.ArtistsTabFragment;
import prirelor.gmmp.fragments.LibraryFragment;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Commands commands = new Commands();
    private MainHost host;
    private MainActivity activity;

    /** Records the command codes posted for the player. */
    public static class Commands {
        /**
         * Codes are appended in posting order, so tests clear the list and then compare by index.
         */
        public final List<Integer> codes = new ArrayList<Integer>();

        /**
         * EventBus finds this subscriber method by its onEvent name and CommandEvent parameter,
         * and calls it on the posting thread.
         */
        public void onEvent(CommandEvent event) {
            codes.add(event.getCommand());
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        ThemeManager.getInstance().reset();
        // Registration happens before any activity starts, so commands posted during startup are
        // recorded too. Tests therefore clear the list before the part they check.
        EventBus.getDefault().register(commands);
    }

    @After
    public void tearDown() {
        // host stays null when a test fails before start() runs.
        if (host != null) {
            host.stop();
        }
        EventBus.getDefault().unregister(commands);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void start(Intent intent) throws Exception {
        host = MainHost.start(intent);
        // host.activity is a controller, and get() yields the MainActivity it built from the given
        // intent.
        activity = (MainActivity) host.activity.get();
    }

    /** A later start: the trial welcome was seen and the stored version is the given one. */
    private void startAgain(int storedVersion) throws Exception {
        // Marking the welcome as seen skips the trial dialog. Storing 149, the value a first start
        // writes, leaves what's new closed, while an older value such as 140 opens it.
        Preferences.putBoolean(app, "trial_welcome_shown", true);
        Preferences.putInt(app, "whats_new_version", storedVersion);
        start(MainHost.launcherIntent());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        // Returns the most recently shown dialog, so after a press the next dialog in a chain is
        // read.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void press(int button) {
        // Runs posted work after the click, so any dialog opened in response is shown before the
        // next read.
        dialog().getButton(button).performClick();
        idle();
    }

    /** The panel slides over frames the host does not draw: time passes and it scrolls on. */
    private static void settle(View panel) {
        // Sixty steps of 16 ms advance the clock by 960 ms. computeScroll is called each step so
        // the panel's scroller moves as it would on drawn frames.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void firstStartOpensTheDrawerLayoutWithTheTrialWelcomeAndBuyOpensTheStore() throws Exception {
        start(MainHost.launcherIntent());

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals("Library", title());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.drawer_list_container);
        // The drawer rows are checked by position. Exit is row 9, and the two rows between Effects
        // and Exit are not checked.
        String[] labels = {"Queue", "Library", "Folders", "Playlists", "Genres", "Search", "Effects"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) rows.getChildAt(i).findViewById(R.id.drawer_item_text_view)).getText().toString());
        }
        assertEquals("Exit", ((TextView) rows.getChildAt(9).findViewById(R.id.drawer_item_text_view)).getText().toString());

        assertEquals(app.getString(R.string.trial_welcome), dialogMessage());
        assertEquals("Buy", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(Preferences.getBoolean(app, "trial_welcome_shown", false));
        // A first start records 149 as the what's-new version, the same value startAgain(149) uses
        // to skip what's new.
        assertEquals(149, Preferences.getInt(app, "whats_new_version", 0));
        // every settings screen's defaults, the last file's too
        assertTrue(Preferences.get(app).contains("ui_tablet_split_mode"));

        press(AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The Buy button opens the app's store listing through a view intent.
        assertEquals("http://play.google.com/store/apps/details?id=prirelor.gmmp", store.getDataString());
    }

    @Test
    public void okOnTheTrialWelcomeLeadsToTheScanPromptWhoseNoIsRemembered() throws Exception {
        start(MainHost.launcherIntent());
        // OK on the welcome leads straight to the scan prompt, which is read again as the latest
        // dialog.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.scan_files_dialog_message), dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        // scanner_initial_scan is set on No as well, so the answer is remembered, and No starts no
        // service.
        assertTrue(Preferences.getBoolean(app, "scanner_initial_scan", false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laterStartAsksForTheFirstScanUntilYesStartsIt() throws Exception {
        startAgain(149);

        // Without the welcome, the scan prompt is the first dialog. Yes both records the answer
        // and starts the scan service.
        assertEquals(app.getString(R.string.scan_files_dialog_message), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Preferences.getBoolean(app, "scanner_initial_scan", false));
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals("prirelor.gmmp.filescanservice.scan", scan.getAction());
    }

    @Test
    public void olderStoredVersionOpensWhatsNew() throws Exception {
        startAgain(140);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhatsNewActivity.class.getName(), started.getComponent().getClassName());
        // Opening what's new also raises the stored version from 140 to 149.
        assertEquals(149, Preferences.getInt(app, "whats_new_version", 0));
    }

    @Test
    public void viewedFileIsPlayedOnceAndNotAgainOnRecreation() throws Exception {
        File song = new File(app.getFilesDir(), "viewed.mp3");
        song.createNewFile();
        start(MainHost.viewIntent(song, "audio/*"));

        // The canonical file is compared because the service holds the viewed file's canonical
        // path.
        assertEquals(song.getCanonicalFile(), host.service.get().getExternalPlayedFile());

        // The played file is cleared, the activity is recreated and service starts are delivered
        // again. If the view intent were handled a second time the file would be set again, but it
        // stays null.
        host.service.get().setExternalPlayedFile(null);
        host.activity.recreate();
        host.deliverServiceStarts();
        assertNull(host.service.get().getExternalPlayedFile());
    }

    @Test
    public void folderViewedFromAnotherAppIsPlayed() throws Exception {
        File folder = new File(app.getFilesDir(), "Folder");
        folder.mkdirs();
        new File(folder, "a.mp3").createNewFile();
        start(MainHost.viewIntent(folder, "inode/directory"));

        assertEquals(folder.getCanonicalFile(), host.service.get().getExternalPlayedFile());
        CountDownLatch played = new CountDownLatch(1);
        // Waits up to 5 seconds for a runnable posted to the service. After that, the playlist's
        // current entry is the folder's only file.
        host.service.get().postRunnable(played::countDown);
        assertTrue(played.await(5, TimeUnit.SECONDS));
        assertEquals(new File(folder, "a.mp3").getPath(), host.service.get().getPlaylist().getCurrent().toString());
    }

    @Test
    public void drawerAndNavigationEventsSwitchViews() throws Exception {
        startAgain(149);

        View queueRow = ((ViewGroup) activity.findViewById(R.id.drawer_list_container)).getChildAt(0);
        // A click on the first drawer row switches to Queue. Its fragment is found by its
        // class-name tag.
        queueRow.performClick();
        idle();
        assertEquals("Queue", title());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag("prirelor.gmmp.fragments.QueueFragment").isVisible());

        NavigateEvent genres = new NavigateEvent(7);
        // The activity takes a sticky NavigateEvent and removes it after switching. In this drawer
        // layout, code 7 gives Genres and code 9 gives Effects.
        EventBus.getDefault().postSticky(genres);
        idle();
        assertEquals("Genres", title());
        assertNull(EventBus.getDefault().getStickyEvent(NavigateEvent.class));
        EventBus.getDefault().postSticky(new NavigateEvent(9));
        idle();
        assertEquals("Effects", title());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag("prirelor.gmmp.fragments.EffectsFragment").isVisible());

        // The browser's target is left for the browser, which opens and takes it with its extras.
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("track_uri", app.getFilesDir().getAbsolutePath() + "/a.mp3");
        // Code 4 switches the title to Folders, and the event is gone from the sticky store once
        // taken.
        EventBus.getDefault().postSticky(new NavigateEvent(4, extras));
        idle();
        assertEquals("Folders", title());
        assertNull(EventBus.getDefault().getStickyEvent(NavigateEvent.class));
    }

    private void openNowPlaying() {
        // Code 0 slides the now-playing panel open, and settle runs the slide to its end.
        EventBus.getDefault().postSticky(new NavigateEvent(0));
        settle(activity.findViewById(R.id.sliding_layout));
    }

    /** Opens the now-playing panel and picks the choice of its Go-to item. */
    private void goTo(int choice) {
        openNowPlaying();
        RoboMenu menu = new RoboMenu(activity);
        // Preparing a fake RoboMenu fills in the now-playing items, so the Go-to item can be found
        // and selected.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.nowPlayingNavigate));
        // The dialog choice index selects the target: 0 opens the artists tab of the library and 2
        // opens the song's folder in Folders, as the test below checks.
        shadowOf(dialog()).clickOnItem(choice);
        settle(activity.findViewById(R.id.sliding_layout));
    }

    @Test
    public void nowPlayingGoToOpensTheArtistsTabOrTheSongsFolderAndALongPressTheQueue() throws Exception {
        Preferences.putString(app, "ui_starting_view", "0");
        // The long-press jump preference is what the touch at the end of the test relies on to
        // reach the queue.
        Preferences.putBoolean(app, "np_long_press_jump_to_playing", true);
        startAgain(149);
        File song = new File(app.getFilesDir(), "Album/a.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        // The song is posted as the one playing, so Go-to has an artist and a folder. The file
        // exists so that the browser can open its Album folder.
        SongChangedEvent.post(new LibraryTrack(1, Uri.parse(song.getPath()), "A", "B", "Pop", 1, 2001, 200, null));

        goTo(0);
        assertEquals("Library", title());
        LibraryFragment library = (LibraryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LibraryFragment.class.getName());
        assertTrue(library.getCurrentFragment() instanceof ArtistsTabFragment);

        goTo(2);
        assertEquals("Folders", title());
        TextView location = (TextView) activity.findViewById(R.id.browser_location);
        // The browser updates its location asynchronously, so the loop polls up to 100 times, 20
        // ms apart.
        for (int i = 0; i < 100 && !location.getText().toString().endsWith("Album"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(location.getText().toString().endsWith("Album"));

        openNowPlaying();
        // Only a down event is sent. Advancing the looper 2 seconds with no up event lets the long
        // press fire, which opens the queue.
        activity.findViewById(R.id.m_MetadataRoot).dispatchTouchEvent(MotionEvent.obtain(0,
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("Queue", title());
    }

    @Test
    public void nowPlayingPanelOpensAndBackReturnsToTheViewItCovered() throws Exception {
        startAgain(149);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);

        EventBus.getDefault().postSticky(new NavigateEvent(0));
        settle(panel);
        // The expanded panel shows the now-playing title and tool panel. Back then collapses it
        // and restores the covered view's title and the mini controller.
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        assertEquals("Now playing", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_panel).getVisibility());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        assertEquals("Library", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mini_controller).getVisibility());
    }

    @Test
    public void miniControllerShowsTheTrackAndSendsPlayNextPrevious() throws Exception {
        startAgain(149);

        SongChangedEvent.post(new LibraryTrack(1, Uri.parse("/music/a.mp3"), "Track A", "Artist B", "Pop", 1, 2001, 200, null));
        TextView track = (TextView) activity.findViewById(R.id.mini_controller_track_info);
        // The mini controller fills in asynchronously, so the loop polls until the track title
        // arrives.
        for (int i = 0; i < 100 && !"Track A".contentEquals(track.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Track A", track.getText().toString());
        assertEquals("Artist B", ((TextView) activity.findViewById(R.id.mini_controller_info)).getText().toString());

        // The list is cleared so startup commands don't shift the indexes. Play, next and previous
        // then post 3, 4 and 5 in that order.
        commands.codes.clear();
        click(R.id.mini_controller_play);
        click(R.id.mini_controller_next);
        click(R.id.mini_controller_previous);
        assertEquals(3, (int) commands.codes.get(0));
        assertEquals(4, (int) commands.codes.get(1));
        assertEquals(5, (int) commands.codes.get(2));
    }

    @Test
    public void doubleBackExitsAndStopsTheService() throws Exception {
        Preferences.putBoolean(app, "gen_double_back_exit", true);
        Preferences.putBoolean(app, "gen_shutdown_on_back", true);
        startAgain(149);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With double-back exit, the first back is consumed with a toast and the activity stays.
        // The second back finishes it and posts code 1000, and with shutdown on back it also stops
        // MusicService.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertTrue(commands.codes.contains(1000));
        assertEquals("prirelor.gmmp.core.MusicService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void volumeKeysSkipWhilePlayingWithTheOverrideElseSetTheVolume() throws Exception {
        // Both overrides are on, yet while not playing the volume key still changes the volume,
        // from 5 to 4.
        Preferences.putBoolean(app, "gen_button_override_volume", true);
        Preferences.putBoolean(app, "gen_button_override_power", true);
        startAgain(149);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // This test uses state 2 for playing. Volume up then posts 4 and power posts 3, and the
        // volume stays at 4.
        EventBus.getDefault().postSticky(new PlayStateEvent(2));
        idle();
        commands.codes.clear();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
        assertEquals(4, (int) commands.codes.get(0));
        assertEquals(3, (int) commands.codes.get(1));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void menuExitCloses() throws Exception {
        startAgain(149);
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.main_settings));

        // Settings is selected with a bare RoboMenuItem, so the handler decides by item id alone.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.main_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuHelpOpensTheHelpScreen() throws Exception {
        startAgain(149);
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.main_help)));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nowPlayingMenuExitCloses() throws Exception {
        // With this actions preference set, the test expects the exit item to be visible in the
        // now-playing menu.
        Preferences.putString(app, "np_menu_actions2", "15");
        startAgain(149);
        EventBus.getDefault().postSticky(new NavigateEvent(0));
        settle(activity.findViewById(R.id.sliding_layout));
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nowPlayingExit).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.nowPlayingExit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitEventRestartsTheAppShortlyAfter() throws Exception {
        startAgain(149);

        // ExitEvent finishes the activity. After the controller is destroyed, an alarm holds a
        // pending intent that relaunches MainActivity.
        EventBus.getDefault().post(new ExitEvent());
        assertTrue(activity.isFinishing());
        host.activity.pause().stop().destroy();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through its shadow to read the intent it saved.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void invalidCopyMessageClosesTheApp() throws Exception {
        startAgain(149);

        // With message code 11 the activity shows the invalid-copy dialog, and OK on it finishes
        // the activity.
        EventBus.getDefault().post(new MessageEvent(11));
        idle();
        assertEquals(app.getString(R.string.invalid_copy_dialog), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewPagerLayoutShowsTabsAndItsSplitModeSetsNowPlayingBeside() throws Exception {
        // The Dark View Pager template replaces the drawer with a ViewPager of 8 pages. In this
        // layout, NavigateEvent 6 selects Playlists.
        Preferences.putString(app, "ui_theme_template", "Dark View Pager");
        startAgain(149);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals("Library", title());
        EventBus.getDefault().postSticky(new NavigateEvent(6));
        idle();
        assertEquals("Playlists", title());

        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Split mode stores its preference and finishes the activity. The next start then builds
        // the split layout.
        activity.onOptionsItemSelected(menu.findItem(R.id.main_split_mode));
        assertTrue(Preferences.getBoolean(app, "ui_tablet_split_mode", false));
        assertTrue(activity.isFinishing());

        host.stop();
        start(MainHost.launcherIntent());
        // After the restart the pager has 7 pages, and now playing shows in the split_now_playing
        // pane beside it.
        assertEquals(7, ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.split_now_playing).isVisible());
    }
}
