/*
 * Only dismisses the dialog. No file is written, and the fragment's preset name stays as it was.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

/**
 * No in the overwrite dialog: nothing is saved and the editor stays open for another name.
 */
class CancelOverwriteListener implements DialogInterface.OnClickListener {
    CancelOverwriteListener(EqualizerFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
