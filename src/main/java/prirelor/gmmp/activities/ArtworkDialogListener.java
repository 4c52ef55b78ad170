/*
 * Runs when the chooser's dialog is confirmed. A failed copy ends the run early, so nothing is
 * saved, posted or returned as OK.
 */
package prirelor.gmmp.activities;

import android.app.Activity;

import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.image.ImageItem;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Makes the chosen candidate the album's art: a fetched image is first copied out of the cache
 * into the app's art folder. The library gets the path, views holding the album's art reload,
 * and the caller gets RESULT_OK.
 */
class ArtworkDialogListener implements ConfirmDialog.ConfirmCallback {
    private final ImageSelectorActivity act;
    private final ImageItem item;

    ArtworkDialogListener(ImageSelectorActivity act, ImageItem item) {
        this.act = act;
        this.item = item;
    }

    @Override
    public void onConfirm() {
        String path = item.path;
        if (!item.local) {
            // One file per album, named by album id: album 42 gets albumart/42.img. Choosing again
            // for the same album overwrites that file, hence REPLACE_EXISTING.
            File art = new File(new File(act.getFilesDir(), "albumart"), act.albumId + ".img");
            try {
                // The result of mkdirs is not checked. If the folder is missing, the copy throws
                // and the catch below handles it.
                art.getParentFile().mkdirs();
                Files.copy(new File(path).toPath(), art.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                Logger.logException("ArtworkDialogListener", e);
                return;
            }
            // From here on, path points at the copy instead of the cached download.
            path = art.getAbsolutePath();
        }
        act.saveAlbumArt(path);
        ArtRefreshEvent.post(path);
        // Only sets the result; this method does not finish the activity.
        act.setResult(Activity.RESULT_OK);
    }
}
