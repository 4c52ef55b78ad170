/*
 * Base for album-art sources. Subclasses return candidate images for a query and describe where
 * they came from; the shared imageSize is parsed from a settings string.
 */
package prirelor.gmmp.image;

import android.content.Context;

import java.util.ArrayList;

/**
 * Where candidate album art comes from. getImages does disk or network work and runs off the UI
 * thread.
 */
public abstract class ImageSource {
    /** The gen_albumart_image_size setting: 0 small, 1 medium, 2 large. */
    int imageSize;

    public void setImageSize(String prefValue) {
        try {
            // A value that is not a number falls back to 0. A null string also throws
            // NumberFormatException and ends the same way.
            imageSize = Integer.parseInt(prefValue);
        } catch (NumberFormatException e) {
            imageSize = 0;
        }
    }

    public abstract ArrayList<ImageItem> getImages(Context context, String query);

    /** Who provided the images, shown under them. */
    public String getPoweredBy() {
        // Empty by default, for sources with nothing to credit.
        return "";
    }

    /** Where the images came from: a folder or a web address. */
    public abstract String getLink();
}
