/*
 * writeFiles rewrites only the genre tag of each track in the genre. updateLibrary then renames
 * the genre row once, without updating tracks one by one.
 */
package prirelor.gmmp.activities;

import java.util.ArrayList;

/**
 * Renames a genre in the files of all its tracks and in the library.
 */
class GenreTagSaver extends TagSaver {
    private final String genre;
    private ArrayList<Object[]> tracks;

    GenreTagSaver(TagEditorActivity act, String genre) {
        super(act);
        this.genre = genre;
    }

    @Override
    void writeFiles() {
        // Tracks are found by their genre_id, which is the id the editor was opened on.
        tracks = query(TRACKS + "genre_id=?", String.valueOf(act.itemId));
        for (Object[] track : tracks) {
            act.writeTags((String) track[1], null, null, null, null, null, genre, null, null, null);
        }
    }

    @Override
    void updateLibrary() {
        act.mediaIngest.updateGenre(act.itemId, genre);
    }
}
