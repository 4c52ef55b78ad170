/*
 * Drives a music library tab that drills down through numbered levels (0 genre, 1 artist, 2 album,
 * 3 track, going by the columns and track queries used per level). It turns list clicks, loader
 * results and context-menu choices into calls on the music service, the data manager's music
 * source and the owning fragment. The three level ids record the current drill-down path: clicks
 * write them through updateSelection, and the playback helpers read them back to build track
 * lists. When a load finishes for the level on screen, the presenter builds or refreshes the
 * content adapter and may wrap it in a sectioned adapter whose 'Header' rows come before
 * 'Content', so list positions have to be mapped through that wrapper before they match cursor
 * rows. release must be the last call, because it drops the fragment, the views, the header stack
 * and the adapters.
 */
package prirelor.gmmp.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.preference.PreferenceManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.ImageSelectorActivity;
import prirelor.gmmp.activities.TagEditorActivity;
import prirelor.gmmp.adapters.CompositeAdapter;
import prirelor.gmmp.adapters.HeaderAdapter;
import prirelor.gmmp.adapters.LibraryAdapter;
import prirelor.gmmp.adapters.SectionedAdapter;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.fragments.LibraryTabFragment;
import prirelor.gmmp.fragments.NowPlayingFragment;
import prirelor.gmmp.loaders.LibraryLoadResult;
import prirelor.gmmp.loaders.LibraryLoader;
import prirelor.gmmp.loaders.LibraryLoaderInfo;
import prirelor.gmmp.events.FileRatingSetter;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.views.ConfirmDialog;

import java.util.ArrayList;
import java.util.Stack;

public class LibraryPresenter extends BasePresenter {
    private static final String TAG = "LibraryPresenter";
    // Stands for the currently opened album instead of a list position
    static final int ALL_SONGS_POSITION = -748932;
    /**
     * Owning tab; nulled in release, after which any method that reaches the fragment would throw.
     */
    LibraryTabFragment fragment;
    /**
     * Filled by the generated injector during construction and cleared by ButterKnife.reset in
     * release; setHeader swaps its single child and toggles its visibility.
     */
    @InjectView(R.id.header_lib)
    LinearLayout m_HeaderView;
    /**
     * Art image inside the current level-3 header, wired to headerClickListener; null whenever no
     * such header is built.
     */
    View headerArtView;
    /**
     * Shared by the header art, the HeaderAdapter rows and each new content adapter, so every
     * click source routes back to this presenter.
     */
    private OnClickListener headerClickListener = new HeaderClickListener(this);
    /**
     * Sectioned wrapper around the content adapter when createHeaderAdapter produced header rows,
     * otherwise null; while it is set, list positions include header rows and must go through
     * getLocalPosition before use as cursor rows.
     */
    private CompositeAdapter concatAdapter;
    /**
     * Adapter created by the last rebuild in onLoadFinished; comparing it with the fragment's
     * adapter decides between rebuilding and only swapping the cursor.
     */
    private LibraryAdapter contentAdapter;
    /**
     * Genre, artist and album ids of the drill-down path, each -1 when unset; choosing a level in
     * updateSelection clears the ids below it.
     */
    private long firstLevelId = -1L;
    private long secondLevelId = -1L;
    private long thirdLevelId = -1L;
    /**
     * Mode value given by the fragment; it is compared with level numbers, so mode 3 at level 3 is
     * the flat track list, where the whole library is used and album headers and full-album
     * playback are skipped.
     */
    private int libraryMode;
    /**
     * Identity of the header last built; -2 and a level of -1 match none of the levels 0 to 3 used
     * here, so after construction, resetHeader or release the next setHeader call rebuilds.
     */
    private Long headerId = -2L;
    private int headerLevel = -1;
    /**
     * Raw stack of header views: a load with a real id pushes the shown header, and a load with id
     * -1 pops it back.
     */
    private Stack headerStack;

    /**
     * Injection needs the fragment's view to exist already, and it must run before m_HeaderView is
     * touched; the header starts hidden until setHeader decides to show it.
     */
    public LibraryPresenter(LibraryTabFragment frag, int mode) {
        super(frag.getActivity());
        ButterKnife.inject(this, frag.getView());
        this.headerStack = new Stack();
        this.fragment = frag;
        this.libraryMode = mode;
        this.m_HeaderView.setVisibility(View.GONE);
    }

    /**
     * Adds one row's tracks, or the opened album's tracks for ALL_SONGS_POSITION, to a playlist
     * through FileRatingSetter.addToPlaylist.
     */
    private void addItemToPlaylist(int libraryLevel, int position) {
        ArrayList selectedTracks;
        if (position == ALL_SONGS_POSITION) {
            selectedTracks = getSelectedTracks();
        } else {
            selectedTracks = getTrackUris(libraryLevel, (Cursor) this.fragment.getAdapter(libraryLevel).getItem(position));
        }
        FileRatingSetter.addToPlaylist(getActivity(), selectedTracks);
    }

