package prirelor.gmmp.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.UriSong;

import java.io.File;

/**
 * Takes a file's rating from its tags into the library.
 */
public class FileRatingSetter
{
    /**
     * The library track of the file gets the stars its tags hold (half stars, 0 to 10), or the
     * given rating (also in half stars) when they hold none; the page showing it is told.
     */
    public static void setRating(Context context, File file, int rating) {
        MusicSource source = DataManager.getInstance().getMusicSource();
        if (source == null) {
            return;
        }
        Tag tag = new Tag(file.getAbsolutePath());
        int halfStars = tag.isValid() && tag.getRating() > 0 ? tag.getRating() : rating;

        Cursor cursor = source.queryTrack(context, new UriSong(-1L, Uri.parse(file.getAbsolutePath())), new String[]{"song_id"}, false);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                source.setRating(cursor.getLong(0), halfStars / 2f);
                EventBus.getDefault().post(new MetadataChangedEvent());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
