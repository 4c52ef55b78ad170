/*
 * Saves one track's edited tags. writeFiles writes the file or files and collects the matching
 * library rows into tracks, and updateLibrary, which onConfirm calls afterwards, updates each of
 * those rows.
 */
package prirelor.gmmp.activities;

import java.util.ArrayList;

/**
 * Sets the tags of one track: the file the editor read them from (hasFile), or a library track's
 * file; the library's row of the track, if any, is updated too. Null values are left as they are.
 */
class TrackTagSaver extends TagSaver {
    private final boolean hasFile;
    private final String artist;
    private final String albumArtist;
    private final String album;
    private final String title;
    private final String trackNo;
    private final String genre;
    private final String year;
    private final String comment;
    private final String discNo;
    /**
     * Starts empty, so updateLibrary does nothing when no library row was found.
     */
    private ArrayList<Object[]> tracks = new ArrayList<>();

    TrackTagSaver(TagEditorActivity act, boolean hasFile, String artist, String albumArtist, String album, String title,
                  String trackNo, String genre, String year, String comment, String discNo) {
        super(act);
        this.hasFile = hasFile;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.title = title;
        this.trackNo = trackNo;
        this.genre = genre;
        this.year = year;
        this.comment = comment;
        this.discNo = discNo;
    }

    @Override
    void writeFiles() {
        if (hasFile) {
            act.writeTags(act.filename, artist, albumArtist, album, title, trackNo, genre, year, comment, discNo);
            // A file that is not in the library gives no rows, so only the file itself changes.
            tracks = query(TRACKS + "track_uri=?", act.filename);
            return;
        }
        // A track known only by its library id is written through every path stored for that
        // song_id. If one write fails, the files written before it keep the new tags while the
        // library is left as it was.
        tracks = query(TRACKS + "song_id=?", String.valueOf(act.itemId));
        for (Object[] track : tracks) {
            act.writeTags((String) track[1], artist, albumArtist, album, title, trackNo, genre, year, comment, discNo);
        }
    }

    /**
     * A new album or album artist moves the track to the album with those names.
     */
    @Override
    void updateLibrary() {
        for (Object[] track : tracks) {
            Long albumId = null;
            // Only a changed album or album artist looks up an album; a year change on its own
            // leaves albumId null.
            if (album != null || albumArtist != null) {
                albumId = findAlbum((Long) track[0], artist, albumArtist, album, year);
            }
            act.mediaIngest.updateTrack((Long) track[0], title, artist, genre, number(trackNo), number(year),
                    number(discNo), albumId);
        }
    }
}
