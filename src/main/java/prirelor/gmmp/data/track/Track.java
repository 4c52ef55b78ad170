/*
 * Adds no state or behaviour to Song; it gives a common type to the editable songs, FileTrack and
 * LibraryTrack.
 */
package prirelor.gmmp.data.track;

import android.net.Uri;

/**
 * A song whose tags the editors read and write, from its file or from the library.
 */
public abstract class Track extends Song
{
    protected Track(long id, Uri uri) {
        super(id, uri);
    }
}
