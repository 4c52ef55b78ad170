/*
 * Drives the search screen inside the test host activity over a small library written through the
 * ingest helper, with the playing service from the base class handling what gets played. `open`
 * seeds two albums and shows the fragment. `rows` and `awaitRows` read the list adapter and poll
 * until it shows an exact text. The first test covers live and full search, tapping a row,
 * clearing, the search button and keyboard handling on show and hide. The second covers
 * checked-row and options-menu actions, which it reads back through `queued`, then refresh after a
 * library change, the back key and the title.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import prirelor.gmmp.R;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.util.Preferences;

/**
 * The search screen as the drawer holds it, over a library the test writes, with the real service
 * playing what is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends PlayingServiceTestBase {
    ActivityController<BrowserFragmentTest.Host> host;
    SearchFragment search;
    MediaLibraryIngest ingest;

    /**
     * Joins each adapter item's text with ", " in list order. A missing adapter or an empty one
     * gives "", which is what `awaitRows("")` waits for after clearing.
     */
    String rows() {
        ListAdapter adapter = search.getListAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.append(rows.length() > 0 ? ", " : "").append(adapter.getItem(i));
        }
        return rows.toString();
    }

    /**
     * Search results arrive asynchronously, so this polls through the inherited await until the
     * joined rows equal the expected text exactly, order included.
     */
    void awaitRows(String expected) {
        await(() -> rows().equals(expected));
    }

    /** The library (Ann's album Sky of eleven "Blue" tracks, Bob's Red on Blue Hour) and the screen. */
    void open() {
        // The data manager is a process-wide singleton, so a source already set by earlier setup
        // is kept and only a missing one is created.
        if (DataManager.getInstance().getMusicSource() == null) {
            DataManager.getInstance().setMusicSource(new ContextMusicSource(app));
        }
        ingest = new MediaLibraryIngest(app);
        // The returned album ids are what tie each added track to its album. The second test calls
        // this again to get the same id back for the album that already exists.
        long sky = ingest.findOrInsertAlbum("Sky", 2001, null, "Ann", "Ann");
        long hour = ingest.findOrInsertAlbum("Blue Hour", 2002, null, "Bob", "Bob");
        ingest.addTrack("Red", "Bob", "Bob", hour, "Jazz", 1, 1, 2002, 3000, new File(music, "red.wav").getAbsolutePath(), 8);
        for (int i = 1; i <= 11; i++) {
            // Builds eleven titles from a to k: i = 1 gives 'a' + 0 = 'a' and i = 11 gives 'k'.
            // Each track number is i, and each file is named i.wav.
            ingest.addTrack("Blue " + (char) ('a' + i - 1), "Ann", "Ann", sky, "Pop", i, 1, 2001, 3000, new File(music, i + ".wav").getAbsolutePath(), 8);
        }
        // The host is also stored in the inherited screen field, alongside the field this class
        // uses.
        screen = host = Robolectric.buildActivity(BrowserFragmentTest.Host.class).setup();
        search = new SearchFragment();
        host.get().show(search);
    }

    @Test
    public void searchesTracksArtistsAndAlbumsAndPlaysTheRowTapped() {
        open();
        // Closed here because this test adds nothing later. The second test keeps the ingest open
        // until after it adds another track.
        ingest.close();
        EditText edit = (EditText) host.get().findViewById(R.id.searchQuery);

        // Typing searches live: the first ten of each kind.
        edit.setText("red");
        // Only the track titled Red contains "red"; no artist or album name does, so there is a
        // single row.
        awaitRows("Red");
        edit.setText("blue");
        // A live search caps each kind at ten rows. Eleven tracks match, so only a to j appear,
        // followed by the one matching album; Blue k is left out.
        awaitRows("Blue a, Blue b, Blue c, Blue d, Blue e, Blue f, Blue g, Blue h, Blue i, Blue j, Album: Blue Hour");
        // The keyboard's action searches in full.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A full search lifts the cap, so Blue k now appears before the album row.
        awaitRows("Blue a, Blue b, Blue c, Blue d, Blue e, Blue f, Blue g, Blue h, Blue i, Blue j, Blue k, Album: Blue Hour");

        // Position 11 is the album row, because rows 0 to 10 are the eleven tracks. Tapping it
        // plays that album's only track, red.wav.
        search.getListView().performItemClick(null, 11, 0);
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down only when the service runs this posted runnable. Waiting on it
        // lets the work already queued by the tap run before the playlist is checked.
        service.get().postRunnable(latch::countDown);
        await(() -> latch.getCount() == 0);
        assertEquals(new File(music, "red.wav").getAbsolutePath(), service.get().getPlaylist().getCurrent().toString());

        host.get().findViewById(R.id.clearButton).performClick();
        // Clearing leaves no rows, or no adapter at all; both read as "".
        awaitRows("");
        edit.setText("ann");
        host.get().findViewById(R.id.searchButton).performClick();
        // The button runs the search just as the keyboard action does. "ann" matches only an
        // artist name, so the single row is that artist.
        awaitRows("Artist: Ann");

        // Shown by the drawer, the screen opens the keyboard when the setting asks for it.
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        search.onShown();
        // The open-keyboard setting is off by default, so showing the screen leaves the soft
        // keyboard hidden.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        Preferences.putBoolean(app, "search_open_keyboard", true);
        search.onShown();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Hiding the screen must close the keyboard that showing it opened.
        search.onHidden();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Shown while its view is gone, the screen opens nothing.
        host.get().getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        search.onShown();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Lists the file name of each playlist entry, separated by spaces, so repeated tracks show up
     * as repeated names.
     */
    String queued() {
        StringBuilder names = new StringBuilder();
        for (Object song : service.get().getPlaylist().getTracks()) {
            names.append(names.length() > 0 ? " " : "").append(new File(song.toString()).getName());
        }
        return names.toString();
    }

    @Test
    public void checkedRowsAndTheOptionsMenuQueueTracksAndTheDrawerRefreshes() {
        open();
        EditText edit = (EditText) host.get().findViewById(R.id.searchQuery);
        // "o" matches one artist name and the album "Blue Hour". No track title contains it, so
        // there are only two rows.
        edit.setText("o");
        awaitRows("Artist: Bob, Album: Blue Hour");

        // Both rows checked and enqueued: Bob's track, then the album's.
        search.getListView().setItemChecked(0, true);
        search.getListView().setItemChecked(1, true);
        assertTrue(search.isSelectionActive());
        // The action mode is not reachable through a public method, so it is read from the list
        // view's private field.
        ActionMode mode = ReflectionHelpers.getField(search.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_search_enqueue, 0);
        idle();
        assertEquals("red.wav red.wav", queued());
        // Running the enqueue action ends the selection.
        assertFalse(search.isSelectionActive());

        // The options menu as the host builds it: play all the results.
        RoboMenu menu = new RoboMenu(host.get());
        // Building the panel menu through the host pulls in the fragment's own options items, so
        // the play item can be found and selected the same way a user would.
        host.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(host.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_search_play)));
        idle();
        // Still two entries rather than four, so playing all results replaces the queue instead of
        // adding to it.
        assertEquals("red.wav red.wav", queued());

        // The drawer's calls: refresh runs the search again over the changed library; title; keys.
        ingest.addTrack("Orange", "Bob", "Bob", ingest.findOrInsertAlbum("Blue Hour", 2002, null, "Bob", "Bob"),
                "Jazz", 2, 1, 2002, 3000, new File(music, "orange.wav").getAbsolutePath(), 8);
        ingest.close();
        search.refresh();
        // Refresh reruns the current "o" query over the changed library, and the new track Orange
        // now appears ahead of the artist and album rows.
        awaitRows("Orange, Artist: Bob, Album: Blue Hour");
        // The back key is not consumed by this screen, so it returns false and the drawer goes on
        // to handle it.
        assertFalse(((KeyHandler) search).onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("Search", search.getTitle());
        Preferences.putString(app, "ui_quicknav_name_9", "Find");
        // The title is read from the quick-navigation name preference each time, so a stored name
        // replaces the default "Search".
        assertEquals("Find", search.getTitle());
    }
}
