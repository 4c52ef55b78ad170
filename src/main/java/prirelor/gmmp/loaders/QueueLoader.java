/*
 * Reads the queue from the EventBus sticky AudioFormats on a worker thread. It returns a new list
 * of its tracks with durations already read. No result is cached: every start loads again.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.data.track.Song;

import java.util.ArrayList;

/**
 * The songs of the queue the service keeps (its sticky AudioFormats); null before there is one.
 */
public class QueueLoader extends AsyncTaskLoader<ArrayList<Song>> {

    public QueueLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Song> loadInBackground() {
        // A sticky event is the last one posted of its type, so this is the queue as of the latest
        // post.
        AudioFormats queue = EventBus.getDefault().getStickyEvent(AudioFormats.class);
        if (queue == null) {
            return null;
        }
        // A new list is built, so callers get a different list object from the one the event
        // returns.
        ArrayList<Song> songs = new ArrayList<>(queue.getTracks());
        // File songs read their lengths here, off the UI thread that sums them.
        for (Song song : songs) {
            song.getDuration();
        }
        return songs;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
