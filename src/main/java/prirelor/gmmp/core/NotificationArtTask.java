/*
 * Looks for an art file next to the song and starts Glide loads at the platform's notification
 * icon size and at double that. It hands the pending futures to the service, then resends the
 * notification. Both futures stay null when no art is found.
 */
package prirelor.gmmp.core;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;

import prirelor.gmmp.data.track.Song;

/**
 * Loads the song's album art, an image file in its folder, into the notification at two sizes and
 * sends the notification again. Without art the placeholder shows.
 */
public class NotificationArtTask implements Runnable
{
    /**
     * Checked in this order, and the first existing regular file wins, so folder.jpg beats
     * cover.jpg when both exist.
     */
    private static final String[] ART_FILES = {"folder.jpg", "cover.jpg", "albumart.jpg", "folder.png", "cover.png"};

    private final MusicService service;
    private final Song song;
    private final RemoteViews views;
    private final RemoteViews bigViews;

    public NotificationArtTask(MusicService service, Song song, RemoteViews views, RemoteViews bigViews) {
        this.service = service;
        this.song = song;
        this.views = views;
        this.bigViews = bigViews;
    }

    @Override
    public void run() {
        FutureTarget<Bitmap> future = null;
        FutureTarget<Bitmap> bigFuture = null;
        File art = findArt();

        if (art != null) {
            // The large-icon width sizes both requests; e.g. 64 px gives a 64×64 load and a
            // 128×128 one.
            int size = service.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

            future = Glide.with(service).load(art).asBitmap().into(size, size);

            // The big bitmap is requested only when an expanded layout exists; otherwise bigFuture
            // stays null.
            if (bigViews != null) {
                bigFuture = Glide.with(service).load(art).asBitmap().into(size * 2, size * 2);
            }
        }

        // Called even without art, so the views still get updated; the notification is then sent
        // again to show the change.
        service.updateNotificationArt(views, bigViews, future, bigFuture);
        service.sendNotification();
    }

    private File findArt() {
        // song.toString() is taken as the song's file path, and its parent directory is where art
        // is looked for. A path with no parent yields no art.
        File folder = new File(song.toString()).getParentFile();

        if (folder != null) {
            for (String name : ART_FILES) {
                File file = new File(folder, name);

                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
