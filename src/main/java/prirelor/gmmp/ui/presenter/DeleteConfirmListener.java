/*
 * Browser delete confirm. The row leaves the list only when the file delete succeeds; a failed
 * delete just logs a warning and leaves the list as it is.
 */
package prirelor.gmmp.ui.presenter;

import java.io.File;

import prirelor.gmmp.adapters.BrowserListAdapter;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Deletes the file once confirmed and takes its row out of the list.
 */
public class DeleteConfirmListener implements ConfirmDialog.ConfirmCallback {
    private final BrowserPresenter presenter;
    private final File file;

    public DeleteConfirmListener(BrowserPresenter presenter, File file) {
        this.presenter = presenter;
        this.file = file;
    }

    @Override
    public void onConfirm() {
        if (!file.delete()) {
            Logger.warn("BrowserPresenter", "Could not delete " + file.getAbsolutePath());
            return;
        }
        BrowserListAdapter adapter = presenter.getCurrentAdapter();
        // With no adapter, no list is showing, so only the file goes.
        if (adapter != null) {
            adapter.removeFile(file);
        }
    }
}
