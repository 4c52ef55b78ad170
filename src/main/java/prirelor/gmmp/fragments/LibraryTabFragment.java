/*
 * Holds one page's navigation state: the id picked at each level, the genre and artist ids picked
 * above, the all-albums flags, a filter and a stack of parent levels. A tap is recorded with
 * selectItem and setParentLevel before showLevel runs. showLevel pushes the parent, and loadLevel
 * turns the state into a LibraryLoaderInfo and restarts the loader whose id is the level. Load
 * results go to the presenter. Back pops the stack, clears the choices below and reloads.
 */
package prirelor.gmmp.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import prirelor.gmmp.R;
import prirelor.gmmp.adapters.LibraryAdapter;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LibraryLoadResult;
import prirelor.gmmp.loaders.LibraryLoader;
import prirelor.gmmp.loaders.LibraryLoaderInfo;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.ui.presenter.LibraryPresenter;

import java.util.ArrayList;
import java.util.Stack;

/**
 * One library page: a list that drills down genre (level 0) > artist (1) > album (2) > track (3),
 * starting at the level of its mode (0 genres, 1 artists, 2 albums, 3 tracks). The presenter turns
 * taps and menus into playback; this page keeps the chosen ids, loads each level and goes back up
 * on the back key.
 */
public class LibraryTabFragment extends ListFragment
        implements KeyHandler, LoaderManager.LoaderCallbacks<LibraryLoadResult> {
    /**
     * The level the page opens on. isAllAlbums and the genre filter in loadLevel also depend on
     * it.
     */
    private final int mode;
    /**
     * Null before onActivityCreated and after onDestroyView. onLoadFinished checks for that.
     */
    LibraryPresenter presenter;
    LibrarySelectionController selectionController;
    /**
     * Holds one adapter per level from 0 to 3, filled by createAdapter. An entry stays null until
     * that level's adapter has been created.
     */
    private final LibraryAdapter[] adapters = new LibraryAdapter[4];
    /** The id chosen to open each level, -1 when the level was opened without one. */
    private final long[] levelIds = {-1L, -1L, -1L, -1L};
    /**
     * Genre id from the last selectItem. loadLevel uses it as a filter only when the mode is 0.
     */
    private long firstLevelId = -1L;
    /**
     * Artist id from the last selectItem. It limits the album list unless all albums show, and it
     * limits tracks unless an all-albums or all-tracks view is open.
     */
    private long secondLevelId = -1L;
    /**
     * Set for level 2 by selectItem or by a filtered showLevel(2). Cleared when back returns above
     * level 2.
     */
    private boolean allAlbums;
    /**
     * Set only by selectItem at level 3. It lets a chosen album's tracks ignore the artist.
     */
    private boolean allAlbumTracks;
    /**
     * Never null. Its length decides in showLevel whether a level opens without a chosen row, and
     * back resets it to empty.
     */
    private String filter = "";
    /**
     * -1 until the first showLevel. It is also the id of the loader last restarted.
     */
    private int currentLevel = -1;
    /**
     * -1 means no parent is pending, so the next showLevel pushes nothing.
     */
    private int parentLevel = -1;
    /**
     * Holds the levels to return to on back, with the innermost on top. It is empty at the
     * starting level, so back is not handled there.
     */
    private final Stack<Integer> levelStack = new Stack<Integer>();
    /**
     * Set by loadLevel just before restartLoader, which builds the loader from it through
     * onCreateLoader.
     */
    private LibraryLoaderInfo pendingInfo;

    public LibraryTabFragment() {
        // The framework needs a public no-argument constructor to re-create the page. This one
        // opens on tracks (mode 3).
        this(3);
    }

    protected LibraryTabFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ViewInflater.inflate(getActivity(), R.layout.fragment_library, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after the view exists, so both are in place before showLevel starts the
        // first load. That load's result goes to the presenter.
        this.presenter = new LibraryPresenter(this, this.mode);
        this.selectionController = new LibrarySelectionController(this);
        ListView listView = getListView();
        // Multiple-modal choice starts the selection action mode on a long press, with the
        // controller as its callback.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this.selectionController);
        // Opens the level that matches the mode. parentLevel is still -1 here, so nothing is
        // pushed.
        showLevel(this.mode);
    }

    @Override
    public void onDestroyView() {
        // The action mode is finished first because the controller reads the list and the
        // presenter, and the presenter is released next.
        if (this.selectionController.isActive()) {
            this.selectionController.finish();
        }
        this.presenter.release();
        // Nulling the presenter turns a late onLoadFinished into a no-op.
        this.presenter = null;
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        this.presenter.onItemClick(this.currentLevel, listView, position, id);
    }

    public LibraryPresenter getPresenter() {
        return this.presenter;
    }

    public int getMode() {
        return this.mode;
    }

    public int getCurrentLevel() {
        return this.currentLevel;
    }

    public LibraryAdapter getAdapter(int level) {
        return this.adapters[level];
    }

    public LibraryAdapter createAdapter(int level, Cursor cursor, boolean ready) {
        this.adapters[level] = new LibraryAdapter(getActivity(), level, cursor, ready);
        return this.adapters[level];
    }

    /**
     * A new list means new positions, so a running multi-select ends.
     */
    public void onAdapterChanged(int level) {
        if (this.selectionController.isActive()) {
            this.selectionController.finish();
        }
    }

    public boolean isAllAlbums() {
        // The albums page (mode 2) always lists all albums, whatever the flag says.
        return this.mode == 2 || this.allAlbums;
    }

    public void selectItem(long id, int level, boolean allItems, int mode, long firstLevelId, long secondLevelId,
            String filter) {
        // Only the chosen level's id changes. The other levels keep their ids until back clears
        // them.
        this.levelIds[level] = id;
        this.firstLevelId = firstLevelId;
        this.secondLevelId = secondLevelId;
        this.filter = filter;
        // allItems is stored for levels 2 and 3 only and ignored for levels 0 and 1.
        if (level == 2) {
            this.allAlbums = allItems;
        } else if (level == 3) {
            this.allAlbumTracks = allItems;
        }
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setParentLevel(int level) {
        this.parentLevel = level;
    }

    /**
     * Opens a level below the current one; the back key returns to the parent level set before.
     */
    public void showLevel(int level) {
        // Re-showing the current level never pushes, so a refresh adds no back step, yet the
        // pending parent is consumed either way. For example, setParentLevel(1) followed by
        // showLevel(2) pushes 1, and back later returns to 1.
        if (this.parentLevel >= 0 && level != this.currentLevel) {
            this.levelStack.push(this.parentLevel);
        }
        this.parentLevel = -1;
        if (this.filter.length() > 0) {
            // A header row ("All albums" or "All songs") opens the level without a chosen row.
            this.levelIds[level] = -1L;
            // Of the levels, only the albums level has an "all" flag set here. A filtered track
            // level just loses its album id.
            if (level == 2) {
                this.allAlbums = true;
            }
        }
        loadLevel(level);
    }

    /**
     * Called after showLevel has opened the level a header row stands for; nothing more to do.
     */
    public void onHeaderSelected(String header) {
    }

    /**
     * Tracks of one artist (-1: every artist), for the whole-list actions of the artists page.
     */
    public ArrayList getTracks(long parentId) {
        return DataManager.getInstance().getMusicSource().getTracks(getActivity(), -1L, parentId);
    }

    private void loadLevel(int level) {
        this.currentLevel = level;
        // The genre limits loading only on the genres page. Every other mode passes -1.
        long genreId = this.mode == 0 ? this.firstLevelId : -1L;
        long artistId = -1L;
        long albumId = -1L;
        // Albums are limited to the chosen artist unless all albums show.
        if (level == 2 && !isAllAlbums()) {
            artistId = this.secondLevelId;
        } else if (level == 3) {
            albumId = this.levelIds[3];
            // A chosen album's tracks drop the artist when an all-albums or all-tracks view is
            // open, and keep it otherwise. With no album (-1) the artist always applies. Example:
            // in mode 2 with album 42, the loader gets artist -1, genre -1 and album 42.
            artistId = albumId >= 0 && (this.allAlbumTracks || isAllAlbums()) ? -1L : this.secondLevelId;
            // A chosen album already fixes which tracks load, so the genre filter is dropped.
            if (albumId >= 0) {
                genreId = -1L;
            }
        }
        // The info also carries the id chosen for this level itself.
        this.pendingInfo = new LibraryLoaderInfo(level, this.levelIds[level], genreId, artistId, albumId);
        // The level doubles as the loader id, so each level has its own loader. Restarting it
        // replaces any earlier load for that level.
        getLoaderManager().restartLoader(level, null, this);
    }

    /**
     * Back goes up one level, forgetting the choices made below it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key to the caller, both for other keys and at the starting
        // level.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.levelStack.isEmpty()) {
            return false;
        }
        int level = this.levelStack.pop();
        // Example: going back from tracks to albums pops 2 and clears only the level 3 id.
        for (int i = level + 1; i < this.levelIds.length; ++i) {
            this.levelIds[i] = -1L;
        }
        // Returning to genres or artists forgets the artist and the all-albums choice. Returning
        // to genres also forgets the genre.
        if (level < 2) {
            this.secondLevelId = -1L;
            this.presenter.setSecondLevelId(-1L);
            this.allAlbums = false;
        }
        if (level < 1) {
            this.firstLevelId = -1L;
            this.presenter.setFirstLevelId(-1L);
        }
        // Whichever level is reached, the third-level id is reset and the filter emptied.
        this.presenter.setThirdLevelId(-1L);
        this.filter = "";
        this.presenter.resetHeader();
        // loadLevel is called rather than showLevel, so nothing is pushed again.
        loadLevel(level);
        return true;
    }

    @Override
    public Loader<LibraryLoadResult> onCreateLoader(int id, Bundle args) {
        // Uses the info loadLevel stored just before restartLoader. The id and args are not read.
        return new LibraryLoader(getActivity(), this.pendingInfo);
    }

    @Override
    public void onLoadFinished(Loader<LibraryLoadResult> loader, LibraryLoadResult result) {
        // A load can finish after onDestroyView has nulled the presenter. The result is then
        // dropped.
        if (this.presenter != null) {
            this.presenter.onLoadFinished(loader, result);
        }
    }

    @Override
    public void onLoaderReset(Loader<LibraryLoadResult> loader) {
    }
}
