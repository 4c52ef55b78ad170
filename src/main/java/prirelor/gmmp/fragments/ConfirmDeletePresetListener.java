/*
 * Deletes the file at the path it was given. If the delete fails, that is only logged.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

import prirelor.gmmp.util.Logger;

import java.io.File;

/**
 * Yes in the delete dialog: deletes the preset file and closes the editor.
 */
class ConfirmDeletePresetListener implements DialogInterface.OnClickListener {
    private final EqualizerFragment fragment;
    private final String path;

    ConfirmDeletePresetListener(EqualizerFragment fragment, String path) {
        this.fragment = fragment;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!new File(path).delete()) {
            Logger.error("EqualizerFragment", "Error deleting preset " + path);
        }
        // finish runs even when the delete failed, so the editor closes in every case.
        fragment.getActivity().finish();
    }
}
