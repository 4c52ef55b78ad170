/*
 * On confirm, looks the track id up in the music source and, if a song is found, deletes it
 * through the shared routine. An id with no song deletes nothing and shows no message.
 */
package prirelor.gmmp.ui.presenter;

import java.util.ArrayList;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Delete prompt of one track row: deletes that track.
 */
public class DeleteSongCallback implements ConfirmDialog.ConfirmCallback {
    private final LibraryPresenter presenter;
    private final long trackId;

    public DeleteSongCallback(LibraryPresenter presenter, long trackId) {
        this.presenter = presenter;
        this.trackId = trackId;
    }

    @Override
    public void onConfirm() {
        Object song = DataManager.getInstance().getMusicSource().getSong(this.presenter.getActivity(), this.trackId);
        if (song != null) {
            // The shared routine takes a list and reads each entry's path through toString.
            ArrayList tracks = new ArrayList();
            tracks.add(song);
            DeleteConfirmCallback.deleteTracks(this.presenter.getActivity(), tracks);
        }
    }
}
