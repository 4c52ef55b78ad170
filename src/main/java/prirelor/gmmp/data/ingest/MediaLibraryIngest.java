/*
 * Keeps an Android SQLite music library up to date through a DatabaseHelper: tracks, albums,
 * artists, genres, playlist files, and the link tables that tie artists to albums and tracks.
 * addTrack stores a track under an album id, which findOrInsertAlbum can supply. The getOrInsert
 * and ensure helpers create artist, genre and link rows only when a lookup finds none. The artist,
 * genre and album edits merge into an existing row when a new name or key collides with one.
 * Removals and edits end in orphan and dedupe passes that drop link, album, artist and genre rows
 * nothing points at. Lookups return -1 for "not found" and log ordinary exceptions instead of
 * throwing; callers can group writes with beginTransaction, setTransactionSuccessful and
 * endTransaction.
 */
package prirelor.gmmp.data.ingest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.art.path.AlbumArtPath;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MediaLibraryIngest implements MediaIngest {
    /**
     * Shared helper obtained in the constructor; every read and write in this class gets its
     * database from it.
     */
    DatabaseHelper helper;
    /**
     * Makes sure releaseInstance runs at most once per object, whether close is reached from a
     * caller, from ingest or from finalize.
     */
    boolean open;

    public MediaLibraryIngest(Context context) {
        helper = DatabaseHelper.getInstance(context);
        this.open = true;
    }

    /**
     * Returns the album_id of the track row with this song_id, or -1 when there is no such row or
     * the query throws an Exception, which is logged. Errors that are not Exceptions close the
     * cursor and propagate.
     */
    private long getAlbumIdForSong(long songId) {
        long albumId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("tracks", new String[]{"album_id"}, "song_id=?", new String[]{String.valueOf(songId)}, null, null, null);
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return albumId;
    }

    /**
     * Same pattern as getAlbumIdForSong, keyed on the stored URI; with several rows for one URI,
     * only the first song_id is returned.
     */
    private long getSongIdByUri(String uri) {
        long songId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("tracks", new String[]{"song_id"}, "track_uri=?", new String[]{uri}, null, null, null);
            if (cursor.moveToFirst()) {
                songId = cursor.getLong(cursor.getColumnIndex("song_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return songId;
    }

    /**
     * Points every track of the old album at the new one. The old album then has no tracks, so
     * deleteOrphanedAlbums removes it along with its artist and album-artist links.
     */
    private void reassignTracksAlbum(long oldAlbumId, long newAlbumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("album_id", newAlbumId);
        getWritableDb().update("tracks", contentValues, "album_id=?", new String[]{String.valueOf(oldAlbumId)});
        deleteOrphanedAlbums();
    }

    /**
     * Exact-match lookup on the artist name; -1 means absent or failed, which getOrInsertArtist
     * and updateArtist treat as "free to insert or rename".
     */
    private long getArtistIdByName(String artistName) {
        long artistId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("artists", new String[]{"artist_id"}, "artist=?", new String[]{artistName}, null, null, null);
            if (cursor.moveToFirst()) {
                artistId = cursor.getLong(cursor.getColumnIndex("artist_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return artistId;
    }

    /**
     * Exact-match genre lookup used by updateGenre to detect a rename onto a name that already
     * exists.
     */
    private long getGenreIdByName(String genreName) {
        long genreId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("genres", new String[]{"genre_id"}, "genre=?", new String[]{genreName}, null, null, null);
            if (cursor.moveToFirst()) {
                genreId = cursor.getLong(cursor.getColumnIndex("genre_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return genreId;
    }

    private SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    private SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    /**
     * Inserts an album row without any artist links; insertOrThrow raises SQLException on failure
     * instead of returning -1, so callers never see -1 from here.
     */
    public long insertAlbum(String album, int year, String albumArt) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("album", album);
        contentValues.put("album_year", year);
        contentValues.put("album_art", albumArt);
        return getWritableDb().insertOrThrow("albums", null, contentValues);
    }

    @Override
    public long findOrInsertAlbum(String albumTitle, int year, String albumArt, String artist, String albumArtist) {
        // The lookup key is album artist, title and year, so the same title by another album
        // artist or in another year becomes a separate album.
        long existingAlbumId = findAlbumId(albumArtist, albumTitle, year);
        if (existingAlbumId == -1) {
            // Links are only created for a new album; when an existing album is found, no artist
            // or album-artist link is added for the given artist.
            existingAlbumId = insertAlbum(albumTitle, year, albumArt);
            long artistId = getOrInsertArtist(artist);
            // The album artist is linked through albumartist_albums and the track artist through
            // artist_albums; when both names are equal, getOrInsertArtist returns the same id for
            // both.
            ensureAlbumArtistLink(getOrInsertArtist(albumArtist), existingAlbumId);
            ensureArtistAlbumLink(artistId, existingAlbumId);
        }
        return existingAlbumId;
    }

    /**
     * Matches albums through their album-artist link. The WHERE clause names artists and albums
     * columns, so the two joins from ContextMusicSource must bring those tables in. With several
     * matches, the first row wins; with none, or on an error, the result is -1.
     */
    public long findAlbumId(String albumArtist, String album, int year) {
        long albumId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().rawQuery("SELECT DISTINCT " + "albums.album_id AS _id" + " FROM " + "albumartist_albums" + ContextMusicSource.getJoin(10) + ContextMusicSource.getJoin(7) + " WHERE " + "artists.artist" + "=?" + " AND " + "albums.album" + "=?" + " AND " + "albums.album_year" + "=?", new String[]{albumArtist, album, String.valueOf(year)});
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return albumId;
    }

    /**
     * The one-time pass over a library that was there before this install's first start: tidies
     * the links and rows nothing uses, refreshes the query statistics, and gives the helper back.
     */
    public void ingest() {
        // cleanupOrphans runs before ANALYZE so the statistics describe the tidied tables.
        try {
            cleanupOrphans();
            analyzeDatabase();
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        } finally {
            // Runs even on failure, so the helper is always released and this object cannot be
            // reused afterwards.
            close();
        }
    }

    @Override
    public void close() {
        // Second and later calls do nothing, so the helper is released only once.
        if (this.open) {
            DatabaseHelper.releaseInstance();
            this.open = false;
            return;
        }
    }

    /**
     * Errors are logged and swallowed, so callers get no sign that the rating was not stored.
     */
    public void updateSongRating(long songId, float rating) {
        try {
            ContentValues contentValues = new ContentValues();
            // Rating is stored doubled and rounded to an integer
            contentValues.put("song_rating", (int) ((2.0f * rating) + 0.5f));
            getWritableDb().update("tracks", contentValues, "song_id=?", new String[]{String.valueOf(songId)});
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Inserts unconditionally; ensureArtistAlbumLink is the variant that checks for an existing
     * pair first.
     */
    public void linkArtistToAlbum(long artistId, long albumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist_id", artistId);
        contentValues.put("album_id", albumId);
        getWritableDb().insertOrThrow("artist_albums", null, contentValues);
    }

    /**
     * The same warning is logged whether no row matched or the update threw, so the log cannot
     * tell the two apart.
     */
    public void setAlbumArt(long albumId, String albumArt) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("album_art", albumArt);
            if (getWritableDb().update("albums", contentValues, "album_id=?", new String[]{String.valueOf(albumId)}) == 0) {
                Logger.warn("GMMLIngest", "Trying to add album art to non existent album");
            }
        } catch (Exception e) {
            Logger.warn("GMMLIngest", "Trying to add album art to non existent album");
        }
    }

    @Override
    public void updateAlbum(long albumId, String artist, String albumArtist, String albumTitle, Integer year) {
        // mergeNeeded is set only by changes to the merge key (album artist, title, year); a new
        // track artist alone never triggers a merge.
        boolean mergeNeeded = false;
        if (artist != null) {
            long artistId = getOrInsertArtist(artist);
            ContentValues contentValues = new ContentValues();
            contentValues.put("artist_id", artistId);
            // Every artist_albums row of this album is rewritten to the one artist, so an album
            // linked to several artists ends up with duplicate pairs pointing at it.
            // deduplicateArtistAlbums collapses these later.
            getWritableDb().update("artist_albums", contentValues, "album_id=?", new String[]{String.valueOf(albumId)});
        }
        if (albumArtist != null) {
            long albumArtistId = getOrInsertArtist(albumArtist);
            ContentValues albumArtistValues = new ContentValues();
            albumArtistValues.put("artist_id", albumArtistId);
            // Replaces the album artist on all of this album's albumartist_albums rows, changing
            // the key mergeDuplicateAlbum matches on.
            getWritableDb().update("albumartist_albums", albumArtistValues, "album_id=?", new String[]{String.valueOf(albumId)});
            mergeNeeded = true;
        }
        // A null title or year means "leave unchanged", so an update with neither skips the albums
        // write.
        boolean albumChanged;
        ContentValues albumValues = new ContentValues();
        if (albumTitle != null) {
            albumValues.put("album", albumTitle);
            albumChanged = true;
            mergeNeeded = true;
        } else {
            albumChanged = false;
        }
        if (year != null) {
            albumValues.put("album_year", year);
            albumChanged = true;
            mergeNeeded = true;
        }
        if (albumChanged) {
            getWritableDb().update("albums", albumValues, "album_id=?", new String[]{String.valueOf(albumId)});
        }
        if (mergeNeeded) {
            // Runs after the writes so the lookup sees the new title, year and album artist. If
            // another album now has the same key, this album's tracks move there and this album is
            // deleted.
            mergeDuplicateAlbum(albumId);
        }
    }

    @Override
    public void updateTrack(long songId, String title, String artist, String genre, Integer trackNo, Integer trackYear, Integer discNo, Long albumId) {
        // Null arguments mean "leave unchanged"; only the non-null ones are written.
        if (artist != null) {
            long artistId = getOrInsertArtist(artist);
            // The album is read before this call's own album_id change, so when albumId is also
            // given, the artist is linked to the album the song had before the change.
            long albumIdForSong = getAlbumIdForSong(songId);
            if (albumIdForSong != -1) {
                ensureArtistAlbumLink(artistId, albumIdForSong);
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("artist_id", artistId);
            // Rewrites the song's artist_tracks rows; the previous artist's artist_albums link
            // stays until a cleanup pass drops it.
            getWritableDb().update("artist_tracks", contentValues, "song_id=?", new String[]{String.valueOf(songId)});
        }
        ContentValues trackValues = new ContentValues();
        boolean changed = false;
        if (title != null) {
            trackValues.put("track_name", title);
            changed = true;
        }
        if (genre != null) {
            // May create a new genre row; the old genre, if now unused, is removed only by
            // deleteUnusedGenres.
            trackValues.put("genre_id", getOrInsertGenre(genre));
            changed = true;
        }
        if (trackNo != null) {
            trackValues.put("track_no", trackNo);
            changed = true;
        }
        if (trackYear != null) {
            trackValues.put("track_year", trackYear);
            changed = true;
        }
        if (discNo != null) {
            trackValues.put("disc_no", discNo);
            changed = true;
        }
        if (albumId != null) {
            trackValues.put("album_id", albumId);
            changed = true;
        }
        if (changed) {
            // One UPDATE for all changed columns; nothing is written when every track field was
            // null.
            getWritableDb().update("tracks", trackValues, "song_id=?", new String[]{String.valueOf(songId)});
        }
    }

    /**
     * Matched by URI, so every row sharing the URI is updated; the rating uses the same doubling
     * and rounding as updateSongRating.
     */
    public void updatePlaybackStats(String uri, float rating, int playCount, long lastPlayed) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("song_rating", (int) ((2.0f * rating) + 0.5f));
            contentValues.put("playcount", playCount);
            // A lastPlayed of 0 leaves the stored value untouched instead of clearing it.
            if (lastPlayed != 0) {
                contentValues.put("track_last_played", lastPlayed);
            }
            getWritableDb().update("tracks", contentValues, "track_uri=?", new String[]{uri});
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Uses insert rather than insertOrThrow, so a failed insert returns -1, which is ignored here.
     */
    public void addPlaylistFile(String uri, String displayName) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("playlist_file_uri", uri);
            contentValues.put("playlist_file_display_name", displayName);
            getWritableDb().insert("playlist_file_table", null, contentValues);
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Inserts a new track or updates the stored row with the same URI. albumArtist must not be
     * null, because equals is called on it; an empty albumArtist falls back to the track artist.
     */
    public void addTrack(String title, String artist, String albumArtist, long albumId, String genre, int trackNo, Integer discNo, int trackYear, long trackDuration, String path, int rating) {
        ContentValues contentValues;
        long songIdByUri = getSongIdByUri(path);
        int existing = 0;
        // Cue sheet tracks are never updated in place
        if (songIdByUri != -1 && !FileTypeChecker.hasExtension(path, new String[]{"cue"}) && !path.startsWith("/CUE|")) {
            // Flags an update in place. A cue track whose URI is already stored is inserted again
            // as another row.
            existing = 1;
        }
        long artistId = getOrInsertArtist(artist);
        long genreId = getOrInsertGenre(genre);
        long albumArtistId = artistId;
        if (!albumArtist.equals("")) {
            albumArtistId = getOrInsertArtist(albumArtist);
        }
        // A missing disc number is stored as disc 1.
        if (discNo == null) {
            discNo = 1;
        }
        // The links are ensured for both new and existing tracks, so rescanning a track adds any
        // missing artist or album-artist link for its album.
        ensureAlbumArtistLink(albumArtistId, albumId);
        ensureArtistAlbumLink(artistId, albumId);
        long songId = songIdByUri;
        ContentValues trackValues = new ContentValues();
        trackValues.put("track_name", title);
        trackValues.put("album_id", albumId);
        trackValues.put("genre_id", genreId);
        trackValues.put("track_no", trackNo);
        trackValues.put("track_year", trackYear);
        trackValues.put("track_duration", trackDuration);
        trackValues.put("track_uri", path);
        trackValues.put("disc_no", discNo);
        // Only new rows get a date added, a zero playcount and the given rating. Existing rows
        // keep their date and playcount, and keep their stored rating unless the scan supplies a
        // positive one.
        if (existing == 0) {
            trackValues.put("track_date_added", new Date().getTime());
            trackValues.put("playcount", 0);
            trackValues.put("song_rating", rating);
            contentValues = trackValues;
        } else if (rating > 0) {
            trackValues.put("song_rating", rating);
            contentValues = trackValues;
        } else {
            contentValues = trackValues;
        }
        SQLiteDatabase writableDb = getWritableDb();
        if (existing != 0) {
            // An updated track keeps its artist_tracks row; a changed track artist is reflected
            // only in the album links ensured above.
            writableDb.update("tracks", contentValues, "song_id=?", new String[]{String.valueOf(songId)});
            return;
        }
        long insertOrThrow = writableDb.insertOrThrow("tracks", null, contentValues);
        // The artist_tracks row is added only for a newly inserted track, keyed by the new row id.
        if (insertOrThrow != -1) {
            contentValues = new ContentValues();
            contentValues.put("artist_id", artistId);
            contentValues.put("song_id", insertOrThrow);
            writableDb.insertOrThrow("artist_tracks", null, contentValues);
        }
    }

    /**
     * With exact false, uri is used as a LIKE pattern unchanged, so the caller supplies any
     * wildcards. Unlike removeTracksByPath, no orphan cleanup follows the deletes.
     */
    public void removeTracksByUri(String uri, boolean exact) {
        Cursor cursor = null;
        ArrayList songIds = new ArrayList();
        try {
            if (exact) {
                cursor = getReadableDb().query("tracks", new String[]{"song_id"}, "track_uri=?", new String[]{uri}, null, null, null);
            } else {
                cursor = getReadableDb().query("tracks", new String[]{"song_id"}, "track_uri LIKE ?", new String[]{uri}, null, null, null);
            }
            int columnIndex = cursor.getColumnIndex("song_id");
            // Ids are collected and the cursor is closed before any deletes, so rows are never
            // removed from under an open cursor.
            while (cursor.moveToNext()) {
                songIds.add(cursor.getLong(columnIndex));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        SQLiteDatabase writableDb = getWritableDb();
        Iterator it;
        Long l;
        try {
            // All deletes share one transaction; an exception rolls back every deletion in the
            // batch, and the error is logged rather than thrown.
            writableDb.beginTransaction();
            it = songIds.iterator();
            while (it.hasNext()) {
                l = (Long) it.next();
                // Rows referencing the song (tags, artist link, playlist entries) go before the
                // track row itself.
                writableDb.delete("song_tags", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("artist_tracks", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("playlist_table", "playlist_track_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("tracks", "song_id=?", new String[]{String.valueOf(l)});
            }
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        } finally {
            writableDb.endTransaction();
        }
    }

    @Override
    public boolean mergeDuplicateAlbum(long albumId) {
        Cursor cursor = null;
        Cursor albumCursor = null;
        long matchId = -1;
        try {
            // One row per album-artist link of this album; the merge key needs exactly one.
            albumCursor = getReadableDb().rawQuery("SELECT albums.album,albums.album_year,artists.artist FROM " + "albumartist_albums" + ContextMusicSource.getJoin(10) + ContextMusicSource.getJoin(7) + " WHERE " + "albums.album_id" + "=?", new String[]{String.valueOf(albumId)});
            int count = albumCursor.getCount();
            if (count == 0) {
                Logger.info("GMMLIngest", "No album found to merge");
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return false;
            }
            if (count > 1) {
                Logger.error("GMMLIngest", "Merge failed: Album has multiple album artists");
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return false;
            }
            if (albumCursor.moveToFirst()) {
                String album = albumCursor.getString(albumCursor.getColumnIndex("albums.album"));
                String artist = albumCursor.getString(albumCursor.getColumnIndex("artists.artist"));
                int year = albumCursor.getInt(albumCursor.getColumnIndex("albums.album_year"));
                // Closed and nulled before the second query, so the catch blocks don't close it a
                // second time.
                albumCursor.close();
                albumCursor = null;
                // Same key as findAlbumId, but excluding this album so it never matches itself.
                cursor = getReadableDb().rawQuery("SELECT DISTINCT " + "albums.album_id" + " AS _id" + " FROM " + "albumartist_albums" + ContextMusicSource.getJoin(10) + ContextMusicSource.getJoin(7) + " WHERE " + "artists.artist" + "=?" + " AND " + "albums.album" + "=?" + " AND " + "albums.album_year" + "=?" + " AND " + "albums.album_id" + "!=?", new String[]{artist, album, String.valueOf(year), String.valueOf(albumId)});
                count = cursor.getCount();
                if (count == 0) {
                    Logger.info("GMMLIngest", "No matching album found to merge");
                    if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                } else if (count > 1) {
                    Logger.error("GMMLIngest", "Merge failed: Too many matching albums");
                    if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                } else {
                    if (cursor.moveToFirst()) {
                        matchId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return false;
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (albumCursor != null) {
                albumCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (albumCursor != null) {
                albumCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        if (matchId != -1) {
            // The tracks of albumId move to matchId, and the orphan cleanup inside
            // reassignTracksAlbum removes albumId.
            reassignTracksAlbum(albumId, matchId);
            return true;
        }
        return false;
    }

    /**
     * True for any stored row with this URI, cue tracks included.
     */
    public boolean trackExists(String path) {
        return getSongIdByUri(path) != -1;
    }

    /**
     * Inserts without checking for an existing name; getOrInsertArtist is the checked variant.
     */
    public long insertArtist(String artist) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist", artist);
        return getWritableDb().insertOrThrow("artists", null, contentValues);
    }

    /**
     * Link and playlist-entry tables are emptied before the tracks, albums, artists and genres
     * they refer to. song_tags and artist_tags are left as they are. No transaction is opened
     * here, so atomicity depends on the caller.
     */
    public void clearAll() {
        SQLiteDatabase writableDb = getWritableDb();
        writableDb.delete("playlist_table", null, null);
        writableDb.delete("artist_tracks", null, null);
        writableDb.delete("artist_albums", null, null);
        writableDb.delete("albumartist_albums", null, null);
        writableDb.delete("tracks", null, null);
        writableDb.delete("genres", null, null);
        writableDb.delete("albums", null, null);
        writableDb.delete("artists", null, null);
        writableDb.delete("playlist_file_table", null, null);
    }

    public void deletePlaylistFile(long playlistFileId) {
        try {
            getWritableDb().delete("playlist_file_table", "playlist_file_id=?", new String[]{String.valueOf(playlistFileId)});
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Unchecked insert of an album-artist pair; ensureAlbumArtistLink checks for the pair before
     * calling this.
     */
    public void linkAlbumArtistToAlbum(long artistId, long albumId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist_id", artistId);
        contentValues.put("album_id", albumId);
        getWritableDb().insertOrThrow("albumartist_albums", null, contentValues);
    }

    @Override
    public void updateGenre(long genreId, String genreName) {
        // Three cases: the name is unused, so the row is renamed; another genre already has it, so
        // this genre is merged into that one; or it is this genre's own name, so nothing happens.
        // A null name does nothing.
        if (genreName != null) {
            long genreIdByName = getGenreIdByName(genreName);
            if (genreIdByName == -1) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("genre", genreName);
                getWritableDb().update("genres", contentValues, "genre_id=?", new String[]{String.valueOf(genreId)});
                return;
            } else if (genreId != genreIdByName) {
                mergeGenre(genreId, genreIdByName);
                return;
            } else {
                return;
            }
        }
        return;
    }

    /**
     * Unchecked insert; getOrInsertGenre checks for an existing name first.
     */
    public long insertGenre(String genre) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("genre", genre);
        return getWritableDb().insertOrThrow("genres", null, contentValues);
    }

    public void analyzeDatabase() {
        // ANALYZE refreshes SQLite's statistics for the query planner; it returns no rows.
        Cursor rawQuery = getWritableDb().rawQuery("ANALYZE", null);
        if (rawQuery != null) {
            // The statement runs when the cursor is first moved
            rawQuery.moveToFirst();
            rawQuery.close();
        }
    }

    /**
     * The increment happens inside SQL, so there is no separate read whose value could go stale. A
     * NULL playcount stays NULL, because NULL + 1 is NULL in SQLite.
     */
    public void incrementPlayCount(long songId) {
        try {
            getWritableDb().execSQL("Update tracks set playcount=playcount+1 WHERE song_id=?", new String[]{String.valueOf(songId)});
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Checks for the pair and inserts only if absent. If the check throws, the pair is treated as
     * absent, so the insert is still attempted.
     */
    public void ensureArtistAlbumLink(long artistId, long albumId) {
        boolean linked;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("artist_albums", new String[]{"artist_id"}, "artist_id=? AND album_id=?", new String[]{String.valueOf(artistId), String.valueOf(albumId)}, null, null, null);
            linked = cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            linked = false;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        if (!linked) {
            linkArtistToAlbum(artistId, albumId);
        }
    }

    @Override
    public void updateArtist(long artistId, String artistName) {
        if (artistName != null) {
            long artistIdByName = getArtistIdByName(artistName);
            if (artistIdByName == -1) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("artist", artistName);
                getWritableDb().update("artists", contentValues, "artist_id=?", new String[]{String.valueOf(artistId)});
                return;
            } else if (artistId != artistIdByName) {
                mergeArtist(artistId, artistIdByName);
                return;
            } else {
                return;
            }
        }
        return;
    }

    /**
     * Returns the existing id for an exact name match, or the id of a new row; the result is never
     * -1, because insertOrThrow throws instead.
     */
    public long getOrInsertArtist(String artistName) {
        long artistIdByName = getArtistIdByName(artistName);
        return artistIdByName == -1 ? insertArtist(artistName) : artistIdByName;
    }

    @Override
    public void beginTransaction() {
        // Starts a transaction on the writable database; it must be closed with endTransaction,
        // and it commits only if setTransactionSuccessful was called before that.
        getWritableDb().beginTransaction();
    }

    /**
     * Stamps the current wall-clock time in milliseconds; errors are logged, not thrown.
     */
    public void updateLastPlayed(long songId) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("track_last_played", new Date().getTime());
            getWritableDb().update("tracks", contentValues, "song_id=?", new String[]{String.valueOf(songId)});
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        }
    }

    /**
     * Album-artist counterpart of ensureArtistAlbumLink, with the same rule: a failed check still
     * leads to an insert attempt.
     */
    public void ensureAlbumArtistLink(long artistId, long albumId) {
        boolean linked;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("albumartist_albums", new String[]{"artist_id"}, "artist_id=? AND album_id=?", new String[]{String.valueOf(artistId), String.valueOf(albumId)}, null, null, null);
            linked = cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            linked = false;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        if (!linked) {
            linkAlbumArtistToAlbum(artistId, albumId);
        }
    }

    /**
     * Looks the genre up inline rather than through getGenreIdByName. A failed lookup resets the
     * id to -1, which leads to inserting the genre.
     */
    public long getOrInsertGenre(String genre) {
        long genreId = -1;
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("genres", new String[]{"genre_id"}, "genre=?", new String[]{genre}, null, null, null);
            if (cursor.moveToFirst()) {
                genreId = cursor.getLong(cursor.getColumnIndex("genre_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", "error", e);
            genreId = -1;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        return genreId == -1 ? insertGenre(genre) : genreId;
    }

    @Override
    public void endTransaction() {
        // Commits if setTransactionSuccessful was called since beginTransaction, and rolls back
        // otherwise.
        getWritableDb().endTransaction();
    }

    /**
     * Repoints the tracks, album links, album-artist links and tags of the old artist, then
     * deletes it. Where both artists were linked to the same album, duplicate pairs remain until
     * the dedupe passes in cleanupOrphans.
     */
    public void mergeArtist(long oldArtistId, long newArtistId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist_id", newArtistId);
        getWritableDb().update("artist_tracks", contentValues, "artist_id=?", new String[]{String.valueOf(oldArtistId)});
        getWritableDb().update("albumartist_albums", contentValues, "artist_id=?", new String[]{String.valueOf(oldArtistId)});
        getWritableDb().update("artist_albums", contentValues, "artist_id=?", new String[]{String.valueOf(oldArtistId)});
        getWritableDb().update("artist_tags", contentValues, "artist_id=?", new String[]{String.valueOf(oldArtistId)});
        getWritableDb().delete("artists", "artist_id=?", new String[]{String.valueOf(oldArtistId)});
    }

    /**
     * Deletes every track whose URI starts with prefix, and returns how many were found even if the
     * delete transaction was rolled back. For example, "/sdcard/Music" matches
     * "/sdcard/Music/a.mp3" and also "/sdcard/Music2/b.mp3". Any % or _ inside prefix also acts as a
     * LIKE wildcard.
     */
    public int removeTracksByPath(String prefix) {
        Cursor cursor = null;
        ArrayList songIds = new ArrayList();
        try {
            // The % is appended here, so prefix is matched as a LIKE prefix; see the method
            // comment for the matching it allows.
            cursor = getReadableDb().query("tracks", new String[]{"song_id"}, "track_uri LIKE ?", new String[]{prefix + "%"}, null, null, null);
            int columnIndex = cursor.getColumnIndex("song_id");
            while (cursor.moveToNext()) {
                songIds.add(cursor.getLong(columnIndex));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        SQLiteDatabase writableDb = getWritableDb();
        Iterator it;
        Long l;
        try {
            writableDb.beginTransaction();
            it = songIds.iterator();
            while (it.hasNext()) {
                l = (Long) it.next();
                writableDb.delete("song_tags", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("artist_tracks", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("playlist_table", "playlist_track_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("tracks", "song_id=?", new String[]{String.valueOf(l)});
            }
            // The album and artist cleanup runs inside the same transaction as the deletes, so the
            // track removal and the cleanup commit or roll back together.
            deleteOrphanedAlbums();
            cleanupOrphans();
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        } finally {
            writableDb.endTransaction();
        }
        return songIds.size();
    }

    @Override
    public void setTransactionSuccessful() {
        // Marks the open transaction for commit at the next endTransaction.
        getWritableDb().setTransactionSuccessful();
    }

    /**
     * Moves all tracks to the surviving genre before deleting the old row, so no track is left
     * pointing at a deleted genre id.
     */
    public void mergeGenre(long oldGenreId, long newGenreId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("genre_id", newGenreId);
        getWritableDb().update("tracks", contentValues, "genre_id=?", new String[]{String.valueOf(oldGenreId)});
        getWritableDb().delete("genres", "genre_id=?", new String[]{String.valueOf(oldGenreId)});
    }

    /**
     * Best-effort release when the object is collected without close; any Throwable is logged and
     * not rethrown.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
            close();
        } catch (Throwable t) {
            Logger.logException("GMMLIngest", "error finalizing GMMLIngest", t);
        }
    }

    @Override
    public void cleanupOrphans() {
        deduplicateAlbumArtistAlbums();
        deduplicateArtistAlbums();
        deleteUnusedGenres();
        deleteUnusedArtists();
    }

    public void deduplicateAlbumArtistAlbums() {
        // Rebuilds the table from its distinct pairs through a table named temp, which must not
        // already exist. INSERT ... SELECT * is positional, so albumartist_albums must have
        // exactly the columns artist_id and album_id, in that order.
        getWritableDb().execSQL("CREATE TABLE temp AS SELECT DISTINCT artist_id,album_id FROM albumartist_albums;");
        getWritableDb().delete("albumartist_albums", null, null);
        getWritableDb().execSQL("INSERT INTO albumartist_albums SELECT * FROM temp;");
        getWritableDb().execSQL("DROP TABLE temp;");
    }

    @Override
    public void deduplicateArtistAlbums() {
        // Besides removing duplicate pairs, the filter drops every link whose artist has no track
        // in artist_tracks. Like the album-artist version, it needs a free temp name and the same
        // two-column layout.
        getWritableDb().execSQL("CREATE TABLE temp AS SELECT DISTINCT artist_id,album_id FROM artist_albums WHERE artist_id IN (SELECT artist_id FROM artist_tracks);");
        getWritableDb().delete("artist_albums", null, null);
        getWritableDb().execSQL("INSERT INTO artist_albums SELECT * FROM temp;");
        getWritableDb().execSQL("DROP TABLE temp;");
    }

    @Override
    public void deleteUnusedGenres() {
        // Deletes any genre that no track references.
        getWritableDb().delete("genres", "genre_id NOT IN (SELECT genre_id FROM tracks)", null);
    }

    @Override
    public void deleteUnusedArtists() {
        // An artist survives while any track, album-artist link or artist-album link references
        // it; the artist_tags table is not consulted.
        getWritableDb().delete("artists", "NOT EXISTS (SELECT artist_id FROM artist_tracks WHERE artists.artist_id=artist_tracks.artist_id) AND NOT EXISTS (SELECT artist_id FROM albumartist_albums WHERE artists.artist_id=albumartist_albums.artist_id) AND NOT EXISTS (SELECT artist_id FROM artist_albums WHERE artists.artist_id=artist_albums.artist_id)", null);
    }

    @Override
    public void deleteOrphanedAlbums() {
        // Link rows go first and album rows last, for every album that no track references. The
        // GROUP BY inside EXISTS does not change which rows match.
        getWritableDb().delete("artist_albums", "NOT EXISTS (SELECT album_id FROM tracks WHERE artist_albums.album_id=tracks.album_id GROUP BY tracks.album_id)", null);
        getWritableDb().delete("albumartist_albums", "NOT EXISTS (SELECT album_id FROM tracks WHERE albumartist_albums.album_id=tracks.album_id GROUP BY tracks.album_id)", null);
        getWritableDb().delete("albums", "NOT EXISTS (SELECT album_id FROM tracks WHERE albums.album_id=tracks.album_id GROUP BY tracks.album_id)", null);
    }

    /**
     * Scans tracks, playlist files and album art for files that no longer exist, then fixes them
     * in one transaction. It returns how many tracks were missing; playlists and art are not
     * counted, and the count is returned even if the transaction rolled back.
     */
    public int cleanMissingFiles() {
        Cursor cursor = null;
        ArrayList missingTracks = new ArrayList();
        ArrayList missingPlaylists = new ArrayList();
        ArrayList missingArt = new ArrayList();
        try {
            cursor = getReadableDb().query("tracks", new String[]{"song_id", "track_uri"}, null, null, null, null, null);
            int idIndex = cursor.getColumnIndex("song_id");
            int uriIndex = cursor.getColumnIndex("track_uri");
            while (cursor.moveToNext()) {
                String path = cursor.getString(uriIndex);
                long songId = cursor.getLong(idIndex);
                // Tracks with a null URI are never counted as missing.
                if (path != null) {
                    // Cue sheet tracks carry a prefix before the file path
                    if (path.startsWith("/CUE|")) {
                        path = path.substring("/CUE|".length());
                    }
                    // With the cue prefix stripped, a cue track counts as missing only when the
                    // file after the prefix is gone.
                    if (!new File(path).exists()) {
                        missingTracks.add(songId);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        try {
            cursor = getReadableDb().query("playlist_file_table", new String[]{"playlist_file_id", "playlist_file_uri"}, null, null, null, null, null);
            int idIndex = cursor.getColumnIndex("playlist_file_id");
            int uriIndex = cursor.getColumnIndex("playlist_file_uri");
            while (cursor.moveToNext()) {
                String path = cursor.getString(uriIndex);
                long playlistFileId = cursor.getLong(idIndex);
                if (!new File(path).exists()) {
                    missingPlaylists.add(playlistFileId);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        try {
            // Only albums with a stored art value are scanned; the value is resolved to a file
            // through AlbumArtPath before the existence check.
            cursor = getReadableDb().query("albums", new String[]{"album_id", "album_art"}, "album_art IS NOT NULL", null, null, null, null);
            int idIndex = cursor.getColumnIndex("album_id");
            int artIndex = cursor.getColumnIndex("album_art");
            while (cursor.moveToNext()) {
                String albumArt = cursor.getString(artIndex);
                long albumId = cursor.getLong(idIndex);
                if (albumArt != null && !new File(new AlbumArtPath(albumArt).getFilePath()).exists()) {
                    missingArt.add(albumId);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        // Taken before the deletes, so the result is the number of missing tracks found, not the
        // number deleted.
        int size = missingTracks.size();
        SQLiteDatabase writableDb = getWritableDb();
        Iterator it;
        Long l;
        ContentValues contentValues;
        try {
            writableDb.beginTransaction();
            it = missingTracks.iterator();
            while (it.hasNext()) {
                l = (Long) it.next();
                writableDb.delete("song_tags", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("artist_tracks", "song_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("playlist_table", "playlist_track_id=?", new String[]{String.valueOf(l)});
                writableDb.delete("tracks", "song_id=?", new String[]{String.valueOf(l)});
            }
            it = missingPlaylists.iterator();
            while (it.hasNext()) {
                writableDb.delete("playlist_file_table", "playlist_file_id=?", new String[]{String.valueOf(it.next())});
            }
            // Missing art only clears the album_art column; the album row itself stays.
            contentValues = new ContentValues();
            contentValues.putNull("album_art");
            it = missingArt.iterator();
            while (it.hasNext()) {
                writableDb.update("albums", contentValues, "album_id=?", new String[]{String.valueOf(it.next())});
            }
            // Cleanup runs after the deletes in the same transaction, so albums, links, artists
            // and genres left without tracks are removed, or nothing is if any step fails.
            deleteOrphanedAlbums();
            cleanupOrphans();
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
        } finally {
            writableDb.endTransaction();
        }
        return size;
    }

    /**
     * Rewrites stored track and playlist URIs into the form FileUtils.getNormalizedPath returns,
     * for files that exist and that FileUtils.hasNormalizedPath reports as not normalized. It
     * returns the number of rows selected for rewriting.
     */
    public int upgradeFileUris() {
        Cursor cursor = null;
        // Keyed by row id, so each row gets one planned URI; the maps are filled while reading and
        // applied only after the cursors are closed.
        Hashtable<Long, String> trackUris = new Hashtable<>();
        Hashtable<Long, String> playlistUris = new Hashtable<>();
        try {
            cursor = getReadableDb().query("tracks", new String[]{"song_id", "track_uri"}, null, null, null, null, null);
            int idIndex = cursor.getColumnIndex("song_id");
            int uriIndex = cursor.getColumnIndex("track_uri");
            while (cursor.moveToNext()) {
                String path = cursor.getString(uriIndex);
                long songId = cursor.getLong(idIndex);
                if (path != null) {
                    if (path.startsWith("/CUE|")) {
                        path = path.substring("/CUE|".length());
                    }
                    File file = new File(path);
                    if (file.exists() && !FileUtils.hasNormalizedPath(file)) {
                        // The original column value is read again to decide whether to restore the
                        // cue prefix, since path has already been stripped of it.
                        trackUris.put(songId, (cursor.getString(uriIndex).startsWith("/CUE|") ? "/CUE|" : "") + FileUtils.getNormalizedPath(file));
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        try {
            cursor = getReadableDb().query("playlist_file_table", new String[]{"playlist_file_id", "playlist_file_uri"}, null, null, null, null, null);
            int idIndex = cursor.getColumnIndex("playlist_file_id");
            int uriIndex = cursor.getColumnIndex("playlist_file_uri");
            while (cursor.moveToNext()) {
                String path = cursor.getString(uriIndex);
                long playlistFileId = cursor.getLong(idIndex);
                File file = new File(path);
                // Unlike the track pass, this has no null check or cue handling.
                if (file.exists() && !FileUtils.hasNormalizedPath(file)) {
                    playlistUris.put(playlistFileId, FileUtils.getNormalizedPath(file));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logException("GMMLIngest", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        Logger.info("GMMLIngest", "Upgrading track uris");
        Long l;
        ContentValues contentValues;
        // Each pair of passes runs in its own transaction. A failing update is caught inside the
        // loop, so the remaining updates still run and the transaction still commits.
        getWritableDb().beginTransaction();
        for (Map.Entry<Long, String> entry : trackUris.entrySet()) {
            try {
                l = entry.getKey();
                contentValues = new ContentValues();
                contentValues.put("track_uri", entry.getValue());
                getWritableDb().update("tracks", contentValues, "song_id=?", new String[]{String.valueOf(l)});
            } catch (Exception e) {
                Logger.error("GMMLIngest", "Error updating uri");
            }
        }
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();
        Logger.info("GMMLIngest", "Upgrading playlist uris");
        getWritableDb().beginTransaction();
        for (Map.Entry<Long, String> entry : playlistUris.entrySet()) {
            try {
                l = entry.getKey();
                contentValues = new ContentValues();
                contentValues.put("playlist_file_uri", entry.getValue());
                getWritableDb().update("playlist_file_table", contentValues, "playlist_file_id=?", new String[]{String.valueOf(l)});
            } catch (Exception e) {
                Logger.error("GMMLIngest", "Error updating uri");
            }
        }
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();
        // Counts the planned rewrites, including any whose update failed and was only logged.
        int size = playlistUris.size() + trackUris.size();
        Logger.info("GMMLIngest", "Upgrade complete: " + size);
        return size;
    }
}
