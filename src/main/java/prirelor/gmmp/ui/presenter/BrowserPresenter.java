/*
 * Drives a file-browser list: it turns the configured scan folders into a stack of folder levels,
 * each tied to one loader id, and answers taps, context menus and batch menus by sending files or
 * folders to MusicService. Levels start at id 1000000 and grow by one per folder entered. The
 * adapter, loader bundle and saved scroll state for each level live in three tables keyed by that
 * id, and destroyLevel removes all three along with the loader. onLoadFinished builds an adapter
 * only for the current id, goUp drops the top level and resumes the one below, and
 * showTrackLocation rebuilds the whole stack down to a track's folder. saveState and
 * restoreLoaderState carry the tables across recreation and restart only the deepest loader.
 */
package prirelor.gmmp.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Toast;

import butterknife.ButterKnife;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.TagEditorActivity;
import prirelor.gmmp.adapters.BrowserListAdapter;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.data.DataManager;
import de.greenrobot.event.EventBus;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.FileTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.events.FileRatingSetter;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.fragments.BrowserFragment;
import prirelor.gmmp.fragments.NowPlayingFragment;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ArtCallback;
import prirelor.gmmp.util.ActivityResultHandler;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.loaders.BrowseLoader;
import prirelor.gmmp.loaders.LoaderManager;
import prirelor.gmmp.views.ConfirmDialog;
import prirelor.gmmp.views.ListViewState;
import prirelor.gmmp.views.SortDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * getActivity, getMusicService and getString are not declared here and no static imports exist, so
 * they come from BasePresenter; getMusicService may return null, and every playback path checks
 * for that first.
 */
public class BrowserPresenter extends BasePresenter {
    /**
     * Set to null by release, so no member that touches the fragment may run after release.
     */
    BrowserFragment browserFragment;
    /**
     * When true, the next onActivate or onBrowserShown jumps to the folder of the playing track
     * instead of the scan folders; openPlayingFolder and both navigation paths clear it, so the
     * jump happens once.
     */
    private boolean followPlayingFolder;
    /**
     * Parsed from the "file_scan_folders_string" preference by loadFolders; showTrackLocation
     * stops climbing at these folders and getFolderLabel shortens paths with them.
     */
    private ArrayList<File> scanFolders;
    /**
     * Passed negated to each new BrowserListAdapter, so a change only reaches the screen through
     * reloadList.
     */
    private boolean readTags;
    /**
     * Scroll positions keyed by loader id, written by saveListViewPosition and restoreLoaderState
     * and read back by restoreListViewState when that level finishes loading.
     */
    private Hashtable<Integer, ListViewState> listViewStates;
    /**
     * Loader arguments keyed by loader id; goUp and restoreView take the bundle of the level they
     * restart from here, so a level whose bundle is missing is resumed with null.
     */
    private Hashtable<Integer, Bundle> loaderBundles;
    /**
     * Set by initialize on a fresh start and cleared by onBrowserShown; while true, onActivate
     * does not jump to the playing folder.
     */
    private boolean restoredFromPause;
    /**
     * One adapter per loaded level; getCurrentAdapter picks the one for currentLoaderId.
     */
    private Hashtable<Integer, BrowserListAdapter> adapters;
    /**
     * Restored instance state kept until restoreLoaderState runs; while it is set, saveState
     * copies it back unchanged so state that was never applied is not lost.
     */
    private Bundle savedState;
    /**
     * The folder that goUp just left; restoreListViewState scrolls the parent list to it, and
     * onLoadFinished clears it after each delivered load.
     */
    private File pendingFile;
    /**
     * Set after a navigation request so that the next restoreLoaderState skips old saved state,
     * which would otherwise replace the freshly built path to the track.
     */
    private boolean navigationPending;
    /**
     * -1 before any folder load, 999999 just before a rebuild (the next startLoader makes it
     * 1000000, the top level), and one more for each folder level below that.
     */
    private int currentLoaderId;
    /**
     * Handed to ActivityUtils.showFileInfo by showFileDetails; release sets it to null.
     */
    private ArtCallback fileListener;
    private View.OnClickListener itemClickListener;
    /**
     * Built from the current song's string form and marked as selected in whichever adapter is
     * shown.
     */
    private File currentFolder;

    public BrowserPresenter(BrowserFragment browserFragment) {
        super(browserFragment.getActivity());
        // The listeners are built once here and reused by every adapter and info dialog.
        this.fileListener = new ReloadListener(this);
        this.itemClickListener = new ViewClickListener(this);
        this.browserFragment = browserFragment;
        // Read once here; later changes arrive through onPreferenceChanged.
        this.readTags = Preferences.getBoolean(getActivity(), "browser_read_tags", true);
        // -1 tells initialize and onBrowserShown that no level has been loaded yet.
        this.currentLoaderId = -1;
        this.adapters = new Hashtable();
        this.loaderBundles = new Hashtable();
        this.listViewStates = new Hashtable();
        this.navigationPending = false;
    }

    private void showAdapter(BrowserListAdapter adapter) {
        if (adapter != null) {
            // Marks the playing song's file in the list before it is attached.
            adapter.setSelectedFile(currentFolder);
            browserFragment.setListAdapter(adapter);
        }
    }

