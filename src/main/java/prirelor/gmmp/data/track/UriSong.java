/*
 * Behaves exactly as FileTrack; FileRatingSetter builds one with id -1 to look a path up in the
 * library.
 */
package prirelor.gmmp.data.track;

import android.net.Uri;

/**
 * A song the player was handed as a file Uri (a file, a folder's entry, a playlist line).
 */
public class UriSong extends FileTrack
{
    public UriSong(long id, Uri uri) {
        super(id, uri);
    }
}
