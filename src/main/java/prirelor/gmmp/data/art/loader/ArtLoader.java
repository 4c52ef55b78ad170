/*
 * Turns a stored album_art value into a file path and a cache key, and drives Glide so a view
 * shows that art. The key is the whole stored value, so a new stamp makes Glide miss its cache
 * even though the path stays the same.
 */
package prirelor.gmmp.data.art.loader;

import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import prirelor.gmmp.data.art.path.AlbumArtPath;

import java.io.File;

/**
 * An album's art as the library stores it: an image path or "EMB|" and a track that holds it,
 * maybe followed by a stamp ("|" and a time) that tells a replaced image from the cached one.
 * Loads it into a view with Glide.
 */
public class ArtLoader {

    private final String albumArt;

    public ArtLoader(String albumArt) {
        this.albumArt = albumArt;
    }

    public boolean isEmpty() {
        // Null and "" both count as no art.
        return albumArt == null || albumArt.length() == 0;
    }

    /** The file that holds the art, without the stamp. */
    public String getPath() {
        return isEmpty() ? null : new AlbumArtPath(albumArt).getFilePath();
    }

    /** The stored value with its stamp replaced by the given time. */
    public String stampedPath(long time) {
        // Any old stamp is dropped first, so "/a/c.jpg|5" stamped with 9 becomes "/a/c.jpg|9".
        return AlbumArtPath.unstamped(albumArt) + AlbumArtPath.STAMP + time;
    }

    /** Tells one image from another (a new stamp gives a new key); null when there is no art. */
    public String getArtKey() {
        // The file is checked without its stamp; a value whose file is gone counts as no art.
        if (isEmpty() || !new File(getPath()).exists()) {
            return null;
        }
        return albumArt;
    }

    /** Shows the art in the view, or clears the view when there is none. */
    public void loadInto(ImageView view) {
        String key = getArtKey();
        if (key == null) {
            // Cancels any pending load into the view, so a late result cannot replace the cleared
            // image.
            Glide.clear(view);
            view.setImageDrawable(null);
        } else if (new AlbumArtPath(albumArt).isEmbedded()) {
            // Embedded art is read into bytes here, on the calling thread, before Glide is given
            // them.
            Glide.with(view.getContext()).load(readEmbedded(getPath()))
                    .signature(new StringSignature(key)).into(view);
        } else {
            Glide.with(view.getContext()).load(new File(getPath()))
                    .signature(new StringSignature(key)).into(view);
        }
    }

    /** The picture held in a track's tags, or null. */
    public static byte[] readEmbedded(String trackPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that cannot be opened throws a runtime exception here, which becomes null.
            retriever.setDataSource(trackPath);
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on every path; a failure while releasing is dropped so it cannot
                // hide the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
