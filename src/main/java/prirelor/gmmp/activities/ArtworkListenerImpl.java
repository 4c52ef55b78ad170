/*
 * Called back with the decoded bitmap, or null when decoding failed. It either shows a toast or
 * opens a dialog with the bitmap in an ImageView.
 */
package prirelor.gmmp.activities;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.util.ArtCallback;

/**
 * Shows the art file the chooser opened at its own size, with its width and height; tells when
 * the file is no readable image.
 */
class ArtworkListenerImpl implements ArtCallback {
    private final ImageSelectorActivity act;

    ArtworkListenerImpl(ImageSelectorActivity act) {
        this.act = act;
    }

    @Override
    public void onArtLoaded(Bitmap image) {
        // The callback can arrive after the chooser has begun finishing, and then neither a toast
        // nor a dialog is shown.
        if (act.isFinishing()) return;
        if (image == null) {
            Toast.makeText(act, R.string.image_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        ImageView view = new ImageView(act);
        view.setImageBitmap(image);
        // The title gives the pixel size: a 600 by 400 image shows "600 x 400". OK has no listener
        // of its own.
        new DialogBuilder(act)
                .setTitle(image.getWidth() + " x " + image.getHeight())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
