/*
 * Flattens SearchResults into one string list whose positions run through the tracks, then the
 * artists, then the albums. getTracks maps a position back to its section. Taps, the selection
 * menu and the options menu all turn positions into songs and hand them to the service; the
 * options menu selects every position. results is null before the first onSearchResults and after
 * release, and each entry point checks it.
 */
package prirelor.gmmp.ui.presenter;

import android.view.MenuItem;
import android.widget.ArrayAdapter;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.SearchResults;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.fragments.SearchFragment;

import java.util.ArrayList;

/**
 * The search results as one list: tracks, then artists, then albums. A track plays; an artist or
 * an album plays its tracks; the menu and the selection play or enqueue what they cover.
 */
public class SearchPresenter extends BasePresenter {
    private SearchFragment fragment;
    private SearchResults results;

    public SearchPresenter(SearchFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    public void onSearchResults(SearchResults results) {
        // Kept so later taps can map positions back; the rows below must be added in the order
        // getTracks assumes.
        this.results = results;
        ArrayList<String> rows = new ArrayList<>();
        for (Song song : results.tracks) {
            // Library tracks show their title; other songs show their toString.
            rows.add(song instanceof LibraryTrack ? ((LibraryTrack) song).getTitle() : song.toString());
        }
        for (String artist : results.artists) {
            // The row prefix comes from a string resource, with the name appended directly.
            rows.add(getString(R.string.search_artist_row) + artist);
        }
        for (String album : results.albums) {
            rows.add(getString(R.string.search_album_row) + album);
        }
        // The activated layout lets selected rows show their selected state.
        fragment.setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, rows));
    }

    /**
     * The tracks of one result row.
     */
    ArrayList<Song> getTracks(int position) {
        // With 2 tracks, 3 artists and 1 album, position 1 is the second track, 4 is artist index
        // 2 (4 - 2), and 5 is album index 0 (5 - 2 - 3).
        if (position < results.tracks.size()) {
            ArrayList<Song> tracks = new ArrayList<>();
            tracks.add(results.tracks.get(position));
            return tracks;
        }
        position -= results.tracks.size();
        if (position < results.artists.size()) {
            // artistIds must be in the same order as artists, and albumIds in the same order as
            // albums, for these lookups to match the row.
            return DataManager.getInstance().getMusicSource().getTracks(getActivity(), -1, results.artistIds.get(position));
        }
        position -= results.artists.size();
        // There is no bounds check: a position past the albums throws from albumIds.get.
        return DataManager.getInstance().getMusicSource().getAlbumTracks(getActivity(), results.albumIds.get(position));
    }

    public void onItemClick(int position) {
        MusicService service = getMusicService();
        if (service != null && results != null) {
            // Plays the row's tracks from index 0, so an artist row plays all of that artist's
            // tracks.
            service.postPlayListAt(getTracks(position), 0);
        }
    }

    /**
     * Play (the first row's tracks replace the queue) or enqueue the rows, in list order.
     */
    public boolean onItemsSelected(MenuItem item, int[] positions) {
        MusicService service = getMusicService();
        if (service == null || results == null) {
            return false;
        }
        ArrayList<Song> tracks = new ArrayList<>();
        // Tracks are appended in the order of positions; a position given twice adds its tracks
        // twice.
        for (int position : positions) {
            tracks.addAll(getTracks(position));
        }
        // For any other item the tracks are still read, but false is returned.
        if (item.getItemId() == R.id.menu_search_play) {
            service.postPlayListAt(tracks, 0);
            return true;
        } else if (item.getItemId() == R.id.menu_search_enqueue) {
            service.postEnqueueList(tracks);
            return true;
        }
        return false;
    }

    /**
     * Play all or enqueue all of the results.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (results == null) {
            return false;
        }
        // Every position from 0 to results.size() - 1, for example 0 to 5 when the size is 6, goes
        // through the same path as a selection of those rows.
        int[] positions = new int[results.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }
        return onItemsSelected(item, positions);
    }

    @Override
    public void release() {
        super.release();
        // Cleared after unregistering, so a later call finds results null and returns false.
        fragment = null;
        results = null;
    }
}
