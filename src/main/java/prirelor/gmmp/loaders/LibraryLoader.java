/*
 * Picks the music-source query for the level in info and fills the cursor on the worker thread. It
 * also builds a first-letter index over the column shown at that level. The cursor and index
 * travel together as a LibraryLoadResult. UriLoader caches that result, reloads it when
 * CONTENT_URI or a URI under it is notified, and closes its cursor.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.source.MusicSource;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Loads one level of the library database on a worker thread and loads it again whenever
 * CONTENT_URI is notified (after a scan, a delete or a tag edit).
 */
public class LibraryLoader extends UriLoader<LibraryLoadResult> {
    public static final Uri CONTENT_URI = Uri.parse("content://prirelor.gmmp/library");
    private final LibraryLoaderInfo info;

    public LibraryLoader(Context context, LibraryLoaderInfo info) {
        super(context, CONTENT_URI);
        this.info = info;
    }

    public LibraryLoaderInfo getInfo() {
        return this.info;
    }

    @Override
    public LibraryLoadResult loadInBackground() {
        MusicSource source = DataManager.getInstance().getMusicSource();
        Cursor cursor;
        String column;
        // Levels 0 to 2 choose genres, artists or albums. Any other level, negative ones included,
        // loads tracks. Each query is narrowed by the ids fixed at the levels above it.
        switch (this.info.getLevel()) {
            case 0:
                cursor = source.getGenresCursor();
                column = "genre";
                break;
            case 1:
                cursor = source.getArtistsCursor(this.info.genreId);
                column = "artist";
                break;
            case 2:
                cursor = source.getAlbumsCursor(this.info.genreId, this.info.artistId);
                column = "album";
                break;
            default:
                cursor = source.getTracksCursor(this.info.genreId, this.info.artistId, this.info.albumId);
                column = "track_name";
                break;
        }
        // A null cursor gives a null result, which UriLoader treats as no result, so the next
        // start loads again.
        if (cursor == null) {
            return null;
        }
        // Counting fills the cursor here, off the main thread.
        cursor.getCount();
        return new LibraryLoadResult(cursor, buildSections(cursor, column));
    }

    /**
     * The first row of each first letter, in row order. Rows are sorted by the same column.
     */
    static LinkedHashMap<String, Integer> buildSections(Cursor cursor, String column) {
        LinkedHashMap<String, Integer> sections = new LinkedHashMap<String, Integer>();
        int index = cursor.getColumnIndex(column);
        // When the column is absent, the index is empty rather than an error.
        if (index < 0) {
            return sections;
        }
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String value = cursor.getString(index);
            // For example, "abba" gives "A", while a null or empty value gives "#". Upper-casing
            // follows the device locale.
            String letter = value == null || value.length() == 0 ? "#" : value.substring(0, 1).toUpperCase(Locale.getDefault());
            // Only a letter's first row is recorded. If the same letter turns up again later in
            // unsorted rows, it is ignored.
            if (!sections.containsKey(letter)) {
                sections.put(letter, cursor.getPosition());
            }
        }
        // The cursor is put back before the first row so that readers start iterating from the
        // top.
        cursor.moveToPosition(-1);
        return sections;
    }

    @Override
    void close(LibraryLoadResult data) {
        if (data != null && data.cursor != null && !data.cursor.isClosed()) {
            data.cursor.close();
        }
    }
}
