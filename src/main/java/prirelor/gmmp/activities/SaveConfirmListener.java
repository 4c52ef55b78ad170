/*
 * Runs when the user confirms saving a smart list. It writes the list into the smart-list folder,
 * and only when that write succeeds does it notify, set the result and close; a failed write shows
 * a short message and stops there.
 */
package prirelor.gmmp.activities;

import android.app.Activity;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.loaders.CategoryLoader;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;

/**
 * Writes the edited smart list to its file, named after the list, has the playlists page load
 * again, reports RESULT_OK and closes the editor. A list that can't be written keeps the editor
 * open.
 */
class SaveConfirmListener implements ConfirmDialog.ConfirmCallback {
    private final SmartEditorActivity act;
    private final String name;
    private final SmartList smartList;

    SaveConfirmListener(SmartEditorActivity act, String name, SmartList smartList) {
        this.act = act;
        this.name = name;
        this.smartList = smartList;
    }

    @Override
    public void onConfirm() {
        // For example, a name of Favourites gives Favourites followed by SmartList.EXTENSION
        // inside the folder from getFolder.
        File file = new File(SmartList.getFolder(act), name + SmartList.EXTENSION);
        if (!smartList.save(file)) {
            Toast.makeText(act, R.string.smart_save_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Comes only after a successful save, so observers of this URI never reload for a file
        // that was not written.
        act.getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        // Set before closeEditor so the result is in place when the editor goes away.
        act.setResult(Activity.RESULT_OK);
        act.closeEditor();
    }
}
