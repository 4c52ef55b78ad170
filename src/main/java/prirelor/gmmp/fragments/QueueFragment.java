/*
 * Shows the playback queue as a drag-and-drop list and keeps it in step with the music service.
 * Loading runs reloadQueue, then QueueLoader (id 1000), then onLoadFinished, then populateQueue,
 * which builds a QueueAdapter, marks the playing row and fills the stats bar; loadingFlag lets
 * only one load run until populateQueue clears it. EventBus events, received between onStart and
 * onStop, move the playing row, refresh the stats text or trigger a reload. Drags are applied to
 * the adapter locally in moveItem while the same move is posted to the service, and the dragging
 * flag stops the next position event from auto-scrolling.
 */
package prirelor.gmmp.fragments;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.mobeta.android.dslv.DragSortListView;

import prirelor.gmmp.R;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.adapters.QueueAdapter;
import prirelor.gmmp.adapters.base.ItemProvider;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.MusicServiceListener;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.QueueChangedEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.events.QueuePositionEvent;
import prirelor.gmmp.fragments.base.QuickNav;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.loaders.PendingLoader;
import prirelor.gmmp.loaders.QueueLoader;
import prirelor.gmmp.ui.presenter.QueuePresenter;
import prirelor.gmmp.theme.ViewInflater;

import java.util.ArrayList;
import java.util.List;

