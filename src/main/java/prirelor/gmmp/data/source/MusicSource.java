package prirelor.gmmp.data.source;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;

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

    /** The track's stars, 0 to 5 in halves. */
    float getRating(long trackId);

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
}
