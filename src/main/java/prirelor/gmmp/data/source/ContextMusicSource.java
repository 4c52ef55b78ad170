package prirelor.gmmp.data.source;

import android.content.Context;
import android.database.Cursor;

import prirelor.gmmp.data.DatabaseHelper;

/**
 * Reads the media library from the app's database. Holds one DatabaseHelper reference for its
 * life.
 */
public class ContextMusicSource implements MusicSource
{
    /** Joins the artists of albumartist_albums. */
    public static final int JOIN_ARTIST = 7;
    /** Joins the albums of albumartist_albums. */
    public static final int JOIN_ALBUM = 10;

    private final DatabaseHelper helper;

    public ContextMusicSource(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /**
     * A JOIN clause, starting with a space, that follows "FROM albumartist_albums".
     */
    public static String getJoin(int joinId) {
        switch (joinId) {
            case JOIN_ARTIST:
                return " JOIN artists ON albumartist_albums.artist_id=artists.artist_id";
            case JOIN_ALBUM:
                return " JOIN albums ON albumartist_albums.album_id=albums.album_id";
            default:
                throw new IllegalArgumentException("Unknown join " + joinId);
        }
    }

    @Override
    public Cursor getStatsCursor() {
        return helper.getReadableDatabase().query("tracks",
                new String[]{"track_uri", "song_rating", "playcount", "track_last_played"},
                null, null, null, null, null);
    }

    @Override
    public Cursor getAlbumCursor(Context context) {
        return helper.getReadableDatabase().rawQuery("SELECT albums.album_id AS album_id, albums.album AS album, artists.artist AS artist FROM albumartist_albums"
                + getJoin(JOIN_ALBUM) + getJoin(JOIN_ARTIST), null);
    }
}
