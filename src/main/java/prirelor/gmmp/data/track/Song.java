package prirelor.gmmp.data.track;

import android.net.Uri;

import prirelor.gmmp.audioengine.Tag;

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

    /** The tags of the song's file, or null when it cannot be read. Blocking: worker threads only. */
    public Tag readTag() {
        Tag tag = new Tag(toString());
        return tag.isValid() ? tag : null;
    }

    /** The title: the file's name unless a subclass knows the tagged one. */
    public String getTitle() {
        return uri != null ? uri.getLastPathSegment() : "";
    }

    /** The same file, whatever the library id. */
    public boolean isSameAs(Song other) {
        return other != null && uri != null && uri.equals(other.getUri());
    }

    @Override
    public String toString() {
        return uri != null ? uri.toString() : "";
    }

    /** The length in ms; 0 when not known (library songs know theirs). */
    public int getDuration() {
        return 0;
    }
}