public class QueueFragment extends ListFragment
        implements LoaderCallbacks, OnScrollListener, OnItemClickListener, MusicServiceListener, QuickNav, FragmentHooks {
    /**
     * Bound in onCreateView and nulled in onDestroyView; the stats-bar code in populateQueue and
     * the event handlers writes to these without null checks.
     */
    @InjectView(R.id.queue_stats_view) ViewGroup m_QueueStatsView;
    @InjectView(R.id.queue_stats_pos) TextView m_QueueStatsPos;
    @InjectView(R.id.queue_stats_time) TextView m_QueueStatsTime;

    /**
     * True while the list is in any scroll state but idle; it blocks auto-scroll on a track change
     * and makes onTouchEvent return false.
     */
    private boolean scrolling;
    /**
     * Total queue duration, as reported or summed in populateQueue; the SongChangedEvent handler
     * reuses it for the right side of the time text, divided by 1000 before formatting.
     */
    private int queueDuration;
    private boolean dragging = false;
    QueueAdapter queueAdapter;
    QueuePresenter presenter;
    /**
     * Nonzero while a queue load is in flight. reloadQueue starts a load only at zero, and both
     * populateQueue and onStart set it back to zero.
     */
    private int loadingFlag;
    protected MusicServiceBinder serviceBinder;
    /**
     * Work to run against this fragment at the end of populateQueue; while one is set,
     * onServiceConnected skips its own reload because setPendingLoader has already requested one.
     */
    private PendingLoader pendingLoader;
    protected View rootView;

    /**
     * Handed to the DragSortListView in onActivityCreated, together with the remove listener and
     * scroll profile below.
     */
    private DragSortListView.DropListener dropListener = new QueueDropListener(this);

    /**
     * Applies a drag from one row to another. The service receives the move as a two-element
     * array, the adapter repeats it locally so the list updates without a reload, and the
     * playing-row index is shifted so it stays on the same song.
     */
    @Override
    public void moveItem(int from, int to) {
        try {
            // A drop onto its own row, or a missing binder, service or adapter, is a no-op:
            // nothing is flagged or posted.
            if (from == to || serviceBinder == null) {
                return;
            }

            MusicService service = serviceBinder.getService();
            if (service == null || queueAdapter == null) {
                return;
            }

            // Suppresses auto-scroll in the QueuePositionEvent handler until the next track change
            // clears it.
            dragging = true;

            service.postMoveItems(new int[]{from, to});

            // The item is read before removal, because removing shifts later rows up; insert then
            // places it at the target index of the shortened list.
            Song item = queueAdapter.getItem(from);
            queueAdapter.remove(item);
            queueAdapter.insert(item, to);

            // Example: playing row 3, moving row 1 to 4 shifts rows 2 to 4 up, so playing becomes
            // 2. Moving row 5 to 2 shifts rows 2 to 4 down, so playing becomes 4. Moving row 3
            // itself makes the target the playing row. Moves wholly above or below the playing row
            // leave it unchanged.
            int playlistIndex = queueAdapter.getPlayingPosition();
            if (from == playlistIndex) {
                queueAdapter.setPlayingPosition(to);
            } else if (from < playlistIndex && to >= playlistIndex) {
                queueAdapter.setPlayingPosition(playlistIndex - 1);
            } else if (from > playlistIndex && to <= playlistIndex) {
                queueAdapter.setPlayingPosition(playlistIndex + 1);
            }
        } catch (Exception ex) {
            Logger.logException("QueueFragment", ex);
        }
    }

    private DragSortListView.RemoveListener removeListener = new QueueRemoveListener(this);

    private DragSortListView.DragScrollProfile dragScrollProfile = new QueueDragScrollProfile(this);

    private SelectionController multiChoiceListener = new QueueSelectionController(this);

    /**
     * True while the list's multi-choice action mode is active; Back handling and onTouchEvent
     * both consult it.
     */
    public boolean isSelectionActive() {
        return multiChoiceListener.isActive();
    }

    public void clearSelection() {
        multiChoiceListener.finish();
    }

    /**
     * Reloads on connect only if the binder was already taken in onActivityCreated and no pending
     * loader has started its own reload.
     */
    @Override
    public void onServiceConnected(MusicService service) {
        if (this.serviceBinder != null && pendingLoader == null) {
            reloadQueue();
        }
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * Stores the work and requests a load. If a load is already in flight, reloadQueue does
     * nothing, and the work runs when that load reaches populateQueue.
     */
    @Override
    public void setPendingLoader(PendingLoader pendingLoader) {
        this.pendingLoader = pendingLoader;
        reloadQueue();
    }

    /**
     * Does nothing before the fragment is added. Restarting id 1000 discards any earlier result
     * for that loader.
     */
    final void reloadQueue() {
        if (isAdded() && loadingFlag == 0) {
            loadingFlag++;
            getLoaderManager().restartLoader(1000, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a PlaybackHost, or this cast throws.
        serviceBinder = ((PlaybackHost) getActivity()).getServiceBinder();
        presenter = new QueuePresenter(this);
        ListView listView = getListView();

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The inflated list must be a DragSortListView, or this cast throws; the drop, remove and
        // drag-scroll callbacks depend on it.
        DragSortListView dlv = (DragSortListView) listView;
        dlv.setDropListener(dropListener);
        dlv.setRemoveListener(removeListener);
        dlv.setDragScrollProfile(dragScrollProfile);
        dlv.setChoiceMode(DragSortListView.CHOICE_MODE_MULTIPLE_MODAL);
        dlv.setMultiChoiceModeListener(multiChoiceListener);

        Preferences.registerListener(getActivity(), prefsListener);
        prirelor.gmmp.loaders.LoaderManager.getInstance().register(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        scrolling = false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new QueueLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ViewInflater.inflateMenu(menu, inflater, R.menu.queue_fragment_menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent. Injection must follow before any stats-bar field is touched.
        rootView = ViewInflater.inflate(getActivity(), R.layout.fragment_queue, null, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView, which has already unregistered prefsListener, so nulling it
        // here is safe for that pairing.
        super.onDestroy();

        serviceBinder = null;
        multiChoiceListener = null;
        prefsListener = null;
    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView and onActivityCreated. Views are unbound, the adapter is dropped so
        // a later populateQueue builds a new one, registrations are removed and the presenter is
        // released.
        super.onDestroyView();
        ButterKnife.reset(this);
        rootView = null;

        queueAdapter = null;

        Preferences.unregisterListener(getActivity(), prefsListener);
        prirelor.gmmp.loaders.LoaderManager.getInstance().unregister(this);

        presenter.release();
        presenter = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        presenter.onItemClick(position);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader delivers an ArrayList of songs; the raw cast hands it straight to
        // populateQueue.
        populateQueue(loader, (ArrayList) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter so the list no longer shows data from a reset loader.
        setListAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Builds the list from a loaded queue. A null queue skips all view work, but loadingFlag is
     * still cleared and any pending loader still runs.
     */
    public void populateQueue(Loader loader, ArrayList queue) {
        // Cleared first, so a later QueueChangedEvent can start a new load even when this call
        // returns early.
        loadingFlag = 0;
        if (queue != null) {
            Logger.debug("QueueFragment", "Populating Queue");

            // Durations come from the sticky AudioFormats event. Without it, the method returns
            // before setting an adapter, and pendingLoader stays set for a later load.
            AudioFormats audioFormats = EventBus.getDefault().getStickyEvent(AudioFormats.class);
            if (audioFormats == null) {
                Logger.debug("QueueFragment", "queue is null");
                return;
            }

            queueAdapter = new QueueAdapter(getActivity(), R.layout.listview_row_track, queue, itemClickListener);
            // Display options are read from preferences on every load, so a change takes effect at
            // the next reload.
            queueAdapter.setSingleLine(!Preferences.getBoolean(getActivity(), "playlist_wrap_trackname", false));
            queueAdapter.setEditMode(Preferences.getBoolean(getActivity(), "playlist_edit_mode_enabled", false));
            queueAdapter.setFilenameOnly(Preferences.getBoolean(getActivity(), "playlist_filename_only", false));
            setListAdapter(queueAdapter);

            ListView listView = getListView();
            // Clamps the current position to the last row. Example: position 12 in a 10-song queue
            // gives 9. An empty queue gives -1, which the length check below rejects, leaving the
            // "0 / 0" text.
            int songPosition = Math.min(QueuePositionEvent.getCurrentPosition(), queue.size() - 1);

            listView.setSelection(songPosition);
            queueAdapter.setPlayingPosition(songPosition);

            // Sum the track durations when the queue reports no total
            queueDuration = (int) audioFormats.getTotalDuration();
            // Example: a reported total of 0 with tracks of 200000 and 185000 sums to 385000. Null
            // tracks add nothing.
            if (queueDuration == 0 && audioFormats.size() > 0) {
                queueDuration = 0;
                List<Song> queueTemp = audioFormats.getTracks();
                // The loop iterates over a copy of the list returned by getTracks.
                ArrayList<Song> trackQueue = new ArrayList<Song>(queueTemp);
                for (Song track : trackQueue) {
                    if (track != null) {
                        queueDuration += track.getDuration();
                    }
                }
            }

            boolean showStatsBar = Preferences.getBoolean(getActivity(), "queue_show_summary_bar", true);
            String songProgress = "0 / 0";
            // Default for an empty queue or an out-of-range position: zero elapsed against the
            // queue total, both divided by 1000 before formatting.
            String songProgressTime = String.format("%s / %s",
                    FileTypeChecker.formatTime(0),
                    FileTypeChecker.formatTime(queueDuration / 1000));

            // Update the views
            int queueLength = queue.size();
            // Only a position inside the queue fills in real values. Example: position 2 in 10
            // songs gives "3 / 10", with that song's duration on the left of the time text.
            if (queueLength > 0 && queueLength > songPosition && songPosition >= 0) {
                songProgress = String.format("%d / %d", songPosition + 1, queueLength);

                Song currentSong = (Song) queue.get(songPosition);
                int songTime = (currentSong != null) ? currentSong.getDuration() : 0;
                songProgressTime = String.format("%s / %s",
                        FileTypeChecker.formatTime(songTime / 1000),
                        FileTypeChecker.formatTime(queueDuration / 1000));
            }

            // The bar is shown by default when the preference is missing.
            if (showStatsBar) {
                m_QueueStatsView.setVisibility(View.VISIBLE);
                m_QueueStatsPos.setText(songProgress);
                m_QueueStatsTime.setText(songProgressTime);
            } else {
                m_QueueStatsView.setVisibility(View.GONE);
            }
        }

        // The pending work runs once and is cleared, so a later load does not repeat it.
        if (pendingLoader != null) {
            pendingLoader.execute(this);
            pendingLoader = null;
        }
    }

    private View.OnClickListener itemClickListener = new QueueItemClickListener(this);

    // Events
    public void onEventMainThread(SongChangedEvent event) {
        if (Preferences.getBoolean(getActivity(), "queue_show_summary_bar", true)) {
            int songDuration = (event != null && event.getSong() != null) ? event.getSong().getDuration() : 0;

            m_QueueStatsView.setVisibility(View.VISIBLE);
            String songProgressTime = String.format("%s / %s",
                    FileTypeChecker.formatTime(songDuration / 1000),
                    FileTypeChecker.formatTime(queueDuration / 1000));

            m_QueueStatsTime.setText(songProgressTime);
        } else {
            m_QueueStatsView.setVisibility(View.GONE);
        }
    }

    /**
     * Any queue change ends an active selection and requests a reload. If a load is already in
     * flight, the request is dropped.
     */
    public void onEventMainThread(QueueChangedEvent event) {
        Logger.info("QueueFragment", "Handling queue change");
        clearSelection();
        reloadQueue();
    }

    /**
     * Moves the playing marker to the event's position. A position at or past the adapter's length
     * is ignored, and a null adapter is only logged.
     */
    public void onEventMainThread(QueuePositionEvent event) {
        int position = event.getPosition();
        Logger.debug("QueueFragment", "Handling track change");
        ListView list = getListView();

        if (queueAdapter != null) {
            int length = queueAdapter.getCount();

            if (position < length) {
                list.setSelection(position);
                queueAdapter.setPlayingPosition(position);
                // Redraws the visible rows against the new playing position.
                list.invalidateViews();

                // Auto-scrolls only when the user is neither scrolling nor has just dragged a row.
                if (!scrolling && !dragging) {
                    list.smoothScrollToPosition(position);
                }

                if (Preferences.getBoolean(getActivity(), "queue_show_summary_bar", true)) {
                    m_QueueStatsView.setVisibility(View.VISIBLE);
                    String songProgress = String.format("%d / %d", position + 1, length);
                    m_QueueStatsPos.setText(songProgress);
                } else {
                    m_QueueStatsView.setVisibility(View.GONE);
                }
            }
        } else {
            Logger.error("QueueFragment", "Track changed but the playlist is invalid");
        }

        // Cleared on every position event, including ignored ones, so only the first event after a
        // drag skips the scroll.
        dragging = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isSelectionActive()) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void prepareMenu(Menu menu) {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any non-idle state, touch scroll or fling, counts as scrolling.
        scrolling = (scrollState != OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onStart() {
        // Service and EventBus listeners are active only between onStart and onStop. The binder
        // set in onActivityCreated must be non-null here.
        super.onStart();

        // Set up event listeners
        loadingFlag = 0;

        serviceBinder.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        serviceBinder.removeListener(this);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new QueuePreferenceListener(this);

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true only when the list is idle and no multi-choice selection is active.
        return !scrolling && !multiChoiceListener.isActive();
    }

    @Override
    public String getTitle() {
        // The title comes from a preference, with the playlist action string as the default.
        return Preferences.getString(getActivity(), "ui_quicknav_name_0", getString(R.string.action_playlist));
    }

    @Override
    public ItemProvider getAdapter() {
        // Null before the first populateQueue that builds an adapter, and after onDestroyView.
        return queueAdapter;
    }
}
