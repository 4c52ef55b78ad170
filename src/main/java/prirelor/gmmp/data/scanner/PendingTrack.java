/*
 * Immutable record of one found track's tags, album id, location and rating, set once by the
 * constructor. Its fields are package-private, so only code in this package reads them, directly.
 */
package prirelor.gmmp.data.scanner;

/**
 * A track the scanner found and has not yet written to the library.
 */
class PendingTrack
{
    final String trackName;
    final String artist;
    final String albumArtist;
    final long albumId;
    final String genre;
    final int trackNumber;
    /**
     * The only boxed field, so the disc number alone can be null.
     */
    final Integer discNumber;
    final int year;
    final long duration;
    final String location;
    final int rating;

    PendingTrack(String trackName, String artist, String albumArtist, long albumId, String genre, int trackNumber,
                 Integer discNumber, int year, long duration, String location, int rating) {
        this.trackName = trackName;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.albumId = albumId;
        this.genre = genre;
        this.trackNumber = trackNumber;
        this.discNumber = discNumber;
        this.year = year;
        this.duration = duration;
        this.location = location;
        this.rating = rating;
    }
}
