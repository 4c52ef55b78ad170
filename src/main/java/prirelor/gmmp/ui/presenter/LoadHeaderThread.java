/*
 * A Runnable, not a Thread, so whoever starts it picks the thread. run reads one album row from
 * the music source, builds the display strings and decodes the art away from the UI thread. It
 * then posts a single block to the activity's UI thread that sets the header views. Any exception
 * is logged, and the cursor is always closed. A null or empty cursor leaves the header as it was.
 */
package prirelor.gmmp.ui.presenter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import prirelor.gmmp.R;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.util.Logger;

/**
 * Reads the opened album's title, artist, year, track count, length and art on a worker thread,
 * then fills the level-3 header with them on the main thread.
 */
public class LoadHeaderThread implements Runnable {
    private final LibraryPresenter presenter;
    private final Activity activity;
    private final Long albumId;
    private final View header;
    private final TextView title;
    private final TextView subtitle;
    private final TextView meta;
    private final ImageView art;

    public LoadHeaderThread(LibraryPresenter presenter, Activity activity, Long albumId, View header, TextView title,
            TextView subtitle, TextView meta, ImageView art) {
        this.presenter = presenter;
        this.activity = activity;
        this.albumId = albumId;
        this.header = header;
        this.title = title;
        this.subtitle = subtitle;
        this.meta = meta;
        this.art = art;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            cursor = DataManager.getInstance().getMusicSource().getAlbumInfo(this.albumId);
            // Returns early when there is no row; the finally block still closes a non-null
            // cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // A missing column gives index -1; reading that index throws, which ends in the catch
            // below.
            final String album = cursor.getString(cursor.getColumnIndex("album"));
            String artist = cursor.getString(cursor.getColumnIndex("artist"));
            int year = cursor.getInt(cursor.getColumnIndex("album_year"));
            int count = cursor.getInt(cursor.getColumnIndex("track_count"));
            // Taken as milliseconds and cut to whole seconds: 245900 becomes 245.
            long duration = cursor.getLong(cursor.getColumnIndex("duration")) / 1000;
            String artPath = cursor.getString(cursor.getColumnIndex("album_art"));
            // The year is added in parentheses only when positive, so a 0 from a missing year
            // shows the artist alone.
            final String artistText = year > 0 ? artist + " (" + year + ")" : artist;
            final String metaText = this.activity.getString(R.string.lib_album_meta, count,
                    String.format("%d:%02d", duration / 60, duration % 60));
            // Decoded here, away from the UI thread. decodeFile gives null for a file it cannot
            // decode, and the old art then stays.
            final Bitmap bitmap = artPath != null ? BitmapFactory.decodeFile(artPath) : null;
            // Only final locals cross into this block; the views are touched only here, on the UI
            // thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText(album);
                    subtitle.setText(artistText);
                    meta.setText(metaText);
                    if (bitmap != null) {
                        art.setImageBitmap(bitmap);
                    }
                }
            });
        } catch (Exception e) {
            // Catches every exception, including those from the column reads, so a failure leaves
            // the header unfilled.
            Logger.logException("LoadHeaderThread", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
