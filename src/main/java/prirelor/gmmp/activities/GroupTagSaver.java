/*
 * Subclasses choose which files and tracks form the group. They call writeTags for each file and
 * updateTrack for each track, and both read the same final fields, so files and library get the
 * same values.
 */
package prirelor.gmmp.activities;

/**
 * What the album and folder savers share: the same artist, album artist, album, genre and year go
 * into every file of the group and into each of its tracks in the library. Null values are left as
 * they are.
 */
abstract class GroupTagSaver extends TagSaver {
    final String artist;
    final String albumArtist;
    final String album;
    final String genre;
    final String year;

    GroupTagSaver(TagEditorActivity act, String artist, String albumArtist, String album, String genre, String year) {
        super(act);
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** Writes the group's tags to the file at path. */
    final void writeTags(String path) {
        // Only the artist, album artist, album, genre and year slots are filled; every other tag
        // slot gets null.
        act.writeTags(path, artist, albumArtist, album, null, null, genre, year, null, null);
    }

    /** Gives the library's track the group's artist, genre and year; albumId null keeps its album. */
    final void updateTrack(long songId, Long albumId) {
        // The year goes through number() before it reaches the library, while files get the text
        // as given.
        act.mediaIngest.updateTrack(songId, null, artist, genre, null, number(year), null, albumId);
    }
}
