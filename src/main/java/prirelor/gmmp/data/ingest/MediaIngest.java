/*
 * Declares the library edits the tag editor makes: finding or adding albums, and changing tracks,
 * albums, artists and genres. It also covers merging duplicate albums, the begin, mark-successful
 * and end transaction calls, removing rows that nothing uses any more, and close.
 */
package prirelor.gmmp.data.ingest;

/**
 * Edits the media library: what the tag editor changes in tracks, albums, artists and genres.
 * Null arguments of the update methods leave a value as it is.
 */
public interface MediaIngest
{
    long findOrInsertAlbum(String albumTitle, int year, String albumArt, String artist, String albumArtist);

    void updateAlbum(long albumId, String artist, String albumArtist, String albumTitle, Integer year);

    void updateTrack(long songId, String title, String artist, String genre, Integer trackNo, Integer trackYear, Integer discNo, Long albumId);

    boolean mergeDuplicateAlbum(long albumId);

    void updateGenre(long genreId, String name);

    void updateArtist(long artistId, String name);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void cleanupOrphans();

    void deduplicateArtistAlbums();

    void deleteUnusedGenres();

    void deleteUnusedArtists();

    void deleteOrphanedAlbums();

    void close();
}
