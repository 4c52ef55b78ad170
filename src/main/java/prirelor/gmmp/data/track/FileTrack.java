package prirelor.gmmp.data.track;

import android.net.Uri;

/**
 * A track known by its file: its tags are read from the file.
 */
public class FileTrack extends Track
{
    public FileTrack(long id, Uri uri) {
        super(id, uri);
    }
}
