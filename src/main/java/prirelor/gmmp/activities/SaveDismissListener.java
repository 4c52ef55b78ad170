/*
 * Reacts to every dismissal of the save dialog and reads the activity's saving flag at that moment
 * to decide whether to finish the activity.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

/**
 * Closes the tag editor when its save dialog goes, unless a write error reset saving and is
 * being shown.
 */
class SaveDismissListener implements DialogInterface.OnDismissListener {
    private final TagEditorActivity act;

    SaveDismissListener(TagEditorActivity act) {
        this.act = act;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (act.saving) {
            act.finish();
        }
    }
}
