/*
 * Answers the player's library questions with SQL over the app database. These include counts,
 * cursors for the genre, artist, album and track lists, single tracks, ratings, play counts and
 * smart list matches. Cursor methods return open cursors that the caller must close, while list
 * and value methods close theirs before returning. Song lists all go through SONG_QUERY and
 * querySongs, and the list filters share where(), so an id of -1 means any. queryLong and count
 * turn an empty result into -1 or 0.
 */
package prirelor.gmmp.data.source;

import prirelor.gmmp.util.FileUtils;

import java.io.File;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import android.net.Uri;

import java.util.ArrayList;

import java.io.File;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.smart.SmartRule;
import prirelor.gmmp.data.track.FileTrack;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.Track;
import prirelor.gmmp.util.FileUtils;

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

    /**
     * Taken once from DatabaseHelper.getInstance; every query asks it for the readable database,
     * and only setRating asks for the writable one.
     */
    private final DatabaseHelper helper;
    private final Context context;

    public ContextMusicSource(Context context) {
        helper = DatabaseHelper.getInstance(context);
        // Kept as the application context, so holding it doesn't keep an activity alive;
        // removeBookmarks reads preferences through it.
        this.context = context.getApplicationContext();
    }

    /**
     * A JOIN clause, starting with a space, that follows "FROM albumartist_albums".
     */
    public static String getJoin(int joinId) {
        // Only the two join ids are accepted; any other value throws IllegalArgumentException.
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
        // Every track row with its path, rating, play count and last played time, with no filter
        // or order; the caller closes the cursor.
        return helper.getReadableDatabase().query("tracks",
                new String[]{"track_uri", "song_rating", "playcount", "track_last_played"},
                null, null, null, null, null);
    }

    @Override
    public Cursor getAlbumCursor(Context context) {
        // Both joins are inner, so there is one row per album and album artist. An album with two
        // album artists appears twice, and one with none doesn't appear.
        return helper.getReadableDatabase().rawQuery("SELECT albums.album_id AS album_id, albums.album AS album, artists.artist AS artist FROM albumartist_albums"
                + getJoin(JOIN_ALBUM) + getJoin(JOIN_ARTIST), null);
    }

    /** The columns a LibraryTrack is built from, with the album, the track's first artist, the genre and the album's artist. */
    private static final String SONG_QUERY = "SELECT tracks.song_id, tracks.track_uri, tracks.track_name, artists.artist, albums.album, tracks.track_year, tracks.track_duration,"
            + " genres.genre, album_artists.artist, tracks.track_no FROM tracks"
            + " LEFT JOIN albums ON tracks.album_id=albums.album_id"
            + " LEFT JOIN artist_tracks ON artist_tracks.song_id=tracks.song_id"
            + " LEFT JOIN artists ON artists.artist_id=artist_tracks.artist_id"
            + " LEFT JOIN genres ON genres.genre_id=tracks.genre_id"
            + " LEFT JOIN albumartist_albums ON albumartist_albums.album_id=tracks.album_id"
            + " LEFT JOIN artists AS album_artists ON album_artists.artist_id=albumartist_albums.artist_id";

    @Override
    public void open(Context context) {
        // Only makes the helper open the database now, so opening isn't left to the first query.
        helper.getReadableDatabase();
    }

    @Override
    public long getTrackCount() {
        return count("SELECT COUNT(*) FROM tracks");
    }

    @Override
    public long getArtistCount() {
        return count("SELECT COUNT(*) FROM artists");
    }

    @Override
    public long getAlbumArtistCount() {
        // Counts the distinct artists that are album artist of at least one album, not album rows.
        return count("SELECT COUNT(DISTINCT artist_id) FROM albumartist_albums");
    }

    @Override
    public long getAlbumCount() {
        return count("SELECT COUNT(*) FROM albums");
    }

    @Override
    public long getGenreCount() {
        return count("SELECT COUNT(*) FROM genres");
    }

    private long count(String sql) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
        try {
            // A query with no row gives 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Song getRandomTrack(Context context) {
        // GROUP BY runs before ORDER BY RANDOM(), so each track has the same chance whatever its
        // number of artists; an empty library gives null.
        ArrayList<Song> songs = querySongs(SONG_QUERY + " GROUP BY tracks.song_id ORDER BY RANDOM() LIMIT 1", null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    @Override
    public ArrayList<Song> getRandomAlbum(Context context) {
        // With no albums this is -1, which is passed on to getAlbumTracks as the album id.
        long albumId = queryLong("SELECT album_id FROM albums ORDER BY RANDOM() LIMIT 1", null);
        return getAlbumTracks(context, albumId);
    }

    @Override
    public long lookupId(Context context, String table, String resultCol, String keyCol, long key) {
        // table, resultCol and keyCol become part of the SQL text, so they must be real table and
        // column names; only key is bound. No row gives -1.
        return queryLong("SELECT " + resultCol + " FROM " + table + " WHERE " + keyCol + "=? LIMIT 1",
                new String[]{String.valueOf(key)});
    }

    /** What the logical columns of queryTracks, queryAlbumInfo and getTrack are made of. */
    private static String column(String name) {
        // Example: track_no gives tracks.track_no AS track_no and album gives albums.album AS
        // album. Album columns and albumartist need albums in the FROM clause, and the other names
        // need tracks. artist and albumartist take a single artist row with LIMIT 1.
        switch (name) {
            case "artist":
                return "(SELECT artists.artist FROM artist_tracks JOIN artists ON artists.artist_id=artist_tracks.artist_id"
                        + " WHERE artist_tracks.song_id=tracks.song_id LIMIT 1) AS artist";
            case "albumartist":
                return "(SELECT artists.artist FROM albumartist_albums JOIN artists ON artists.artist_id=albumartist_albums.artist_id"
                        + " WHERE albumartist_albums.album_id=albums.album_id LIMIT 1) AS albumartist";
            case "genre":
                return "(SELECT genre FROM genres WHERE genres.genre_id=tracks.genre_id) AS genre";
            case "album":
            case "album_art":
            case "album_year":
                return "albums." + name + " AS " + name;
            default:
                return "tracks." + name + " AS " + name;
        }
    }

    private static String columns(String[] projection) {
        StringBuilder sql = new StringBuilder();
        for (String name : projection) {
            // Joins the pieces with commas, for example {track_name, genre} gives
            // tracks.track_name AS track_name followed by the genre subquery AS genre.
            sql.append(sql.length() == 0 ? "" : ", ").append(column(name));
        }
        return sql.toString();
    }

    @Override
    public long getTrackId(String path) {
        // A null path is answered with -1 before any query, since new File(null) would throw
        // NullPointerException.
        if (path == null) {
            return -1;
        }
        // Matches either the path as given or its normalized form, so a track stored under either
        // spelling is found; no match gives -1.
        return queryLong("SELECT song_id FROM tracks WHERE track_uri IN (?, ?) LIMIT 1",
                new String[]{path, FileUtils.getNormalizedPath(new File(path))});
    }

    @Override
    public String queryValue(Context context, String table, String column, String idColumn, long id) {
        // Works like lookupId but returns the value as text, or null when no row matches; table
        // and column names become part of the SQL text.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + column + " FROM " + table + " WHERE " + idColumn + "=? LIMIT 1",
                new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor queryTracks(Context context, long albumId, String[] projection) {
        // Projection names go through column(), so they can be logical names such as artist or
        // albumartist; rows come in disc, then track order.
        return helper.getReadableDatabase().rawQuery("SELECT " + columns(projection) + " FROM tracks LEFT JOIN albums ON tracks.album_id=albums.album_id"
                + " WHERE tracks.album_id=? ORDER BY tracks.disc_no, tracks.track_no", new String[]{String.valueOf(albumId)});
    }

    @Override
    public Track getTrack(Context context, long trackId) {
        // This column order fixes the indexes read below: 0 track_uri, 1 track_name, 2 artist, 3
        // genre, 4 track_no, 5 track_year, 6 album, 7 albumartist, 8 disc_no, 9 track_duration.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + columns(new String[]{"track_uri", "track_name", "artist", "genre",
                "track_no", "track_year", "album", "albumartist", "disc_no", "track_duration"}) + " FROM tracks LEFT JOIN albums ON tracks.album_id=albums.album_id"
                + " WHERE tracks.song_id=?", new String[]{String.valueOf(trackId)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Uri uri = Uri.parse(cursor.getString(0));
            // A stored path that still names a regular file gives a FileTrack with only the id and
            // Uri; only a path that isn't a file falls back to the stored columns.
            if (new File(cursor.getString(0)).isFile()) {
                return new FileTrack(trackId, uri);
            }
            // The arguments follow the order querySongs uses (id, uri, name, artist, genre, track
            // number, year, duration), here with the disc number, which is null when the column is
            // NULL.
            return new LibraryTrack(trackId, uri, cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(9), new LibraryTrack.Metadata(cursor.getString(6), cursor.getString(7),
                    cursor.isNull(8) ? null : Integer.valueOf(cursor.getInt(8)), null));
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor queryAlbumInfo(Context context, long albumId, String[] projection) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + columns(projection) + " FROM albums WHERE album_id=?",
                new String[]{String.valueOf(albumId)});
        // An unknown album id closes the cursor and returns null; otherwise the caller owns the
        // cursor and must close it.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    @Override
    public ArrayList<Song> getAlbumTracks(Context context, long albumId) {
        // GROUP BY keeps one row per track even when the artist joins give several; rows come in
        // disc, then track order.
        return querySongs(SONG_QUERY + " WHERE tracks.album_id=? GROUP BY tracks.song_id ORDER BY tracks.disc_no, tracks.track_no",
                new String[]{String.valueOf(albumId)});
    }

    @Override
    public Cursor queryTrack(Context context, Song song, String[] projection, boolean distinct) {
        // Library songs, with an id of 0 or more, are found by song_id. A negative id, such as the
        // -1 of cue sheet and playlist songs, is looked up by track_uri equal to song.toString().
        if (song.getId() >= 0) {
            return helper.getReadableDatabase().query(distinct, "tracks", projection, "song_id=?",
                    new String[]{String.valueOf(song.getId())}, null, null, null, null);
        }
        return helper.getReadableDatabase().query(distinct, "tracks", projection, "track_uri=?",
                new String[]{song.toString()}, null, null, null, null);
    }

    @Override
    public String resolveColumn(String logicalName) {
        // The logical column names used by callers are the database column names themselves.
        return logicalName;
    }

    @Override
    public ArrayList<Song> getNextAlbumTracks(Context context, long albumId) {
        // The next album is the one whose title sorts right after this album's, so albums with the
        // same title are skipped. With no later title, queryLong gives -1, and that id goes to
        // getAlbumTracks.
        return getAlbumTracks(context, queryLong("SELECT album_id FROM albums WHERE album > (SELECT album FROM albums WHERE album_id=?) ORDER BY album LIMIT 1",
                new String[]{String.valueOf(albumId)}));
    }

    @Override
    public ArrayList<Song> getPreviousAlbumTracks(Context context, long albumId) {
        // Mirror of getNextAlbumTracks: the closest title that sorts before this album's, found by
        // sorting in descending order.
        return getAlbumTracks(context, queryLong("SELECT album_id FROM albums WHERE album < (SELECT album FROM albums WHERE album_id=?) ORDER BY album DESC LIMIT 1",
                new String[]{String.valueOf(albumId)}));
    }

    @Override
    public float getRating(long trackId) {
        // Stored as half stars.
        long rating = queryLong("SELECT song_rating FROM tracks WHERE song_id=?", new String[]{String.valueOf(trackId)});
        // A missing track and a NULL rating both come back as -1 from queryLong and read as 0; a
        // stored 7 reads as 3.5 stars.
        return rating > 0 ? rating / 2f : 0f;
    }

    @Override
    public void setRating(long trackId, float rating) {
        ContentValues values = new ContentValues();
        // Stars become rounded half stars: 3.5 gives 7.0 + 0.5 = 7.5, cast to 7; 3.8 gives 7.6 +
        // 0.5 = 8.1, cast to 8.
        values.put("song_rating", Integer.valueOf((int) ((2.0f * rating) + 0.5f)));
        // An id with no row updates nothing and raises no error.
        helper.getWritableDatabase().update("tracks", values, "song_id=?", new String[]{String.valueOf(trackId)});
    }

    @Override
    public int getPlayCount(long trackId) {
        // A missing track or NULL count (-1 from queryLong) reads as 0 plays.
        return (int) Math.max(0, queryLong("SELECT playcount FROM tracks WHERE song_id=?", new String[]{String.valueOf(trackId)}));
    }

    @Override
    public String getArtistName(Song song) {
        // Matches by id or by path, so a song with id -1 is found by its path alone; with several
        // artists, LIMIT 1 keeps one of them.
        return queryString("SELECT artists.artist FROM tracks JOIN artist_tracks ON artist_tracks.song_id=tracks.song_id"
                + " JOIN artists ON artists.artist_id=artist_tracks.artist_id WHERE tracks.song_id=? OR tracks.track_uri=? LIMIT 1", song);
    }

    @Override
    public String getAlbumName(Song song) {
        return queryString("SELECT albums.album FROM tracks JOIN albums ON albums.album_id=tracks.album_id"
                + " WHERE tracks.song_id=? OR tracks.track_uri=? LIMIT 1", song);
    }

    /** Bookmarks are kept by the song's path in the player's "bookmarks" settings. */
    @Override
    public void removeBookmarks(long trackId) {
        // An unknown id leaves the bookmarks untouched; apply() writes the removal in the
        // background.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT track_uri FROM tracks WHERE song_id=?",
                new String[]{String.valueOf(trackId)});
        try {
            if (cursor.moveToFirst()) {
                context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE).edit()
                        .remove(cursor.getString(0)).apply();
            }
        } finally {
            cursor.close();
        }
    }

    private String queryString(String sql, Song song) {
        // Binds the id first and song.toString() second, matching the song_id=? then track_uri=?
        // order in the callers' SQL.
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(song.getId()), song.toString()});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public long getFileId(String path) {
        // Unlike getTrackId, this matches the path exactly as given, with no normalized form; -1
        // when absent.
        return queryLong("SELECT song_id FROM tracks WHERE track_uri=?", new String[]{path});
    }

    @Override
    public Uri getSongUri(File file) {
        // Normalizes the file's path before matching and returns the stored Uri only when a track
        // has exactly that path.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT track_uri FROM tracks WHERE track_uri=?",
                new String[]{FileUtils.getNormalizedPath(file)});
        try {
            return cursor.moveToFirst() ? Uri.parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private long queryLong(String sql, String[] args) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        try {
            // Both an empty result and a NULL value give -1, which callers take as no id, no album
            // or no value.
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
                // The indexes follow SONG_QUERY's select list: 0 song_id, 1 track_uri, 2
                // track_name, 3 artist, 4 album, 5 year, 6 duration, 7 genre, 8 album artist, 9
                // track_no. Changing that list means changing these.
                songs.add(new LibraryTrack(cursor.getLong(0), Uri.parse(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(7), cursor.getInt(9),
                        cursor.getInt(5), cursor.getInt(6), new LibraryTrack.Metadata(cursor.getString(4), cursor.getString(8), null, null)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    @Override
    public Cursor getGenresCursor() {
        // Lists only genres that some track uses. The id is aliased to _id, which Android's cursor
        // adapters require and rowId reads back.
        return helper.getReadableDatabase().rawQuery("SELECT genre_id AS _id, genre FROM genres"
                + " WHERE genre_id IN (SELECT genre_id FROM tracks) ORDER BY genre COLLATE NOCASE", null);
    }

    @Override
    public Cursor getArtistsCursor(long genreId) {
        String sql = "SELECT DISTINCT artists.artist_id AS _id, artists.artist AS artist, artists.artist_id AS artist_id"
                + " FROM artists JOIN artist_tracks ON artist_tracks.artist_id=artists.artist_id"
                + " JOIN tracks ON tracks.song_id=artist_tracks.song_id";
        ArrayList<String> args = new ArrayList<String>();
        // Only the genre can filter here, so -1 lists every artist who has a track.
        sql += where(args, "tracks.genre_id", genreId, null, -1, null, -1);
        return helper.getReadableDatabase().rawQuery(sql + " ORDER BY artist COLLATE NOCASE", args.toArray(new String[0]));
    }

    @Override
    public Cursor getAlbumsCursor(long genreId, long artistId) {
        String sql = "SELECT DISTINCT albums.album_id AS _id, albums.album AS album, albums.album_year AS album_year,"
                + " albums.album_art AS album_art, (SELECT artists.artist FROM albumartist_albums" + getJoin(JOIN_ARTIST)
                + " WHERE albumartist_albums.album_id=albums.album_id LIMIT 1) AS artist"
                + " FROM albums JOIN tracks ON tracks.album_id=albums.album_id"
                + " JOIN artist_tracks ON artist_tracks.song_id=tracks.song_id";
        ArrayList<String> args = new ArrayList<String>();
        // DISTINCT collapses the one row per track and artist that the joins give; the artist
        // shown is an album artist, not the filtered track artist.
        sql += where(args, "tracks.genre_id", genreId, "artist_tracks.artist_id", artistId, null, -1);
        return helper.getReadableDatabase().rawQuery(sql + " ORDER BY album COLLATE NOCASE", args.toArray(new String[0]));
    }

    /**
     * An album's tracks come in disc and track order, any other list by title.
     */
    @Override
    public Cursor getTracksCursor(long genreId, long artistId, long albumId) {
        String sql = "SELECT tracks.song_id AS _id, tracks.track_name AS track_name, artists.artist AS artist,"
                + " albums.album AS album, tracks.album_id AS album_id, tracks.track_uri AS track_uri,"
                + " tracks.track_year AS track_year, tracks.track_duration AS track_duration"
                + " FROM tracks JOIN artist_tracks ON artist_tracks.song_id=tracks.song_id"
                + " JOIN artists ON artists.artist_id=artist_tracks.artist_id"
                + " LEFT JOIN albums ON albums.album_id=tracks.album_id";
        ArrayList<String> args = new ArrayList<String>();
        // Example: genre -1, artist 4, album 12 gives WHERE artist_tracks.artist_id=? AND
        // tracks.album_id=? with the args 4 and 12. The inner joins give one row per track and
        // artist, so a track with no artist row is not listed.
        sql += where(args, "tracks.genre_id", genreId, "artist_tracks.artist_id", artistId, "tracks.album_id", albumId);
        sql += albumId >= 0 ? " ORDER BY tracks.disc_no, tracks.track_no, track_name" : " ORDER BY track_name COLLATE NOCASE";
        return helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    /**
     * A WHERE clause for the ids that are not -1, their values added to args.
     */
    private static String where(ArrayList<String> args, String column1, long id1, String column2, long id2,
            String column3, long id3) {
        StringBuilder clause = new StringBuilder();
        String[] columns = {column1, column2, column3};
        long[] ids = {id1, id2, id3};
        // Columns and ids pair by position. A null column or a negative id is skipped, and values
        // are added to args in the same order as their placeholders.
        for (int i = 0; i < columns.length; ++i) {
            if (columns[i] != null && ids[i] >= 0) {
                clause.append(clause.length() == 0 ? " WHERE " : " AND ").append(columns[i]).append("=?");
                args.add(String.valueOf(ids[i]));
            }
        }
        return clause.toString();
    }

    @Override
    public Cursor getPlaylistsCursor() {
        // Playlist files by display name, ignoring case, with the id aliased to _id.
        return helper.getReadableDatabase().rawQuery("SELECT playlist_file_id AS _id, playlist_file_display_name,"
                + " playlist_file_uri FROM playlist_file_table ORDER BY playlist_file_display_name COLLATE NOCASE", null);
    }

    @Override
    public Cursor getAlbumInfo(long albumId) {
        // The LEFT JOIN keeps an album with no tracks as one row with track_count 0, and TOTAL
        // gives 0.0 there, where SUM would give NULL.
        return helper.getReadableDatabase().rawQuery("SELECT albums.album AS album, albums.album_year AS album_year,"
                + " albums.album_art AS album_art, (SELECT artists.artist FROM albumartist_albums" + getJoin(JOIN_ARTIST)
                + " WHERE albumartist_albums.album_id=albums.album_id LIMIT 1) AS artist,"
                + " COUNT(tracks.song_id) AS track_count, TOTAL(tracks.track_duration) AS duration"
                + " FROM albums LEFT JOIN tracks ON tracks.album_id=albums.album_id WHERE albums.album_id=?"
                + " GROUP BY albums.album_id", new String[]{String.valueOf(albumId)});
    }

    /**
     * The library keeps plays per track (counted by the player), so an album has nothing to mark.
     */
    @Override
    public void markAlbumPlayed(int albumId) {
    }

    private static long rowId(Cursor cursor) {
        // Needs an _id column; the genre, artist, album and playlist cursors above alias their ids
        // to _id for this.
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Override
    public ArrayList getGenreTracksForCursor(Context context, Cursor cursor) {
        // The row is a genre, so its _id is taken as the genre id, with any artist.
        return getTracks(context, rowId(cursor), -1);
    }

    @Override
    public ArrayList getArtistTracksForCursor(Context context, Cursor cursor) {
        // The row is an artist, so its _id is taken as the artist id, with any genre.
        return getTracks(context, -1, rowId(cursor));
    }

    @Override
    public ArrayList getAlbumTracksForCursor(Context context, Cursor cursor) {
        // The row is an album, so its _id is taken as the album id.
        return getAlbumTracks(context, rowId(cursor));
    }

    @Override
    public ArrayList getAlbumArtistTracksForCursor(Context context, Cursor cursor, long artistId) {
        // The row's _id is taken as the album id and combined with the given artist.
        return getAlbumArtistTracksById(context, rowId(cursor), artistId);
    }

    @Override
    public Song getSong(Context context, long id) {
        // GROUP BY keeps one row even when the track has several artists; null when the id matches
        // no track.
        ArrayList<Song> songs = querySongs(SONG_QUERY + " WHERE tracks.song_id=? GROUP BY tracks.song_id",
                new String[]{String.valueOf(id)});
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * The songs of a genre, artist and album (-1 = any), in the order of getTracksCursor.
     */
    private ArrayList<Song> getTrackSongs(long genreId, long artistId, long albumId) {
        ArrayList<String> args = new ArrayList<String>();
        // Uses the same filters as getTracksCursor, but SONG_QUERY's left joins keep tracks
        // without an artist when no artist id is given.
        String sql = SONG_QUERY + where(args, "tracks.genre_id", genreId, "artist_tracks.artist_id", artistId, "tracks.album_id", albumId)
                + " GROUP BY tracks.song_id"
                + (albumId >= 0 ? " ORDER BY tracks.disc_no, tracks.track_no, tracks.track_name" : " ORDER BY tracks.track_name COLLATE NOCASE");
        return querySongs(sql, args.toArray(new String[0]));
    }

    @Override
    public ArrayList getAllTracks(Context context) {
        // With all three ids at -1, where() adds no clause, so every track comes back, ordered by
        // title.
        return getTrackSongs(-1, -1, -1);
    }

    @Override
    public ArrayList getTracks(Context context, long genreId, long artistId) {
        return getTrackSongs(genreId, artistId, -1);
    }

    @Override
    public ArrayList getAlbumArtistTracksById(Context context, long albumId, long artistId) {
        return getTrackSongs(-1, artistId, albumId);
    }

    @Override
    public ArrayList getTracksForCursor(Context context, Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<Song>();
        // The list always holds one element, which is null when the row's _id matches no track.
        songs.add(getSong(context, rowId(cursor)));
        return songs;
    }

    /** The columns of the smart list fields, in the order of the smart_rule_field array. */
    private static final String[] SMART_COLUMNS = {"artists.artist",
            "(SELECT aa.artist FROM albumartist_albums JOIN artists aa ON aa.artist_id=albumartist_albums.artist_id"
                    + " WHERE albumartist_albums.album_id=tracks.album_id LIMIT 1)",
            "albums.album", "tracks.track_name", "(SELECT genre FROM genres WHERE genres.genre_id=tracks.genre_id)",
            "tracks.track_uri", "tracks.track_year", "tracks.track_duration", "tracks.track_no", "tracks.playcount",
            "tracks.track_date_added", "tracks.track_last_played", "tracks.song_rating", "tracks.disc_no"};
    /** The orders of the smart_rule_order array; the last is random. */
    private static final String[] SMART_ORDERS = {"artists.artist", "albums.album", "tracks.track_name", "tracks.track_year",
            "tracks.track_date_added", "tracks.playcount", "tracks.song_rating"};
    /** Milliseconds of the smart_rule_time_metrics entries: seconds to months (30 days). */
    private static final long[] SMART_METRICS = {1000L, 60000L, 3600000L, 86400000L, 604800000L, 2592000000L};

    /**
     * The songs a smart list's rules match, in its order and up to its limit (0 = no limit). Text
     * fields (0-5) compare by is, is not, contains, does not contain, starts with, ends with;
     * number fields by is, is not, greater than, less than (a length in the rule's time unit, a
     * rating in stars); dates (10, 11) by in the last or not in the last (a count of the rule's time
     * unit), or before or after a date in the device's short date format.
     */
    @Override
    public ArrayList getSmartListTracks(Context context, SmartList list) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        // Each rule becomes one parenthesised test, joined with AND when the list must match all
        // and with OR otherwise. A rule whose value isn't a number becomes (0), which empties a
        // match-all list but only drops that one rule from a match-any list.
        for (SmartRule rule : list.getRules()) {
            // field picks its column from SMART_COLUMNS by position, so the rule fields and that
            // array must keep the same order.
            String column = SMART_COLUMNS[rule.getField()];
            String value = rule.getValue();
            String test;
            int field = rule.getField();
            try {
                if (field <= 5) {
                    // ops and patterns pair by operator: the value love gives %love% for contains,
                    // love% for starts with and %love for ends with. SQLite's LIKE ignores ASCII
                    // case, and = and <> use COLLATE NOCASE to match it.
                    String[] ops = {"=? COLLATE NOCASE", "<>? COLLATE NOCASE", " LIKE ?", " NOT LIKE ?", " LIKE ?", " LIKE ?"};
                    String[] patterns = {"%s", "%s", "%%%s%%", "%%%s%%", "%s%%", "%%%s"};
                    test = column + ops[rule.getOperator()];
                    args.add(String.format(patterns[rule.getOperator()], value));
                } else if (field == 10 || field == 11) {
                    long time;
                    if (rule.getOperator() <= 1) {
                        // In the last n units: value 2 with time metric 3 (days) gives now minus 2
                        // × 86400000 ms. Operator 0 keeps columns at or after that time, operator
                        // 1 keeps columns before it.
                        time = System.currentTimeMillis() - Long.parseLong(value.trim()) * SMART_METRICS[rule.getTimeMetric()];
                    } else {
                        try {
                            time = android.text.format.DateFormat.getDateFormat(context).parse(value).getTime();
                        } catch (java.text.ParseException e) {
                            // A date that the device's format can't read is taken as now, so
                            // before keeps everything up to now and after keeps only later times.
                            time = System.currentTimeMillis();
                        }
                    }
                    // Operators 2 and 3 compare with the parsed date: before uses <, after uses >.
                    test = column + new String[]{">=?", "<?", "<?", ">?"}[rule.getOperator()];
                    args.add(String.valueOf(time));
                } else {
                    double number = Double.parseDouble(value.trim());
                    if (field == 7) {
                        // Length values are scaled to milliseconds: 3 with metric 1 (minutes)
                        // gives 180000, and a rule with no metric (-1) counts seconds.
                        number *= SMART_METRICS[Math.max(0, rule.getTimeMetric())];
                    } else if (field == 12) {
                        // Ratings are stored as half stars, so 3.5 stars compares as 7.
                        number *= 2;
                    }
                    test = column + new String[]{"=?", "<>?", ">?", "<?"}[rule.getOperator()];
                    // The cast drops any fraction left after scaling, so a year given as 1999.9
                    // compares as 1999.
                    args.add(String.valueOf((long) number));
                }
            } catch (NumberFormatException e) {
                // A number field holding no number matches no track.
                test = "0";
            }
            where.append(where.length() == 0 ? " WHERE (" : list.isMatchAll() ? " AND (" : " OR (").append(test).append(")");
        }
        // An order index past SMART_ORDERS, such as 7 for the random entry, gives RANDOM(); the
        // direction applies only to real columns.
        String order = list.getOrder() < SMART_ORDERS.length
                ? SMART_ORDERS[list.getOrder()] + (list.isAscending() ? " ASC" : " DESC") : "RANDOM()";
        // WHERE runs before GROUP BY, so an artist rule matches a track when any of its artist
        // rows passes; a limit of 0 adds no LIMIT.
        return querySongs(SONG_QUERY + where + " GROUP BY tracks.song_id ORDER BY " + order
                + (list.getLimit() > 0 ? " LIMIT " + list.getLimit() : ""), args.toArray(new String[0]));
    }
}
