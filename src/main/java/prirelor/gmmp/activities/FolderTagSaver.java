/*
 * writeFiles gathers the folder's audio files once into a list. updateLibrary then matches each
 * file to tracks by path, so it must run after writeFiles.
 */
package prirelor.gmmp.activities;

import java.io.File;
import java.util.ArrayList;

/**
 * Sets artist, album artist, album, genre and year in every audio file under the folder the
 * editor was opened on. With allTracks false (only artist or genre given) the library is updated
 * track by track; otherwise the tracks also move to the album those tags name.
 */
class FolderTagSaver extends GroupTagSaver {
    private final boolean allTracks;
    /**
     * Filled by writeFiles and empty until then.
     */
    private final ArrayList<File> files = new ArrayList<>();

    FolderTagSaver(TagEditorActivity act, boolean allTracks, String artist, String albumArtist, String album,
                   String genre, String year) {
        super(act, artist, albumArtist, album, genre, year);
        this.allTracks = allTracks;
    }

    @Override
    void writeFiles() {
        act.collectFiles(new File(act.filename), files, false);
        for (File file : files) {
            writeTags(file.getAbsolutePath());
        }
    }

    @Override
    void updateLibrary() {
        for (File file : files) {
            // A file can match several tracks or none. Every matching row is updated, and files
            // the library does not hold are skipped.
            for (Object[] track : query("SELECT song_id FROM tracks WHERE track_uri=?", file.getAbsolutePath())) {
                Long albumId = null;
                if (allTracks) {
                    // The album id comes from findAlbum, given the song and the group's artist,
                    // album artist, album and year.
                    albumId = findAlbum((Long) track[0], artist, albumArtist, album, year);
                }
                // When allTracks is false, albumId is still null here.
                updateTrack((Long) track[0], albumId);
            }
        }
    }
}
