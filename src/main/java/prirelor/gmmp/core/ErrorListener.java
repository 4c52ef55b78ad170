/*
 * what carries the MediaPlayer error code, or MEDIA_ERROR_UNKNOWN when a queued song fails to
 * load.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Hears the player fail while playing a song.
 */
public interface ErrorListener
{
    void onError(Song song, int what);
}
