/*
 * Any dismissal finishes the chooser, without checking how the dialog was closed. Whatever result
 * was set before then is what the caller receives.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

/**
 * Closes the album-art chooser when its confirm dialog goes.
 */
class ArtworkDialogDismissListener implements DialogInterface.OnDismissListener {
    private final ImageSelectorActivity act;

    ArtworkDialogDismissListener(ImageSelectorActivity act) {
        this.act = act;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        act.finish();
    }
}
