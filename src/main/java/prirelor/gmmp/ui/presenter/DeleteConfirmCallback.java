/*
 * Keeps the tracks and a label from the earlier prompts and, on confirm, runs deleteTracks and
 * toasts how many files went. deleteTracks is also the shared routine of the other library delete
 * prompts. It opens one ingest handle, deletes each file and its rows, cleans up orphans once, and
 * closes the handle. It then notifies both loader URIs so open lists reload.
 */
package prirelor.gmmp.ui.presenter;

import android.content.Context;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.loaders.CategoryLoader;
import prirelor.gmmp.loaders.LibraryLoader;
import prirelor.gmmp.views.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Final delete prompt of the library: deletes the tracks' files, takes them out of the library
 * and reloads the lists.
 */
public class DeleteConfirmCallback implements ConfirmDialog.ConfirmCallback {
    private final LibraryPresenter presenter;
    /**
     * A raw list; each element only has to give its file path through toString.
     */
    private final ArrayList tracks;
    private final String label;

    public DeleteConfirmCallback(LibraryPresenter presenter, ArrayList tracks, String label) {
        this.presenter = presenter;
        this.tracks = tracks;
        this.label = label;
    }

    @Override
    public void onConfirm() {
        Context context = this.presenter.getActivity();
        int deleted = deleteTracks(context, this.tracks);
        // The count can be lower than the list size, for example 3 when one of 4 files could not
        // be deleted.
        Toast.makeText(context, context.getString(R.string.lib_deleted, deleted, this.label), Toast.LENGTH_SHORT).show();
    }

    /**
     * A track's string is its file path. Returns how many files were deleted; the library rows go
     * either way, and albums, artists and genres left empty go with them.
     */
    static int deleteTracks(Context context, ArrayList tracks) {
        int deleted = 0;
        MediaLibraryIngest ingest = new MediaLibraryIngest(context);
        try {
            for (Object track : tracks) {
                String path = track.toString();
                if (new File(path).delete()) {
                    ++deleted;
                }
                ingest.removeTracksByUri(path, true);
            }
            // Orphan cleanup runs once after the loop rather than once per track.
            ingest.cleanupOrphans();
        } finally {
            // The handle is closed even if a removal throws; the notifications below are then
            // skipped and the exception goes on to the caller.
            ingest.close();
        }
        // Both URIs are notified so the track lists and the category lists reload.
        context.getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);
        context.getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        return deleted;
    }
}
