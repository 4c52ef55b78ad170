package prirelor.gmmp.data.source;

import android.content.Context;
import android.database.Cursor;

import android.net.Uri;

import java.util.ArrayList;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.track.LibrarySong;
import prirelor.gmmp.data.track.Song;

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

    /** The columns a LibrarySong is built from, with the album and the track's first artist. */
    private static final String SONG_QUERY = "SELECT tracks.song_id, tracks.track_uri, tracks.track_name, artists.artist, albums.album, tracks.track_year, tracks.track_duration FROM tracks"
            + " LEFT JOIN albums ON tracks.album_id=albums.album_id"
            + " LEFT JOIN artist_tracks ON artist_tracks.song_id=tracks.song_id"
            + " LEFT JOIN artists ON artists.artist_id=artist_tracks.artist_id";

    @Override
    public void open(Context context) {
        helper.getReadableDatabase();
    }

    @Override
    public long getTrackCount() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tracks", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Song getRandomTrack(Context context) {
        ArrayList<Song> songs = querySongs(SONG_QUERY + " GROUP BY tracks.song_id ORDER BY RANDOM() LIMIT 1", null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    @Override
    public ArrayList<Song> getRandomAlbum(Context context) {
        long albumId = queryLong("SELECT album_id FROM albums ORDER BY RANDOM() LIMIT 1", null);
        return getAlbumTracks(context, albumId);
    }

    @Override
    public long lookupId(Context context, String table, String resultCol, String keyCol, long key) {
        return queryLong("SELECT " + resultCol + " FROM " + table + " WHERE " + keyCol + "=? LIMIT 1",
                new String[]{String.valueOf(key)});
    }

    @Override
    public ArrayList<Song> getAlbumTracks(Context context, long albumId) {
        return querySongs(SONG_QUERY + " WHERE tracks.album_id=? GROUP BY tracks.song_id ORDER BY tracks.disc_no, tracks.track_no",
                new String[]{String.valueOf(albumId)});
    }

    @Override
    public Cursor queryTrack(Context context, Song song, String[] projection, boolean distinct) {
        if (song.getId() >= 0) {
            return helper.getReadableDatabase().query(distinct, "tracks", projection, "song_id=?",
                    new String[]{String.valueOf(song.getId())}, null, null, null, null);
        }
        return helper.getReadableDatabase().query(distinct, "tracks", projection, "track_uri=?",
                new String[]{song.toString()}, null, null, null, null);
    }

    @Override
    public String resolveColumn(String logicalName) {
        return logicalName;
    }

    @Override
    public ArrayList<Song> getNextAlbumTracks(Context context, long albumId) {
        return getAlbumTracks(context, queryLong("SELECT album_id FROM albums WHERE album > (SELECT album FROM albums WHERE album_id=?) ORDER BY album LIMIT 1",
                new String[]{String.valueOf(albumId)}));
    }

    @Override
    public ArrayList<Song> getPreviousAlbumTracks(Context context, long albumId) {
        return getAlbumTracks(context, queryLong("SELECT album_id FROM albums WHERE album < (SELECT album FROM albums WHERE album_id=?) ORDER BY album DESC LIMIT 1",
                new String[]{String.valueOf(albumId)}));
    }

    private long queryLong(String sql, String[] args) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private ArrayList<Song> querySongs(String sql, String[] args) {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                songs.add(new LibrarySong(cursor.getLong(0), Uri.parse(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getInt(5), cursor.getInt(6)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
