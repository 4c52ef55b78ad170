/*
 * Declares everything the app asks of its media library: cursors for browsing by genre, artist,
 * album, track and playlist, lookups from a path or id to library rows, random and neighbouring
 * album picks, ratings, play counts, bookmarks and the songs behind smart lists. Callers reach an
 * implementation through DataManager.getMusicSource(), as FileRatingSetter does. A cursor returned
 * here is closed by its caller, which FileRatingSetter does in finally blocks. An id of -1 means
 * "any" for the browsing filters and "not found" for the lookups.
 */
package prirelor.gmmp.data.source;

import java.io.File;

import android.net.Uri;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.Track;

/**
 * Reads the media library.
 */
public interface MusicSource
{
    /** One row per track: track_uri, song_rating, playcount, track_last_played. */
    Cursor getStatsCursor();

    /** One row per album and album artist: album_id, album, artist. */
    Cursor getAlbumCursor(Context context);

    /** Opens the library for reading. */
    void open(Context context);

    /**
     * The library's track total, one of the counts shown with the four that follow.
     */
    long getTrackCount();

    /** Artists, album artists, albums and genres in the library, for the database statistics. */
    long getArtistCount();

    long getAlbumArtistCount();

    long getAlbumCount();

    long getGenreCount();

    /** A track picked at random, or null when the library is empty. */
    Song getRandomTrack(Context context);

    /** The tracks of an album picked at random. */
    ArrayList<Song> getRandomAlbum(Context context);

    /** resultCol of the first row of table whose keyCol is key, or -1. */
    long lookupId(Context context, String table, String resultCol, String keyCol, long key);

    /** The library id of the track at the path, or -1. */
    long getTrackId(String path);

    /** column of the first row of table whose idColumn is id, or null. */
    String queryValue(Context context, String table, String column, String idColumn, long id);

    /** The album's tracks in disc and track order; columns as resolveColumn names them. */
    Cursor queryTracks(Context context, long albumId, String[] projection);

    /**
     * The track's tags: a FileTrack when its file can be read, a LibraryTrack with what the library
     * stores otherwise, null when the library has no such track.
     */
    Track getTrack(Context context, long trackId);

    /** The album's row (album, album_art, albumartist...), or null when there is no such album. */
    Cursor queryAlbumInfo(Context context, long albumId, String[] projection);

    /** The album's tracks in disc and track order. */
    ArrayList<Song> getAlbumTracks(Context context, long albumId);

    /** The song's row of the tracks table, by id or else by Uri. */
    Cursor queryTrack(Context context, Song song, String[] projection, boolean distinct);

    /** The name under which a column of queryTrack comes back. */
    String resolveColumn(String logicalName);

    /** The tracks of the album after the given one, by album title. */
    ArrayList<Song> getNextAlbumTracks(Context context, long albumId);

    /** The tracks of the album before the given one, by album title. */
    ArrayList<Song> getPreviousAlbumTracks(Context context, long albumId);

    /** One row per genre: _id, genre. */
    Cursor getGenresCursor();

    /** One row per track artist, of one genre or of all (-1): _id, artist, artist_id. */
    Cursor getArtistsCursor(long genreId);

    /** One row per album, narrowed by genre and track artist (-1 = any): _id, album, artist, album_year, album_art. */
    Cursor getAlbumsCursor(long genreId, long artistId);

    /** One row per track, narrowed by genre, artist and album (-1 = any): _id, track_name, artist, album, track_uri. */
    Cursor getTracksCursor(long genreId, long artistId, long albumId);

    /** One row per playlist file the scan found: _id, playlist_file_display_name, playlist_file_uri. */
    Cursor getPlaylistsCursor();

    /** One row for the album: album, artist, album_year, album_art, track_count, duration. */
    Cursor getAlbumInfo(long albumId);

    /** The library song with that id, or null. */
    Song getSong(Context context, long id);

    /** The track's stars, 0 to 5 in halves. */
    float getRating(long trackId);

    /**
     * Takes an int album id, while every other album method here takes a long, so a caller holding
     * a long id must narrow it.
     */
    void markAlbumPlayed(int albumId);

    /**
     * Returns a raw ArrayList, like the other track-list methods below;
     * FileRatingSetter.addToPlaylist takes such a list and writes each element's toString as a
     * playlist line.
     */
    ArrayList getAllTracks(Context context);

    /** Tracks of a genre and an artist (-1 = any). */
    ArrayList getTracks(Context context, long genreId, long artistId);

    ArrayList getAlbumArtistTracksById(Context context, long albumId, long artistId);

    /** The tracks of the genre, artist, album or track row the cursor stands on. */
    ArrayList getGenreTracksForCursor(Context context, Cursor cursor);

    /**
     * Like getGenreTracksForCursor, this reads the row the cursor stands on, so the caller moves
     * the cursor to that row first.
     */
    ArrayList getArtistTracksForCursor(Context context, Cursor cursor);

    ArrayList getAlbumTracksForCursor(Context context, Cursor cursor);

    /**
     * The only cursor variant that also takes an artist id, narrowing the album's tracks to that
     * artist.
     */
    ArrayList getAlbumArtistTracksForCursor(Context context, Cursor cursor, long artistId);

    /**
     * Reads the single track row the cursor stands on, as the comment on getGenreTracksForCursor
     * describes.
     */
    ArrayList getTracksForCursor(Context context, Cursor cursor);

    /** Stores the track's stars, 0 to 5 in halves. */
    void setRating(long trackId, float rating);

    /** How many times the track was played, 0 when it is not in the library. */
    int getPlayCount(long trackId);

    /** The song's first artist as the library knows it, or null. */
    String getArtistName(Song song);

    /** The song's album as the library knows it, or null. */
    String getAlbumName(Song song);

    /** Drops the resume position (bookmark) kept for the track. */
    void removeBookmarks(long trackId);

    /** The library id of the track stored under the path; -1 when there is none. */
    long getFileId(String path);

    /** The Uri of the library track of the file, null when the file is not in the library. */
    Uri getSongUri(File file);

    /** The songs a smart list's rules match, in its order and up to its limit. */
    ArrayList getSmartListTracks(Context context, SmartList list);
}
