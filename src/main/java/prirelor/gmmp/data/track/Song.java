package prirelor.gmmp.data.track;

import android.net.Uri;

/**
 * A playable song: a library id (-1 when it is not in the library) and the Uri of its file, built
 * from the file's absolute path. Its string form is that path.
 */
public abstract class Song
{
    protected long id;
    protected Uri uri;

    protected Song(long id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public long getId() {
        return id;
    }

    /** The same file, whatever the library id. */
    public boolean isSameAs(Song other) {
        return other != null && uri != null && uri.equals(other.getUri());
    }

    @Override
    public String toString() {
        return uri != null ? uri.toString() : "";
    }
}
