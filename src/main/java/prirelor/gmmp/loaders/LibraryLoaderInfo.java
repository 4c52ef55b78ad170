/*
 * Immutable description of one library query. The three filter ids are package-private, so
 * LibraryLoader reads them directly. The loader itself uses only the level and the filters; getId
 * exposes id to other callers.
 */
package prirelor.gmmp.loaders;

/**
 * What one library load shows: the level (0 genres, 1 artists, 2 albums, 3 tracks), the id chosen
 * to open it (-1 when it was opened without a chosen row), and the genre, artist and album that
 * narrow the rows (-1 = any).
 */
public class LibraryLoaderInfo {
    private final int level;
    private final long id;
    final long genreId;
    final long artistId;
    final long albumId;

    public LibraryLoaderInfo(int level, long id, long genreId, long artistId, long albumId) {
        this.level = level;
        this.id = id;
        this.genreId = genreId;
        this.artistId = artistId;
        this.albumId = albumId;
    }

    public int getLevel() {
        return this.level;
    }

    public long getId() {
        return this.id;
    }
}
