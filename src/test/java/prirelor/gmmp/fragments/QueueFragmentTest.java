/*
 * Tests the play-queue fragment inside the browser test's host activity, against the real
 * service's queue of three one-second wav files. The service and the page run separately, so each
 * queue change is followed by idleService, and page updates that arrive later are awaited. Helpers
 * lay the list out at a fixed size, find row centres and send touches, then compare the queue by
 * the first letters of its file names. The tests cover touch reordering and removal, multi-select
 * removal, the options menu, a queue built from scanned library songs, and the fragment's title,
 * back key and loader cleanup.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Window;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import prirelor.gmmp.R;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.events.QueuePositionEvent;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LoaderManager;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.util.Preferences;

/**
 * The queue as the drawer holds it, on the real service's queue of files the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest extends PlayingServiceTestBase {
    ActivityController<BrowserFragmentTest.Host> host;
    QueueFragment queue;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) {
            wav(name, 1);
        }
    }

    /**
     * Posts a latch count-down to the service and waits until it has run, so the service has
     * worked through everything up to that point before the test checks the queue.
     */
    void idleService() {
        CountDownLatch latch = new CountDownLatch(1);
        service.get().postRunnable(latch::countDown);
        await(() -> latch.getCount() == 0);
    }

    String text(int id) {
        return ((TextView) host.get().findViewById(id)).getText().toString();
    }

    /**
     * One letter per queued track, the first of its file name: a.wav, b.wav and c.wav give abc,
     * and an empty queue gives an empty string.
     */
    String queued() {
        StringBuilder names = new StringBuilder();
        for (Object song : service.get().getPlaylist().getTracks()) {
            names.append(new File(song.toString()).getName().charAt(0));
        }
        return names.toString();
    }

    /**
     * Measures and lays out the list at 480 by 800 pixels so its rows have real positions; call it
     * again after changes so the positions stay current.
     */
    ListView list() {
        ListView list = queue.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * A down, a single move and an up, 50 ms apart, handed straight to the list's onTouchEvent.
     */
    void touch(ListView list, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    float rowY(ListView list, int row) {
        // Turns an adapter position into a child index by subtracting the first visible position,
        // then returns that row's vertical centre.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        return (child.getTop() + child.getBottom()) / 2f;
    }

    @Test
    public void showsTheQueueFollowsItAndReordersRemovesAndPlaysByTouch() {
        // Edit mode is on for the drags and swipes below.
        Preferences.putBoolean(app, "playlist_edit_mode_enabled", true);
        service.get().postPlayFolder(music);
        idleService();
        screen = host = Robolectric.buildActivity(BrowserFragmentTest.Host.class).setup();
        queue = new QueueFragment();
        host.get().show(queue);
        // The adapter fills only after the page loads the queue, so its count is awaited.
        await(() -> queue.getListAdapter() != null && queue.getListAdapter().getCount() == 3);
        assertEquals("1 / 3", text(R.id.queue_stats_pos));
        assertEquals("0:01 / 0:03", text(R.id.queue_stats_time));
        assertEquals("abc", queued());

        // A swipe up or down off the drag handle scrolls; on the handle it moves the row.
        ListView list = list();
        // At x 100 the drag starts off the handle, so rows only scroll and the order stays abc; at
        // x 10 it starts on the handle, and dragging row 0 to row 2 gives bca.
        touch(list, 100, rowY(list, 0), 100, rowY(list, 2));
        idleService();
        assertEquals("abc", queued());
        touch(list, 10, rowY(list, 0), 10, rowY(list, 2));
        idleService();
        assertEquals("bca", queued());
        // The playing track a moved from row 0 to row 2, and the playing marker follows it.
        await(() -> queue.queueAdapter.getPlayingPosition() == 2);

        list = list();
        // A horizontal swipe across row 0 removes b, leaving ca, with a still playing in second
        // place, hence 2 / 2.
        touch(list, 100, rowY(list, 0), 460, rowY(list, 0));
        idleService();
        assertEquals("ca", queued());
        await(() -> queue.getListAdapter().getCount() == 2 && text(R.id.queue_stats_pos).equals("2 / 2"));

        // Clicking row 0 plays c, so the position reads 1 / 2.
        list().performItemClick(null, 0, 0);
        idleService();
        await(() -> text(R.id.queue_stats_pos).equals("1 / 2"));
        assertEquals(0, service.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void multiSelectRemovesTheCheckedRowsAndTheMenuClearsTheQueue() {
        service.get().postPlayFolder(music);
        idleService();
        screen = host = Robolectric.buildActivity(BrowserFragmentTest.Host.class).setup();
        queue = new QueueFragment();
        host.get().show(queue);
        await(() -> queue.getListAdapter() != null && queue.getListAdapter().getCount() == 3);

        ListView list = list();
        // Checking rows starts the list's selection action mode; rows 0 and 2 are a and c.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        assertTrue(queue.isSelectionActive());
        // The action mode and its listener are read from private fields so the remove action can
        // be sent as the action bar would send it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        SelectionController selection = ReflectionHelpers.getField(queue, "multiChoiceListener");
        selection.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_queue_remove));
        idleService();
        assertEquals("b", queued());
        await(() -> queue.getListAdapter().getCount() == 1);

        // The clear action empties the whole queue.
        assertTrue(queue.onOptionsItemSelected(new RoboMenuItem(R.id.menu_queue_clear)));
        idleService();
        assertEquals("", queued());
    }

    @Test
    public void aScannedQueueShowsTimesAndThePlayingRowAndAnswersTheDrawersCalls() {
        // The library the app's scanner makes of the three files: songs with their lengths.
        Intent scan = new Intent("prirelor.gmmp.filescanservice.scan").putExtra("folders", new String[]{music.getPath()});
        // Built with the scan intent for the music folder; idling the service's own looper then
        // runs the scan to its end, so the library holds the three songs before the queue is made.
        ServiceController<FileScanService> scanner = Robolectric.buildService(FileScanService.class, scan).create();
        scanner.startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(scanner.get(), "mServiceLooper")).idle();
        // Starting at index 1 makes the page show 2 / 3 and mark row 1.
        service.get().postPlayListAt(DataManager.getInstance().getMusicSource().getAllTracks(app), 1);
        idleService();
        screen = host = Robolectric.buildActivity(BrowserFragmentTest.Host.class).setup();
        queue = new QueueFragment();
        host.get().show(queue);
        await(() -> queue.getListAdapter() != null && queue.getListAdapter().getCount() == 3);
        assertEquals("2 / 3", text(R.id.queue_stats_pos));
        assertEquals("0:01 / 0:03", text(R.id.queue_stats_time));
        assertEquals(1, queue.queueAdapter.getPlayingPosition());

        // A row moved across the playing one: the marker keeps to its song; a position past the
        // list (ahead of the reload) is ignored.
        queue.moveItem(0, 2);
        assertEquals(0, queue.queueAdapter.getPlayingPosition());
        queue.onEventMainThread(new QueuePositionEvent(7));
        assertEquals(0, queue.queueAdapter.getPlayingPosition());
        idleService();
        assertEquals("bca", queued());
        // The service received the same move: b is first and is current.
        assertEquals(0, service.get().getPlaylist().getCurrentIndex());

        // The row's button removes it; the options menu, as the host builds it, clears the queue.
        queue.getListAdapter().getView(2, null, list()).findViewById(R.id.track_remove).performClick();
        idleService();
        // Row 2, which held a, is gone.
        assertEquals("bc", queued());
        Preferences.putBoolean(app, "queue_show_summary_bar", false);
        // Turning the summary preference off hides the stats bar while the page is showing.
        await(() -> host.get().findViewById(R.id.queue_stats_view).getVisibility() == View.GONE);
        RoboMenu menu = new RoboMenu(host.get());
        // The host builds its options menu with the queue's items, so clear is reached through the
        // host as a user would reach it.
        host.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(host.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_queue_clear)));
        idleService();
        assertEquals("", queued());

        // The queue does not consume back, which leaves it to the host.
        assertFalse(((KeyHandler) queue).onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("Queue", queue.getTitle());
        // A quick-nav name preference replaces the default title.
        Preferences.putString(app, "ui_quicknav_name_0", "Up next");
        assertEquals("Up next", queue.getTitle());
        host.get().getSupportFragmentManager().beginTransaction().remove(queue).commitNow();
        // Removing the fragment must also drop it from the loader manager's fragments list.
        assertEquals(0, ((java.util.List<?>) ReflectionHelpers.getField(LoaderManager.getInstance(), "fragments")).size());
    }
}
