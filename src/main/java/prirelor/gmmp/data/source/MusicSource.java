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
}
