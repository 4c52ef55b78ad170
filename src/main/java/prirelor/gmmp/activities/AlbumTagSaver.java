package prirelor.gmmp.activities;

import java.util.ArrayList;

/**
 * Sets artist, album artist, album, genre and year in the files of an album's tracks and in the
 * library. Null values are left as they are.
 */
class AlbumTagSaver extends TagSaver {
    private final String artist;
    private final String albumArtist;
    private final String album;
    private final String genre;
    private final String year;
    private ArrayList<Object[]> tracks;

    AlbumTagSaver(TagEditorActivity act, String artist, String albumArtist, String album, String genre, String year) {
        super(act);
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    @Override
    void writeFiles() {
        tracks = query(TRACKS + "album_id=?", String.valueOf(act.itemId));
        for (Object[] track : tracks) {
            act.writeTags((String) track[1], artist, albumArtist, album, null, null, genre, year, null, null);
        }
    }

    @Override
    void updateLibrary() {
        for (Object[] track : tracks) {
            act.mediaIngest.updateTrack((Long) track[0], null, artist, genre, null, number(year), null, null);
        }
        act.mediaIngest.updateAlbum(act.itemId, artist, albumArtist, album, number(year));
    }
}
