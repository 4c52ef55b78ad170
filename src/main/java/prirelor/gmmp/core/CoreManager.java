/*
 * One shared instance follows whichever screen last called bindBackground and holds that screen's
 * activity and its two image views. It registers as a sticky subscriber, so the newest
 * SongChangedEvent is delivered at once and a screen that has just bound shows the current art.
 * Each event looks up the art path on a new thread and applies it through showArt on the
 * activity's UI thread.
 */
package prirelor.gmmp.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.data.art.ArtFileNamer;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.ArtCallback;

import java.io.File;

/**
 * Keeps a screen's background showing the playing track's album art. On a track change the art
 * shown so far moves to the crossfade view under it and the new art goes on top.
 */
public class CoreManager
{
    private static CoreManager instance;

    private Activity activity;
    private ImageView background;
    private ImageView crossfadeBackground;

    public static synchronized CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }

    /** Drops the bound background, if any; the app is closing. */
    public static synchronized void shutdown() {
        // Unbinding first unregisters from EventBus, so the dropped instance receives no more
        // events.
        if (instance != null && instance.background != null) {
            instance.unbindBackground(instance.background);
        }
        instance = null;
    }

    public void bindBackground(Activity activity, ImageView background, ImageView crossfadeBackground) {
        this.activity = activity;
        this.background = background;
        this.crossfadeBackground = crossfadeBackground;

        // Skips a second registration when another screen binds; only the binding fields are
        // replaced.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /** Only the view bound last is let go; an older screen's call changes nothing. */
    public void unbindBackground(ImageView background) {
        if (this.background == background) {
            EventBus.getDefault().unregister(this);
            this.activity = null;
            this.background = null;
            this.crossfadeBackground = null;
        }
    }

    public void onEventMainThread(SongChangedEvent event) {
        // The track comes from SongChangedEvent's static getter, not from the event object.
        final Song song = SongChangedEvent.getCurrentTrack();
        // The activity is captured now, so the worker thread and its UI post use the screen that
        // was bound when the event arrived.
        final Activity owner = activity;
        if (owner == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null song gives a null path, which clears the background.
                final String path = song == null ? null : ArtFileNamer.findArtPath(owner, song);
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showArt(path);
                    }
                });
            }
        }).start();
    }

    private void showArt(String path) {
        // The screen may have unbound between the lookup and this post.
        if (background == null) {
            return;
        }

        if (crossfadeBackground != null) {
            // The art shown so far moves to the crossfade view before the background changes.
            crossfadeBackground.setImageDrawable(background.getDrawable());
        }

        if (path == null) {
            ActivityUtils.setImageBitmap(background, null);
            return;
        }

        final ImageView target = background;
        ActivityUtils.loadArtFromFile(activity, new File(path), new ArtCallback() {
            @Override
            public void onArtLoaded(Bitmap image) {
                // Art that finishes loading after the background was unbound, or rebound to
                // another view, is dropped.
                if (target == background) {
                    ActivityUtils.setImageBitmap(target, image);
                }
            }
        });
    }
}
