/*
 * Hosts each library page in a bare activity that binds the real music service, over a library
 * that LibraryLoaderTest.fillLibrary fills with four short wav tracks. The tests drive the pages
 * through taps, back keys, row and header popup menus, multi-select and dialogs. Setup registers
 * media info for every track so the shadow media player can play it, and creates a bindable
 * service that tearDown releases. The idle helper keeps every step in step: it waits for the
 * service's own queue, drains the main looper and repeats until the page has no running loaders.
 * Assertions read row titles from the list adapter, the queue as file names, and the database
 * through LibraryFiles.rows.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirelor.gmmp.data.LibraryFiles.rows;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.BaseActivity;
import prirelor.gmmp.activities.ImageSelectorActivity;
import prirelor.gmmp.activities.SmartEditorActivity;
import prirelor.gmmp.activities.TagEditorActivity;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.smart.SmartRule;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LibraryLoaderTest;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

/**
 * The library pages as the main screen's drawer holds them (added to its content frame, the service
 * bound through the host), on a library the app's own scan filled; playback by the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /** Hands its pages the service connection, as the main screen does. */
    public static class Host extends BaseActivity implements PlaybackHost {
        /**
         * Created and bound on first request, so the test and its page share one binder for the
         * life of this activity.
         */
        MusicServiceBinder binder;

        @Override
        public MusicServiceBinder getServiceBinder() {
            if (binder == null) {
                binder = new MusicServiceBinder(getApplicationContext());
                binder.bind();
            }
            return binder;
        }
    }

    private Application context;
    /**
     * Rebuilt for each test; host stays null until a test calls host(...), which is why tearDown
     * checks it.
     */
    private ServiceController<MusicService> service;
    private ActivityController<Host> host;

    @Before
    public void setUp() throws Exception {
        ThemeManager.getInstance().reset();
        context = RuntimeEnvironment.getApplication();
        // Fills storage and the database with the test library; its track files A_one, A_two,
        // B_one and C_one get media info next.
        LibraryLoaderTest.fillLibrary(context);
        for (String name : new String[]{"A_one", "A_two", "B_one", "C_one"}) {
            // Each track gets a duration of 1000 ms and no preparation delay, so the shadow player
            // prepares it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music(name + ".wav").getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Built through the test base so pages bind to this instance; release in tearDown undoes
        // it.
        service = PlayingServiceTestBase.bindable(context);
    }

    @After
    public void tearDown() {
        if (host != null) {
            // The activity is finished before the service is released, the reverse of the setup
            // order.
            host.pause().stop().destroy();
        }
        PlayingServiceTestBase.release(service);
    }

    private static File music(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Music"), name);
    }

    /** Adds the page to the host's content frame, as the drawer adds its pages. */
    private <T extends Fragment> T host(T page) {
        host = Robolectric.buildActivity(Host.class).setup();
        // The binder is requested before the page is added, so the service connection already
        // exists when the page starts.
        host.get().getServiceBinder();
        // commitNow attaches the page at once under the tag "page", which idle uses to find it.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "page").commitNow();
        idle();
        return page;
    }

    /** Lets the service's queue, the page's loaders (worker threads) and the main looper finish. */
    private void idle() {
        // Overall cap of ten seconds; when it passes, idle returns anyway and the next assertion
        // reports whatever state was reached.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; ; ++i) {
            // The countdown is posted to the service's own handler, so once it runs, every task
            // queued there before it has run too; each wait is capped at two seconds.
            CountDownLatch latch = new CountDownLatch(1);
            service.get().postRunnable(latch::countDown);
            try {
                latch.await(2, java.util.concurrent.TimeUnit.SECONDS);
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = host.get().getSupportFragmentManager().findFragmentByTag("page");
            // A library page holds tabs, so the loaders checked are those of its current tab.
            if (page instanceof LibraryFragment) {
                page = ((LibraryFragment) page).getCurrentFragment();
            }
            boolean loading = page != null && page.getLoaderManager().hasRunningLoaders();
            // At least three rounds always run (i of 0, 1 and 2), since a loader may only start
            // after a looper task; after that the loop ends once nothing loads or the deadline
            // passes.
            if (i >= 2 && !loading || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    private static List<String> rowsOf(ListView list) {
        List<String> titles = new ArrayList<>();
        // Measuring and laying out the list fills its visible children, which menu() needs; the
        // titles themselves come from fresh adapter views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.library_row_title);
            // Song rows carry library_row_title, header rows HeaderTitle, and any other row the
            // platform text1 view.
            if (title == null) {
                title = row.findViewById(R.id.HeaderTitle);
            }
            titles.add((title != null ? title : (TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private void tap(Fragment page, int position) {
        ListView list = page.getView().findViewById(android.R.id.list);
        // Passes the adapter's real item id for the position, as a user tap would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    private void back(KeyHandler page) {
        // The page must report back as handled here; the genres test checks separately that the
        // top level returns false.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    /** Opens the popup menu of a row (its overflow button) and picks an item. */
    private void menu(LibraryTabFragment page, int position, int itemId) {
        ListView list = page.getListView();
        rowsOf(list);
        // The child index is the row position minus the first visible position, which is only
        // right once rowsOf has laid the list out.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.OverflowButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // A menu item hidden for this row fails the test here rather than being clicked.
        assertTrue(item.isVisible());
        // Calls the popup's listener directly with the item, as a tap on the item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The service's queue as file names, the current one marked with "*". */
    private List<String> queue() {
        AudioFormats playlist = service.get().getPlaylist();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i) {
            // Keeps only the file name and marks the current index with "*", so A_two playing
            // alone reads *A_two.wav.
            names.add((i == playlist.getCurrentIndex() ? "*" : "") + new File(playlist.get(i).toString()).getName());
        }
        return names;
    }

    @Test
    public void tabsFollowTheOrderAndStartSettingsAndNavigateEventsPickATab() {
        // With order 3,0,1,2 the tabs read albums, tracks, artists, playlists, and starting view 2
        // selects the third tab, artists.
        Preferences.putString(context, "ui_material_library_view_order", "3,0,1,2");
        Preferences.putString(context, "ui_starting_view", "2");
        LibraryFragment library = host(new LibraryFragment());
        LinearLayout tabs = (LinearLayout) library.m_TabStrip.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); ++i) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("ALBUMS", "TRACKS", "ARTISTS", "PLAYLISTS"), titles);
        assertEquals(2, library.m_ViewPager.getCurrentItem());
        assertTrue(library.getCurrentFragment() instanceof ArtistsTabFragment);

        // NavigateEvent(1) selects pager item 1, the tracks tab; NavigateEvent(3) selects item 0,
        // because the order puts view 3 first.
        EventBus.getDefault().post(new NavigateEvent(1));
        idle();
        assertEquals(1, library.m_ViewPager.getCurrentItem());
        assertEquals(Arrays.asList("All songs", "A one", "A two", "B one", "C one"),
                rowsOf(((LibraryTabFragment) library.getCurrentFragment()).getListView()));
        EventBus.getDefault().post(new NavigateEvent(3));
        idle();
        assertEquals(0, library.m_ViewPager.getCurrentItem());
    }

    @Test
    public void genresDrillDownToAlbumTracksWithHeaderRowsAndBackUp() {
        GenresFragment page = host(new GenresFragment());
        assertEquals(Arrays.asList("Jazz", "Rock"), rowsOf(page.getListView()));

        // Row 1 is Rock, which shows the All albums and All songs rows and then its artists; row 2
        // there is Band A, whose album First is at row 1 and lists its tracks with the album
        // header shown.
        tap(page, 1);
        assertEquals(Arrays.asList("All albums", "All songs", "Band A", "Band B"), rowsOf(page.getListView()));
        tap(page, 2);
        assertEquals(Arrays.asList("All songs", "First"), rowsOf(page.getListView()));
        tap(page, 1);
        assertEquals(Arrays.asList("A one", "A two"), rowsOf(page.getListView()));
        View header = page.getView().findViewById(R.id.header_lib);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("First", ((TextView) header.findViewById(R.id.header_library_title)).getText().toString());

        // Going back from the tracks hides the album header again.
        back(page);
        assertEquals(Arrays.asList("All songs", "First"), rowsOf(page.getListView()));
        assertEquals(View.GONE, header.getVisibility());
        // Back at Rock's list, All albums (row 0) lists both albums and All songs (row 1) lists
        // every Rock track.
        back(page);
        tap(page, 0);
        assertEquals(Arrays.asList("All songs", "First", "Second"), rowsOf(page.getListView()));
        back(page);
        tap(page, 1);
        assertEquals(Arrays.asList("A one", "A two", "B one"), rowsOf(page.getListView()));
        back(page);
        back(page);
        assertEquals(Arrays.asList("Jazz", "Rock"), rowsOf(page.getListView()));
        // At the genre list there is no level left to go back to, so the key is left unhandled.
        assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void tappingASongPlaysQueuesOrPlaysNextAsTheSettingsSay() {
        TracksTabFragment tracks = host(new TracksTabFragment());
        // Row 0 is All songs, so row 2 is A two; with default settings the tap replaces the queue
        // with that song alone and shows a toast.
        tap(tracks, 2);
        assertEquals(Arrays.asList("*A_two.wav"), queue());
        assertEquals("Playing A two", ShadowToast.getTextOfLatestToast());

        // Setting 3 appends the tapped song at the end of the queue.
        Preferences.putString(context, "lib_song_onselect_playing", "3");
        tap(tracks, 3);
        assertEquals(Arrays.asList("*A_two.wav", "B_one.wav"), queue());
        // Setting 2 puts the song right after the current one, so C one lands ahead of B one.
        Preferences.putString(context, "lib_song_onselect_playing", "2");
        tap(tracks, 4);
        assertEquals(Arrays.asList("*A_two.wav", "C_one.wav", "B_one.wav"), queue());

        // The tracks page's "All songs" row plays the whole list.
        Preferences.putBoolean(context, "lib_return_to_now_playing", true);
        tap(tracks, 0);
        assertEquals(4, queue().size());
        assertEquals(0, EventBus.getDefault().getStickyEvent(NavigateEvent.class).getTarget());
    }

    @Test
    public void aSongOfAnAlbumPlaysTheWholeAlbumFromItWhenTheSettingIsOn() {
        GenresFragment page = host(new GenresFragment());
        // Rock, Band A, First, then A two: with the full-album default, the whole album is queued
        // and A two is current.
        tap(page, 1);
        tap(page, 2);
        tap(page, 1);
        tap(page, 1);
        assertEquals(Arrays.asList("A_one.wav", "*A_two.wav"), queue());
        // With full album off and setting 1, tapping A one (row 0) queues that song alone.
        Preferences.putBoolean(context, "lib_song_onplay_fullalbum", false);
        Preferences.putString(context, "lib_song_onselect_playing", "1");
        tap(page, 0);
        assertEquals(Arrays.asList("*A_one.wav"), queue());
    }

    @Test
    public void rowAndHeaderMenusPlayQueueRateEditAndDeleteAfterConfirming() {
        GenresFragment page = host(new GenresFragment());
        tap(page, 1);
        // Inside Rock, row 2 is Band A; Play all queues its tracks and starts from the first.
        menu(page, 2, R.id.context_menu_play_all);
        assertEquals(Arrays.asList("*A_one.wav", "A_two.wav"), queue());
        // Append all on the All albums row adds every Rock track after what is already queued.
        menu(page, 0, R.id.context_menu_append_all);
        assertEquals(Arrays.asList("*A_one.wav", "A_two.wav", "A_one.wav", "A_two.wav", "B_one.wav"), queue());

        // Into Band A's album First, where row 1 is A two.
        tap(page, 2);
        tap(page, 1);
        menu(page, 1, R.id.context_menu_set_rating);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_dialog_rating_bar)).setRating(3.5f);
        press(AlertDialog.BUTTON_POSITIVE);
        // The 3.5 stars set on the bar are stored in the database as 7.
        assertEquals(Arrays.asList("7"), rows("SELECT song_rating FROM tracks WHERE track_name='A two'"));

        // Back at Band A's albums, row 1 is First; the image chooser and the tag editor both
        // receive that album's id.
        back(page);
        menu(page, 1, R.id.menu_item_change_image);
        Intent chooser = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), chooser.getComponent().getClassName());
        long first = chooser.getLongExtra("album_id", -1);
        menu(page, 1, R.id.context_menu_tag_editor);
        Intent editor = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("editor_type", -1));
        assertEquals(first, editor.getLongExtra("item_id", -2));
        // Delete all shows two dialogs in turn, and the positive button is pressed on each.
        menu(page, 1, R.id.context_menu_delete_all);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        // The library's change reloads the list.
        for (long end = System.currentTimeMillis() + 5000; rowsOf(page.getListView()).size() > 1
                && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertEquals(Arrays.asList("All songs"), rowsOf(page.getListView()));
        // Both A tracks leave the database and A_one's file is removed from storage, while B_one's
        // file is kept.
        assertEquals(Arrays.asList("B one", "C one"), rows("SELECT track_name FROM tracks ORDER BY track_name"));
        assertFalse(music("A_one.wav").exists());
        assertTrue(music("B_one.wav").exists());
    }

    @Test
    public void multiSelectActsOnTheCheckedRowsNotTheHeaderRows() throws Exception {
        GenresFragment page = host(new GenresFragment());
        tap(page, 1);
        ListView list = page.getListView();
        rowsOf(list);
        // Row 0 is the All albums header row and row 3 is Band B; only the Band B check counts.
        list.setItemChecked(0, true);
        list.setItemChecked(3, true);
        assertEquals(1, list.getCheckedItemCount());
        // Read from the list's private field, since the list offers no getter for its action mode.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Calls the selection controller directly with the add-to-playlist item, as tapping it in
        // the action bar would.
        page.selectionController.onActionItemClicked(mode, mode.getMenu().findItem(R.id.context_menu_add_list_to_playlist));
        // The playlist picker: the scanned playlists, then "New playlist".
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking row 0 writes Band B's only track, B_one, as the sole line of Playlist 1.m3u.
        picker.performItemClick(null, 0, 0);
        idle();
        File playlist = new File(Environment.getExternalStorageDirectory(), "gmmp/playlists/Playlist 1.m3u");
        assertEquals(music("B_one.wav").getPath() + "\n", new String(java.nio.file.Files.readAllBytes(playlist.toPath())));
    }

    @Test
    public void playlistsAndSmartListsOpenAndPlayFromTheTappedTrack() throws Exception {
        // The playlist file lists B_one, then A_one, and is ingested under the name Mix.
        File list = LibraryFiles.text(music("mix.m3u"), music("B_one.wav").getPath() + "\n" + music("A_one.wav").getPath() + "\n");
        MediaLibraryIngest ingest = new MediaLibraryIngest(context);
        ingest.addPlaylistFile(list.getPath(), "Mix");
        ingest.close();
        // A smart list: Rock songs by title, descending, at most two.
        ArrayList<SmartRule> rules = new ArrayList<>(Arrays.asList(new SmartRule(4, 0, "rock", -1)));
        new SmartList("Top", 2, false, 2, true, rules).save(new File(SmartList.getFolder(context), "Top.spl"));
        PlaylistsFragment page = host(new PlaylistsFragment());
        assertEquals(Arrays.asList("Mix", "Top"), rowsOf(page.getListView()));
        // Top, row 1, holds Rock songs in descending title order capped at two, giving B one and
        // then A two.
        tap(page, 1);
        assertEquals(Arrays.asList("B one", "A two"), rowsOf(page.getListView()));
        back(page);
        // Mix shows file names in playlist order; tapping row 1 queues the whole playlist with
        // A_one current.
        tap(page, 0);
        assertEquals(Arrays.asList("B_one.wav", "A_one.wav"), rowsOf(page.getListView()));
        tap(page, 1);
        assertEquals(Arrays.asList("B_one.wav", "*A_one.wav"), queue());
        back(page);
        // Back returns from the playlist's tracks to the playlist list.
        assertEquals(Arrays.asList("Mix", "Top"), rowsOf(page.getListView()));
    }

    @Test
    public void smartListsOpenInTheEditorAndASavedOneShows() throws Exception {
        File top = new File(SmartList.getFolder(context), "Top.spl");
        new SmartList("Top", 2, false, 2, true, new ArrayList<SmartRule>()).save(top);
        PlaylistsFragment page = host(new PlaylistsFragment());
        ListView list = page.getListView();
        // A long press on the smart list is handled and opens the editor with that list's file
        // path.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0)));
        assertEquals(top.getAbsolutePath(), shadowOf(host.get()).getNextStartedActivity().getStringExtra("spl_filename"));

        // A popup menu supplies a Menu instance for the page to inflate its options into.
        Menu menu = new PopupMenu(host.get(), list).getMenu();
        page.onCreateOptionsMenu(menu, host.get().getMenuInflater());
        assertTrue(page.onOptionsItemSelected(menu.findItem(R.id.menu_new_smart_playlist)));
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        // A new smart playlist opens the editor with no file name.
        assertNull(intent.getStringExtra("spl_filename"));
        SmartEditorActivity editor = Robolectric.buildActivity(SmartEditorActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.name_entry)).setText("Mine");
        ((EditText) editor.findViewById(R.id.rule_value)).setText("pop");
        // Saving with a name and a rule value and then confirming makes Mine appear before Top in
        // the same list view.
        shadowOf(editor).clickMenuItem(R.id.menu_smart_save);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Mine", "Top"), rowsOf(list));
    }
}
