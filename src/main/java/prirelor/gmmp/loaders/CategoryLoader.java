package prirelor.gmmp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.smart.SmartList;

import java.io.File;
import java.util.Arrays;

/**
 * Loads the playlist list (the playlist files the scan found and the smart lists) on a worker
 * thread, and again whenever CONTENT_URI is notified.
 */
public class CategoryLoader extends AsyncTaskLoader<Cursor> {
    public static final Uri CONTENT_URI = Uri.parse("content://prirelor.gmmp/category");
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public CategoryLoader(Context context) {
        super(context);
    }

    /**
     * The scanned playlist files, then the smart lists saved in their folder (negative ids).
     */
    @Override
    public Cursor loadInBackground() {
        Cursor files = DataManager.getInstance().getMusicSource().getPlaylistsCursor();
        MatrixCursor smartLists = new MatrixCursor(new String[]{"_id", "playlist_file_display_name", "playlist_file_uri"});
        File[] saved = SmartList.getFolder(getContext()).listFiles();
        if (saved != null) {
            Arrays.sort(saved);
            for (File file : saved) {
                String name = file.getName();
                if (name.endsWith(SmartList.EXTENSION)) {
                    smartLists.addRow(new Object[]{-1 - smartLists.getCount(),
                            name.substring(0, name.length() - SmartList.EXTENSION.length()), file.getAbsolutePath()});
                }
            }
        }
        Cursor result = new MergeCursor(new Cursor[]{files, smartLists});
        result.getCount();
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            close(data);
            return;
        }
        Cursor old = this.cursor;
        this.cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        getContext().getContentResolver().registerContentObserver(CONTENT_URI, true, this.observer);
        if (this.cursor != null) {
            deliverResult(this.cursor);
        }
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        close(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(this.observer);
        close(this.cursor);
        this.cursor = null;
    }

    private static void close(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }
}
