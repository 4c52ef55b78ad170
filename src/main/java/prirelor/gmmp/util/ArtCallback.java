/*
 * Callback interface through which image loads report their result.
 */
package prirelor.gmmp.util;

import android.graphics.Bitmap;

/**
 * Told when an image has been loaded; a null image means there is none.
 */
public interface ArtCallback {
    void onArtLoaded(Bitmap image);
}
