/*
 * One job per folder row. run counts the folder's entries, stores the texts in the entry and in
 * mThumbnailCache, and posts the update to the UI thread. The update is applied only if the row's
 * ViewHolderFolder still holds the same folder.
 */
package prirelor.gmmp.adapters;

import android.view.View;

import prirelor.gmmp.R;

import java.io.File;

/**
 * Counts a folder's files and subfolders off the UI thread, caches the entry, then fills the row
 * if it still shows that folder.
 */
class FolderLoadTask implements Runnable {
    private final BrowserListAdapter adapter;
    private final View rowView;
    private final File folder;
    private final FolderEntry entry;

    FolderLoadTask(BrowserListAdapter adapter, View rowView, File folder, FolderEntry entry) {
        this.adapter = adapter;
        this.rowView = rowView;
        this.folder = folder;
        this.entry = entry;
    }

    @Override
    public void run() {
        int files = 0;
        int folders = 0;
        File[] children = folder.listFiles();
        // listFiles returns null when the folder cannot be listed, which leaves both counts at 0.
        if (children != null) {
            for (File child : children) {
                // Hidden entries count as neither; a folder holding two songs, one dot file and
                // one subfolder gives 2 files and 1 folder.
                if (child.isHidden()) {
                    continue;
                }
                if (child.isDirectory()) {
                    folders++;
                } else {
                    files++;
                }
            }
        }
        entry.fileCountText = adapter.getContext().getString(R.string.browser_files, files);
        entry.folderCountText = adapter.getContext().getString(R.string.browser_folders, folders);
        adapter.mThumbnailCache.put(folder, entry);
        adapter.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrowserListAdapter$ViewHolderFolder holder = (BrowserListAdapter$ViewHolderFolder) rowView.getTag();
                // Identity check against a recycled row, so a late result never lands on another
                // folder's row.
                if (holder == null || holder.folder != folder) {
                    return;
                }
                holder.FolderName.setText(entry.name);
                // Rows without the count views still get their name.
                if (holder.FileText != null && holder.FolderText != null) {
                    holder.FileText.setText(entry.fileCountText);
                    holder.FolderText.setText(entry.folderCountText);
                }
            }
        });
    }
}
