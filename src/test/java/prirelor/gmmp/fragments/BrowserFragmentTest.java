/*
 * Drives BrowserFragment inside the Host activity, using app, music, wav, await, screen and
 * service from PlayingServiceTestBase. The helpers build the activity and read the list as a
 * string of names. They also wait for an exact string, drain the service's queue, tap rows and
 * open a row's overflow menu. The tests walk through folders and the back key, play tapped files
 * and playlists, and follow a sticky navigation to the playing track. They also cover the row menu
 * actions, sorting, reset and locate, a first load held back by a drawer switch, and playing a
 * multi-row selection.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.view.View;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.activities.BaseActivity;
import prirelor.gmmp.adapters.BrowserListAdapter;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.loaders.LoaderManager;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.util.Preferences;

/**
 * The file browser as the drawer holds it: added to a host activity with the service binder, on
 * folders the test makes, with the real service playing what is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest extends PlayingServiceTestBase {
    /** Holds a drawer screen and the service connection, as the main screen does. */
    public static class Host extends BaseActivity implements PlaybackHost {
        /**
         * Created and bound in onCreate and unbound after super.onDestroy. getServiceBinder hands
         * it to the fragments.
         */
        MusicServiceBinder binder;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The frame carries the holder_content id, so show can add fragments into it.
            frame.setId(R.id.holder_content);
            setContentView(frame);
            binder = new MusicServiceBinder(getApplicationContext());
            binder.bind();
        }

        void show(android.support.v4.app.Fragment fragment) {
            // commitNow adds the fragment at once, so it is attached by the time show returns.
            getSupportFragmentManager().beginTransaction().add(R.id.holder_content, fragment).commitNow();
        }

        @Override
        public MusicServiceBinder getServiceBinder() {
            return binder;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            binder.unbind();
        }
    }

    ActivityController<Host> host;
    BrowserFragment browser;

    void open() {
        // screen and host refer to the same controller, and setup() runs the activity through
        // create, start and resume.
        screen = host = Robolectric.buildActivity(Host.class).setup();
        browser = new BrowserFragment();
        host.get().show(browser);
    }

    ListView list() {
        return browser.getListView();
    }

    BrowserListAdapter adapter() {
        return (BrowserListAdapter) list().getAdapter();
    }

    String label() {
        return ((TextView) host.get().findViewById(R.id.browser_location)).getText().toString();
    }

    /** The rows' files by name; the up row shows as "..". */
    String rows() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter().getCount(); i++) {
            File file = (File) adapter().getItem(i);
            // The up row is a File with an empty path, which shows as "..". Every other row shows
            // its file name.
            names.append(names.length() > 0 ? " " : "").append(file.getPath().equals("") ? ".." : file.getName());
        }
        return names.toString();
    }

    void awaitRows(String expected) {
        // Waits until an adapter is set and the names match exactly, order included.
        await(() -> list().getAdapter() != null && rows().equals(expected));
    }

    void idleService() {
        // The latch's countdown is posted to the service, so once it reaches 0 the service has got
        // past the work queued before it.
        CountDownLatch latch = new CountDownLatch(1);
        service.get().postRunnable(latch::countDown);
        await(() -> latch.getCount() == 0);
    }

    void click(int position) {
        // Clicks with a null view and id 0, which goes to the list's item click listener for that
        // position.
        list().performItemClick(null, position, 0);
    }

    @Test
    public void browsesTheScanFoldersOpensAFolderAndGoesBackUp() throws Exception {
        wav("Rock/Live/a.wav", 1);
        wav("Rock/b.wav", 1);
        new File(music, "Jazz").mkdirs();
        File other = new File(app.getFilesDir(), "Other");
        other.mkdirs();
        // Two scan folders joined by "|" give a top level of one row per folder, named "Music" and
        // "Other".
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath() + "|" + other.getAbsolutePath());
        open();

        awaitRows("Music Other");
        click(0);
        // Inside a folder, the up row comes first, then subfolders in name order, Jazz before
        // Rock. Row 2 is therefore Rock.
        awaitRows(".. Jazz Rock");
        assertEquals("Music", label());
        click(2);
        // Folders come before files, so Live is listed before b.wav. The label joins the levels
        // with " > ".
        awaitRows(".. Live b.wav");
        assertEquals("Music > Rock", label());

        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        awaitRows(".. Jazz Rock");
        // Tapping the up row from Music's own level goes back to the list of scan folders.
        click(0);
        awaitRows("Music Other");
        assertFalse(browser.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    @Test
    public void tappingAnAudioFilePlaysIt() throws Exception {
        wav("a.wav", 1);
        File b = wav("b.wav", 1);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("a.wav b.wav");

        click(1);
        idleService();
        assertEquals(b.getAbsolutePath(), service.get().getPlaylist().getCurrent().toString());
    }

    @Test
    public void aStickyNavigationOpensTheTracksFolderAndMarksThePlayingFile() throws Exception {
        wav("Rock/Live/a.wav", 1);
        File b = wav("Rock/Live/b.wav", 1);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("Rock");

        Bundle extras = new Bundle();
        extras.putString("track_uri", b.getAbsolutePath());
        EventBus.getDefault().postSticky(new NavigateEvent(4, extras));
        awaitRows(".. a.wav b.wav");
        assertEquals("Music > Rock > Live", label());
        assertEquals(null, EventBus.getDefault().getStickyEvent(NavigateEvent.class));

        service.get().postPlayFile(b);
        idleService();
        // Once the service plays b, the row for b.wav at position 2 reports view type 5.
        await(() -> adapter().getItemViewType(2) == 5);
        // Up twice: Rock's level was only recorded on the way down, and loads now.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        awaitRows(".. Live");
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        awaitRows("Rock");
    }

    PopupMenu rowMenu(int position) {
        // The list is measured and laid out at 480 by 800 so its row views exist. Without this,
        // getChildAt returns null.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        // The position is used as a child index, which holds here because every row fits on
        // screen.
        list().getChildAt(position).findViewById(R.id.OverflowButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    void choose(PopupMenu menu, int id) {
        // Calls the popup's item listener directly with the item found by id, the same as choosing
        // it on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void theRowMenuRatesEditsAndDeletesAfterConfirmation() throws Exception {
        File a = wav("a.wav", 1);
        new File(music, "Live").mkdirs();
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("Live a.wav");

        PopupMenu menu = rowMenu(1);
        assertTrue(menu.getMenu().findItem(R.id.menu_context_rating).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_context_refresh).isVisible());
        choose(menu, R.id.menu_context_edit);
        Intent editor = shadowOf(host.get()).getNextStartedActivity();
        // Editing a file sends editor_type 4 with the file name. Editing the folder at row 0 sends
        // 5.
        assertEquals(4, editor.getIntExtra("editor_type", 0));
        assertEquals(a.getAbsolutePath(), editor.getStringExtra("filename"));
        menu = rowMenu(0);
        assertFalse(menu.getMenu().findItem(R.id.menu_context_rating).isVisible());
        choose(menu, R.id.menu_context_edit);
        assertEquals(5, shadowOf(host.get()).getNextStartedActivity().getIntExtra("editor_type", 0));

        choose(rowMenu(1), R.id.menu_context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(a.exists());
        choose(rowMenu(1), R.id.menu_context_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows("Live");
        assertFalse(a.exists());
    }

    @Test
    public void theSortChosenInTheOptionsMenuReordersTheList() throws Exception {
        // Setting modification times makes b.wav newer than a.wav, which is what the date sort
        // orders by.
        wav("a.wav", 1).setLastModified(1000000000L);
        wav("b.wav", 1).setLastModified(2000000000L);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("a.wav b.wav");

        assertTrue(browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_library_sortby)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the second sort item stores "2" in browser_list_sort, and the list reloads with
        // b.wav first.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("2", Preferences.getString(app, "browser_list_sort", "1"));
        awaitRows("b.wav a.wav");
    }

    @Test
    public void startsInThePlayingFolderResetsToTheTopAndLocatesTheTrackAgain() throws Exception {
        wav("Rock/Live/a.wav", 1);
        File b = wav("Rock/Live/b.wav", 1);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        // b is played before the browser opens, so the browser starts in Rock/Live.
        service.get().postPlayFile(b);
        idleService();
        open();
        awaitRows(".. a.wav b.wav");
        await(() -> adapter().getItemViewType(2) == 5);

        // The reset action goes back to the top of the scan folder. Locate then returns to the
        // playing track's folder.
        browser.handleIntent(new Intent("prirelor.gmmp.action.reset"));
        awaitRows("Rock");
        assertTrue(browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_locate_track)));
        awaitRows(".. a.wav b.wav");
    }

    @Test
    public void tappingAPlaylistFilePlaysItsList() throws Exception {
        File a = wav("a.wav", 1);
        File b = wav("b.wav", 1);
        // The list names b before a, so tapping it queues two entries and starts with b.
        LibraryFiles.text(new File(music, "list.m3u"), b.getAbsolutePath() + "\n" + a.getAbsolutePath() + "\n");
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("a.wav b.wav list.m3u");

        click(2);
        idleService();
        assertEquals(2, service.get().getPlaylist().size());
        assertEquals(b.getAbsolutePath(), service.get().getPlaylist().getCurrent().toString());
    }

    @Test
    public void theRowMenuRatesRescansAndAddsToAPlaylist() throws Exception {
        File a = wav("Live/a.wav", 1);
        MediaLibraryIngest ingest = new MediaLibraryIngest(app);
        // a.wav is added to the library so its rating can be stored and read back by file id.
        ingest.addTrack("A", "Ann", "Ann", ingest.findOrInsertAlbum("Sky", 2001, null, "Ann", "Ann"), "Pop", 1, 1, 2001, 1000, a.getAbsolutePath(), 8);
        ingest.close();
        File lists = new File(app.getFilesDir(), "Lists");
        Preferences.putString(app, "playlist_storage_path", lists.getAbsolutePath());
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("Live");

        choose(rowMenu(0), R.id.menu_context_refresh);
        Intent scan;
        // Skips other started services until the scan intent comes up. If none comes, scan becomes
        // null and the loop condition throws.
        do {
            scan = shadowOf(app).getNextStartedService();
        } while (!"prirelor.gmmp.filescanservice.scan".equals(scan.getAction()));
        // The scan covers only the folder that the row stands for, passed as the first "folders"
        // extra.
        assertEquals(new File(music, "Live").getAbsolutePath(), scan.getStringArrayExtra("folders")[0]);

        click(0);
        awaitRows(".. a.wav");
        choose(rowMenu(1), R.id.menu_context_rating);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.bar_rating)).setRating(4);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MusicSource source = DataManager.getInstance().getMusicSource();
        assertEquals(4f, source.getRating(source.getFileId(a.getAbsolutePath())), 0f);

        choose(rowMenu(1), R.id.menu_context_add_to_playlist);
        // Choosing the first item makes one playlist file holding a.wav's path and a newline.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File[] made = lists.listFiles();
        assertEquals(1, made.length);
        assertEquals(a.getAbsolutePath() + "\n", new String(java.nio.file.Files.readAllBytes(made[0].toPath())));
    }

    @Test
    public void theFirstLoadWaitsForADrawerSwitchAndThenForTheQueueOnScreen() throws Exception {
        wav("a.wav", 1);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        screen = host = Robolectric.buildActivity(Host.class).setup();
        QueueFragment queue = new QueueFragment();
        host.get().show(queue);
        // beginSwitch runs before the browser is added, so its first load is held back. After the
        // looper idles, the adapter is still null until endSwitch, and the queue's adapter is
        // checked once the browser has loaded.
        LoaderManager.getInstance().beginSwitch();
        browser = new BrowserFragment();
        host.get().show(browser);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, browser.getListAdapter());

        LoaderManager.getInstance().endSwitch();
        awaitRows("a.wav");
        assertTrue(queue.getListAdapter() != null);
    }

    @Test
    public void multiSelectPlaysTheFirstCheckedRowAndAppendsTheRest() throws Exception {
        wav("a.wav", 1);
        File b = wav("b.wav", 1);
        File c = wav("c.wav", 1);
        Preferences.putString(app, "file_scan_folders_string", music.getAbsolutePath());
        open();
        awaitRows("a.wav b.wav c.wav");

        list().setItemChecked(1, true);
        list().setItemChecked(2, true);
        // Reads the private fields by reflection: the browser's multiChoiceListener and the
        // ListView's mChoiceActionMode, the action mode that checking rows started.
        SelectionController selection = ReflectionHelpers.getField(browser, "multiChoiceListener");
        assertTrue(selection.isActive());
        selection.onActionItemClicked((ActionMode) ReflectionHelpers.getField(list(), "mChoiceActionMode"),
                new RoboMenuItem(R.id.menu_context_play));
        idleService();
        assertEquals(2, service.get().getPlaylist().size());
        assertEquals(b.getAbsolutePath(), service.get().getPlaylist().getCurrent().toString());
        assertEquals(c.getAbsolutePath(), service.get().getPlaylist().get(1).toString());
        assertFalse(selection.isActive());
    }
}
