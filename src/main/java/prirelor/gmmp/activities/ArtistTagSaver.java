/*
 * writeFiles collects the artist's tracks and writes their files, and updateLibrary walks that
 * same list, so it must run second. The artist name is set once on the artist row, not on each
 * track.
 */
package prirelor.gmmp.activities;

import java.util.ArrayList;

/**
 * Sets artist, album artist and genre in the files of all of an artist's tracks and in the
 * library. Null values are left as they are.
 */
class ArtistTagSaver extends TagSaver {
    /**
     * Selects the artist's songs through artist_tracks. The single ? takes the artist id.
     */
    private static final String ARTIST_SONGS = "song_id IN (SELECT song_id FROM artist_tracks WHERE artist_id=?)";
    private final String artist;
    private final String albumArtist;
    private final String genre;
    private ArrayList<Object[]> tracks;

    ArtistTagSaver(TagEditorActivity act, String artist, String albumArtist, String genre) {
        super(act);
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.genre = genre;
    }

    @Override
    void writeFiles() {
        tracks = query(TRACKS + ARTIST_SONGS, String.valueOf(act.itemId));
        for (Object[] track : tracks) {
            // Only the artist, album artist and genre slots are filled, and every other tag slot
            // gets null.
            act.writeTags((String) track[1], artist, albumArtist, null, null, null, genre, null, null, null);
        }
    }

    @Override
    void updateLibrary() {
        for (Object[] track : tracks) {
            act.mediaIngest.updateTrack((Long) track[0], null, null, genre, null, null, null, null);
        }
        // Album artist is set per album, so each distinct album holding one of the artist's songs
        // is updated. This step is skipped when no album artist was given.
        if (albumArtist != null) {
            for (Object[] album : query("SELECT DISTINCT album_id FROM tracks WHERE " + ARTIST_SONGS, String.valueOf(act.itemId))) {
                act.mediaIngest.updateAlbum((Long) album[0], null, albumArtist, null, null);
            }
        }
        // The artist row is renamed last, after its tracks and albums.
        act.mediaIngest.updateArtist(act.itemId, artist);
    }
}
