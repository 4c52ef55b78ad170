/*
 * Only dismisses the dialog. No file is touched and the activity is not finished, unlike the
 * confirming listener.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

/**
 * No in the delete dialog: the preset stays and the editor stays open.
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
    CancelDeleteListener(EqualizerFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
