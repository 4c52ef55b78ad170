/*
 * Wraps one resolved art path and decodes it to a Bitmap on request. Embedded pictures are read
 * through ArtLoader and image files are decoded directly; the file's existence is checked only
 * once, at construction.
 */
package prirelor.gmmp.data.art.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import prirelor.gmmp.data.art.loader.ArtLoader;
import prirelor.gmmp.data.art.path.AlbumArtPath;
import prirelor.gmmp.data.track.Song;

import java.io.File;

/**
 * A song's album art at a path found for it: an image file, or "EMB|" and a file whose tags hold
 * the picture.
 */
public class AlbumArtImage
{
    private final String path;

    /** A path whose file is missing counts as no art. */
    public AlbumArtImage(Context context, String filePath, Song song) {
        // The stamp and the "EMB|" prefix are stripped before the check, so an embedded value is
        // checked against its audio file.
        this.path = filePath != null && new File(new AlbumArtPath(filePath).getFilePath()).exists() ? filePath : null;
    }

    public String getPath() {
        return path;
    }

    /** The picture, or null when there is none or it cannot be decoded. */
    public Bitmap loadBitmap() {
        if (path == null) {
            return null;
        }
        AlbumArtPath artPath = new AlbumArtPath(path);
        if (artPath.isEmbedded()) {
            byte[] data = ArtLoader.readEmbedded(artPath.getFilePath());
            return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        }
        // The unstamped path is decoded, since the stamp is not part of the file name.
        return BitmapFactory.decodeFile(artPath.getFilePath());
    }
}
