/*
 * Builds the playlist list on a worker thread as one cursor: the music source's playlist rows,
 * followed by a MatrixCursor of smart-list files. Both cursors use the same three column names so
 * the merged rows read alike. UriLoader keeps the result, reloads it on notification and closes it
 * when replaced.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.smart.SmartList;

import java.io.File;
import java.util.Arrays;

/**
 * Loads the playlist list (the playlist files the scan found and the smart lists) on a worker
 * thread, and again whenever CONTENT_URI is notified.
 */
public class CategoryLoader extends UriLoader<Cursor> {
    public static final Uri CONTENT_URI = Uri.parse("content://prirelor.gmmp/category");

    public CategoryLoader(Context context) {
        super(context, CONTENT_URI);
    }

    /**
     * The scanned playlist files, then the smart lists saved in their folder (negative ids).
     */
    @Override
    public Cursor loadInBackground() {
        Cursor files = DataManager.getInstance().getMusicSource().getPlaylistsCursor();
        MatrixCursor smartLists = new MatrixCursor(new String[]{"_id", "playlist_file_display_name", "playlist_file_uri"});
        // listFiles is null when the smart-list folder is missing or unreadable. In that case only
        // the scanned playlists are returned.
        File[] saved = SmartList.getFolder(getContext()).listFiles();
        if (saved != null) {
            // File ordering compares paths, so within this one folder the smart lists are listed
            // by file name.
            Arrays.sort(saved);
            for (File file : saved) {
                String name = file.getName();
                if (name.endsWith(SmartList.EXTENSION)) {
                    // Ids count down as rows are added: the first smart list gets -1, the next -2,
                    // and so on. The display name is the file name without SmartList.EXTENSION.
                    smartLists.addRow(new Object[]{-1 - smartLists.getCount(),
                            name.substring(0, name.length() - SmartList.EXTENSION.length()), file.getAbsolutePath()});
                }
            }
        }
        Cursor result = new MergeCursor(new Cursor[]{files, smartLists});
        // Counting forces both cursors to fill here on the worker thread, not later on the main
        // thread.
        result.getCount();
        return result;
    }

    @Override
    void close(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }
}