    /**
     * Replaces the play list with the tracks under one row, optionally shuffled, and may then
     * switch to Now Playing; the whole-album marker uses getSelectedTracks, and a track row may
     * instead queue the full cursor starting at that track.
     */
    private void playItem(int level, int position, boolean shuffle) {
        Logger.debug(TAG, "onContextMenuPlay()");
        MusicService musicService = getMusicService();
        if (musicService != null) {
            // Shuffle mode is turned on before the list is posted; after posting, applyShuffle and
            // an explicit play action run on the new list.
            if (shuffle) {
                musicService.setShuffleMode(1);
            }
            LibraryAdapter fragmentAdapter = this.fragment.getAdapter(level);
            if (fragmentAdapter != null) {
                Cursor cursor = (Cursor) fragmentAdapter.getItem(position);
                // Whole opened album: its tracks are posted and thirdLevelId, the album id stored
                // when the album was opened, goes to applyItemFilter.
                if (position == ALL_SONGS_POSITION) {
                    musicService.postPlayList(getSelectedTracks());
                    applyItemFilter(this.thirdLevelId);
                } else if (level != 3 || this.libraryMode == 3 || !Preferences.getBoolean(musicService,
                        "lib_song_onplay_fullalbum", true)) {
                    musicService.postPlayList(getTrackUris(level, cursor));
                    // For an album row the id marked is thirdLevelId, which is the last opened
                    // album, not read from the clicked row.
                    if (level == 2) {
                        applyItemFilter(this.thirdLevelId);
                    }
                } else {
                    playTracksFrom(musicService, position, cursor);
                }
                if (shuffle) {
                    PlayerControls.applyShuffle(musicService);
                    musicService.postPlayAction();
                }
                // Optional jump to the Now Playing screen after playback starts, off by default.
                if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                    ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
                }
            }
        }
    }

    /**
     * Plays several selected rows in order: the first row's tracks replace the play list and each
     * later row's tracks are enqueued behind them. Example: positions {4, 7} posts row 4 as the
     * new list and then appends row 7.
     */
    private void playItems(int level, int[] positions) {
        boolean isFirst = true;
        MusicService musicService = getMusicService();
        if (musicService != null) {
            LibraryAdapter fragmentAdapter = this.fragment.getAdapter(level);
            if (fragmentAdapter != null) {
                for (int position : positions) {
                    Cursor cursor = (Cursor) fragmentAdapter.getItem(position);
                    // Positions are used directly as cursor rows here, so callers must pass
                    // content positions, not positions in the sectioned list.
                    cursor.moveToPosition(position);
                    ArrayList trackUris = getTrackUris(level, cursor);
                    if (isFirst) {
                        musicService.postPlayList(trackUris);
                        isFirst = false;
                    } else {
                        musicService.postEnqueueList(trackUris);
                    }
                }
                if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                    ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
                }
            }
        }
    }

    /**
     * Records the id chosen at a level, clears the deeper ids, and asks the fragment to select it
     * together with the current path. Levels other than 1 to 3 only forward the call, leaving
     * every id unchanged.
     */
    private void updateSelection(long id, int level, boolean allItems) {
        switch (level) {
            case 1:
                this.firstLevelId = id;
                this.secondLevelId = -1L;
                this.thirdLevelId = -1L;
                break;
            case 2:
                this.secondLevelId = id;
                this.thirdLevelId = -1L;
                break;
            case 3:
                this.thirdLevelId = id;
                // In mode 0 with a genre already chosen, the caller's allItems value is kept as
                // given.
                if (this.libraryMode == 0 && this.firstLevelId >= 0) {
                    break;
                }
                // Otherwise allItems is recomputed: always true in mode 2, isAllAlbums in mode 1,
                // and in mode 0 true only when no artist id is set (-1). Example: mode 0 with no
                // genre and no artist selects all items.
                allItems = this.libraryMode == 2 || (this.libraryMode == 1 && this.fragment.isAllAlbums())
                        || (this.libraryMode == 0 && this.secondLevelId == -1);
                break;
            default:
                break;
        }
        this.fragment.selectItem(id, level, allItems, this.libraryMode, this.firstLevelId, this.secondLevelId, "");
    }

    /**
     * Reads the row's _id and selects it at the given level; at level 2, a cursor without an
     * artist_id column counts as an all-items selection.
     */
    private void selectFromCursor(Cursor cursor, int level) {
        updateSelection(cursor.getLong(cursor.getColumnIndex("_id")), level,
                level == 2 && cursor.getColumnIndex("artist_id") == -1);
    }

    /**
     * Scroll position is saved before and restored after the adapter swap, so replacing the
     * adapter keeps the list where it was.
     */
    private void replaceListAdapter(ListAdapter listAdapter) {
        ListView listView = this.fragment.getListView();
        ActivityUtils.saveScrollPosition(listView);
        this.fragment.setListAdapter(listAdapter);
        ActivityUtils.restoreScrollPosition(listView);
    }

    /**
     * Resolves every cursor row into a Song, dropping ids the music source cannot resolve, and
     * starts the resulting list at position.
     */
    private void playTracksFrom(MusicService musicService, int position, Cursor cursor) {
        ArrayList arrayList = new ArrayList();
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        // The _id column is looked up under the name the music source resolves it to.
        int columnIndex = cursor.getColumnIndex(musicSource.resolveColumn("_id"));
        // moveToFirst and moveToNext move the cursor, so its earlier position is lost after this
        // loop.
        if (cursor.moveToFirst()) {
            do {
                Song song = musicSource.getSong(getActivity(), cursor.getLong(columnIndex));
                if (song != null) {
                    arrayList.add(song);
                }
            } while (cursor.moveToNext());
        }
        // Dropped rows shorten the list, so position is clamped to the last index. Example: 10
        // rows with 2 unresolved and position 9 gives 8 songs and start index 7; with no songs at
        // all the clamp yields -1.
        if (position >= arrayList.size()) {
            position = arrayList.size() - 1;
            Logger.error(TAG, "Position is greater than track count");
        }
        musicService.postPlayListAt(arrayList, position);
    }

    /**
     * Handles a click on a track row: it looks the song up, then picks an action from a
     * preference, reading the '_playing' key while PlayStateEvent.getCurrentState() returns 2.
     * Values '1', '2' and '3' map to play now, insert after the current track, and append at the
     * end; any other value logs an error and does nothing.
     */
    private void onSongSelected(String trackName, long trackId, int position, Cursor cursor) {
        Logger.debug(TAG, "onItemClickTrack()");
        Song song = DataManager.getInstance().getMusicSource().getSong(getActivity(), trackId);
        // Returns with nothing played when the id no longer maps to a song.
        if (song == null) {
            Logger.error(TAG, "Cannot find valid uri for id = " + trackId);
            return;
        }
        MusicService musicService = getMusicService();
        if (musicService == null) {
            Logger.warn(TAG, "MusicService not found");
            return;
        }
        int action;
        String onSelect = PlayStateEvent.getCurrentState() == 2
                ? Preferences.getString(musicService, "lib_song_onselect_playing", "1")
                : Preferences.getString(musicService, "lib_song_onselect", "1");
        switch (onSelect) {
            case "1":
                action = 0;
                break;
            case "2":
                action = 1;
                break;
            case "3":
                action = 2;
                break;
            default:
                action = -1;
                break;
        }
        switch (action) {
            case 0:
                // Outside mode 3 with full-album playback on, the whole cursor is queued and
                // playback starts at the clicked content position.
                if (this.libraryMode == 3 || !Preferences.getBoolean(musicService, "lib_song_onplay_fullalbum", true)) {
                    musicService.postPlayTrack(song);
                } else {
                    playTracksFrom(musicService, position, cursor);
                }
                Toast.makeText(getActivity().getApplicationContext(),
                        String.format(getString(R.string.library_playing), trackName), Toast.LENGTH_SHORT).show();
                if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                    ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
                    return;
                }
                return;
            case 1:
                // Inserts right after the current index; e.g. with current index 4 the song lands
                // at 5.
                musicService.postEnqueueTrack(song, musicService.getPlaylist().getCurrentIndex() + 1);
                return;
            case 2:
                // Passing the list size as index places the song after the last entry.
                musicService.postEnqueueTrack(song, musicService.getPlaylist().size());
                return;
            default:
                Logger.error(TAG, "Invalid preference for SONG_ONSELECT, doing nothing");
                return;
        }
    }

    /**
     * Shows a ConfirmDialog whose DeleteConfirmCallback receives the uri list and label; nothing
     * is deleted in this method itself.
     */
    void confirmDelete(ArrayList uriList, String label) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), new DeleteConfirmCallback(this, uriList, label));
        confirmDialog.setMessage(getString(R.string.delete_prompt));
        confirmDialog.show();
    }

    /**
     * Opens the image picker for an album id: thirdLevelId for the whole opened album, otherwise
     * the row's adapter id.
     */
    private void openImageSelector(int level, int position) {
        long itemId;
        if (position == ALL_SONGS_POSITION) {
            itemId = this.thirdLevelId;
        } else {
            itemId = this.fragment.getAdapter(level).getItemId(position);
        }
        Intent intent = new Intent(getActivity().getApplicationContext(), ImageSelectorActivity.class);
        // SINGLE_TOP keeps the picker from being launched a second time if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("album_id", itemId);
        this.fragment.startActivity(intent);
    }

    /**
     * Gathers the tracks of all chosen rows into one list and hands it to enqueueListNext in a
     * single call, skipping the call when the rows yield no tracks.
     */
    private void enqueueItems(int level, int[] positions) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            LibraryAdapter fragmentAdapter = this.fragment.getAdapter(level);
            if (fragmentAdapter != null) {
                ArrayList arrayList = new ArrayList();
                for (int position : positions) {
                    Cursor cursor = (Cursor) fragmentAdapter.getItem(position);
                    cursor.moveToPosition(position);
                    arrayList.addAll(getTrackUris(level, cursor));
                }
                if (arrayList.size() > 0) {
                    musicService.enqueueListNext(arrayList);
                }
            }
        }
    }

    /**
     * Takes the row's display name from the column that matches its level, collects the row's
     * tracks and asks before deleting. With browser_delete_without_confirmation on it goes to
     * confirmDelete; otherwise a titled dialog names the item and hands the tracks to
     * DeleteItemCallback on confirm.
     */
    private void confirmDeleteItem(int level, int position) {
        String itemName;
        Cursor cursor = (Cursor) this.fragment.getAdapter(level).getItem(position);
        switch (level) {
            case 0:
                itemName = cursor.getString(cursor.getColumnIndex("genre"));
                break;
            case 1:
                itemName = cursor.getString(cursor.getColumnIndex("artist"));
                break;
            case 2:
                itemName = cursor.getString(cursor.getColumnIndex("album"));
                break;
            case 3:
                itemName = cursor.getString(cursor.getColumnIndex("track_name"));
                break;
            default:
                itemName = "";
                break;
        }
        ArrayList trackUris = getTrackUris(level, cursor);
        if (Preferences.getBoolean(getActivity(), "browser_delete_without_confirmation", false)) {
            confirmDelete(trackUris, itemName);
            return;
        }
        DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
        dialogBuilder.setTitle(getString(R.string.delete_title));
        dialogBuilder.setMessage(String.format(getString(R.string.confirm_delete), itemName));
        dialogBuilder.setPositiveButton(R.string.drop_confirm, new DeleteItemCallback(this, trackUris, itemName));
        dialogBuilder.setNegativeButton(R.string.drop_cancel, null);
        dialogBuilder.show();
    }

    /**
     * Unlike playItems, every row, including the first, is enqueued, so the current play list is
     * kept; each row becomes its own enqueue call.
     */
    private void appendItems(int libraryLevel, int[] itemPosition) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            LibraryAdapter libraryAdapter = this.fragment.getAdapter(libraryLevel);
            if (libraryAdapter != null) {
                for (int position : itemPosition) {
                    Cursor cursor = (Cursor) libraryAdapter.getItem(position);
                    cursor.moveToPosition(position);
                    musicService.postEnqueueList(getTrackUris(libraryLevel, cursor));
                }
            }
        }
    }

    /**
     * Appends one row's tracks, or the opened album's for ALL_SONGS_POSITION, to the play list;
     * album rows and the whole album also pass thirdLevelId to applyItemFilter.
     */
    private void queueItem(int level, int position) {
        ArrayList trackUris;
        if (position == ALL_SONGS_POSITION) {
            trackUris = getSelectedTracks();
            applyItemFilter(this.thirdLevelId);
        } else {
            trackUris = getTrackUris(level, (Cursor) this.fragment.getAdapter(level).getItem(position));
            if (level == 2) {
                applyItemFilter(this.thirdLevelId);
            }
        }
        getMusicService().postEnqueueList(trackUris);
    }

    /**
     * Merges the tracks of all chosen rows so that one addToPlaylist call covers the whole
     * selection; does nothing when the level has no adapter.
     */
    private void addItemsToPlaylist(int libraryLevel, int[] positions) {
        LibraryAdapter fragmentAdapter = this.fragment.getAdapter(libraryLevel);
        if (fragmentAdapter == null) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (int position : positions) {
            Cursor cursor = (Cursor) fragmentAdapter.getItem(position);
            cursor.moveToPosition(position);
            arrayList.addAll(getTrackUris(libraryLevel, cursor));
        }
        FileRatingSetter.addToPlaylist(getActivity(), arrayList);
    }

    /**
     * Marks the album as played in the music source; the long id is narrowed with an int cast for
     * that call.
     */
    private void applyItemFilter(long albumId) {
        DataManager.getInstance().getMusicSource().markAlbumPlayed((int) albumId);
    }

    /**
     * Asks the fragment for the tracks under a parent id; the whole-list helpers call it with
     * secondLevelId in mode 1.
     */
    private ArrayList getTracksByParent(long filter) {
        return this.fragment.getTracks(filter);
    }

    /**
     * Same track choice and album marking as queueItem, but the tracks go to enqueueListNext
     * instead of postEnqueueList.
     */
    private void playItemNext(int libraryLevel, int position) {
        ArrayList trackUris;
        if (position == ALL_SONGS_POSITION) {
            trackUris = getSelectedTracks();
            applyItemFilter(this.thirdLevelId);
        } else {
            trackUris = getTrackUris(libraryLevel, (Cursor) this.fragment.getAdapter(libraryLevel).getItem(position));
            if (libraryLevel == 2) {
                applyItemFilter(this.thirdLevelId);
            }
        }
        getMusicService().enqueueListNext(trackUris);
    }

    /**
     * Multi-select counterpart of confirmDeleteItem: the dialog names the level (genres, artists,
     * albums or tracks) instead of one item, and DeleteItemsCallback receives the merged tracks of
     * every chosen row.
     */
    private void confirmDeleteItems(int libraryLevel, int[] itemPosition) {
        LibraryAdapter fragmentAdapter = this.fragment.getAdapter(libraryLevel);
        if (fragmentAdapter == null) {
            return;
        }
        String levelName;
        switch (libraryLevel) {
            case 0:
                levelName = getString(R.string.genres);
                break;
            case 1:
                levelName = getString(R.string.artists);
                break;
            case 2:
                levelName = getString(R.string.albums);
                break;
            case 3:
                levelName = getString(R.string.tracks);
                break;
            default:
                levelName = "";
                break;
        }
        ArrayList arrayList = new ArrayList();
        for (int position : itemPosition) {
            Cursor cursor = (Cursor) fragmentAdapter.getItem(position);
            cursor.moveToPosition(position);
            arrayList.addAll(getTrackUris(libraryLevel, cursor));
        }
        if (Preferences.getBoolean(getActivity(), "browser_delete_without_confirmation", false)) {
            confirmDelete(arrayList, levelName);
            return;
        }
        DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
        dialogBuilder.setTitle(getString(R.string.delete_title));
        dialogBuilder.setMessage(String.format(getString(R.string.confirm_delete), levelName));
        dialogBuilder.setPositiveButton(R.string.drop_confirm, new DeleteItemsCallback(this, arrayList, levelName));
        dialogBuilder.setNegativeButton(R.string.drop_cancel, null);
        dialogBuilder.show();
    }

    /**
     * Shows a ConfirmDialog whose callback is DeleteAllCallback.
     */
    private void showConfirmDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), new DeleteAllCallback(this));
        confirmDialog.setMessage(getString(2131231053));
        confirmDialog.show();
    }

    /**
     * Replaces the play list with every track of the current view, chosen by mode: mode 1 asks the
     * fragment for the tracks under secondLevelId, mode 3 at its own level takes the whole
     * library, and otherwise the music source filters by firstLevelId and secondLevelId, where -1
     * means unset.
     */
    private void playAllInLevel(int libraryLevel) {
        ArrayList tracks;
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        if (this.libraryMode == 1) {
            tracks = getTracksByParent(this.secondLevelId);
        } else if (this.libraryMode == 3 && libraryLevel == this.libraryMode) {
            tracks = musicSource.getAllTracks(getActivity());
        } else {
            tracks = musicSource.getTracks(getActivity(), this.firstLevelId, this.secondLevelId);
        }
        getMusicService().postPlayList(tracks);
        if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
            ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
        }
    }

    /**
     * Only track rows get a rating dialog; other levels return without showing anything. The bar
     * starts at the stored rating, and LibraryRatingSaveListener gets the bar and the track id to
     * save on confirm.
     */
    private void showRatingDialog(int level, int position) {
        if (level == 3) {
            long itemId = this.fragment.getAdapter(level).getItemId(position);
            DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
            View view = ViewInflater.inflate(getActivity(), R.layout.rating_dialog, null, false);
            RatingBar ratingBar = (RatingBar) ButterKnife.findById(view, R.id.rating_dialog_rating_bar);
            ratingBar.setRating(DataManager.getInstance().getMusicSource().getRating(itemId));
            dialogBuilder.setView(view);
            dialogBuilder.setTitle(getString(R.string.save_rating));
            dialogBuilder.setPositiveButton(R.string.drop_save, new LibraryRatingSaveListener(this, ratingBar, itemId));
            dialogBuilder.setNegativeButton(2131230854, new RatingCancelListener(this));
            dialogBuilder.show();
        }
    }

    /**
     * Same track choice as playAllInLevel, handed to enqueueListNext instead of replacing the play
     * list.
     */
    private void enqueueAll(int libraryLevel) {
        ArrayList tracks;
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        if (this.libraryMode == 1) {
            tracks = getTracksByParent(this.secondLevelId);
        } else if (this.libraryMode == 3 && libraryLevel == this.libraryMode) {
            tracks = musicSource.getAllTracks(getActivity());
        } else {
            tracks = musicSource.getTracks(getActivity(), this.firstLevelId, this.secondLevelId);
        }
        getMusicService().enqueueListNext(tracks);
    }

    /**
     * Only track rows can be deleted here; the row's adapter id goes to DeleteSongCallback behind
     * a ConfirmDialog.
     */
    private void showDeleteDialog(int level, int position) {
        if (level == 3) {
            LibraryAdapter fragmentAdapter = this.fragment.getAdapter(level);
            if (fragmentAdapter != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), new DeleteSongCallback(this, fragmentAdapter
                        .getItemId(position)));
                confirmDialog.setMessage(getString(2131231053));
                confirmDialog.show();
            }
        }
    }

    /**
     * Same track choice as playAllInLevel, appended with postEnqueueList so the current play list
     * stays.
     */
    private void appendAll(int libraryLevel) {
        ArrayList tracks;
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        if (this.libraryMode == 1) {
            tracks = getTracksByParent(this.secondLevelId);
        } else if (this.libraryMode == 3 && libraryLevel == this.libraryMode) {
            tracks = musicSource.getAllTracks(getActivity());
        } else {
            tracks = musicSource.getTracks(getActivity(), this.firstLevelId, this.secondLevelId);
        }
        getMusicService().postEnqueueList(tracks);
    }

    /**
     * Starts the tag editor with an item_id and an editor_type: the level number for a row, or 2
     * with thirdLevelId for the whole opened album, so the album is edited as an album-level item.
     */
    private void openTagEditor(int level, int position) {
        long itemId;
        Intent intent = new Intent(getActivity().getApplicationContext(), TagEditorActivity.class);
        if (position == ALL_SONGS_POSITION) {
            itemId = this.thirdLevelId;
            intent.putExtra("editor_type", 2);
        } else {
            itemId = this.fragment.getAdapter(level).getItemId(position);
            intent.putExtra("editor_type", level);
        }
        intent.putExtra("item_id", itemId);
        this.fragment.startActivity(intent);
    }

    /**
     * Tracks of the opened album: by album id alone when the fragment shows all albums, otherwise
     * only the album's tracks for the artist in secondLevelId.
     */
    private ArrayList getSelectedTracks() {
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        if (this.fragment.isAllAlbums()) {
            return musicSource.getAlbumTracks(getActivity(), this.thirdLevelId);
        }
        return musicSource.getAlbumArtistTracksById(getActivity(), this.thirdLevelId, this.secondLevelId);
    }

    /**
     * Drops the fragment, views, header stack and adapters and resets the header identity,
     * releasing the sectioned wrapper first. Methods that reach the fragment or headerStack throw
     * if called after this.
     */
    @Override
    public void release() {
        super.release();
        ButterKnife.reset(this);
        this.fragment = null;
        this.headerId = -2L;
        this.headerLevel = -1;
        this.headerStack = null;
        if (this.concatAdapter != null) {
            this.concatAdapter.release();
        }
        this.concatAdapter = null;
        this.contentAdapter = null;
        this.headerArtView = null;
    }

    /**
     * Same track choice as playAllInLevel, sent to a playlist through
     * FileRatingSetter.addToPlaylist.
     */
    public void addListToPlaylist(int level) {
        ArrayList tracks;
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        if (this.libraryMode == 1) {
            tracks = getTracksByParent(this.secondLevelId);
        } else if (this.libraryMode == 3 && level == this.libraryMode) {
            tracks = musicSource.getAllTracks(getActivity());
        } else {
            tracks = musicSource.getTracks(getActivity(), this.firstLevelId, this.secondLevelId);
        }
        FileRatingSetter.addToPlaylist(getActivity(), tracks);
    }

    /**
     * Turns a list click into navigation or playback. A click on a 'Header' row either plays
     * everything (mode 3, level 3) or filters by the row's text. A click on a track row plays it
     * through onSongSelected, and a click on any other row records its id one level deeper and
     * opens that level. Any exception is logged and swallowed.
     */
    public void onItemClick(int level, AdapterView adapter, int position, long id) {
        int contentPosition;
        try {
            if (this.concatAdapter != null) {
                if (this.concatAdapter.getSectionKey(position).equals("Header")) {
                    // In mode 3 the only header on the track level plays the whole list instead
                    // of a filter.
                    if (level == 3 && this.libraryMode == 3) {
                        playAllInLevel(level);
                        return;
                    }
                    String header = (String) this.concatAdapter.getItem(position);
                    this.fragment.setFilter(header);
                    this.fragment.setParentLevel(level);
                    // Header rows navigate by label: the 'all albums' text opens level 2, and any
                    // other header text opens level 3.
                    this.fragment.showLevel(header.equals(getString(R.string.all_albums)) ? 2 : 3);
                    this.fragment.onHeaderSelected(header);
                    return;
                }
                // Maps the list position into the content section so it lines up with cursor rows,
                // as onSongSelected and playTracksFrom expect.
                contentPosition = this.concatAdapter.getLocalPosition(position);
            } else {
                contentPosition = position;
            }
            Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
            if (level == 3) {
                onSongSelected(cursor.getString(cursor.getColumnIndex(
                        DataManager.getInstance().getMusicSource().resolveColumn("track_name"))),
                        id, contentPosition, cursor);
                return;
            }
            // Clears the filter left by an earlier header click before drilling down.
            this.fragment.setFilter("");
            this.fragment.setParentLevel(level);
            selectFromCursor(cursor, level + 1);
            this.fragment.showLevel(level + 1);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Picks the popup by row kind: header rows get the header menu, and album rows or the
     * whole-album marker get the 'all' menu, with delete hidden for the marker. Other rows get the
     * individual menu, where rating and track delete stay only at the track level and shuffle is
     * hidden for mode 3's track list.
     */
    public void onCreateContextMenu(int libraryLevel, PopupMenu popupMenu, int itemPosition) {
        if (this.concatAdapter == null || !this.concatAdapter.getSectionKey(itemPosition).equals("Header")) {
            if (libraryLevel == 2 || itemPosition == ALL_SONGS_POSITION) {
                popupMenu.inflate(R.menu.menu_popup_context_all);
                if (itemPosition == ALL_SONGS_POSITION) {
                    popupMenu.getMenu().findItem(R.id.context_menu_delete_all).setVisible(false);
                    return;
                }
                return;
            }
            popupMenu.inflate(R.menu.menu_popup_context_individual);
            if (libraryLevel == 3 && this.libraryMode == 3) {
                popupMenu.getMenu().findItem(R.id.context_menu_shuffle_all).setVisible(false);
            } else if (libraryLevel != 3) {
                popupMenu.getMenu().findItem(R.id.context_menu_set_rating).setVisible(false);
                popupMenu.getMenu().findItem(R.id.context_menu_delete_track).setVisible(false);
            }
        } else {
            popupMenu.inflate(R.menu.menu_popup_context_header);
        }
    }

    public void setSecondLevelId(long id) {
        this.secondLevelId = id;
    }

    /**
     * Applies a loader result and refreshes the header. If the fragment's adapter is missing or is
     * not the one this presenter built last, it builds a new adapter from the cursor and sections,
     * wraps it when createHeaderAdapter returns a wrapper, and installs it. Otherwise the existing
     * adapter only takes the new cursor and sections, with the scroll position kept. Exceptions
     * are logged.
     */
    public void onLoadFinished(Loader loader, LibraryLoadResult libraryLoadResult) {
        if (libraryLoadResult == null) {
            Logger.error(TAG, "MusicLibraryLoader.Result is null");
            return;
        }
        try {
            LibraryLoaderInfo info = ((LibraryLoader) loader).getInfo();
            int level = info.getLevel();
            // ready is true whenever the loader's id is not -1.
            boolean ready = info.getId() != -1;
            // Results for a level the fragment has already left are ignored, so a late load cannot
            // replace the visible list.
            if (level != this.fragment.getCurrentLevel()) {
                return;
            }
            setHeader(Long.valueOf(info.getId()), level);
            LibraryAdapter fragmentAdapter = this.fragment.getAdapter(level);
            if (fragmentAdapter == null || this.contentAdapter != fragmentAdapter) {
                LibraryAdapter newAdapter = this.fragment.createAdapter(level, libraryLoadResult.cursor, ready);
                newAdapter.setSections(libraryLoadResult.sections);
                newAdapter.setClickListener(this.headerClickListener);
                // The previous wrapper is released before a new one takes its place.
                if (this.concatAdapter != null) {
                    this.concatAdapter.release();
                }
                this.concatAdapter = createHeaderAdapter(level);
                if (this.concatAdapter != null) {
                    replaceListAdapter(this.concatAdapter);
                } else {
                    replaceListAdapter(newAdapter);
                }
                this.fragment.onAdapterChanged(level);
                // Stored last, so the next load, while the fragment still returns this adapter,
                // takes the refresh path below.
                this.contentAdapter = newAdapter;
                return;
            }
            // Sections are set before the cursor, and the wrapper is notified too, since it
            // presents the content adapter's rows.
            ActivityUtils.saveScrollPosition(this.fragment.getListView());
            fragmentAdapter.setSections(libraryLoadResult.sections);
            fragmentAdapter.setCursor(libraryLoadResult.cursor);
            if (this.concatAdapter != null) {
                this.concatAdapter.notifyDataSetChanged();
            }
            ActivityUtils.restoreScrollPosition(this.fragment.getListView());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Rebuilds the header only when the id or level differs from the last call, and hides it first
     * each time. An id of -1 pops the saved header back in, or leaves the container empty when the
     * stack is empty. Any other id pushes the current header and, at level 3 outside mode 3,
     * inflates a new one; levels 1 and 2 stay empty.
     */
    public void setHeader(Long id, int level) {
        if (!this.headerId.equals(id) || this.headerLevel != level) {
            View header;
            Activity activity = getActivity();
            this.headerId = id;
            this.headerLevel = level;
            this.m_HeaderView.setVisibility(View.GONE);
            this.headerArtView = null;
            // With album info turned off, the header stays hidden and the stack and child views
            // are left untouched.
            if (Preferences.getBoolean(activity, "lib_song_show_album_info", true)) {
                if (id.longValue() == -1) {
                    View view;
                    // The raw Stack holds Objects, so the popped value is cast back to View.
                    if (this.headerStack.size() > 0) {
                        view = (View) this.headerStack.pop();
                    } else {
                        view = null;
                    }
                    this.m_HeaderView.removeAllViews();
                    if (view != null) {
                        this.m_HeaderView.addView(view);
                        header = view;
                    } else {
                        header = view;
                    }
                } else {
                    header = null;
                    if (this.m_HeaderView.getChildCount() > 0) {
                        // Saves the shown header so that a later load with id -1 can restore it.
                        this.headerStack.push(this.m_HeaderView.getChildAt(0));
                    }
                    this.m_HeaderView.removeAllViews();
                    switch (level) {
                        case 1:
                        case 2:
                            break;
                        case 3:
                            if (this.libraryMode != 3) {
                                try {
                                    // Inflated with m_HeaderView as parent and true as the last
                                    // argument; unlike the pop branch, no addView follows.
                                    View headerView = ViewInflater.inflate(getActivity(), R.layout.header_lib_item,
                                            this.m_HeaderView, true);
                                    TextView title = ButterKnife.findById(headerView,
                                            R.id.header_library_title);
                                    TextView subtitle = ButterKnife.findById(headerView,
                                            R.id.header_library_subtitle);
                                    ImageView art = ButterKnife.findById(headerView,
                                            R.id.header_library_image);
                                    TextView meta = ButterKnife.findById(headerView,
                                            R.id.header_library_meta);
                                    this.headerArtView = art;
                                    this.headerArtView.setOnClickListener(this.headerClickListener);
                                    // Filling the title, subtitle, meta and art is left to a
                                    // separate thread that receives the id and those views.
                                    new Thread(new LoadHeaderThread(this, activity, id, headerView, title, subtitle,
                                            meta, art)).start();
                                    header = headerView;
                                    break;
                                } catch (Exception e) {
                                    Logger.logException(TAG, e);
                                    break;
                                }
                            }
                            break;
                        default:
                            header = null;
                            break;
                    }
                }
                if (header != null) {
                    this.m_HeaderView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Routes a single-row menu choice. The position is first split into section and content
     * position, with the whole-album marker and lists without header rows counting as content.
     * Content rows run the per-item actions and header rows run the whole-list actions for the
     * current path. Unknown items, IllegalStateException and StaleDataException all end in false,
     * the exceptions after being logged.
     */
    public boolean onContextItemSelected(int level, MenuItem item, int position) {
        int contentPosition;
        String sectionKey;
        try {
            if (position == ALL_SONGS_POSITION) {
                // ALL_SONGS_POSITION is passed on unchanged because the per-item helpers test for
                // it themselves.
                contentPosition = position;
                sectionKey = "Content";
            } else if (this.concatAdapter != null) {
                contentPosition = this.concatAdapter.getLocalPosition(position);
                sectionKey = this.concatAdapter.getSectionKey(position);
            } else {
                contentPosition = position;
                sectionKey = "Content";
            }
            if (sectionKey.equals("Content")) {
                switch (item.getItemId()) {
                    case R.id.context_menu_play_all:
                        playItem(level, contentPosition, false);
                        return true;
                    case R.id.context_menu_append_all:
                        queueItem(level, contentPosition);
                        return true;
                    case R.id.context_menu_add_all:
                        playItemNext(level, contentPosition);
                        return true;
                    case R.id.context_menu_add_list_to_playlist:
                        addItemToPlaylist(level, contentPosition);
                        return true;
                    case R.id.menu_item_change_image:
                        openImageSelector(level, contentPosition);
                        return true;
                    case R.id.context_menu_set_rating:
                        showRatingDialog(level, contentPosition);
                        return true;
                    case R.id.context_menu_delete_track:
                        showDeleteDialog(level, contentPosition);
                        return true;
                    case R.id.context_menu_shuffle_all:
                        playItem(level, contentPosition, true);
                        return true;
                    case R.id.context_menu_delete_all:
                        confirmDeleteItem(level, contentPosition);
                        return true;
                    case R.id.context_menu_tag_editor:
                        openTagEditor(level, contentPosition);
                        return true;
                    default:
                        return false;
                }
            }
            switch (item.getItemId()) {
                case R.id.context_menu_play_all:
                    playAllInLevel(level);
                    return true;
                case R.id.context_menu_append_all:
                    appendAll(level);
                    return true;
                case R.id.context_menu_add_all:
                    enqueueAll(level);
                    return true;
                case R.id.context_menu_add_list_to_playlist:
                    addListToPlaylist(level);
                    return true;
                default:
                    return false;
            }
        } catch (IllegalStateException e) {
            Logger.logException(TAG, e);
            return false;
        } catch (StaleDataException e2) {
            Logger.logException(TAG, e2);
            return false;
        }
    }

    /**
     * Multi-selection counterpart: positions go straight to the batch helpers, which move cursors
     * to them, so they must be content positions; items without a batch action return false.
     */
    public boolean onContextItemsSelected(int level, MenuItem item, int[] positions) {
        switch (item.getItemId()) {
            case R.id.context_menu_play_all:
                playItems(level, positions);
                return true;
            case R.id.context_menu_append_all:
                appendItems(level, positions);
                return true;
            case R.id.context_menu_add_all:
                enqueueItems(level, positions);
                return true;
            case R.id.context_menu_add_list_to_playlist:
                addItemsToPlaylist(level, positions);
                return true;
            case R.id.context_menu_delete_all:
                confirmDeleteItems(level, positions);
                return true;
            default:
                return false;
        }
    }

    public long getSecondLevelId() {
        return this.secondLevelId;
    }

    /**
     * Builds header rows for a level from preferences that default to true, then wraps them with
     * the fragment's adapter as 'Header' then 'Content' sections. When the level differs from the
     * mode, mode 0 adds 'all albums' and 'all songs' at level 1 and 'all songs' at level 2, and
     * mode 1 adds 'all songs' at level 2. At the mode's own level, only level 3 adds 'all songs'.
     */
    public CompositeAdapter createHeaderAdapter(int level) {
        ArrayList arrayList = new ArrayList();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (level != this.libraryMode) {
            if (this.libraryMode == 0) {
                switch (level) {
                    case 1:
                        if (defaultSharedPreferences.getBoolean("lib_genre_all_albums_list_item", true)) {
                            arrayList.add(getString(R.string.all_albums));
                        }
                        if (defaultSharedPreferences.getBoolean("lib_genre_all_songs_list_item", true)) {
                            arrayList.add(getString(R.string.all_songs));
                        }
                        break;
                    case 2:
                        if (defaultSharedPreferences.getBoolean("lib_artist_all_songs_list_item", true)) {
                            arrayList.add(getString(R.string.all_songs));
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (this.libraryMode == 1 && level == 2 && defaultSharedPreferences.getBoolean("lib_artist_all_songs_list_item",
                    true)) {
                arrayList.add(getString(R.string.all_songs));
            }
        } else if (defaultSharedPreferences.getBoolean("lib_song_all_songs_list_item", true) && level == 3) {
            arrayList.add(getString(R.string.all_songs));
        }
        // No rows means no wrapper: null is returned and callers install the plain adapter.
        // Example: mode 0, level 1 with both defaults gives a two-row header section.
        if (arrayList.size() > 0) {
            CompositeAdapter sectionedAdapter = new SectionedAdapter();
            sectionedAdapter.addSection("Header", new HeaderAdapter(getActivity(), arrayList, this.headerClickListener));
            sectionedAdapter.addSection("Content", this.fragment.getAdapter(level));
            return sectionedAdapter;
        }
        return null;
    }

    public void setFirstLevelId(long id) {
        this.firstLevelId = id;
    }

    public long getFirstLevelId() {
        return this.firstLevelId;
    }

    public void setThirdLevelId(long id) {
        this.thirdLevelId = id;
    }

    /**
     * True for every position when there is no wrapper, since then all rows are content.
     */
    public boolean isContentPage(int position) {
        return this.concatAdapter == null || this.concatAdapter.getSectionKey(position).equals("Content");
    }

    public long getThirdLevelId() {
        return this.thirdLevelId;
    }

    /**
     * Returns -1 when no wrapper exists, whereas onItemClick then uses the position unchanged;
     * callers must handle -1.
     */
    public int getContentPosition(int position) {
        if (this.concatAdapter != null) {
            return this.concatAdapter.getLocalPosition(position);
        }
        return -1;
    }

    /**
     * Forgets saved headers and the last header identity so the next setHeader call rebuilds; the
     * views now in m_HeaderView are left in place.
     */
    public void resetHeader() {
        this.headerStack.clear();
        this.headerId = -2L;
        this.headerLevel = -1;
    }

    /**
     * Resolves a cursor row into its tracks by level: genre, artist, album or single track. At the
     * album level it takes all of the album's tracks when the fragment shows all albums, otherwise
     * only those of the artist in secondLevelId. Other levels return null.
     */
    public ArrayList getTrackUris(int libraryLevel, Cursor cursor) {
        Logger.debug(TAG, "Getting uri list from context menu selection");
        MusicSource musicSource = DataManager.getInstance().getMusicSource();
        switch (libraryLevel) {
            case 0:
                return musicSource.getGenreTracksForCursor(getActivity(), cursor);
            case 1:
                return musicSource.getArtistTracksForCursor(getActivity(), cursor);
            case 2:
                if (this.fragment.isAllAlbums()) {
                    return musicSource.getAlbumTracksForCursor(getActivity(), cursor);
                }
                return musicSource.getAlbumArtistTracksForCursor(getActivity(), cursor, this.secondLevelId);
            case 3:
                return musicSource.getTracksForCursor(getActivity(), cursor);
            default:
                return null;
        }
    }
}
