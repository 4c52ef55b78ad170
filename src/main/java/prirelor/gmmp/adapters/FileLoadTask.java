/*
 * One job per file row. run fills the FileEntry, stores it in the adapter's mThumbnailCache, and
 * posts the view update to the UI thread, where the row's ViewHolderFile tag decides whether the
 * update still applies.
 */
package prirelor.gmmp.adapters;

import android.text.format.Formatter;
import android.view.View;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.util.FileTypeChecker;

import java.io.File;
import java.util.Locale;

/**
 * Reads a file's size and type, and unless useDefaultStats its title from the tags, off the UI
 * thread; caches the entry, then fills the row if it still shows that file.
 */
class FileLoadTask implements Runnable {
    private final BrowserListAdapter adapter;
    private final View rowView;
    private final File file;
    private final FileEntry entry;
    private final boolean useDefaultStats;

    FileLoadTask(BrowserListAdapter adapter, View rowView, File file, FileEntry entry, boolean useDefaultStats) {
        this.adapter = adapter;
        this.rowView = rowView;
        this.file = file;
        this.entry = entry;
        this.useDefaultStats = useDefaultStats;
    }

    @Override
    public void run() {
        String name = file.getName();
        entry.size = Formatter.formatShortFileSize(adapter.getContext(), file.length());
        // Locale.ROOT keeps the upper-casing independent of the device language.
        entry.type = FileTypeChecker.getExtension(name).toUpperCase(Locale.ROOT);
        // Marked needs a readable file whose extension is in AudioFormats.SUPPORTED_EXTENSIONS;
        // the tag reading below checks a different list, MusicService.supportedExtensions.
        entry.marked = FileTypeChecker.hasExtension(name, AudioFormats.SUPPORTED_EXTENSIONS) && file.canRead();
        if (!useDefaultStats && FileTypeChecker.hasExtension(name, MusicService.supportedExtensions)) {
            Tag tag = new Tag(file.getAbsolutePath());
            // The name the caller set is kept unless the tag is valid and has a non-empty track
            // name.
            if (tag.isValid() && tag.getTrackName() != null && tag.getTrackName().length() > 0) {
                entry.name = tag.getTrackName();
            }
        }
        // Cached before the UI post, so the entry is stored even when the row no longer shows this
        // file.
        adapter.mThumbnailCache.put(file, entry);
        adapter.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrowserListAdapter$ViewHolderFile holder = (BrowserListAdapter$ViewHolderFile) rowView.getTag();
                // Rows are recycled, so comparing the holder's file by identity drops results for
                // a row that is now bound to another file.
                if (holder == null || holder.file != file) {
                    return;
                }
                holder.FileName.setText(entry.name);
                // Size and type are shown only when the adapter shows file stats and the row has
                // those views.
                if (adapter.mShowFileStats && holder.Size != null && holder.Type != null) {
                    holder.Size.setText(entry.size);
                    holder.Type.setText(entry.type);
                }
            }
        });
    }
}
