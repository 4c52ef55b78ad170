/*
 * Plain container filled by a search, with the id and name lists of artists and of albums kept
 * side by side.
 */
package prirelor.gmmp.data;

import prirelor.gmmp.data.track.Song;

import java.util.ArrayList;

/**
 * What a search found in the library: tracks, then artists and albums by id and name.
 */
public class SearchResults {
    public final ArrayList<Song> tracks = new ArrayList<>();
    public final ArrayList<Long> artistIds = new ArrayList<>();
    public final ArrayList<String> artists = new ArrayList<>();
    public final ArrayList<Long> albumIds = new ArrayList<>();
    public final ArrayList<String> albums = new ArrayList<>();

    /**
     * Only the three name lists are counted, so 3 tracks, 1 artist and 2 albums give 6.
     */
    public int size() {
        return tracks.size() + artists.size() + albums.size();
    }
}
