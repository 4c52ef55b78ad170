/*
 * Caches the tags from the last read so the file is not read again for them; getDuration reads the
 * file lazily, and readTag refills the cache every time it succeeds.
 */
package prirelor.gmmp.data.track;

import android.net.Uri;

import prirelor.gmmp.audioengine.Tag;

/**
 * A track known by its file: its tags are read from the file.
 */
public class FileTrack extends Track
{
    private String artist;
    private String title;
    private int length;

    public FileTrack(long id, Uri uri) {
        super(id, uri);
    }

    /** Keeps the tags last read or written, so the file need not be read again. */
    public void setInfo(String artist, String title, int length) {
        this.artist = artist;
        this.title = title;
        this.length = length;
    }

    /** Also keeps the tags read. */
    @Override
    public Tag readTag() {
        Tag tag = super.readTag();
        if (tag != null) {
            setInfo(tag.getArtist(), tag.getTrackName(), tag.getLength());
        }
        return tag;
    }

    /** The length in ms, from the tag, read once. */
    @Override
    public int getDuration() {
        // A length of 0 means "not read yet", so a file whose tag cannot be read, or whose tag
        // reports 0, is read again on each call.
        if (length == 0) {
            readTag();
        }
        return length;
    }
}
