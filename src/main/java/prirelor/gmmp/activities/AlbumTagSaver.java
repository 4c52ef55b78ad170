/*
 * writeFiles queries the album's tracks and writes each file. updateLibrary reuses that same list,
 * so it must run after writeFiles.
 */
package prirelor.gmmp.activities;

import java.util.ArrayList;

/**
 * Sets artist, album artist, album, genre and year in the files of an album's tracks and in the
 * library. Null values are left as they are.
 */
class AlbumTagSaver extends GroupTagSaver {
    /**
     * Rows of song id then file path, filled by writeFiles and null before it.
     */
    private ArrayList<Object[]> tracks;

    AlbumTagSaver(TagEditorActivity act, String artist, String albumArtist, String album, String genre, String year) {
        super(act, artist, albumArtist, album, genre, year);
    }

    @Override
    void writeFiles() {
        tracks = query(TRACKS + "album_id=?", String.valueOf(act.itemId));
        for (Object[] track : tracks) {
            writeTags((String) track[1]);
        }
    }

    @Override
    void updateLibrary() {
        for (Object[] track : tracks) {
            updateTrack((Long) track[0], null);
        }
        // The album row gets the names and the year as a number, while genre goes only to the
        // tracks.
        act.mediaIngest.updateAlbum(act.itemId, artist, albumArtist, album, number(year));
    }
}