    /**
     * Plays the playable files of the list on screen as one playlist, starting at the entry that
     * resolves to folder; with no adapter it falls back to postPlayFolder. For example, with rows
     * [header, a, x, b], where a and b are playable and folder is b: counting starts at row 1, a
     * gets list index 0, x is skipped, and b matches while currentIndex is 1, so playback starts
     * at b. If nothing matches, refIndex stays 0.
     */
    private void playFolderFrom(MusicService musicService, File folder) {
        ArrayList fileList = new ArrayList<>();
        BrowserListAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            int adapterSize = adapter.getCount();
            int i = 0;
            int currentIndex = 0;
            int refIndex = 0;
            // Row 0 is the "up" row on any level below the top, so it is skipped here.
            if (adapter.isHeaderShown()) {
                i = 1;
            }
            while (i < adapterSize) {
                File file = (File) adapter.getItem(i);
                // The match is tested before the playable check and before currentIndex grows, so
                // refIndex is the list index the matching file receives next.
                if (FileUtils.resolve(file).equals(folder)) {
                    refIndex = currentIndex;
                }
                if (file.isFile() && FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions)) {
                    fileList.add(new FileTrack(-1, Uri.parse(file.getAbsolutePath())));
                    currentIndex++;
                }
                i++;
            }
            musicService.postPlayListAt(fileList, refIndex);
            return;
        }
        musicService.postPlayFolder(folder);
    }

    /**
     * Every kind of entry ends in postQueueFile; only a plain folder is first sent to a quick
     * scan.
     */
    private void dispatchFile(MusicService musicService, File file, boolean isFolder, boolean isAudio, boolean isPlaylist) {
        if (isAudio) {
            musicService.postQueueFile(file);
        } else if (isPlaylist) {
            musicService.postQueueFile(file);
        } else {
            if (isFolder) {
                startQuickScan(file);
            }
            musicService.postQueueFile(file);
        }
    }

    /**
     * Plays an entry, optionally with shuffle. With albumMode on, a file that is neither playable
     * nor a playlist nor a folder goes through playFolderFrom so its whole list plays; every other
     * non-audio, non-playlist entry goes to postPlayFolder.
     */
    private void dispatchFileWithOptions(MusicService musicService, File file, boolean isFolder, boolean isAudio, boolean isPlaylist, boolean reshuffle, boolean albumMode) {
        if (reshuffle) {
            // Shuffle mode 1 is set on the service before anything is posted and applied again
            // through PlayerControls afterwards.
            musicService.setShuffleMode(1);
        }
        if (isAudio) {
            musicService.postPlayFile(file);
        } else if (isPlaylist) {
            musicService.postPlayFile(file);
        } else if (!albumMode || isFolder) {
            if (isFolder) {
                startQuickScan(file);
            }
            musicService.postPlayFolder(file);
        } else {
            playFolderFrom(musicService, file);
        }
        if (reshuffle) {
            PlayerControls.changeShuffleMode(getActivity(), 1);
            PlayerControls.applyShuffle(musicService);
        }
        // The same "lib_return_to_now_playing" preference ends playSelected, queueSelected,
        // enqueueSelected and onFileSelected.
        if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
            ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
        }
    }

    /**
     * Does nothing when the song or its URI is null, and touches the adapter only when the path
     * really changed.
     */
    private void setCurrentFolder(Song song) {
        if (song != null && song.getUri() != null) {
            // The path comes from the song's toString, not from its URI.
            File folder = new File(song.toString());
            if (!folder.equals(currentFolder)) {
                currentFolder = folder;
                BrowserListAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.setSelectedFile(currentFolder);
                }
            }
        }
    }

    protected void removeListViewState(int id) {
        listViewStates.remove(Integer.valueOf(id));
    }

    /**
     * Plays the first selected entry and enqueues the rest in selection order, so a batch replaces
     * playback and then appends.
     */
    private void playSelected(int[] ids) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            BrowserListAdapter adapter = (BrowserListAdapter) browserFragment.getListAdapter();
            boolean isFirstInstance = true;
            for (int id : ids) {
                boolean isPlaylist;
                // ids are adapter positions; each entry is resolved with FileUtils.resolve before
                // its type is tested.
                File file = FileUtils.resolve((File) adapter.getItem(id));
                boolean isFolder = file.isDirectory();
                boolean isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
                // An entry counts as a playlist when its name has one of
                // AudioFormats.SUPPORTED_EXTENSIONS or the adapter has it marked; this test is
                // repeated in every batch and context handler.
                if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter.isFileMarked(file)) {
                    isPlaylist = true;
                } else {
                    isPlaylist = false;
                }
                if (isFirstInstance) {
                    // Without reshuffle and without album mode, a plain file or folder here always
                    // goes to postPlayFolder.
                    dispatchFileWithOptions(musicService, file, isFolder, isAudio, isPlaylist, false, false);
                    isFirstInstance = false;
                } else {
                    enqueueFile(musicService, file, isFolder, isAudio, isPlaylist);
                }
            }
            if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
            }
        }
    }

    /**
     * Appends an entry to the play queue: audio files and playlists as single entries, anything
     * else through postEnqueueFolderFiles, with folders quick-scanned first.
     */
    private void enqueueFile(MusicService musicService, File file, boolean isFolder, boolean isAudio, boolean isPlaylist) {
        if (isAudio) {
            musicService.postEnqueueFile(file);
        } else if (isPlaylist) {
            musicService.postEnqueueFile(file);
        } else {
            if (isFolder) {
                startQuickScan(file);
            }
            musicService.postEnqueueFolderFiles(file);
        }
    }

    /**
     * Only audio files get a rating dialog. The save listener receives the file id looked up by
     * path.
     */
    private void showRatingDialog(File file, boolean isFolder, boolean isAudio, boolean isPlaylist) {
        if (!isFolder && !isPlaylist && isAudio) {
            MusicSource source = DataManager.getInstance().getMusicSource();
            DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
            View root = ViewInflater.inflate(getActivity(), 2130903093, null, false);
            RatingBar ratingBar = ButterKnife.findById(root, R.id.bar_rating);
            long fileId = source.getFileId(file.toString());
            // The bar is filled with the stored rating so the dialog opens on the current value.
            ratingBar.setRating(source.getRating(fileId));
            dialogBuilder.setView(root);
            dialogBuilder.setTitle(getString(2131231559));
            dialogBuilder.setPositiveButton(2131231118, new RatingSaveListener(this, ratingBar, fileId));
            dialogBuilder.setNegativeButton(2131230854, new RatingDismissListener(this));
            dialogBuilder.show();
        }
    }

    /**
     * Rebuilds the level stack so the track's folder is the deepest level; a null or empty URI
     * does nothing.
     */
    private void showTrackLocation(String trackUri) {
        if (trackUri != null && !"".equals(trackUri)) {
            // Clearing the adapter first keeps the list from showing a level that is about to be
            // destroyed.
            browserFragment.setListAdapter(null);
            // Destroys every level above 1000000 down to 1000001; the top level's state is kept,
            // and resetting the id to 999999 makes the rebuilt top level reuse id 1000000.
            for (int i = currentLoaderId; i > 1000000; i--) {
                destroyLevel(i);
            }
            currentLoaderId = 999999;
            // Collect the parent folders of the track up to the nearest scan folder
            Stack<File> stack = new Stack<>();
            File current = new File(trackUri).getParentFile();
            if (current != null) {
                current = current.getAbsoluteFile();
            }
            // If no scan folder is an ancestor, the climb runs up to the file system root and
            // every ancestor is pushed.
            while (current != null) {
                stack.push(current);
                boolean isRoot = false;
                for (File scanFolder : scanFolders) {
                    if (current.equals(scanFolder)) {
                        isRoot = true;
                        break;
                    }
                }
                if (isRoot) {
                    break;
                }
                current = current.getParentFile();
            }
            // With several scan folders the top level lists all of them, so it takes id 1000000
            // and the folder levels start at 1000001.
            if (scanFolders.size() > 1) {
                String folders = Preferences.getString(getActivity(), "file_scan_folders_string", ActivityResultHandler.getDefaultFolders(getActivity()));
                if (folders.equals("")) {
                    folders = ActivityResultHandler.getDefaultFolders(getActivity());
                }
                startScanLoader(folders);
            }
            // Pops from the outermost folder inward: each folder but the last gets a file loader
            // with the next id, and the deepest one is opened through the fragment. For a track at
            // /m/A/B/t with the single scan folder /m, the stack holds /m/A/B, /m/A, /m; /m
            // becomes 1000000, /m/A becomes 1000001, and /m/A/B is opened.
            while (!stack.empty()) {
                File file = stack.pop();
                if (stack.empty()) {
                    browserFragment.openFolder(file);
                } else {
                    startFileLoader(file);
                }
            }
            return;
        }
    }

    /**
     * Refreshes scanFolders from preferences every time; only when clear is true does it reset the
     * stack and open the top level.
     */
    private void loadFolders(boolean clear) {
        String folders = Preferences.getString(getActivity(), "file_scan_folders_string", ActivityResultHandler.getDefaultFolders(getActivity()));
        // An empty preference string is treated like a missing one.
        if (folders.equals("")) {
            folders = ActivityResultHandler.getDefaultFolders(getActivity());
        }
        this.scanFolders = FileUtils.parseFolders(folders);
        if (clear) {
            // The next started loader gets the top level id 1000000
            this.currentLoaderId = 999999;
            Iterator iterator = this.scanFolders.iterator();
            while (iterator.hasNext()) {
                File folder = (File) iterator.next();
                // Each scan folder that exists as a directory gets a quick scan before listing.
                if (folder.isDirectory()) {
                    startQuickScan(folder);
                }
            }
            // Several folders are shown as one combined top level; in follow mode the scan loader
            // is started directly.
            if (this.scanFolders.size() > 1) {
                if (this.followPlayingFolder) {
                    startScanLoader(folders);
                    return;
                } else {
                    browserFragment.openFolders(folders);
                    return;
                }
            } else if (this.scanFolders.size() == 1) {
                if (!this.followPlayingFolder) {
                    browserFragment.openFolder(this.scanFolders.get(0));
                } else {
                    startFileLoader(this.scanFolders.get(0));
                }
            }
        }
    }

    /**
     * Queues the selected entries. When the play state is not 2, the first selected entry is
     * dispatched first and then the rest from last to second; otherwise all entries are dispatched
     * from last to first.
     */
    private void queueSelected(int[] ids) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            BrowserListAdapter adapter = (BrowserListAdapter) browserFragment.getListAdapter();
            int startPos = 0;
            if (PlayStateEvent.getCurrentState() != 2) {
                boolean isPlaylist;
                File file = FileUtils.resolve((File) adapter.getItem(ids[0]));
                boolean isFolder = file.isDirectory();
                boolean isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
                if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter.isFileMarked(file)) {
                    isPlaylist = true;
                } else {
                    isPlaylist = false;
                }
                dispatchFile(musicService, file, isFolder, isAudio, isPlaylist);
                startPos = 1;
            }
            // startPos is 1 only when the first entry was already dispatched above, so it is never
            // dispatched twice.
            for (int i = ids.length - 1; i >= startPos; i--) {
                boolean isPlaylist;
                File file = FileUtils.resolve((File) adapter.getItem(ids[i]));
                boolean isFolder = file.isDirectory();
                boolean isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
                if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter.isFileMarked(file)) {
                    isPlaylist = true;
                } else {
                    isPlaylist = false;
                }
                dispatchFile(musicService, file, isFolder, isAudio, isPlaylist);
            }
            if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
            }
        }
    }

    /**
     * Only advances the id and stores the bundle under it; nothing here calls the loader manager.
     */
    private void startLoader(Bundle bundle) {
        this.currentLoaderId++;
        putLoaderBundle(this.currentLoaderId, bundle);
    }

    /**
     * Appends every selected entry to the end of the queue in selection order, through
     * enqueueFile.
     */
    private void enqueueSelected(int[] ids) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            BrowserListAdapter adapter = (BrowserListAdapter) browserFragment.getListAdapter();
            for (int id : ids) {
                boolean isPlaylist;
                File file = FileUtils.resolve((File) adapter.getItem(id));
                boolean isFolder = file.isDirectory();
                boolean isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
                if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter.isFileMarked(file)) {
                    isPlaylist = true;
                } else {
                    isPlaylist = false;
                }
                enqueueFile(musicService, file, isFolder, isAudio, isPlaylist);
            }
            if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
            }
        }
    }

    private void handleDeleteSelected(int[] ids) {
    }

    /**
     * The removed adapter's cache is cleared so the dropped level releases what it held.
     */
    private void removeAdapter(int id) {
        BrowserListAdapter adapter = this.adapters.remove(Integer.valueOf(id));
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * Routes a tapped playlist-type file by preference: "1" plays, "2" queues, "3" enqueues, and
     * any other value only logs. The "_playing" key is read when the play state is 2, otherwise
     * "lib_song_onselect".
     */
    private void playSongOnSelect(File file) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            String songOnSelect;
            if (PlayStateEvent.getCurrentState() == 2) {
                songOnSelect = Preferences.getString(getActivity(), "lib_song_onselect_playing", "1");
            } else {
                songOnSelect = Preferences.getString(getActivity(), "lib_song_onselect", "1");
            }
            // Each case returns, so the warning below is logged only when no MusicService is
            // available.
            switch (songOnSelect) {
                case "1":
                    musicService.postPlayFile(file);
                    return;
                case "2":
                    musicService.postQueueFile(file);
                    return;
                case "3":
                    musicService.postEnqueueFile(file);
                    return;
                default:
                    Logger.error("BrowserPresenter", "Invalid preference for SONG_ONSELECT, doing nothing");
                    return;
            }
        }
        Logger.warn("BrowserPresenter", "MusicService not found");
    }

    private void handleEmptyBatch(int[] ids) {
    }

    /**
     * Returns null for an id with no stored bundle.
     */
    private Bundle getLoaderBundle(int id) {
        return this.loaderBundles.get(id);
    }

    /**
     * Same routing as playSongOnSelect, used for taps on files that have a MusicService extension.
     */
    private void playSongOnSelectPlaying(File file) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            String songOnSelectPlaying;
            if (PlayStateEvent.getCurrentState() == 2) {
                songOnSelectPlaying = Preferences.getString(getActivity(), "lib_song_onselect_playing", "1");
            } else {
                songOnSelectPlaying = Preferences.getString(getActivity(), "lib_song_onselect", "1");
            }
            switch (songOnSelectPlaying) {
                case "1":
                    musicService.postPlayFile(file);
                    return;
                case "2":
                    musicService.postQueueFile(file);
                    return;
                case "3":
                    musicService.postEnqueueFile(file);
                    return;
                default:
                    Logger.error("BrowserPresenter", "Invalid preference for SONG_ONSELECT, doing nothing");
                    return;
            }
        }
        Logger.warn("BrowserPresenter", "MusicService not found");
    }

    private void removeLoaderBundle(int id) {
        this.loaderBundles.remove(Integer.valueOf(id));
    }

    /**
     * Handles a tapped file of any other type: it plays or inserts it only if the music source
     * knows a song URI for it, and otherwise just logs.
     */
    private void onFileSelected(File file) {
        MusicService musicService = getMusicService();
        if (musicService != null) {
            MusicSource musicSource = DataManager.getInstance().getMusicSource();
            Uri songUri = musicSource.getSongUri(file);
            if (songUri == null) {
                if (file != null) {
                    Logger.error("BrowserPresenter", "Cannot find valid song uri for file " + file.getAbsolutePath());
                    return;
                } else {
                    Logger.error("BrowserPresenter", "File = null");
                    return;
                }
            }
            String songOnSelect;
            if (PlayStateEvent.getCurrentState() == 2) {
                songOnSelect = Preferences.getString(getActivity(), "lib_song_onselect_playing", "1");
            } else {
                songOnSelect = Preferences.getString(getActivity(), "lib_song_onselect", "1");
            }
            FileTrack track = new FileTrack(-1, songUri);
            switch (songOnSelect) {
                case "1":
                    // With the whole-folder preference on, the tapped file is the reference for
                    // playFolderFrom, so the list on screen plays from that entry.
                    boolean playWholeFolder = Preferences.getBoolean(getActivity(), "lib_song_onplay_fullalbum", true);
                    if (playWholeFolder) {
                        playFolderFrom(musicService, file);
                    } else {
                        musicService.postPlayTrack(track);
                    }
                    Toast.makeText(getActivity().getApplicationContext(), file.getName(), Toast.LENGTH_SHORT).show();
                    if (Preferences.getBoolean(getActivity(), "lib_return_to_now_playing", false)) {
                        ActivityUtils.navigateTo(getActivity(), NowPlayingFragment.class);
                        return;
                    }
                    return;
                case "2":
                    // Inserts right after the current track; with current index 2 the track goes
                    // to position 3.
                    musicService.postEnqueueTrack(track, musicService.getPlaylist().getCurrentIndex() + 1);
                    return;
                case "3":
                    // Appends at the end; with 5 tracks it goes to position 5.
                    musicService.postEnqueueTrack(track, musicService.getPlaylist().size());
                    return;
                default:
                    Logger.error("BrowserPresenter", "Invalid preference for SONG_ONSELECT, doing nothing");
                    return;
            }
        }
        Logger.warn("BrowserPresenter", "MusicService not found");
    }

    /**
     * Removes everything tied to one level, so a later level reusing the id starts fresh.
     */
    private void destroyLevel(int id) {
        removeListViewState(id);
        removeLoaderBundle(id);
        removeAdapter(id);
        browserFragment.getLoaderManager().destroyLoader(id);
    }

    /**
     * Starts a full scan of a single folder with updates allowed and the .nomedia check turned
     * off.
     */
    private void startFullScan(File folder) {
        Intent intent = new Intent(getActivity().getApplicationContext(), FileScanService.class);
        intent.setAction("prirelor.gmmp.filescanservice.scan");
        intent.putExtra("folders", new String[]{folder.getAbsolutePath()});
        intent.putExtra("allow_update", true);
        intent.putExtra("use_nomedia_file", false);
        getActivity().startService(intent);
    }

    /**
     * Used when only display options change: if the current level has a root folder, its loader is
     * restarted with its stored bundle; otherwise the whole stack is rebuilt. With no current
     * adapter nothing happens.
     */
    private void restoreView() {
        BrowserListAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            if (adapter.getRootFolder() != null) {
                browserFragment.restartLoader(currentLoaderId, getLoaderBundle(currentLoaderId));
                return;
            }
            reloadList();
        }
    }

    /**
     * Asks FileScanService to quick-scan one folder; the list does not wait for it.
     */
    private void startQuickScan(File folder) {
        Intent intent = new Intent(getActivity().getApplicationContext(), FileScanService.class);
        intent.setAction("prirelor.gmmp.filescanservice.quick_scan");
        intent.putExtra("quick_scan_folder", folder.getAbsolutePath());
        getActivity().startService(intent);
    }

    /**
     * Tears down every level from 1000000 up to the current id, then rebuilds from the scan
     * folders. When the id is -1 or 999999 the loop does not run.
     */
    private void reloadList() {
        browserFragment.setListAdapter(null);
        for (int i = 1000000; i <= currentLoaderId; i++) {
            destroyLevel(i);
        }
        // Scroll states of ids outside the destroyed range are dropped as well.
        this.listViewStates.clear();
        loadFolders(true);
    }

    /**
     * Clears the follow flag first so the jump is not repeated on the next activation; with no
     * song or URI it falls back to the scan folders.
     */
    private void openPlayingFolder() {
        this.followPlayingFolder = false;
        Song song = SongChangedEvent.getCurrentTrack();
        if (song == null || song.getUri() == null) {
            reloadList();
        } else {
            showTrackLocation(song.toString());
        }
    }

    @Override
    public void release() {
        super.release();
        // The current position is saved while browserFragment is still set, because
        // saveListViewPosition reads its list view.
        saveListViewPosition(this.currentLoaderId);
        this.browserFragment = null;
        // getCurrentAdapter checks for the nulled table, but most other members use the tables
        // directly, so release must be the last call.
        this.adapters.clear();
        this.adapters = null;
        this.listViewStates.clear();
        this.listViewStates = null;
        this.loaderBundles.clear();
        this.loaderBundles = null;
        this.fileListener = null;
    }

    protected void putListViewState(int id, ListViewState state) {
        this.listViewStates.put(id, state);
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // A reset reloads only when a level deeper than the top is shown.
            if (action.equals("prirelor.gmmp.action.reset")) {
                if (this.currentLoaderId > 1000000) {
                    reloadList();
                }
            } else if (action.equals("prirelor.gmmp.events.NavigationEvent")) {
                // Following is turned off so a later activation does not override the requested
                // location.
                this.followPlayingFolder = false;
                showTrackLocation(intent.getStringExtra("track_uri"));
                // Set after the stack is rebuilt so that the next restoreLoaderState leaves it in
                // place.
                this.navigationPending = true;
            }
        }
    }

    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "browser_file_show_icons":
            case "browser_file_show_stats":
            case "browser_folder_show_stats":
            case "browser_wrap_text":
                // Display-only options redraw the current level without leaving it.
                restoreView();
                return;
            case "browser_list_sort":
                // Notifies observers of BrowseLoader.URI instead of rebuilding the stack.
                getActivity().getContentResolver().notifyChange(BrowseLoader.URI, null);
                return;
            case "browser_read_tags":
                // The new value only reaches new adapters, so the whole list is rebuilt.
                this.readTags = sharedPreferences.getBoolean("browser_read_tags", true);
                reloadList();
                return;
            case "browser_show_current_location":
                browserFragment.updateCurrentLocation();
                return;
            case "scanner_cue_support":
                getActivity().getContentResolver().notifyChange(BrowseLoader.URI, null);
                return;
            default:
                return;
        }
    }

    /**
     * Following the playing folder is enabled only on a fresh start with the preference on. A
     * restored instance reloads the folder list and replays its saved levels; a fresh one loads
     * the folder list without opening it and lets onBrowserShown do that.
     */
    public void initialize(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        this.followPlayingFolder = false;
        if (Preferences.getBoolean(getActivity(), "browser_start_in_playing_folder", true) && savedInstanceState == null) {
            this.followPlayingFolder = true;
        }
        if (savedInstanceState != null) {
            if (this.scanFolders == null) {
                loadFolders(false);
            }
            restoreLoaderState(savedInstanceState);
            return;
        }
        if (this.currentLoaderId == -1) {
            loadFolders(false);
            // Blocks onActivate from jumping to the playing folder until onBrowserShown clears it.
            this.restoredFromPause = true;
            LoaderManager.getInstance().start(this.browserFragment);
        } else {
            loadFolders(false);
        }
    }

    /**
     * Writes the level tables into outState. While restored state has not yet been applied, that
     * state is passed on instead.
     */
    public void saveState(Bundle outState, boolean finishing) {
        if (this.savedState != null) {
            outState.putAll(this.savedState);
            return;
        }
        this.navigationPending = false;
        if (finishing) {
            // Only a finishing save records the current scroll position first.
            saveListViewPosition(this.currentLoaderId);
        }
        // The three arrays are filled in one pass, so index i describes the same level in each.
        int count = this.listViewStates.size();
        if (count > 0) {
            int[] listViewIds = new int[count];
            int[] listViewIndices = new int[count];
            int[] listViewTops = new int[count];
            int i = 0;
            for (Map.Entry<Integer, ListViewState> entry : this.listViewStates.entrySet()) {
                int id = entry.getKey().intValue();
                ListViewState state = entry.getValue();
                listViewIds[i] = id;
                listViewIndices[i] = state.getIndex();
                listViewTops[i] = state.getTop();
                i++;
            }
            outState.putIntArray("listviewstate_id", listViewIds);
            outState.putIntArray("listviewstate_index", listViewIndices);
            outState.putIntArray("listviewstate_top", listViewTops);
        }
        ArrayList<Integer> loaderIds = new ArrayList<>();
        for (Map.Entry<Integer, Bundle> entry : this.loaderBundles.entrySet()) {
            int loaderId = entry.getKey().intValue();
            Bundle bundle = entry.getValue();
            if (bundle != null) {
                loaderIds.add(Integer.valueOf(loaderId));
                // Each bundle gets its own key, such as "loader_info1000001"; levels with a null
                // bundle are not listed in "loader_ids".
                outState.putBundle("loader_info" + loaderId, bundle);
            }
        }
        outState.putIntegerArrayList("loader_ids", loaderIds);
    }

    /**
     * Results of a loader that is no longer current are dropped, but pendingFile is still cleared.
     */
    public void onLoadFinished(Loader loader, ArrayList<File> results) {
        boolean enableRoot;
        int loaderId = loader.getId();
        if (loaderId == this.currentLoaderId) {
            Activity activity = getActivity();
            File rootFolder = ((BrowseLoader) loader).getFolder();
            // Every level except the top gets the "up" row, which matches onItemClick treating
            // position 0 as goUp below the top.
            if (loaderId != 1000000) {
                enableRoot = true;
            } else {
                enableRoot = false;
            }
            BrowserListAdapter adapter = new BrowserListAdapter(activity, rootFolder, results, enableRoot, !this.readTags, this.itemClickListener);
            this.adapters.put(loaderId, adapter);
            showAdapter(adapter);
            // Runs after the adapter is attached so the saved or pending position applies to the
            // new rows.
            restoreListViewState(loaderId);
            browserFragment.updateCurrentLocation();
        }
        this.pendingFile = null;
    }

    public void onItemClick(AdapterView parent, int position) {
        // At the top level, position 0 is a real entry; on deeper levels it is the "up" row.
        if (position != 0 || this.currentLoaderId == 1000000) {
            File file = FileUtils.resolve((File) parent.getItemAtPosition(position));
            // A folder is quick-scanned and opened as a new level.
            if (file.isDirectory()) {
                startQuickScan(file);
                browserFragment.openFolder(file);
                return;
            }
            if (file.isFile()) {
                BrowserListAdapter adapter = getCurrentAdapter();
                // The MusicService extension test is checked before the playlist test, so a name
                // matching both goes to playSongOnSelectPlaying.
                if (FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions)) {
                    playSongOnSelectPlaying(file);
                } else if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter != null && adapter.isFileMarked(file)) {
                    playSongOnSelect(file);
                } else {
                    onFileSelected(file);
                }
            }
        } else {
            goUp();
        }
    }

    public void prepareContextMenu(PopupMenu menu, int adapterPos) {
        ListView listView = browserFragment.getListView();
        if (listView != null) {
            BrowserListAdapter adapter = (BrowserListAdapter) listView.getAdapter();
            if (adapter != null) {
                boolean isFile;
                boolean isFolder;
                boolean enableControls;
                boolean isAudio;
                File file = FileUtils.resolve((File) adapter.getItem(adapterPos));
                // The menu is built only for files and folders.
                if (file.isFile()) {
                    isFile = true;
                } else {
                    isFile = false;
                }
                if (file.isDirectory()) {
                    isFolder = true;
                } else {
                    isFolder = false;
                }
                if (isFile || isFolder) {
                    enableControls = true;
                } else {
                    enableControls = false;
                }
                if (enableControls) {
                    // Refresh is shown only for folders, tag editing for audio files and folders,
                    // and rating and delete only for audio files.
                    menu.inflate(2131755017);
                    Menu contextMenu = menu.getMenu();
                    contextMenu.findItem(R.id.menu_context_refresh).setVisible(isFolder);
                    if (isFile) {
                        isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
                    } else {
                        isAudio = false;
                    }
                    contextMenu.findItem(R.id.menu_context_edit).setVisible(isAudio || isFolder);
                    contextMenu.findItem(R.id.menu_context_rating).setVisible(isAudio);
                    contextMenu.findItem(R.id.menu_context_delete).setVisible(isAudio);
                }
            }
        }
    }

    public void showFileDetails(File file) {
        ActivityUtils.showFileInfo(getActivity(), file, this.fileListener);
    }

    /**
     * Folders and single files open the tag editor with different editor_type values, 5 and 4.
     */
    public void openTagEditor(File file, boolean isFolder) {
        Intent intent = new Intent(getActivity().getApplicationContext(), TagEditorActivity.class);
        if (isFolder) {
            intent.putExtra("editor_type", 5);
        } else {
            intent.putExtra("editor_type", 4);
        }
        intent.putExtra("filename", file.getAbsolutePath());
        this.browserFragment.startActivity(intent);
    }

    protected void applyFileAction(File file, boolean isFolder, boolean isAudio, boolean isPlaylist) {
        // Only the first true flag counts, in the order playlist, audio, folder. With none set
        // the action is 0.
        int action = 0;
        if (isPlaylist) {
            action = 2;
        } else if (isAudio) {
            action = 3;
        } else if (isFolder) {
            action = 1;
        }
        FileRatingSetter.apply(getActivity(), file, action);
    }

    /**
     * The raw folder string, not the parsed list, is stored as the loader argument.
     */
    protected void startScanLoader(String folders) {
        Bundle bundle = new Bundle();
        bundle.putString("loader_scan_string", folders);
        startLoader(bundle);
    }

    /**
     * The selected marker is always synced; the jump to the playing folder happens only on the
     * first activation, in follow mode, and when the start was not a fresh one that onBrowserShown
     * has not yet handled.
     */
    public void onActivate(boolean firstActivation) {
        Song song = SongChangedEvent.getCurrentTrack();
        if (song != null) {
            setCurrentFolder(song);
        }
        if (this.followPlayingFolder && firstActivation && !this.restoredFromPause) {
            openPlayingFolder();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_library_sortby) {
            // The dialog edits the "browser_list_sort" preference, whose default is "1".
            new SortDialog(getActivity(), "browser_list_sort", "1", 2131231248, 2131558431, 2131558432).show();
            return true;
        } else if (id == R.id.menu_locate_track) {
            openPlayingFolder();
            return true;
        } else if (id != R.id.menu_refresh) {
            return false;
        } else {
            // Refresh redraws the current level through restoreView rather than rescanning.
            restoreView();
            return true;
        }
    }

    /**
     * Runs the chosen context action on the entry at adapterPos. Any exception is logged and
     * reported as not handled.
     */
    public boolean onContextItemSelected(MenuItem item, int adapterPos) {
        try {
            MusicService musicService = getMusicService();
            if (musicService == null) {
                return false;
            }
            ListView listView = browserFragment.getListView();
            if (listView == null) {
                Logger.warn("BrowserPresenter", "MusicService not found");
                return false;
            }
            BrowserListAdapter adapter = (BrowserListAdapter) listView.getAdapter();
            if (adapter == null) {
                return false;
            }
            boolean isPlaylist;
            File file = FileUtils.resolve((File) adapter.getItem(adapterPos));
            boolean isFolder = file.isDirectory();
            boolean isAudio = FileTypeChecker.hasExtension(file.getName(), MusicService.supportedExtensions);
            if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS) || adapter.isFileMarked(file)) {
                isPlaylist = true;
            } else {
                isPlaylist = false;
            }
            // The whole-folder preference becomes the albumMode flag for both play actions.
            boolean playWholeFolder = Preferences.getBoolean(getActivity(), "lib_song_onplay_fullalbum", true);
            switch (item.getItemId()) {
                case R.id.menu_context_delete:
                    showDeleteDialog(file);
                    return true;
                case R.id.menu_context_edit:
                    openTagEditor(file, isFolder);
                    return true;
                case R.id.menu_context_enqueue:
                    enqueueFile(musicService, file, isFolder, isAudio, isPlaylist);
                    return true;
                case R.id.menu_context_info:
                    showFileDetails(file);
                    return true;
                case R.id.menu_context_play:
                    dispatchFileWithOptions(musicService, file, isFolder, isAudio, isPlaylist, false, playWholeFolder);
                    return true;
                case R.id.menu_context_play_reshuffle:
                    dispatchFileWithOptions(musicService, file, isFolder, isAudio, isPlaylist, true, playWholeFolder);
                    return true;
                case R.id.menu_context_queue:
                    dispatchFile(musicService, file, isFolder, isAudio, isPlaylist);
                    return true;
                case R.id.menu_context_refresh:
                    startFullScan(file);
                    return true;
                case R.id.menu_context_rating:
                    showRatingDialog(file, isFolder, isAudio, isPlaylist);
                    return true;
                case 2131689899:
                    applyFileAction(file, isFolder, isAudio, isPlaylist);
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.logException("BrowserPresenter", e);
            return false;
        }
    }

    /**
     * Maps batch menu items to the selection handlers; items not listed return false.
     */
    public boolean onMultiItemSelected(MenuItem item, int[] ids) {
        switch (item.getItemId()) {
            case 2131689899:
                handleDeleteSelected(ids);
                return true;
            case R.id.menu_context_info:
                handleEmptyBatch(ids);
                return true;
            case R.id.menu_context_enqueue:
                enqueueSelected(ids);
                return true;
            case R.id.menu_context_play:
                playSelected(ids);
                return true;
            case R.id.menu_context_queue:
                queueSelected(ids);
                return true;
            default:
                return false;
        }
    }

    /**
     * Clears the pause flag. In follow mode it jumps to the playing folder; otherwise it builds
     * the list only if no level exists yet.
     */
    public void onBrowserShown() {
        this.restoredFromPause = false;
        if (this.followPlayingFolder) {
            openPlayingFolder();
        } else if (this.currentLoaderId == -1) {
            loadFolders(true);
        }
    }

    /**
     * A saved scroll state for this level wins; otherwise, after goUp, the row of the folder just
     * left is put at the top with offset 0. A negative position means that folder is not in the
     * list, and the list stays where it is.
     */
    protected void restoreListViewState(int id) {
        ListViewState state = this.listViewStates.get(id);
        if (state != null) {
            state.restore(browserFragment.getListView());
            return;
        }
        if (this.pendingFile != null) {
            BrowserListAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                int listViewPos = adapter.getPosition(this.pendingFile);
                if (listViewPos >= 0) {
                    new ListViewState(listViewPos, 0).restore(browserFragment.getListView());
                    return;
                }
            }
        }
    }

    protected void restoreLoaderState(Bundle savedInstanceState) {
        // Cleared first so saveState stops passing the old bundle on.
        this.savedState = null;
        if (this.navigationPending) {
            this.navigationPending = false;
            return;
        }
        int[] listViewIds = savedInstanceState.getIntArray("listviewstate_id");
        if (listViewIds != null) {
            int[] listViewIndices = savedInstanceState.getIntArray("listviewstate_index");
            int[] listViewTops = savedInstanceState.getIntArray("listviewstate_top");
            if (!(listViewIndices == null || listViewTops == null)) {
                // Only as many entries as the shorter array holds are restored.
                int count = Math.min(listViewIndices.length, listViewTops.length);
                for (int i = 0; i < count; i++) {
                    putListViewState(listViewIds[i], new ListViewState(listViewIndices[i], listViewTops[i]));
                }
            }
        }
        ArrayList<Integer> loaderIds = savedInstanceState.getIntegerArrayList("loader_ids");
        if (loaderIds != null) {
            int maxId = 0;
            Iterator iterator = loaderIds.iterator();
            while (iterator.hasNext()) {
                int id = ((Integer) iterator.next()).intValue();
                if (id > maxId) {
                    maxId = id;
                }
            }
            // The highest saved id becomes the current level. For ids 1000000, 1000001 and
            // 1000002, only 1000002 is started; the other two only get their bundles stored for
            // goUp.
            this.currentLoaderId = maxId;
            Iterator idIterator = loaderIds.iterator();
            while (idIterator.hasNext()) {
                int id = ((Integer) idIterator.next()).intValue();
                Bundle bundle = savedInstanceState.getBundle("loader_info" + id);
                if (id == maxId) {
                    browserFragment.startLoader(id, bundle);
                } else {
                    putLoaderBundle(id, bundle);
                }
            }
        }
    }

    protected void showDeleteDialog(File file) {
        DeleteConfirmListener validationListener = new DeleteConfirmListener(this, file);
        ConfirmDialog deleteDialog = new ConfirmDialog(getActivity(), validationListener);
        deleteDialog.setMessage(getString(2131231053));
        deleteDialog.show();
    }

    /**
     * Returns null after release or before the current level has finished loading.
     */
    public BrowserListAdapter getCurrentAdapter() {
        if (this.adapters != null) {
            return this.adapters.get(this.currentLoaderId);
        }
        return null;
    }

    /**
     * Overwrites any saved state for this id with the list view's current position.
     */
    public void saveListViewPosition(int id) {
        putListViewState(id, new ListViewState(browserFragment.getListView()));
    }

    protected void startFileLoader(File folder) {
        Bundle bundle = new Bundle();
        // A null folder leaves the bundle empty, but an id is still used.
        if (folder != null) {
            bundle.putString("loader_filename", folder.getAbsolutePath());
        }
        startLoader(bundle);
    }

    /**
     * Builds the title for a folder. Below the top level it takes the longest scan folder path
     * that prefixes the folder's path and keeps that folder's name plus the rest of the path;
     * otherwise it uses the folder's own name. Slashes then become " > ": scan folder /s/music and
     * folder /s/music/Rock/Live give "music > Rock > Live".
     */
    public String getFolderLabel(File folder) {
        String folderName;
        if (this.currentLoaderId > 1000000) {
            File baseFolder = null;
            int maxBaseLength = 0;
            Iterator iterator = this.scanFolders.iterator();
            while (iterator.hasNext()) {
                File scanFolder = (File) iterator.next();
                String scanFolderName = scanFolder.getAbsolutePath();
                if (folder.getAbsolutePath().startsWith(scanFolderName)) {
                    int baseLength = scanFolderName.length();
                    if (baseLength > maxBaseLength) {
                        maxBaseLength = baseLength;
                        baseFolder = scanFolder;
                    }
                }
            }
            if (baseFolder != null) {
                String baseFolderName = baseFolder.getAbsolutePath();
                String folderPath = folder.getAbsolutePath();
                if (folderPath.indexOf(baseFolderName) != -1) {
                    folderName = baseFolder.getName() + folderPath.substring(baseFolderName.length());
                } else {
                    folderName = null;
                }
            } else {
                folderName = null;
            }
        } else {
            folderName = null;
        }
        if (folderName == null) {
            folderName = folder.getName();
        }
        return folderName.replace("/", " > ");
    }

    /**
     * Leaves the current level: it remembers that level's root folder for restoreListViewState,
     * destroys the level and resumes the one below with its stored bundle. From 1000002 it
     * destroys 1000002 and resumes 1000001.
     */
    public void goUp() {
        BrowserListAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            this.pendingFile = adapter.getRootFolder();
        } else {
            this.pendingFile = null;
        }
        int id = this.currentLoaderId;
        this.currentLoaderId--;
        browserFragment.setListAdapter(null);
        destroyLevel(id);
        browserFragment.resumeLoader(this.currentLoaderId, getLoaderBundle(this.currentLoaderId));
    }

    /**
     * Advances the id without storing a bundle, unlike startLoader.
     */
    public void incrementLoaderId() {
        this.currentLoaderId++;
    }

    public int getLoaderId() {
        return this.currentLoaderId;
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread, so the adapter is updated
     * there.
     */
    public void onEventMainThread(SongChangedEvent event) {
        setCurrentFolder(event.getSong());
    }

    public void onEventMainThread(NavigateEvent event) {
        // Only target 4 is handled; removing the sticky event keeps it from being delivered again
        // on a later registration.
        if (event.getTarget() == 4) {
            EventBus.getDefault().removeStickyEvent(event);
            this.followPlayingFolder = false;
            showTrackLocation(event.getExtras().getString("track_uri"));
            this.navigationPending = true;
        }
    }

    public void putLoaderBundle(int id, Bundle bundle) {
        this.loaderBundles.put(id, bundle);
    }
}
