/*
 * On confirm, reads every track from the music source and hands them to the shared delete routine.
 * That routine deletes the files and library rows and makes the lists reload. Unlike the final
 * prompt, this shows no count toast.
 */
package prirelor.gmmp.ui.presenter;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Delete prompt for every track of the library. Since the tracks page's "All songs" row plays the
 * list instead, nothing opens this prompt.
 */
public class DeleteAllCallback implements ConfirmDialog.ConfirmCallback {
    private final LibraryPresenter presenter;

    public DeleteAllCallback(LibraryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConfirm() {
        DeleteConfirmCallback.deleteTracks(this.presenter.getActivity(),
                DataManager.getInstance().getMusicSource().getAllTracks(this.presenter.getActivity()));
    }
}
