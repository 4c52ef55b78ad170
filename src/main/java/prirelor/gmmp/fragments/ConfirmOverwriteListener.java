/*
 * Writes the preset through the fragment, then may remove the file of the name the editor started
 * with.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;

import prirelor.gmmp.audio.PresetStore;
import prirelor.gmmp.util.Logger;

import java.io.File;

/**
 * Yes in the overwrite dialog: saves over the existing file. When an edited preset was renamed
 * and saved, its old file beside it goes, as on a rename that needs no question.
 */
class ConfirmOverwriteListener implements DialogInterface.OnClickListener {
    private final EqualizerFragment fragment;
    private final String path;
    private final String name;

    ConfirmOverwriteListener(EqualizerFragment fragment, String path, String name) {
        this.fragment = fragment;
        this.path = path;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read before writing, so the comparison uses the name the editor opened with.
        final String oldName = fragment.presetName;
        // The old file is removed only when the write succeeded, an existing preset was being
        // edited, and the name changed. For example, editing Rock and saving it as Pop writes Pop
        // at path, then deletes Rock plus EXTENSION in the same folder; a failed delete is only
        // logged.
        if (fragment.writePreset(path, name) && !fragment.creatingNewPreset && !name.equals(oldName)
                && !new File(new File(path).getParentFile(), oldName + PresetStore.EXTENSION).delete()) {
            Logger.error("EqualizerFragment", "Error deleting preset " + oldName);
        }
    }
}
