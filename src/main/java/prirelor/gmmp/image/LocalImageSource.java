/*
 * Finds album art already on the device. It asks the track database for the album's track paths
 * and collects their parent folders in query order. It then reads each image file's size without
 * decoding the pixels. The folder set lives on the object, so getLink reports a folder only after
 * getImages has run, and repeated calls add to the same set.
 */
package prirelor.gmmp.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import prirelor.gmmp.core.AppConstants;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.util.FileTypeChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The images in the folders that hold an album's tracks.
 */
public class LocalImageSource extends ImageSource {
    private final long albumId;
    private final LinkedHashSet<File> folders = new LinkedHashSet<>();

    /**
     * The context is not kept; getImages takes its own.
     */
    public LocalImageSource(Context context, long albumId) {
        this.albumId = albumId;
    }

    @Override
    public ArrayList<ImageItem> getImages(Context context, String query) {
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT DISTINCT track_uri FROM tracks WHERE album_id=?", new String[]{String.valueOf(albumId)});
        try {
            while (cursor.moveToNext()) {
                File folder = new File(cursor.getString(0)).getParentFile();
                // The LinkedHashSet drops duplicate folders while keeping first-seen order.
                if (folder != null) folders.add(folder);
            }
        } finally {
            cursor.close();
            // Released together with closing the cursor, so this getInstance is paired with a
            // release even if reading fails.
            DatabaseHelper.releaseInstance();
        }

        ArrayList<ImageItem> items = new ArrayList<>();
        for (File folder : folders) {
            File[] files = folder.listFiles();
            // listFiles gives null for a missing or unreadable folder, which is then skipped.
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && FileTypeChecker.hasExtension(file.getName(), AppConstants.IMAGE_EXTENSIONS)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds only: the file is read for its size without allocating a bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    items.add(new ImageItem(true, file.getAbsolutePath(), options.outWidth, options.outHeight));
                }
            }
        }
        return items;
    }

    @Override
    public String getLink() {
        return folders.isEmpty() ? "" : folders.iterator().next().getAbsolutePath();
    }
}
