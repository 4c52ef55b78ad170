/*
 * Lists one browser level on a worker thread. With a folder, it reads the folder's entries,
 * filters them by preference and sorts them. Without one, it turns the scan string into folders.
 * The last list is kept in result and handed back on the next start. The observer turns a
 * notification on URI into a fresh load on the next start, or an immediate one while started.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import prirelor.gmmp.util.FileSorter;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One browser level: the entries of the folder in "loader_filename", or the scan folders of
 * "loader_scan_string" ('|'-separated). Hidden entries are left out, and cue sheets unless
 * "scanner_cue_support" is on. Order by "browser_list_sort": "1" by name, "2" newest first,
 * folders ahead of files either way. A change notified on URI loads the level again.
 */
public class BrowseLoader extends AsyncTaskLoader<ArrayList<File>> {
    /**
     * Notifications are matched on this exact URI only, because the observer is registered without
     * descendants.
     */
    public static final Uri URI = Uri.parse("content://prirelor.gmmp.browser/folders");

    private static final String[] CUE_EXTENSIONS = {"cue"};

    private final File folder;
    private final String scanFolders;
    private final ContentObserver observer;
    private ArrayList<File> result;

    public BrowseLoader(Context context, Bundle args) {
        super(context);
        String filename = args != null ? args.getString("loader_filename") : null;
        // A missing filename, or missing args, leaves folder null, which selects the scan-folder
        // list in loadInBackground.
        folder = filename != null ? new File(filename) : null;
        scanFolders = args != null ? args.getString("loader_scan_string") : null;
        // The handler is on the main looper, so onContentChanged runs on the main thread, as the
        // loader framework expects.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
    }

    /**
     * Null for the scan-folder list.
     */
    public File getFolder() {
        return folder;
    }

    @Override
    public ArrayList<File> loadInBackground() {
        ArrayList<File> files = new ArrayList<>();
        if (folder == null) {
            // Scan-folder entries are not filtered or sorted here; the order is whatever
            // FileUtils.parseFolders returns.
            if (scanFolders != null) {
                files.addAll(FileUtils.parseFolders(scanFolders));
            }
            return files;
        }
        File[] entries = folder.listFiles();
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // list rather than an error.
        if (entries == null) {
            return files;
        }
        boolean cueSupport = Preferences.getBoolean(getContext(), "scanner_cue_support", true);
        for (File entry : entries) {
            // Cue files are dropped only when cue support is off and the entry is a plain file. A
            // folder named with a cue extension is always kept.
            if (entry.isHidden() || (!cueSupport && entry.isFile() && FileTypeChecker.hasExtension(entry.getName(), CUE_EXTENSIONS))) {
                continue;
            }
            files.add(entry);
        }
        Collections.sort(files, getComparator());
        FileSorter.release();
        return files;
    }

    private Comparator<File> getComparator() {
        final Comparator<File> byName = FileSorter.getComparator();
        // Any sort value other than "2", including a missing or unknown one, uses the name
        // comparator unchanged.
        if (!"2".equals(Preferences.getString(getContext(), "browser_list_sort", "1"))) {
            return byName;
        }
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders always come before files, whatever their dates.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                // The arguments are reversed to put the newest first. For example, a at 2000 and b
                // at 1000 give compare(1000, 2000) = -1, so a comes first. Equal times fall back
                // to name order.
                int byDate = Long.compare(b.lastModified(), a.lastModified());
                return byDate != 0 ? byDate : byName.compare(a, b);
            }
        };
    }

    @Override
    public void deliverResult(ArrayList<File> data) {
        // The list is kept even while stopped, so onStartLoading can hand it back without loading
        // again.
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        getContext().getContentResolver().registerContentObserver(URI, false, observer);
        if (result != null) {
            deliverResult(result);
        }
        // A change noted while stopped, or no list yet, forces a fresh load after any kept list
        // has been shown.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        // The kept list is dropped so the next start loads from scratch.
        result = null;
    }
}
