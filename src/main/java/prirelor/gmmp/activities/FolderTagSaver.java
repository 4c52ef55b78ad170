package prirelor.gmmp.activities;

import java.io.File;
import java.util.ArrayList;

/**
 * Sets artist, album artist, album, genre and year in every audio file under the folder the
 * editor was opened on. With allTracks false (only artist or genre given) the library is updated
 * track by track; otherwise the tracks also move to the album those tags name.
 */
class FolderTagSaver extends TagSaver {
    private final boolean allTracks;
    private final String artist;
    private final String albumArtist;
    private final String album;
    private final String genre;
    private final String year;
    private final ArrayList files = new ArrayList();

    FolderTagSaver(TagEditorActivity act, boolean allTracks, String artist, String albumArtist, String album,
                   String genre, String year) {
        super(act);
        this.allTracks = allTracks;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    @Override
    void writeFiles() {
        act.collectFiles(new File(act.filename), files, false);
        for (Object file : files) {
            act.writeTags(((File) file).getAbsolutePath(), artist, albumArtist, album, null, null, genre, year, null, null);
        }
    }

    @Override
    void updateLibrary() {
        for (Object file : files) {
            for (Object[] track : query("SELECT song_id FROM tracks WHERE track_uri=?", ((File) file).getAbsolutePath())) {
                Long albumId = null;
                if (allTracks) {
                    albumId = findAlbum((Long) track[0], artist, albumArtist, album, year);
                }
                act.mediaIngest.updateTrack((Long) track[0], null, artist, genre, null, number(year), null, albumId);
            }
        }
    }
}
