package prirelor.gmmp.data.source;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads the media library.
 */
public interface MusicSource
{
    /** One row per track: track_uri, song_rating, playcount, track_last_played. */
    Cursor getStatsCursor();

    /** One row per album and album artist: album_id, album, artist. */
    Cursor getAlbumCursor(Context context);
}
